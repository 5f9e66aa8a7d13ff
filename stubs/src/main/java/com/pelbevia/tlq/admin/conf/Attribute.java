/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * One attribute value of a queue or connection definition, as text.
 */
package com.pelbevia.tlq.admin.conf;

public class Attribute {

	private final String value;

	Attribute(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
