/*
 * Encodes a MessageContext with a per-thread Kryo that writes into a reusable stream starting at
 * 64 KB, and returns a view of that stream's bytes.
 */
package com.pelbevia.dip.comm.communication.encoder.impl;

import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.encoder.KryoSerialize;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoSerializeImpl implements KryoSerialize {

	private static ThreadLocal<kryoSerializeTemple> tl=new ThreadLocal<kryoSerializeTemple>(){
		public kryoSerializeTemple initialValue(){
			kryoSerializeTemple kt=new kryoSerializeTemple();
			kt.kryo.register(MessageContext.class,1000);
			kt.kryo.register(String.class,1001);
			kt.kryo.register(ByteBuffer.class,1002);
			kt.kryo.register(ConcurrentHashMap.class,1003);
			kt.kryo.setRegistrationRequired(false);
			kt.kryo.setInstantiatorStrategy(new StdInstantiatorStrategy());
			
			return kt;
		}
	}; 
	
	public ByteBuffer serialize(MessageContext message){
		kryoSerializeTemple kt=tl.get();
		// Reset sets the count back to zero, so each message starts at offset 0 while the grown
		// array is kept.
		kt.bufStream.reset();
		kt.kryo.writeObject(kt.output,message);
		kt.output.flush();
		byte temp[]=kt.bufStream.getBuffer();
		// The result wraps this thread's own array without copying, so the next serialize on the
		// same thread overwrites it; send or copy it first.
		return ByteBuffer.wrap(temp,0,kt.bufStream.size());
	}
	
}
