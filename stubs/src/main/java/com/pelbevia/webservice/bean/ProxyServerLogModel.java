/*
 * Stand-in for the web-service proxy module, which is absent here: a log record of the proxy,
 * passed up the node tree as JSON and through the message cache. Its fields are not known
 * from this project's code (none is read), so it carries none.
 */
package com.pelbevia.webservice.bean;

import java.io.Serializable;

public class ProxyServerLogModel implements Serializable {
	private static final long serialVersionUID = 1L;
}
