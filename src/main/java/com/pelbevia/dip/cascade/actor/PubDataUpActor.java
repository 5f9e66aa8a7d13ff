/*
 * Receives up-direction data messages and only logs their sender and payload at debug level;
 * nothing else is done with them.
 */
package com.pelbevia.dip.cascade.actor;

import akka.actor.AbstractActor;

import com.pelbevia.dip.cascade.message.PubDataUpMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行数据分发
 * 负责完成上行数据分发的具体业务逻辑
 * 目前不需要实现业务逻辑
 */
public class PubDataUpActor extends AbstractActor {
    private Logger logger = LoggerFactory.getLogger(PubDataUpActor.class);

    public Receive createReceive() {
        return receiveBuilder()
                .match(PubDataUpMessage.class, msg -> {
                    // sender() here is the MasterActor, because the master forwards with itself as
                    // sender.
                    logger.debug("从{}收到类型为{}的消息:{}", sender(), PubDataUpMessage.class.getSimpleName(), msg.getPayload());
                })
                .build();
    }
}
