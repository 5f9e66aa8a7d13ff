/*
 * Wraps one broker link, a TLQConnBean over a QCU, with a pool state and a retransfer ticket whose
 * content serves as its connection id. TLQSource sets the state through open: -1 for idle in the
 * pool, 1 for lent out, and 2 for made outside the pool. close hands a lent connection back by
 * marking it idle, while a state-2 connection is torn down through dispose, which closes the bean
 * and releases the ticket to RetransferHelper. putMsg, getMsg and the transaction calls go
 * straight to the bean's QCU.
 */
package com.pelbevia.dip.channel.spi.tlq;

import com.pelbevia.dip.channel.beans.RetransferTicket;
import com.pelbevia.dip.channel.beans.TLQMsgInfo;
import com.pelbevia.dip.channel.utils.RetransferHelper;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;
import com.pelbevia.tlq.base.TlqQCU;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLQConnection {

	private TLQConnBean connBean;
	/**
	 * Starts at 0. close acts only on 1 and 2, so an unopened or already idle connection is left
	 * as it is.
	 */
	private AtomicInteger atomicState = new AtomicInteger(0);
	/**
	 * Stamped at creation and at each lending; TLQSource's checked pass measures idle time from
	 * it, and toString prints it as expireTime.
	 */
	private Timestamp timeSign;
	private String uri;
	private int port;
	private String qcuName;
	private RetransferTicket ticket;
	
	private static final Logger logger = LoggerFactory.getLogger(TLQConnection.class);

	public TLQConnBean getConnBean() {
		return connBean;
	}

	public void setConnBean(TLQConnBean connBean) {
		this.connBean = connBean;
	}

	public Timestamp getTimeSign() {
		return timeSign;
	}

	public void setTimeSign(Timestamp timeSign) {
		this.timeSign = timeSign;
	}
	
	/**
	 * A ticket must be set first; the id is the ticket's content string.
	 */
	public String getConnectionId() {
		return ticket.getContent();
	}

	public RetransferTicket getTicket() {
		return ticket;
	}

	public void setTicket(RetransferTicket ticket) {
		this.ticket = ticket;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getQcuName() {
		return qcuName;
	}

	public void setQcuName(String qcuName) {
		this.qcuName = qcuName;
	}

	/**
	 * The state is read once. A lent connection (1) becomes idle (-1) and stays in the pool, and a
	 * state-2 connection is disposed.
	 */
	public void close() {
		int state = atomicState.get();
		if (state == 1) {
			this.atomicState.set(-1);
		}
		if (state == 2) {
			this.dispose();
		}
	}

	public void open(int state) {
		atomicState.set(state);
	}

	public int getState() {
		return atomicState.get();
	}

	/**
	 * A failure to close the bean is only logged, so the ticket is released either way.
	 */
	public void dispose() {
		try {
			this.connBean.close();
		} catch (TlqException e) {
			logger.error("TLQ errorCode:[{}],sysErrno:[{}],tlqErrno:[{}],cause:[{}]"
					,e.getErrorCode(),e.getSysErrno(),e.getTlqErrno(),e.getCause());
		
			logger.error("error",e);		
		}
		RetransferHelper.getInstance().releaseTicket(this.uri, this.port,this.ticket);
	}

	public void putMsg(TLQMsgInfo info) throws Exception {
		connBean.getTlqQcu().putMessage(info.getTlqDefaultMessage(), info.getTlqDefaultMsgOp());
	}

	/**
	 * Fills the message object held by info in place and returns that same object.
	 */
	public TlqMessage getMsg(TLQMsgInfo info) throws Exception {
		TlqMessage message = info.getTlqDefaultMessage();
		connBean.getTlqQcu().getMessage(message, info.getTlqDefaultMsgOp());
		return message;
	}
	
	/**
	 * Reads into a fresh message built here instead of the one carried by a TLQMsgInfo.
	 */
	public TlqMessage callBackMsg(TlqMsgOpt opt) throws TlqException {	
		TlqMessage message = new TlqMessage();
		this.connBean.getTlqQcu().getMessage(message, opt);		
		return message;
	}
	
	/**
	 * Starts a QCU transaction with txBegin; commit or rollback below ends it.
	 */
	public void uncommit() throws TlqException {
		TlqQCU qcu = connBean.getTlqQcu();	
		qcu.txBegin();
	}
	
	public void commit() throws TlqException {
		TlqQCU qcu = connBean.getTlqQcu();	
		qcu.txCommit();
		
	}
	
	public void rollback() throws TlqException {
		TlqQCU qcu = connBean.getTlqQcu();	
		qcu.txRollback();
		
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[connectionId=").append(this.getConnectionId()).append(",");
		sb.append("uri=").append(this.getUri()).append(",");
		sb.append("port=").append(this.getPort()).append(",");
		sb.append("qcuName=").append(this.getQcuName()).append(",");
		sb.append("state=").append(this.getState()).append(",");
		// Both the time sign and the ticket must be set for this string to build.
		sb.append("expireTime=").append(this.getTimeSign().getTime()).append("]");
		return sb.toString();
	}
	

}
