/*
 * Contract for turning a received byte buffer back into a MessageContext.
 */
package com.pelbevia.dip.comm.communication.encoder;

import com.pelbevia.dip.comm.communication.MessageContext;

import java.nio.ByteBuffer;

public interface KryoDeserialize {

public MessageContext deserialize(ByteBuffer buffer);

}
