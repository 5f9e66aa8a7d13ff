/*
 * Copies lists by serializing them to an in-memory byte array and reading them back.
 */
package com.pelbevia.dip.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class SysUtil {

	/**
	 * Deep copy through Java serialization; the list and its elements must be Serializable.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		// A null src is written as null and reads back as null.
		out.writeObject(src);
		// Closing first flushes the stream's buffered data into byteOut, so toByteArray sees the
		// whole object.
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
		try {
			return (List<T>) in.readObject();
		} finally {
			in.close();
		}
	}
}
