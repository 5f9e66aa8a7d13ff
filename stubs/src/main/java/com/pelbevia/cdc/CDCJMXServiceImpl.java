/*
 * Stand-in for the CDC service's monitoring (JMX) client (change data capture server reading
 * a database's change log), which can't be had here. It names the extracts of the host that
 * hold subscriptions made through CDCDataServiceImpl in this JVM, comma separated.
 */
package com.pelbevia.cdc;

import org.apache.commons.lang.StringUtils;

public class CDCJMXServiceImpl {

	private String host;

	public CDCJMXServiceImpl(String host, String port, String user, String pwd) {
		this.host = host;
	}

	public String getCDCExtractNames() {
		return StringUtils.join(CDCDataServiceImpl.extractNames(host), ",");
	}
}
