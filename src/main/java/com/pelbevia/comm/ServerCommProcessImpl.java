/*
 * Handles messages received over NIO, choosing what to do from the message's type header. String
 * content is encoded as UTF-8, wrapped as a message body and given to the data sync receiver. For
 * a query, the message is stamped with the local node code as its sync source and answered in real
 * time. A send is forwarded with that stamp when its destination is another node, and received
 * here when the destination is this node. The XL send type goes to the system data receiver.
 * Failures come back as returned text, not as thrown exceptions.
 */
package com.pelbevia.comm;

import com.pelbevia.datasync.SyncDataReceiver;
import com.pelbevia.dip.comm.communication.CommConstants;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.server.serverprocess.ServerCommProcess;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.sysdatasync.BaseDataSender;

import java.nio.ByteBuffer;

/**
 * NIO接受到消息后的处理接口
 */
public class ServerCommProcessImpl implements ServerCommProcess {

	@Override
	public MessageContext processMC(MessageContext mc) {
		return null;
	}

	@Override
	public String process(String content) {
		SyncDataReceiver receiveData = new SyncDataReceiver();
		try {
			MessageContext mc = new MessageContext();
			mc.setBody(ByteBuffer.wrap(content.getBytes("UTF-8")));
			receiveData.receiveData(mc);
			return "success";
		} catch (Exception e) {
			// On failure, the exception message is returned in place of "success", so callers tell
			// the outcome only from the returned string.
			return e.getMessage();
		}
		
		
	}

	@Override
	public String process(MessageContext mc) {
		BaseDataSender syncDataSender = new BaseDataSender();
		SyncDataReceiver syncDataReceiver = new SyncDataReceiver();
		try {
			if(mc.isHeaderEmpty()){
				return "MessageContext header is null";
			}
			String type = mc.getHeader(CommConstants.TYPE).toString();//获取消息类型
			String destNodeId = mc.getHeader(CommConstants.DEST_NODEID).toString();
			String selfId = MngAgent.getSysConfiger().getLocalNodeCode();
			if (type.equals(CommConstants.ACTION_QRY)) {
				mc.addHeader(CommConstants.SYNC_SRC, selfId);
				return syncDataSender.sendDataRealTime(mc);
			} else if (type.equals(CommConstants.ACTION_SEND)) {
				// Forwarding only when the destination differs from this node means a message sent
				// to this node is received here and not passed on again.
				if (!destNodeId.equals(selfId)) {
					mc.addHeader(CommConstants.SYNC_SRC, selfId);
					return syncDataSender.sendXmlData(mc);
				} else {
					return syncDataReceiver.receiveData(mc);
				}		
			} else if (CommConstants.ACTION_SEND_XL.equals(type)) {
				com.pelbevia.sysdatasync.SyncDataReceiver sdr = new com.pelbevia.sysdatasync.SyncDataReceiver();
				return sdr.receiveData(mc);
			} else {
				return "Type of MessageContext header is invalid";
			}
		} catch (Exception e) {
			return e.toString();
		}
	}

}
