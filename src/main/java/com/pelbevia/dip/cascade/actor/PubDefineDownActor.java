/*
 * Receives down-direction structure messages and passes their payload, cast to a raw List, to
 * doPubData on a DownCascadeHandlerImpl.
 */
package com.pelbevia.dip.cascade.actor;

import akka.actor.AbstractActor;

import com.pelbevia.dip.cascade.handler.CascadeHandler;
import com.pelbevia.dip.cascade.handler.DownCascadeHandlerImpl;
import com.pelbevia.dip.cascade.message.PubDefineDownMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下行结构分发
 * 负责完成下行结构分发的具体业务逻辑
 */
public class PubDefineDownActor extends AbstractActor {
    private Logger logger = LoggerFactory.getLogger(PubDefineDownActor.class);

    public Receive createReceive() {
        return receiveBuilder()
                .match(PubDefineDownMessage.class, msg -> {
                    // A new handler is built for every message, so no handler state carries over
                    // from one message to the next.
                    CascadeHandler downCascadeHandler = new DownCascadeHandlerImpl();
                    logger.debug("从{}收到类型为{}的消息:{}", sender(), PubDefineDownMessage.class.getSimpleName(), msg.getPayload());
                    // The element types of the list are not checked here; a payload that is not a
                    // List throws ClassCastException, and under default supervision the actor is
                    // restarted.
                    downCascadeHandler.doPubData((List) msg.getPayload());
                })
                .build();
    }

}
