/*
 * Stand-in for the TLQ message queue library (client API), which can't be had here.
 * SSL settings of a connection; the on-disk store has no wire, so they are taken and not used.
 */
package com.pelbevia.tlq.base;

public class TlqSSLContext {

	public String SSLCAFileName;
	public String SSLCertFileName;
	public String SSLCertPwd;
	public int SSLFlag;
	public String SSLProtocolVersion;
	public String SSLCipher;
}
