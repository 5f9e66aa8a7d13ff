/*
 * Identifies one resumable transfer by ip, port and content, which are final and fixed at
 * construction. The id, used marker and initial date have no setters, so only the six-argument
 * constructor fills them.
 */
package com.pelbevia.dip.channel.beans;

import java.util.Date;

/**
 * 断点续传票据(retransfer_ticket), content为32位TLQ连接ID.
 * 按ip、port和content判等, 不比较id: RetransferHelper用新建的票据在队列中查找.
 */
public class RetransferTicket {

	private long id;
	private final String ip;
	private final int port;
	private final String content;
	private String used;
	private Date initDate;

	public RetransferTicket(long id, String ip, int port, String content, String used, Date initDate) {
		// Delegates first, because each final field may be assigned only once and only inside a
		// constructor.
		this(ip, port, content);
		this.id = id;
		this.used = used;
		this.initDate = initDate;
	}

	public RetransferTicket(String ip, int port, String content) {
		this.ip = ip;
		this.port = port;
		this.content = content;
	}

	public long getId() {
		return id;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getContent() {
		return content;
	}

	public String getUsed() {
		return used;
	}

	public Date getInitDate() {
		return initDate;
	}

	@Override
	public int hashCode() {
		// Starts at 31 plus the content hash, and each null counts as 0. For example, null content
		// and ip with port 8080: 31, then 31*31 = 961, then 31*961 + 8080 = 37871.
		int result = 31 + (content == null ? 0 : content.hashCode());
		result = 31 * result + (ip == null ? 0 : ip.hashCode());
		return 31 * result + port;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RetransferTicket))
			return false;
		RetransferTicket other = (RetransferTicket) obj;
		// Compares the same three fields that hashCode uses, so equal tickets always hash alike.
		return port == other.port && (content == null ? other.content == null : content.equals(other.content))
				&& (ip == null ? other.ip == null : ip.equals(other.ip));
	}
}
