/*
 * Holds one deserializing Kryo and its Input, with a class resolver that rejects any class named
 * in the stream unless its name starts with an entry of ALLOWED.
 */
package com.pelbevia.dip.comm.communication.encoder.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.MapReferenceResolver;

public class kryoDeSerializeTemple {
	/** Class names read from a message must name this program's own or the JDK's data classes. */
	private static final String[] ALLOWED = { "com.pelbevia.", "java.lang.", "java.util.", "java.math.", "java.sql.", "java.nio." };

	public Kryo kryo=new Kryo(new DefaultClassResolver() {
		protected Registration readName(Input input) {
			Registration r = super.readName(input);
			Class<?> c = r.getType();
			// Arrays are unwrapped to their element type, so String[][] is checked as String and
			// int[] passes as a primitive.
			while (c.isArray()) {
				c = c.getComponentType();
			}
			if (c.isPrimitive()) {
				return r;
			}
			// A plain prefix match on the class name: java.util.ArrayList passes, a class in any
			// other package throws.
			for (String p : ALLOWED) {
				if (c.getName().startsWith(p)) {
					return r;
				}
			}
			throw new KryoException("Class not allowed in a message: " + r.getType().getName());
		}
	}, new MapReferenceResolver());
	public Input input=new Input();
}
