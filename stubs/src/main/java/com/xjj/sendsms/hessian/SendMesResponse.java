/*
 * Stand-in for the SMS gateway's Hessian client, which can't be had here: the gateway's answer
 * to one send. result is the number of receivers the message was taken for; 0 means failure.
 */
package com.xjj.sendsms.hessian;

public class SendMesResponse {

	private int result;

	public SendMesResponse(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}
}
