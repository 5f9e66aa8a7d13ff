/*
 * Holds one actor system with a single MasterActor and lets callers hand PubMessage objects to it.
 * getInstance creates the sender lazily under a static lock, so only one actor system is built.
 * sendMessage passes each message to the master, which routes it by type. shutdown terminates the
 * actor system, after which messages can no longer be processed.
 */
package com.pelbevia.dip.cascade;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.pelbevia.dip.cascade.actor.MasterActor;
import com.pelbevia.dip.cascade.message.PubMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息发送类
 * 用于封装与AkkA相关的操作
 */
public class MessageSender {
    private Logger logger = LoggerFactory.getLogger(MessageSender.class);
    private static final Object syncLock = new Object();
    private static MessageSender instance;
    private final ActorRef master;

    private final ActorSystem system = ActorSystem.create("MessageSender");

    public static MessageSender getInstance() {
        synchronized (syncLock) {
            if (instance == null) {
                instance = new MessageSender();
            }
        }
        return instance;
    }

    private MessageSender() {
        // Field initializers run before this body, so the actor system already exists here; the
        // fixed name means only one MasterActor can exist in this system.
        master = system.actorOf(Props.create(MasterActor.class), "MasterActor");
    }

    public void sendMessage(PubMessage msg) {
        // The master is given as sender, so any reply from the master goes back to itself rather
        // than to the caller.
        master.tell(msg, master);
    }

    public void shutdown() {
        system.terminate();
        logger.info("AkkA Be Terminate");
    }

}
