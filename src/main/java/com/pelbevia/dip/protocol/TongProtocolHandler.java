/*
 * Base contract: every handler names its protocol type string, for example "tlq_decode".
 */
package com.pelbevia.dip.protocol;

public interface TongProtocolHandler {
	public String getProtocolType() ;
}
