package com.pelbevia.dip.mng.moni.alert;

/**
 * An alerter could not be set up or could not deliver its alert.
 */
public class AlertException extends Exception {
	private static final long serialVersionUID = 7763519232016407520L;

	public AlertException(String message) {
		super(message);
	}

	public AlertException(Throwable cause) {
		super(cause);
	}
}
