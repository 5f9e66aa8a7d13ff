package com.pelbevia.dip.channel.beans;

import com.pelbevia.dip.channel.spi.tlq.TLQContext;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.PlatFormBase64;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TLQMsgInfo {
	
	private String fileName;
	
	private final String ip, qcuName;
	
	private final int port;
	
	private String connId;
	
	private final String queName,selector;
	
	private final char removeFileFlag;
	
	private Map<String, Object>  sysProp, extProp;
	
	public TLQMsgInfo(String ip ,int port,String qcuName,String queName, String selector, char removeFileFlag){
		this.ip = ip;
		this.port = port;
		this.qcuName = qcuName;
		this.queName = queName;
		this.selector = selector;
		this.removeFileFlag = removeFileFlag;
		sysProp = new HashMap<>();
		extProp = new HashMap<>();
	}

	public String getFileName() {
		return fileName;
	}
	
	public TlqMessage getTlqDefaultMessage() throws Exception{
		TlqMessage msgInfo = new TlqMessage();
		msgInfo.MsgType = '\u0001';
		File file = new File(this.fileName);
		String targetFilename = FtpFileUtils.getFileNameSuff() + file.getName();
		// a path with a directory part is sent as "source" "target"
		if(matchDir(this.fileName) && !this.fileName.startsWith("\"")){
			this.fileName = "\"" + this.fileName + "\" " + "\"" + targetFilename + "\"";
		}
		byte[] bb = this.getFileName().getBytes("GBK");
		msgInfo.setMsgData(bb);
		
		msgInfo.Persistence = '\u0001';
		
		msgInfo.Priority  = 4;
		
		msgInfo.Expiry = -1;
		
		if(this.getExtProp() != null && !this.getExtProp().isEmpty()){
			Iterator<String> it = this.getExtProp().keySet().iterator();
			while(it.hasNext()){
				String keyStr  = it.next();
				String valStr = String.valueOf(this.getExtProp().get(keyStr));
				msgInfo.setStringProperty(keyStr,PlatFormBase64.enCodetoBase64(valStr));
			}
		}
		if(this.getSysProp() != null && !this.getSysProp().isEmpty()){
			Iterator<String> it = this.getSysProp().keySet().iterator();
			while(it.hasNext()){
				String keyStr  = it.next();
				String valStr = String.valueOf(this.getSysProp().get(keyStr));
				msgInfo.setStringProperty(keyStr,PlatFormBase64.enCodetoBase64(valStr));
			}
		}
		if(TLQContext.localNodeId == null){
			TLQContext.localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		}
		msgInfo.setUsrContext(TLQContext.localNodeId.getBytes());
		
		
		return msgInfo;
	}
	
	public TlqMsgOpt getTlqDefaultMsgOp(){
		TlqMsgOpt msgOpt = new TlqMsgOpt();
		msgOpt.Selector = this.getSelector();
		msgOpt.RemoveFileFlag = this.getRemoveFileFlag();
		msgOpt.QueName = this.getQueName();
		return msgOpt;
	}
	
	private boolean matchDir(String fileName){
		String regx = "([a-zA-Z]:)|(/)";
		Pattern p = Pattern.compile(regx);
		Matcher m = p.matcher(fileName);
		return m.find();
	}
	
	public String getQueName() {
		return queName;
	}

	public String getSelector() {
		return selector;
	}

	public char getRemoveFileFlag() {
		return removeFileFlag;
	}

	public Map<String, Object> getSysProp() {
		return sysProp;
	}

	public void setSysProp(Map<String, Object> sysProp) {
		this.sysProp = sysProp;
	}

	public Map<String, Object> getExtProp() {
		return extProp;
	}

	public void setExtProp(Map<String, Object> extProp) {
		this.extProp = extProp;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getQcuName() {
		return qcuName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getConnId() {
		return connId;
	}

	public void setConnId(String connId) {
		this.connId = connId;
	}

}
