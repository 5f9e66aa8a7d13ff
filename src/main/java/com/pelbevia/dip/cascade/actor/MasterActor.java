/*
 * Routes each incoming message, by its concrete type, to one of four child actors, one per message
 * kind, and does no work itself. The children are created once, when the actor is constructed, so
 * they exist before the first message arrives. A message of any other type matches no case and
 * falls through to Akka's unhandled-message handling.
 */
package com.pelbevia.dip.cascade.actor;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;

import com.pelbevia.dip.cascade.message.PubDataDownMessage;
import com.pelbevia.dip.cascade.message.PubDataUpMessage;
import com.pelbevia.dip.cascade.message.PubDefineDownMessage;
import com.pelbevia.dip.cascade.message.PubDefineUpMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主Actor
 * 负责对调用者的请求进行分派
 * 没有具体业务逻辑
 */
public class MasterActor extends AbstractActor {
    private Logger logger = LoggerFactory.getLogger(MasterActor.class);
    /**
     * Child names are fixed, so they must stay unique among this actor's children; creating a
     * second child with one of these names would fail.
     */
    final ActorRef pubDefineDown = getContext().actorOf(Props.create(PubDefineDownActor.class), "PubDefineDownActor");
    final ActorRef pubDefineUp = getContext().actorOf(Props.create(PubDefineUpActor.class), "PubDefineUpActor");
    final ActorRef pubDataDown = getContext().actorOf(Props.create(PubDataDownActor.class), "PubDataDownActor");
    final ActorRef pubDataUp = getContext().actorOf(Props.create(PubDataUpActor.class), "PubDataUpActor");

    @Override
    public Receive createReceive() {
        // Cases are checked in order and the first matching class wins, so each message goes to
        // exactly one child.
        return receiveBuilder().match(PubDefineDownMessage.class, msg -> {
            logger.debug("收到{}类型的消息，转发给{}", PubDefineDownMessage.class.getSimpleName(), PubDefineDownActor.class.getSimpleName());
            // Passing self() as sender makes sender() in the child return this master rather than
            // the original caller, which is what the children log.
            pubDefineDown.tell(msg, self());
        }).match(PubDefineUpMessage.class, msg -> {
            logger.debug("收到{}类型的消息，转发给{}", PubDefineUpMessage.class.getSimpleName(), PubDefineUpActor.class.getSimpleName());
            pubDefineUp.tell(msg, self());
        }).match(PubDataDownMessage.class, msg -> {
            logger.debug("收到{}类型的消息，转发给{}", PubDataDownMessage.class.getSimpleName(), PubDataDownActor.class.getSimpleName());
            pubDataDown.tell(msg, self());
        }).match(PubDataUpMessage.class, msg -> {
            logger.debug("收到{}类型的消息，转发给{}", PubDataUpMessage.class.getSimpleName(), PubDataUpActor.class.getSimpleName());
            pubDataUp.tell(msg, self());
        }).build();
    }
}
