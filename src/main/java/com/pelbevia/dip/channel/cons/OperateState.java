/*
 * Maps each receipt processing result to the string carried in receipts, for example FLUIDCONTROL
 * to "fluidControl".
 */
package com.pelbevia.dip.channel.cons;

/**
 * 回执中的处理结果(operateState)
 */
public enum OperateState {
	SUCCESS("success"),
	FAIL("fail"),
	FLUIDCONTROL("fluidControl"),
	RECEIPTWAITTIMEOUT("receiptWaitTimeout");

	private String value;

	private OperateState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
