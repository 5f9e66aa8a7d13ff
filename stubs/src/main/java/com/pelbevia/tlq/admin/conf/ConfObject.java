/*
 * Stand-in for the TLQ message queue library (admin API), which can't be had here.
 * A queue or connection definition: its attributes by name, as they are kept in the
 * definition file on the broker (see com.pelbevia.tlq.base.TlqStore).
 */
package com.pelbevia.tlq.admin.conf;

import java.util.Properties;

public abstract class ConfObject {

	private final Properties attrs = new Properties();

	void set(String name, Object value) {
		attrs.setProperty(name, String.valueOf(value));
	}

	Attribute get(String name) {
		return new Attribute(attrs.getProperty(name));
	}

	/** The attributes as stored; the admin calls read and fill them. */
	public Properties getProperties() {
		return attrs;
	}
}
