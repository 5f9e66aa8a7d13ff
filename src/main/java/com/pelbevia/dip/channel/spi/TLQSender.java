/*
 * Sends a TLQMsgInfo in one of two ways: without a connection ID it goes to the shared TLQContext
 * through putAndSend; with one it is passed to Retransfer to send again. configure ignores its map
 * but must run first, because it sets the context.
 */
package com.pelbevia.dip.channel.spi;

import com.pelbevia.dip.channel.beans.TLQMsgInfo;
import com.pelbevia.dip.channel.spi.tlq.Retransfer;
import com.pelbevia.dip.channel.spi.tlq.TLQContext;
import com.pelbevia.dip.util.StringUtil;

import java.util.Map;

public class TLQSender extends SubjectSender {
    
    private TLQContext tlqContext;
    
    @Override
    public void configure(Map<String, Object> map) {
        tlqContext = TLQContext.getInstance();
    }

    @Override
    public int sendMsg(Object msg) throws Exception {

        TLQMsgInfo tlqMsg = (TLQMsgInfo) msg;
        if (StringUtil.isEmptyStr(tlqMsg.getConnId())) {
            tlqContext.putAndSend(tlqMsg);
        } else {
            Retransfer.build().retransfer(tlqMsg);
        }

        // Always reports one message; failures reach the caller only as exceptions.
        return 1;
    }

    @Override
    public void destory() {
    }
}
