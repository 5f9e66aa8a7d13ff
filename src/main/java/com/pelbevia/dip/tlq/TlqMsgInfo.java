/*
 * Abstract base for describing a TLQ message. It holds a selector string, a message type and a map
 * of user properties that subclasses read when building the TlqMessage and TlqMsgOpt they return.
 * The put, remove, putAll, clear and containsKey methods all act directly on that one map.
 */
package com.pelbevia.dip.tlq;

import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 发送消息的基础类，区分不同消息类型对应的tlqmessage信息
 *
 */
public abstract class TlqMsgInfo implements Serializable{

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1031665835831803278L;
	
	/**
	 * Defaults to an empty string rather than null, so subclasses can pass it on without a null
	 * check.
	 */
	private String tlqSelector = "";  
	private String msgType;	
	/**
	 * HashMap keeps one value per key and allows a null key and null values.
	 */
	private Map<String, Object> prop = new HashMap<String, Object>();
	
	/**
	 * 设置用户属性
	 * @param key 属性名
	 * @param value 属性值
	 */
	public void put(String key, Object value) {
		// A second put with the same key replaces the earlier value.
		prop.put(key, value);
	}
	/**
	 * 删除用户属性
	 * @param key 属性名
	 * @return 删除对应的属性值
	 */
	public Object remove(String key) {
		// Returns null both when the key is absent and when it was mapped to null.
		return prop.remove(key);
	}
	
	/**
	 * 设置属性Map
	 * @param props 属性map
	 */
	public void putAll(Map<String,Object> props) {
		// Entries in props overwrite existing keys, and a null props throws NullPointerException.
		prop.putAll(props);
	}
	
	/**
	 * 清空属性
	 */
	public void clear() {
		prop.clear();
	}
	/**
	 * 判断属性是否存在
	 * @param key 属性名
	 * @return 如果存在返回true，不存在返回false
	 */
	public boolean containsKey(String key) {
		return prop.containsKey(key);
	}
	/**
	 * 获取tlq默认消息
	 * @return 获取该消息类型默认配置对应的TlqMessage对象
	 */
	public abstract TlqMessage getTlqDefaultMessage() throws Exception;
	/**
	 *  获取tlq消息op
	 * @return 获取该消息类型默认配置对应的TlqMsgOp对象
	 */
	public abstract TlqMsgOpt getTlqDefaultMsgOp() throws Exception;
	
	/**
	 * Returns true if a drive letter followed by a colon, or a slash, appears anywhere in
	 * fileName. For example, "C:\\x.txt" and "in/x.txt" are true and "x.txt" is false. The pattern
	 * is compiled on every call, and a null fileName throws NullPointerException.
	 */
	public boolean matchDir(String fileName){
		  String regx = "([a-zA-Z]:)|(/)";
		  Pattern p= Pattern.compile(regx);
		  Matcher m = p.matcher(fileName);
		  return m.find();
	}
	/**
	 * 获取消息属性
	 * @return 返回Map类型的消息属性
	 */
	public Map<String, Object> getProp() {
		// Returns the live map, so changes made by callers go straight into this message's
		// properties.
		return prop;
	}
	public String getTlqSelector() {
		return tlqSelector;
	}
	public void setTlqSelector(String tlqSelector) {
		this.tlqSelector = tlqSelector;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}	
	
}
