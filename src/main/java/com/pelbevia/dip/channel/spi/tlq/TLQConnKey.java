/*
 * Pairs a client broker id with a QCU name as a key; two keys are equal only when both parts
 * match.
 */
package com.pelbevia.dip.channel.spi.tlq;

public class TLQConnKey {

	private int tlqClientBrokerId = 0;
	private String qcuName = "";

	public TLQConnKey(int tlqClientBrokerId, String qcuName) {
		super();
		this.tlqClientBrokerId = tlqClientBrokerId;
		this.qcuName = qcuName;
	}

	public int getTlqClientBrokerId() {
		return tlqClientBrokerId;
	}

	public void setTlqClientBrokerId(int tlqClientBrokerId) {
		this.tlqClientBrokerId = tlqClientBrokerId;
	}

	public String getQcuName() {
		return qcuName;
	}

	public void setQcuName(String qcuName) {
		this.qcuName = qcuName;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof TLQConnKey)) {
			return false;
		}
		TLQConnKey tlqConnKey = (TLQConnKey) o;
		// The id is compared as a number and the name with String.equals, so "q1" and "Q1" give
		// different keys.
		if (this.tlqClientBrokerId == tlqConnKey.getTlqClientBrokerId() && this.qcuName.equals(tlqConnKey.getQcuName())) {
			return true;
		}
		return false;
	}

}
