/*
 * Decodes a message body into a MessageContext with one Kryo instance per thread, so concurrent
 * channels never share a Kryo or its Input. The registration ids must match those used by
 * KryoSerializeImpl, or the two sides read classes differently.
 */
package com.pelbevia.dip.comm.communication.encoder.impl;

import com.esotericsoftware.kryo.Kryo;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.encoder.KryoDeserialize;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoDeserializeImpl implements KryoDeserialize {

	/**
	 * Built lazily once per thread. Ids 1000 to 1003 are fixed. Other classes are allowed but
	 * travel by name, and the resolver in kryoDeSerializeTemple checks those names.
	 */
	private static ThreadLocal<kryoDeSerializeTemple> tl=new ThreadLocal<kryoDeSerializeTemple>(){
		public kryoDeSerializeTemple initialValue(){
			kryoDeSerializeTemple kt=new kryoDeSerializeTemple();
			kt.kryo.register(MessageContext.class,1000);
			kt.kryo.register(String.class,1001);
			kt.kryo.register(ByteBuffer.class,1002);
			kt.kryo.register(ConcurrentHashMap.class,1003);		
			kt.kryo.setRegistrationRequired(false);
			// No-arg constructors first: collections built without one (e.g. the ArrayList in a
			// CommModel header) have no backing array and fail on add.
			kt.kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
			
			return kt;
		}
	}; 
	
	public MessageContext deserialize(ByteBuffer buffer) {
		kryoDeSerializeTemple kt=tl.get();
		// Input reads straight from the backing array, from position to limit, so the buffer must
		// be array-backed.
		kt.input.setBuffer(buffer.array(),buffer.position(),buffer.limit()-buffer.position());
		return kt.kryo.readObject(kt.input, MessageContext.class);
	}
	
}
