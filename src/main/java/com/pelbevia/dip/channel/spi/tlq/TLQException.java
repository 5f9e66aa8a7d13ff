/*
 * Checked exception for this pool layer, carrying a message or wrapping an underlying cause.
 */
package com.pelbevia.dip.channel.spi.tlq;

public class TLQException extends Exception {

	private static final long serialVersionUID = 762392235024671991L;

	public TLQException() {
	}

	public TLQException(String errorMsg) {
        super(errorMsg);
    }
	
	public TLQException(Throwable th) {
		super(th);
	}
}
