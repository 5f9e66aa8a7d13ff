/*
 * Closes a connection when IdleStateHandler reports that nothing has been read for the configured
 * time, so silent clients are dropped.
 */
package com.pelbevia.dip.comm.communication.server.impl;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

public class HeartbeatHandler extends IdleStateAwareChannelHandler {
	final Logger logger = Logger.getLogger(HeartbeatHandler.class);

    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
        // Writer-idle and all-idle events are ignored; the pipeline sets those timeouts to 0,
        // which disables them.
        if (e.getState() == IdleState.READER_IDLE) {
            logger.warn("socket closed by heartbeathandler"+e.getChannel().getRemoteAddress().toString());
            e.getChannel().close();
        }
    }

}
