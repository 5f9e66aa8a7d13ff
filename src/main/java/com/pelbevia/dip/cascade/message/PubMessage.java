package com.pelbevia.dip.cascade.message;

/**
 * Base of the cascade actor messages: carries one payload of type T.
 */
public class PubMessage<T> {

	private T payload;

	public T getPayload() {
		return payload;
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}

}
