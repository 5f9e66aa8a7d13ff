/*
 * StringReader that also carries a length supplied by the caller. The one-argument constructor
 * leaves that length at 0.
 */
package com.pelbevia.dip.message;

import java.io.StringReader;

/**
 * 附带字符长度的字符串读取器
 */
public class TongStringReader extends StringReader {

	private int charLen;
	
	public TongStringReader(String s) {
		super(s);
	}
	
	public TongStringReader(String s, int len) {
		super(s);
		this.charLen = len;
	}
	
	public int getCharLen() {
		return this.charLen;
	}
}
