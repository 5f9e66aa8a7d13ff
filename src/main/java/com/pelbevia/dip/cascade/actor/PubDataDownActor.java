/*
 * Receives down-direction data messages, casts their payload to ExchangeData and hands it to
 * doExchange on a handler kept for the actor's lifetime.
 */
package com.pelbevia.dip.cascade.actor;

import akka.actor.AbstractActor;

import com.pelbevia.dip.cascade.handler.CascadeHandler;
import com.pelbevia.dip.cascade.handler.DownCascadeHandlerImpl;
import com.pelbevia.dip.cascade.message.PubDataDownMessage;
import com.pelbevia.dip.cascade.model.ExchangeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下行数据分发
 * 负责完成下行数据分发的具体业务逻辑
 */
public class PubDataDownActor extends AbstractActor {
    private Logger logger = LoggerFactory.getLogger(PubDataDownActor.class);
    /**
     * One handler per actor instance, reused for every message; because the actor processes
     * messages one at a time, it is never called concurrently.
     */
    CascadeHandler handler = new DownCascadeHandlerImpl();

    public Receive createReceive() {
        return receiveBuilder()
                .match(PubDataDownMessage.class, msg -> {
                    logger.debug("从{}收到类型为{}的消息:{}", sender(), PubDataDownMessage.class.getSimpleName(), msg.getPayload());
                    // A payload that is not ExchangeData throws ClassCastException, and under
                    // Akka's default supervision the actor restarts with a new handler.
                    ExchangeData data = (ExchangeData) msg.getPayload();
                    handler.doExchange(data);
                })
                .build();
    }
}
