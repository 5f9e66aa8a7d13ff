/*
 * Splits the byte stream into frames of a 4-byte magic, a 4-byte body length and a Kryo body, and
 * turns each frame into a MessageContext. A zero length marks a heartbeat: it is acknowledged with
 * one byte and passed up as a MessageContext carrying a fixed DXPID. Returning null tells
 * FrameDecoder to wait for more bytes.
 */
package com.pelbevia.dip.comm.communication.server.impl;

import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.encoder.KryoDeserialize;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class DXPProtocolParse extends FrameDecoder {
	final Logger logger = Logger.getLogger(DXPProtocolParse.class);
    private KryoDeserialize dxpdeserialize = null;
    private int maxSize = 0;
    
    private ByteBuffer tempBuffer;
    
    public DXPProtocolParse(int maxSize, KryoDeserialize dxpdeserialize){
        this.maxSize = maxSize;
        setDxpdeserialize(dxpdeserialize);
    }
    
    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        int start = buffer.readerIndex();
        // The mark lets the incomplete-body case rewind, so the header is read again when more
        // data arrives.
        buffer.markReaderIndex();
        
        int size = buffer.readableBytes();
        // 头部：4字节标识 + 4字节长度
        if (size < 8){
            return null;
        }

        int sign = buffer.readInt();
        if (sign != CommConstants.COMMMAGIC){
            logger.error("Message identify wrong!");
            throw new Exception("Message identify wrong!");
        }

	int len = buffer.readInt();
        // A negative length or one above maxSize throws. Netty routes the exception to
        // exceptionCaught, which closes the channel.
        if (len < 0 || len > maxSize){
            logger.error("Invaild message");
            throw new Exception("Invaild message");
        }
	
        // 心跳包
        	if (len == 0) {
        		byte[] ack = new byte[1];
        		ack[0] = (byte) 0xc1; // 心跳包回复
        		ChannelBuffer ackCB = ChannelBuffers.wrappedBuffer(ack);
        		channel.write(ackCB);

            	// Skips exactly the 8-byte header; any bytes after it belong to the next frame.
            	buffer.readerIndex(start + 8);
            	//返回上层进行处理，只针对心跳包，模拟创建MessageContext
            	MessageContext mc = new MessageContext();
            	mc.setDXPID("DDD335B1-57CC-4081-815D-FDE5173A5702");
            logger.debug("Receive keepalive,channel=" + channel.getRemoteAddress().toString());
            	
            	return mc;
        	}
	
        // Example: len 100 needs 108 readable bytes. With only 50, the index is rewound and null
        // is returned.
        if(size < len + 8){
            buffer.resetReaderIndex();
            return null;
        }
        
        // Exposes only the body bytes that follow the header.
        tempBuffer = buffer.toByteBuffer(start + 8, len);
        MessageContext mc = this.dxpdeserialize.deserialize(tempBuffer);
        // Moves past the header and body, so start 0 with len 100 leaves the reader index at 108.
        buffer.readerIndex(len + start + 8);
        logger.debug("Receive message,channel=" + channel.getRemoteAddress().toString()
		 + "body size=" + len);
	
        return mc;
    }

    public KryoDeserialize getDxpdeserialize() {
        return this.dxpdeserialize;
    }

    public void setDxpdeserialize(KryoDeserialize dxpdeserialize) {
        this.dxpdeserialize = dxpdeserialize;
    }

}
