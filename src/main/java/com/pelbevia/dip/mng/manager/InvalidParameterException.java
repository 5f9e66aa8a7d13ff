package com.pelbevia.dip.mng.manager;

/**
 * A control request lacks a parameter or carries a wrong one.
 */
public class InvalidParameterException extends Exception {
	private static final long serialVersionUID = -3387516993124229128L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
