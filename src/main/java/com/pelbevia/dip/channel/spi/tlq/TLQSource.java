/*
 * Keeps a pool of TLQConnections to one QCU and moves along a comma-separated address list when an
 * address fails. All pool work runs through checkedConnection while holding the pool's monitor,
 * with the mode choosing the job. "open" lends an idle connection, "checked" disposes idle ones
 * past expireTime, "remove" disposes one given connection, and any other mode, as close sends,
 * disposes all. With checking on, a CheckedThread runs the checked pass every checkedTimeout
 * milliseconds until close clears _start. minSize and maxSize are static, so setting them on one
 * source changes every source.
 */
package com.pelbevia.dip.channel.spi.tlq;

import com.pelbevia.dip.channel.beans.RetransferTicket;
import com.pelbevia.dip.channel.utils.RetransferHelper;
import com.pelbevia.dip.mng.client.PersistentAvailableIP;
import com.pelbevia.tlq.base.TlqException;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLQSource {

	private static final Logger logger = LoggerFactory.getLogger(TLQSource.class);

	private String uri;
	private int port;
	private String qcuName;
	private String tlqSelector;
	private long checkedTimeout = 60000L;
	private long expireTime = 60000L;
	private static int minSize = 3;
	private static int maxSize = 25;
	private int ipNum = 0;
	private String ips = "localhost";


	/**
	 * True only when checking is on; close clears it, so the thread exits after its current sleep
	 * and pass.
	 */
	private boolean _start = false;
	private List<TLQConnection> pool = new LinkedList<TLQConnection>();

	/**
	 * Address, port and names come afterwards through the setters, as TLQContext.initSource does.
	 */
	public TLQSource(boolean isChecked) {
		if (isChecked) {
			this._start = true;
			CheckedThread checkedThread = new CheckedThread();
			checkedThread.start();
		}
	}

	public TLQSource(String uri, int port, String qcuName, String queName, String selector, int ipNum, boolean isChecked) {
		super();
		this.uri = uri;
		this.port = port;
		this.qcuName = qcuName;
		this.tlqSelector = selector;
		this.ipNum = ipNum;
		if (isChecked) {
			this._start = true;
			CheckedThread checkedThread = new CheckedThread();
			checkedThread.start();
		}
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

	public String getTlqSelector() {
		return tlqSelector;
	}

	public void setTlqSelector(String tlqSelector) {
		this.tlqSelector = tlqSelector;
	}

	public void setCheckedTimeout(long checkedTimeout) {
		this.checkedTimeout = checkedTimeout;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public void setMinSize(int minSize) {
		TLQSource.minSize = minSize;
	}

	public void setMaxSize(int maxSize) {
		TLQSource.maxSize = maxSize;
	}

	public int getIpNum() {
		return ipNum;
	}

	public void setIpNum(int ipNum) {
		this.ipNum = ipNum;
	}

	public String getIps() {
		return ips;
	}

	public void setIps(String ips) {
		this.ips = ips;
	}

	public TLQConnection getTLQConnection() throws TLQException {
		return checkedConnection("open", null);
	}

	private TLQConnection checkedConnection(String mode, TLQConnection brokenCoon) throws TLQException {
		synchronized (this.pool) {
			if ("open".equals(mode)) {
				// An empty pool is first filled with minSize idle connections (3 by default), each
				// connected at once.
				if (this.pool.size() == 0) {
					for (int i = 0; i < minSize; i++) {
						TLQConnection conn = createConnection(false);
						pool.add(conn);
					}
				}
				TLQConnection conn = null;
				// Lends the first idle (-1) entry and stamps its time; entries without a bean are
				// dropped from the pool.
				for (int i = 0; i < pool.size(); i++) {
					conn = pool.get(i);
					if (conn.getConnBean() == null) {
						pool.remove(i);
						conn = null;
					} else if (conn.getState() == -1) {
						conn.setTimeSign(new Timestamp(new Date().getTime()));
						conn.open(1);
						return conn;
					}
				}
				// Reached only when no idle entry was lent. With maxSize 15 and 15 lent entries,
				// the caller gets a state-2 connection kept outside the pool, which close
				// disposes. Below maxSize, a new lent connection joins the pool instead.
				if ((conn != null && conn.getState() != 1) || pool.size() >= maxSize) {
					return createConnection(true);
				}
				conn = createConnection(false);
				conn.setTimeSign(new Timestamp(new Date().getTime()));
				conn.open(1);
				this.pool.add(conn);
				if (logger.isDebugEnabled()) {
					logger.debug("now tlq pool size is : [{}]", this.pool);
				}
				return conn;
			}
			if ("checked".equals(mode)) {
				// Nothing is evicted while the pool holds minSize or fewer, and eviction stops
				// once it shrinks to minSize. With minSize 3 and five stale idle entries, two are
				// disposed.
				if (pool.size() <= minSize)
					return null;
				logger.info("start checked tlq connection expireTime.");
				Iterator<TLQConnection> it = pool.iterator();
				while (it.hasNext()) {
					TLQConnection checked = it.next();
					if (checked.getState() == -1) {
						Timestamp current = new Timestamp(new Date().getTime());
						// Idle time counts from the last lending or creation stamp; lent entries
						// are never evicted here.
						long idleTime = current.getTime() - checked.getTimeSign().getTime();
						if (idleTime >= expireTime) {
							if (pool.size() > minSize) {
								checked.dispose();
								it.remove();
								logger.info("remove a idle connection from pool :{}", checked.toString());
								checked = null;
							}
						}
					}
				}
				logger.info("checked tlq connection expireTime finished.");
				return null;
			}
			if ("remove".equals(mode)) {
				// Only a connection still in the pool is disposed, so repeating a remove, or
				// removing a state-2 connection, does nothing.
				if (brokenCoon != null && pool.remove(brokenCoon)) {
					brokenCoon.dispose();
					logger.info("remove tlq broken connection :{}", brokenCoon.toString());
				}
				return null;
			} else {
				// Any other mode, as sent by close, empties the pool and disposes every
				// connection, lent ones included.
				Iterator<TLQConnection> it = pool.iterator();
				while (it.hasNext()) {
					TLQConnection conn = it.next();
					it.remove();
					conn.dispose();
				}

			}
			return null;
		}
	}

	/**
	 * open false gives an idle (-1) connection for the pool; open true gives a state-2 one for the
	 * caller.
	 */
	private TLQConnection createConnection(boolean open) throws TLQException {
		TLQConnection conn = new TLQConnection();
		try {
			String[] ipArray = ips.split(",");
			conn = this.connect(ipArray);
		} catch (TLQException e) {
			logger.error("create tlq conn error:", e);
			throw new TLQException("create tlq conn error:" + e.getMessage());
		}
		if (!open) {
			conn.open(-1);
		} else {
			conn.open(2);
		}
		return conn;
	}
	
	/**
	 * Takes a ticket, builds the bean on the current uri and records the address and index in
	 * PersistentAvailableIP. On a broker error the ticket is released. If a later address is left,
	 * ipNum and uri move on and the method retries itself: with "a,b" and a failing at index 0, it
	 * tries b at index 1. When the last address fails, the remembered address is removed and
	 * TLQException is thrown. The moved uri and ipNum stay for later connections.
	 */
	private TLQConnection connect(String[] ipArray) throws TLQException {
		RetransferTicket ticket = RetransferHelper.getInstance().getTicket(uri, port);
		TLQConnection conn = new TLQConnection();
		conn.setTimeSign(new Timestamp(new Date().getTime()));
		conn.setTicket(ticket);
		try {
			TLQConnBean bean = new TLQConnBean(uri, port, qcuName, -1, conn.getConnectionId());
			conn.setConnBean(bean);
			conn.setPort(this.getPort());
			conn.setQcuName(this.getQcuName());
			conn.setUri(this.getUri());
			// Stored as address, underscore and index, the form that TLQContext.initSource parses.
			PersistentAvailableIP.getInstance().addUseIP(ips, uri + "_" + ipNum);
		} catch (TlqException e) {
			
			RetransferHelper.getInstance().releaseTicket(uri, port,ticket);
			
			if((ipNum + 1) >= ipArray.length) {
				PersistentAvailableIP.getInstance().removeIP(ips);
				throw new TLQException("tlqcode:[" + e.getTlqErrno() + "] syscode:[" + e.getSysErrno() + "] case:[" + e.getErrorCode() + "]");
			}else {
				ipNum += 1;
				uri = ipArray[ipNum];
				logger.warn("the ip can not use,error:{" + e.getMessage() + "},begin to use the next IP:[" + uri + "]...");
				conn = connect(ipArray);
			}
		}
		return conn;
	}

	/**
	 * Clearing _start first stops the checker loop before every pooled connection is disposed.
	 */
	public void close() throws TLQException {
		this._start = false;
		checkedConnection("close", null);
	}

	public void removeConn(TLQConnection conn) throws TLQException {
		checkedConnection("remove", conn);
	}

	public static int getMinSize() {
		return minSize;
	}

	/**
	 * Sleep comes before each pass. InterruptedException clears the thread's interrupt flag, so
	 * after it is caught the loop goes on; clearing _start is what ends the thread, after the
	 * current sleep.
	 */
	private class CheckedThread extends Thread {
		@Override
		public void run() {
			while (_start && !this.isInterrupted()) {
				try {
					logger.debug("wait for :[{}] ms ,start checkecd tlq connection.", checkedTimeout);
					Thread.sleep(checkedTimeout);
					checkedConnection("checked", null);
				} catch (InterruptedException e) {
					logger.error("error :",e);
				} catch (TLQException e) {
					logger.error("error :",e);
				}
			}

		}

	}

}
