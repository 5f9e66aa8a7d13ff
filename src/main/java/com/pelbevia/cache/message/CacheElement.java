/*
 * Holds one queued message. The constructor fixes a fresh key from CacheKeyUtils.getUniqueKey,
 * along with the value and the type; msgState and indb are changed later through their setters.
 * Handlers read the value and pass the key back to remove the element from the queue.
 */
package com.pelbevia.cache.message;

import com.pelbevia.cache.utils.CacheKeyUtils;

import java.io.Serializable;

/**
 * 系统缓存消息: value为消息内容, type选择处理器.
 * msgState 0 待处理, -1 已被取出处理; indb 表示已在本地入库
 */
public class CacheElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String type;
	private Object value;
	private int msgState = 0;
	private boolean indb = false;

	public CacheElement(Object value, String type) {
		// String.valueOf turns the generated unique key into text; setKey can replace it later.
		this.key = String.valueOf(CacheKeyUtils.getUniqueKey());
		this.value = value;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	public boolean isIndb() {
		return indb;
	}

	public void setIndb(boolean indb) {
		this.indb = indb;
	}
}
