package com.pelbevia.dip.comm.communication.encoder.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

public class kryoDeSerializeTemple {
	public Kryo kryo=new Kryo();
	public Input input=new Input();
}
