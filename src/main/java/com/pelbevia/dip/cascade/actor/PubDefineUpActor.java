/*
 * Receives up-direction structure messages and passes their payload, cast to a raw List, to
 * doPubData on an UpCascadeHandlerImpl.
 */
package com.pelbevia.dip.cascade.actor;

import akka.actor.AbstractActor;

import com.pelbevia.dip.cascade.handler.CascadeHandler;
import com.pelbevia.dip.cascade.handler.UpCascadeHandlerImpl;
import com.pelbevia.dip.cascade.message.PubDefineUpMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行结构分发
 * 负责完成的上行结构分发的具体业务逻辑
 */
public class PubDefineUpActor extends AbstractActor {
    private Logger logger = LoggerFactory.getLogger(PubDefineUpActor.class);
    /**
     * One handler is kept for this actor's lifetime and reused across messages; it is recreated
     * only when the actor restarts.
     */
    private CascadeHandler upCascadeHandler = new UpCascadeHandlerImpl();

    public Receive createReceive() {
        return receiveBuilder()
                .match(PubDefineUpMessage.class, msg -> {
                    logger.debug("从{}收到类型为{}的消息:{}", sender(), PubDefineUpMessage.class.getSimpleName(), msg.getPayload());
                    // A payload that is not a List throws ClassCastException and triggers the
                    // default restart; element types are left to the handler.
                    upCascadeHandler.doPubData((List) msg.getPayload());
                })
                .build();
    }
}
