/*
 * Gives each receipt task kind its string form; getValue returns, for example, "receiptSend" for
 * RECEIPTSEND.
 */
package com.pelbevia.dip.channel.cons;

/**
 * 回执任务类型, 也是TLQ连接缓存键(host:type)的一部分
 */
public enum TaskType {
	RECEIPTSEND("receiptSend"),
	RECEIPTRECEIVE("receiptReceive"),
	TIMEOUTRECIPT("timeoutReceipt");

	private String value;

	private TaskType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
