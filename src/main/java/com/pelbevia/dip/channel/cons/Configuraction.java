/*
 * Maps the sender, receiver and recorder roles to fully qualified implementation class names,
 * which getValue returns as plain strings.
 */
package com.pelbevia.dip.channel.cons;

/**
 * 发送器、接收器和记录器的实现类名, 由各Creater反射加载
 */
public enum Configuraction {
	TLQ_SENDER("com.pelbevia.dip.channel.spi.TLQSender"),
	// TLQReceiverUpgrade的回执不带type/from/to, 回执观察者无法识别, 故用TLQReceiver
	TLQ_RECEIVER("com.pelbevia.dip.channel.spi.TLQReceiver"),
	DB_RECORDER("com.pelbevia.dip.channel.record.DBRecorder");

	private String value;

	private Configuraction(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
