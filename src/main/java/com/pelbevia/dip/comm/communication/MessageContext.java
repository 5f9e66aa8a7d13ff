/*
 * Carries one message as a thread-safe header map plus a byte buffer body, with two ServerMeta
 * references for the caller and receiver sides. Named accessors for the id, sender, receiver and
 * type read and write fixed "DXP_" header keys through addHeader, so they share its rule of
 * ignoring null or empty input. deepCopy duplicates the header map and the body bytes so the copy
 * can be used on its own.
 */
package com.pelbevia.dip.comm.communication;

import com.pelbevia.dip.comm.commons.MessageType;
import com.pelbevia.dip.comm.commons.config.ServerMeta;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 此类定义了消息数据的结构,包括头部数据和消息体数据
 *
 */
public class MessageContext {

	private ConcurrentHashMap<String,Object> header=new ConcurrentHashMap<String,Object>();
	
	private ByteBuffer   body;
	
	private ServerMeta callerServerMeta = null;
	
	private ServerMeta receiverServerMeta = null;
	
	public ConcurrentHashMap<String,Object> getAllHeader()	{
		return header;
	}
	
	public Object getHeader(String key)	{
		return header.get(key);
	}
	
	public boolean isHeaderEmpty()	{
		return header.isEmpty();
	}
	
	
	public Enumeration<String> HeaderKeys()	{
		return header.keys();
	}
	
	public boolean containsHeader(String key){
		return header.containsKey(key);
	}
	
	public Object removeHeader(String key)  	{
		return header.remove(key);
	}
	
	public Object addHeader(String key,Object value){
		// ConcurrentHashMap rejects null keys and values, so this guard returns null instead of
		// throwing. A setter given null therefore leaves the previous header value in place.
		if(key == null||value == null||key.isEmpty()==true)	{
			return null;
		}
		
		return header.put(key, value);
	}
	
	public void clearHeader()	{
		header.clear();
	}
	

	public ByteBuffer getBody(){
		return body; 
	}

	public void   setBody(ByteBuffer body ){
		this.body = body; 
	}
	
	
	
	public String getDXPID()
	{
		return (String )this.getHeader("DXP_ID");
	}
	
	public void setDXPID(String dxpID){
		addHeader("DXP_ID", dxpID);
	}
	
	
	
	public MessageContext deepCopy()
	{
		MessageContext copy=new MessageContext();
		
		// Header values are shared objects; only the map is new.
		copy.getAllHeader().putAll(this.getAllHeader());
		
		ByteBuffer buffer=this.getBody();
		
		// mark/reset restores the source position after reading, and only the bytes from position
		// to limit are copied. For example, position 4 and limit 10 give a 6-byte body at position
		// 0, while the original stays at 4.
		buffer.mark();
		
		byte[]  bytes=new byte[buffer.remaining()];
		buffer.get(bytes);
		buffer.reset();
		
		copy.setBody(ByteBuffer.wrap(bytes));
		
		
		return copy; 
	}
	
	
	/**
	 * 获取消息接收方信息,信息内容由实际使用者自定义
	 * @return String类型
	 */
	public String getReceiverName(){
		return (String)this.getHeader("DXP_ReceiverName");
	}
	/**
	 * 设置消息接收方信息,信息内容由实际使用者自定义
	 */
	public void setReceiverName(String receiver){
		addHeader("DXP_ReceiverName", receiver);
	}
	/**
	 * 获取消息发送方信息,信息内容由实际使用者自定义
	 * @return String类型
	 */
	public String getSenderName(){
		return (String)this.getHeader("DXP_SenderName");
	}
	/**
	 * 设置消息发送方信息,信息内容由实际使用者自定义
	 */
	public void setSenderName(String sender){
		addHeader("DXP_SenderName", sender);
	}
	
	
	public ServerMeta getCallerServerMeta(){
		return callerServerMeta;
	}
	
	public void setCallerServerMeta(ServerMeta serverMeta){
		callerServerMeta = serverMeta;
	}
	
	public ServerMeta getReceiverServerMeta(){
		return receiverServerMeta;
	}
	
	public void setReceiverServerMeta(ServerMeta serverMeta){
		receiverServerMeta = serverMeta;
	}
	/**
	 * @return 返回消息类型：Request/Response/Request_Response,为空或无法识别则返回Unknown
	 */
	public MessageType  getType(){
		// Exact, case-sensitive match. setType(Unknown) stores "Unknown", which falls to the last
		// branch and reads back as Unknown.
		String DXP_Type = (String)this.getHeader("DXP_Type");
		if(DXP_Type != null){
			if(DXP_Type.equals("Request")){
				return MessageType.Request;
			}else if(DXP_Type.equals("Response")){
				return MessageType.Response;
			}else if(DXP_Type.equals("Request_Response")){
				return MessageType.Request_Response;
			}else{
				return MessageType.Unknown;
			}
		}else{
			return MessageType.Unknown;
		}
	}
	/**
	 * 设置消息类型：可以是MessageType枚举值(请求，响应，请求-响应对)
	 * @param type MessageType枚举值
	 */
	public void setType(MessageType type)
	{
		// A null type keeps whatever type header is already present.
		if(type == null){
			return;
		}
		
		if(type == MessageType.Request){
			addHeader("DXP_Type","Request");
		}else if(type == MessageType.Response){
			addHeader("DXP_Type","Response");
		}else if(type == MessageType.Request_Response){
			addHeader("DXP_Type","Request_Response");
		}else{
			addHeader("DXP_Type", "Unknown");
		}
	}
	
}
