/*
 * Lists the three compensation states of a receive record, each paired with the string stored for
 * it, which getValue returns.
 */
package com.pelbevia.dip.channel.cons;

/**
 * 接收记录(receive_record.compensateState)的补偿状态
 */
public enum CompensateState {
	SUCCESS("success"),
	REQUIRE_COMPENSATE("requireCompensate"),
	ALREADY_COMPENSATE("alreadyCompensate");

	private String value;

	private CompensateState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
