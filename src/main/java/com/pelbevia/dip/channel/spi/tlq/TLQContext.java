/*
 * Hands out pooled broker connections keyed by host list, port and QCU name, and sends messages
 * through them. getTlqConnection finds the shared TLQSource in the static clientPool, and on first
 * use creates it under a lock, with its start address taken from PersistentAvailableIP. putAndSend
 * borrows a connection and puts the message. On failure it drops that connection from its source,
 * then hands it back through close. Put errors 58 and 59 divert the message to Retransfer instead.
 * Size, expiry and checking settings apply only to sources created after they are set.
 */
package com.pelbevia.dip.channel.spi.tlq;

import com.pelbevia.dip.channel.beans.TLQMsgInfo;
import com.pelbevia.dip.channel.record.TLQBreakPoint;
import com.pelbevia.dip.mng.client.PersistentAvailableIP;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.tlq.base.TlqException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide registry holding one TLQSource per host string, port and QCU name.
 */
public class TLQContext {

	private static final Logger logger = LoggerFactory.getLogger(TLQContext.class);
	/**
	 * The key is host, a colon, port, a slash and the QCU name, e.g. "h1,h2", 10024 and "qcu1"
	 * give "h1,h2:10024/qcu1".
	 */
	private static final Map<String, TLQSource> clientPool = new ConcurrentHashMap<String, TLQSource>();
	public static String localNodeId;

	/**
	 * Serialises the creation of sources; lookups of existing sources skip it, since clientPool is
	 * a ConcurrentHashMap.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * These defaults are copied into each new TLQSource by initSource; changing them later leaves
	 * sources already in clientPool untouched.
	 */
	private boolean checked = false;
	private int minSize = 3;
	private int maxSize = 15;
	private long expireTime = 60000L;
	private long checkedTime = 60000L;

	private TLQContext() {
	}

	private static volatile TLQContext instance = null;

	private static String poolKey(String host, int port, String qcuName) {
		return new StringBuilder().append(host).append(':').append(port).append('/').append(qcuName).toString();
	}

	/**
	 * Lazy singleton with a double check; the volatile field makes the built instance visible to
	 * threads that skip the synchronized block.
	 */
	public static TLQContext getInstance() {
		if (instance == null) {
			synchronized (TLQContext.class) {
				if (instance == null) {
					instance = new TLQContext();
				}
			}
		}
		return instance;
	}

	/**
	 * The first lookup takes no lock. On a miss, initSource checks again under the lock, so two
	 * threads racing for one key end up with the same source.
	 */
	public TLQConnection getTlqConnection(String host, int port, String qcuName) throws TLQException {
		TLQSource source = clientPool.get(poolKey(host, port, qcuName));
		if (source != null) {
			return source.getTLQConnection();
		}
		source = this.initSource(host, port, qcuName);
		return source.getTLQConnection();
	}

	/**
	 * Each entry is removed before its source is closed, and a failing close is only logged, so
	 * the remaining sources still get closed.
	 */
	public void close() {
		Iterator<Map.Entry<String, TLQSource>> it = clientPool.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, TLQSource> ent = it.next();
			it.remove();
			try {
				ent.getValue().close();
			} catch (TLQException e) {
				logger.error("close tlq source error :", e);
			}
		}
	}

	private TLQSource initSource(String host, int port, String qcuName) throws TLQException {
		TLQSource source = null;
		// host may list several comma-separated addresses, e.g. "a,b"; ips keeps them in that
		// order.
		String[] ips = host.split(",");
		int ipNum = 0;
		try {
			this.lock.lock();
			source = clientPool.get(poolKey(host, port, qcuName));
			if (source != null) {
				return source;
			}
			// A remembered value is an address, an underscore and an index, e.g. "b_1" gives
			// address b and index 1. An empty value means starting from the first address at index
			// 0.
			String useIpNum = PersistentAvailableIP.getInstance().getCanUseIpAndNum(host);
			String useIp = "";
			if(StringUtil.isEmptyStr(useIpNum)) {
				useIp = ips[0];
				ipNum = 0;
			}else {
				useIp = useIpNum.split("_")[0];
				ipNum = Integer.parseInt(useIpNum.split("_")[1]);
			}
			
			// With checked true the source starts its background expiry thread at once.
			source = new TLQSource(this.checked);
			source.setUri(useIp);
			source.setIps(host);
			source.setIpNum(ipNum);
			source.setPort(port);
			source.setQcuName(qcuName);
			source.setTlqSelector("");
			source.setMinSize(this.minSize);
			source.setMaxSize(this.maxSize);
			source.setExpireTime(this.expireTime);
			source.setCheckedTimeout(this.checkedTime);
			clientPool.put(poolKey(host, port, qcuName), source);
		} catch (Throwable th) {
			throw new TLQException(th);
		} finally {
			this.lock.unlock();
		}
		return source;
	}

	/**
	 * On any failure the borrowed connection is first removed from its source, then close runs on
	 * every path: a lent connection goes back to idle, and a state-2 one is disposed.
	 */
	public void putAndSend(TLQMsgInfo tlqMsgInfo) throws Exception {
		TLQConnection conn = null;
		boolean tlqError = false;
		String ip = tlqMsgInfo.getIp();
		int port = tlqMsgInfo.getPort();
		String qcuName = tlqMsgInfo.getQcuName();

		try {
			conn = this.getTlqConnection(ip, port, qcuName);
			// Double quotes are stripped from the file name only for this log line.
			logger.debug("{}  get a tlq connection info :{} from clientPool",
					tlqMsgInfo.getFileName().replaceAll("\"", ""),
					conn == null ? "error connection" : conn.toString());
			if (conn == null) {
				throw new Exception("Can't get a tlq connection.");
			}
			putMsg(conn, tlqMsgInfo);
		} catch (Exception th) {
			tlqError = true;
			if (th instanceof TlqException) {
				TlqException te = (TlqException) th;
				// Error 1017 is logged as a warning and other broker errors as errors; all of them
				// are rethrown.
				if (te.getTlqErrno() == 1017) {
					logger.warn("get a tlq connection error : syscode:[{}],tlqcode:[{}],cause:[{}]",
							te.getSysErrno(), te.getTlqErrno(), te.getErrorCode());
				} else {
					logger.error("get a tlq connection error : syscode:[{}],tlqcode:[{}],cause:[{}]", te.getSysErrno(),
							te.getTlqErrno(), te.getErrorCode());
				}

			} else {
				logger.error("get a tlq connection error :", th);
			}
			throw th;
		} finally {
			if (tlqError) {
				removeTlqConn(conn, poolKey(ip, port, qcuName));
			}
			if (conn != null) {
				conn.close();
			}
		}

	}

	/**
	 * Errors 58 and 59 remove the connection and record its id against the message id in
	 * TLQBreakPoint. The message then goes to Retransfer, and the method returns normally, so
	 * putAndSend treats the send as done. Every other error is rethrown.
	 */
	private void putMsg(TLQConnection conn, TLQMsgInfo msgInfo) throws Exception {
		try {
			conn.putMsg(msgInfo);
		} catch (Exception th) {
			if (th instanceof TlqException) {
				TlqException te = (TlqException) th;
				if (te.getTlqErrno() == 58 || te.getTlqErrno() == 59) {
					String ip = msgInfo.getIp();
					int port = msgInfo.getPort();
					removeTlqConn(conn, poolKey(ip, port, msgInfo.getQcuName()));
					msgInfo.setConnId(conn.getConnectionId());
					Map<String, Object> extProp = msgInfo.getExtProp();
					logger.info("TLQ retransfer starting!propId:[{}],subid:[{}],msgid:[{}],connectionId:[{}]",
							extProp.get("flowId"),extProp.get("subId"),extProp.get("msgId"),msgInfo.getConnId());
					// extProp must hold msgId as a Long for this cast.
					TLQBreakPoint.getInstance().addConnId((Long) extProp.get("msgId"), msgInfo.getConnId());
					Retransfer.build().retransfer(msgInfo);
					return;
				}
			} else {
				logger.error(th.getMessage());
			}
			throw th;
		}
		return;
	}

	/**
	 * State-2 connections are skipped because they never joined a pool; close disposes them
	 * instead. Setting conn to null clears only this local parameter.
	 */
	public void removeTlqConn(TLQConnection conn, String key) {
		if (conn != null && conn.getState() != 2) {
			TLQSource source = TLQContext.clientPool.get(key);
			try {
				source.removeConn(conn);
				conn = null;
			} catch (TLQException e) {
				logger.error("remove tlq conn error : ", e);
			}
		}
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public void setCheckedTime(long checkedTime) {
		this.checkedTime = checkedTime;
	}

}
