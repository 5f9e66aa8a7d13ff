/*
 * Only the single-argument add filters nulls; the other insert methods keep ArrayList behaviour.
 */
package com.pelbevia.dip.message;

import java.util.ArrayList;

/**
 * 不接受null元素的列表, add(null)被忽略
 */
public class VerifyNullList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(E e) {
		if (e == null) {
			// Returns false so the caller can tell the null was not added.
			return false;
		}
		return super.add(e);
	}
}
