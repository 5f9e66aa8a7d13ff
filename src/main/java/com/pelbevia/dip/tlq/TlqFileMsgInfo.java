package com.pelbevia.dip.tlq;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.channel.spi.tlq.TLQContext;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

import java.util.Iterator;
import java.util.Set;

/**
 * FILE消息类型对应的tlq消息信息
 *
 */
public class TlqFileMsgInfo extends TlqMsgInfo{
	
	private static final long serialVersionUID = -4284786649179064327L;
	private String fileName;//发送的目的端(含路径)
	private int isSsl;		// 是否为ssl通信
	private int isZip;		// 是否采用zip进行压缩传输
	private String localNodeId = null;
	private String removeFileFlag = null;
	
	@Override
	public TlqMessage getTlqDefaultMessage() throws Exception {
		TlqMessage msgInfo = new TlqMessage();
		//消息类型
		msgInfo.MsgType = '\u0001';
		if (matchDir(fileName) && !fileName.startsWith("\""))
			fileName = "\"" + fileName + "\"";
		byte[] bb = getFileName().getBytes(DxpContext.getSystemCodec());
		msgInfo.setMsgData(bb);
		//持久化
		msgInfo.Persistence = '\u0001';
		//优先级
		msgInfo.Priority = '\u0004';
		
		msgInfo.Expiry =  -1;
		
		if (getProp() != null && !getProp().isEmpty()) {
			Set<String> keys = getProp().keySet();
			Iterator<String> it = keys.iterator();
			String keyStr = "";
			while (it.hasNext()) {
				keyStr = it.next();
				msgInfo.setStringProperty(keyStr, String.valueOf(getProp().get(keyStr)));
			}
		}
		if (TLQContext.localNodeId  == null) {
			TLQContext.localNodeId  = MngAgent.getSysConfiger().getLocalNodeCode();
		}
		
		msgInfo.setUsrContext(TLQContext.localNodeId.getBytes());
		return msgInfo;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public TlqMsgOpt getTlqDefaultMsgOp() throws Exception {
		TlqMsgOpt msgOpt = new TlqMsgOpt();
		//复杂属性过滤语句
		msgOpt.Selector = getTlqSelector();
		msgOpt.RemoveFileFlag=FtpFileUtils.getTlqFileState();
		return msgOpt;
	}
	
	public int getIsSsl() {
		return isSsl;
	}

	public void setIsSsl(int isSsl) {
		this.isSsl = isSsl;
	}

	public int getIsZip() {
		return isZip;
	}

	public void setIsZip(int isZip) {
		this.isZip = isZip;
	}

	public String getLocalNodeId() {
		return localNodeId;
	}

	public String getRemoveFileFlag() {
		return removeFileFlag;
	}

	public void setLocalNodeId(String localNodeId) {
		this.localNodeId = localNodeId;
	}

	public void setRemoveFileFlag(String removeFileFlag) {
		this.removeFileFlag = removeFileFlag;
	}
	
}
