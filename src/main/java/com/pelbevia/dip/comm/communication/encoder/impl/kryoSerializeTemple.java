/*
 * Bundles one serializing Kryo with an Output that writes into a growable byte stream whose raw
 * array can be read without copying.
 */
package com.pelbevia.dip.comm.communication.encoder.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;

public class kryoSerializeTemple {
	
   public static class BufferedByteArrayOutputStream extends ByteArrayOutputStream {
       public BufferedByteArrayOutputStream(int size) {
    	   super(size);
       }

       /**
        * The array is usually longer than the data; only the first size() bytes are valid.
        */
       public byte[] getBuffer() {
           return buf;
       }
   }
   
	public BufferedByteArrayOutputStream bufStream = new BufferedByteArrayOutputStream(64*1024);
	public Output output=new Output(bufStream);
	public Kryo kryo=new Kryo();
}
