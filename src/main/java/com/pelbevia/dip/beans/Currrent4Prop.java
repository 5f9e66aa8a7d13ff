/*
 * Pairs an atomically updated state with a message id; the constructor replaces the initial -1
 * with the given state.
 */
package com.pelbevia.dip.beans;

import java.util.concurrent.atomic.AtomicInteger;

public class Currrent4Prop {

    private AtomicInteger currentState = new AtomicInteger(-1);//状态 -1：未查询到数据 ，可以查询 0：查询到新数据，可去重
    private long msgId;

    public Currrent4Prop(int state,long msgId) {
        this.currentState.set(state);
        this.msgId = msgId;
    }

    /**
     * Returns the live AtomicInteger, so callers change this object's state through it;
     * setCurrentState swaps the whole reference instead.
     */
    public AtomicInteger getCurrentState() {
        return currentState;
    }

    public void setCurrentState(AtomicInteger currentState) {
        this.currentState = currentState;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }
}
