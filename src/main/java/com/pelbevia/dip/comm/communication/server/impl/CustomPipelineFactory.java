/*
 * Builds a fresh pipeline for each accepted connection: idle detection, the heartbeat close, frame
 * decoding, then the shared application handler.
 */
package com.pelbevia.dip.comm.communication.server.impl;

import com.pelbevia.dip.comm.communication.encoder.KryoDeserialize;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

public class CustomPipelineFactory implements ChannelPipelineFactory{
    private final Timer timer;
    private int heartbeatTime = 0;
    private CommunicationHandlerImpl sc = null;
    private KryoDeserialize deserialize = null;
    private int maxPackageLen = 100 * 1024 * 1024;

    public CustomPipelineFactory(Timer t, int maxPackageLen, int hbTime, CommunicationHandlerImpl sc, KryoDeserialize deserialize) {
        this.timer = t;
        this.deserialize = deserialize;
        this.maxPackageLen = maxPackageLen;
        this.sc = sc;
        this.heartbeatTime = hbTime;
    }

    public ChannelPipeline getPipeline() throws Exception{
    	// IdleStateHandler raises a reader-idle event after heartbeatTime seconds with no reads,
    	// and HeartbeatHandler must come after it to act on that event.
    	ChannelPipeline pipeline=Channels.pipeline(new ChannelHandler[]{new IdleStateHandler(timer,heartbeatTime,0,0),
											    		new HeartbeatHandler()});
        // Each channel gets its own decoder because FrameDecoder keeps buffered bytes per
        // connection. The deserializer is shared, but it keeps its Kryo per thread.
        pipeline.addLast("decoder",new DXPProtocolParse(maxPackageLen, deserialize));
        // The same sc instance is added to every pipeline.
        pipeline.addLast("handler", sc);

        return pipeline;

    }

}
