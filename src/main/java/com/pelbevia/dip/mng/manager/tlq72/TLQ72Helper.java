/*
 * Drives a remote TLQ node through its administration API: it starts and stops the node, creates,
 * updates and deletes send queues, remote queues and send connections of one queue unit (qcuName),
 * and reads runtime figures into QueueRuntimeInfo and SndConnRuntimeInfo objects. Callers set the
 * address and unit, then call connect(), which builds tlqFac; every other operation gets its
 * operation object from tlqFac, so connect() must come first. Create and update methods turn a Map
 * of string properties into a config object. On specific error numbers they fall back from add to
 * set, or from set to add. Start and stop poll the node state a bounded number of times.
 */
package com.pelbevia.dip.mng.manager.tlq72;

import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.manager.InvalidParameterException;
import com.pelbevia.dip.mng.manager.RequestUtil;
import com.pelbevia.tlq.admin.conf.LocalQue;
import com.pelbevia.tlq.admin.conf.RemoteQue;
import com.pelbevia.tlq.admin.conf.SendConn;
import com.pelbevia.tlq.admin.conf.SendQue;
import com.pelbevia.tlq.admin.conf.TlqConfException;
import com.pelbevia.tlq.admin.remote.api.TLQConnect;
import com.pelbevia.tlq.admin.remote.api.TLQOptObjFactory;
import com.pelbevia.tlq.admin.remote.api.TLQParameterException;
import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;
import com.pelbevia.tlq.admin.remote.api.node.TLQOptNodeSystem;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptLocalQue;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptRemoteQue;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptSendConn;
import com.pelbevia.tlq.admin.remote.api.qcu.TLQOptSendQue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TLQ72Helper {
	private String ip;
	private int port;
	private String qcuName;
	/**
	 * How many state polls startTlq and stopTlq make before returning false.
	 */
	private int qryStatusWaitLoopTimes;
	/**
	 * Milliseconds slept between those polls; with the defaults, 10 polls × 1000 ms allow about
	 * ten seconds.
	 */
	private long qryStatusWaitPeriod;
	private TLQConnect tlqConnect;
	/**
	 * Factory for every operation object; it is null until connect() runs and is rebuilt on each
	 * connect().
	 */
	public TLQOptObjFactory tlqFac;

	/**
	 * Values produced by getState and returned from queryTLQStatus; isActive compares against the
	 * same text.
	 */
	public static final String ACTIVE = "ACTIVE";
	public static final String UNACTIVE = "UNACTIVE";

	/**
	 * Defaults target a local node on port 10252 and unit qcu1; no connection is opened until
	 * connect().
	 */
	public TLQ72Helper() {
		this.ip = "localhost";
		this.port = 10252;
		this.qcuName = "qcu1";
		this.qryStatusWaitLoopTimes = 10;
		this.qryStatusWaitPeriod = 1000L;
	}
	

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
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

	public int getQryStatusWaitLoopTimes() {
		return qryStatusWaitLoopTimes;
	}

	public void setQryStatusWaitLoopTimes(int qryStatusWaitLoopTimes) {
		this.qryStatusWaitLoopTimes = qryStatusWaitLoopTimes;
	}

	public long getQryStatusWaitPeriod() {
		return qryStatusWaitPeriod;
	}

	public void setQryStatusWaitPeriod(long qryStatusWaitPeriod) {
		this.qryStatusWaitPeriod = qryStatusWaitPeriod;
	}


	/**
	 * Closes any earlier connection before opening the new one, so repeated calls do not leave the
	 * old connection open. The factory is then rebuilt on the fresh connection.
	 */
	public void connect() throws TLQParameterException, TLQRemoteException {
		if (this.tlqConnect != null)
			close();
		this.tlqConnect = new TLQConnect(this.ip, this.port);
		this.tlqConnect.connect();
		this.tlqFac = new TLQOptObjFactory(this.tlqConnect);
	}

	/**
	 * Does nothing when connect() has never run.
	 */
	public void close() throws TLQRemoteException {
		if (this.tlqConnect != null)
			this.tlqConnect.close();
	}

	/**
	 * Case-insensitive match on the raw node state. Unlike getState, it does not count a Starting
	 * node, so startTlq keeps waiting until the node reads Working.
	 */
	private boolean isACTIVE(String state) {
		return "Working".equalsIgnoreCase(state);
	}

	/**
	 * Only Stopped counts, so stopTlq keeps polling while the node reports Stopping.
	 */
	private boolean isUNACTIVE(String state) {
		return "Stopped".equalsIgnoreCase(state);
	}

	/**
	 * Throws if the node already reports ACTIVE (Starting or Working), then issues the start and
	 * polls. It returns true as soon as the state reads Working, and false once every poll has
	 * passed; with 10 loops of 1000 ms it gives up after about 10 s.
	 */
	public boolean startTlq() throws TLQRemoteException {
		if (isActive()) {
			throw new TLQRemoteException("TLQ started already.");
		}
		TLQOptNodeSystem tlqNode = this.tlqFac.getTLQOptNodeSystem();
		tlqNode.startNode();
		for (int i = 0; i < this.qryStatusWaitLoopTimes; ++i) {
			if (isACTIVE(tlqNode.getNodeState())) {
				return true;
			}
			// An interrupt during the sleep is swallowed, and the loop simply moves on to the next
			// poll.
			try {
				Thread.sleep(this.qryStatusWaitPeriod); } catch (NumberFormatException localNumberFormatException) {

			} catch (InterruptedException localInterruptedException) {
			}

		}

		return false;
	}

	/**
	 * Mirror of startTlq: it refuses when the node is not ACTIVE, uses stopNodeByAbort, and
	 * returns true only once the state reads Stopped.
	 */
	public boolean stopTlq() throws TLQRemoteException {
		if (!isActive()) {
			throw new TLQRemoteException("TLQ stoped already.");
		}
		TLQOptNodeSystem tlqNode = this.tlqFac.getTLQOptNodeSystem();
		tlqNode.stopNodeByAbort();
		for (int i = 0; i < this.qryStatusWaitLoopTimes; ++i) {
			if (isUNACTIVE(tlqNode.getNodeState())) {
				return true;
			}
			try {
				Thread.sleep(this.qryStatusWaitPeriod);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Maps the node's four known states onto the two constants, case-sensitively. Stopped and
	 * Stopping give UNACTIVE, Starting and Working give ACTIVE, and null or any other text gives
	 * null.
	 */
	private String getState(String state) {
		if (state == null)
			return null;
		if (state.equals("Stopped")) {
			return "UNACTIVE";
		}if (state.equals("Stopping")) {
			return "UNACTIVE";
		}if (state.equals("Starting")) {
			return "ACTIVE";
		}if (state.equals("Working")) {
			return "ACTIVE";
		}
		return null;
	}

	/**
	 * True for a node in Starting or Working state, by way of getState.
	 */
	public boolean isActive() throws TLQRemoteException {
		return queryTLQStatus().equals("ACTIVE");
	}

	public String queryTLQStatus() throws TLQRemoteException {
		TLQOptNodeSystem tlqNode = this.tlqFac.getTLQOptNodeSystem();
		return getState(tlqNode.getNodeState());
	}
	/**
	 * Builds a SendQue from string-valued props, so each present value must be a String. QUE_NAME
	 * is always copied, and the optional numeric keys go through Integer.parseInt, so non-numeric
	 * text throws NumberFormatException. Queue space defaults to 10000 when QUE_SPACE_SIZE is
	 * absent, the destination unit is this helper's qcuName, and persistence is fixed at 1.
	 */
	private SendQue getSendQue(Map<String, Object> props) throws TlqConfException {
		SendQue que = new SendQue();
		if (props.get("DEST_QUE_NAME") != null)
			que.setDefDestQueName((String)props.get("DEST_QUE_NAME"));
		que.setDestQCUName(qcuName);
		que.setSendQueName((String)props.get("QUE_NAME"));
		if (props.get("MSG_MUM") != null)
			que.setMsgNum(Integer.parseInt((String)props.get("MSG_MUM")));
		if (props.get("MSG_SIZE") != null)
			que.setMsgSize(Integer.parseInt((String)props.get("MSG_SIZE")));
		if (props.get("QUE_BUFFER") != null)
			que.setSendQDataBuff(Integer.parseInt((String)props.get("QUE_BUFFER")));
		if (props.get("QUE_SPACE_SIZE") != null)
			que.setQueSpaceSize(Integer.parseInt((String)props.get("QUE_SPACE_SIZE")));
		else
			que.setQueSpaceSize(10000);
		que.setDefPersistence(1);
		return que;
	}

	/**
	 * Same pattern for a remote queue: QUE_NAME becomes the remote queue name, DEST_QUE_NAME and
	 * SND_QUE_NAME are copied only when present, and persistence is fixed at 1.
	 */
	private RemoteQue getRemoteQueue(Map<String, Object> props) throws TlqConfException {
		RemoteQue rq = new RemoteQue();
		if (props.get("DEST_QUE_NAME") != null)
			rq.setDestQueName((String)props.get("DEST_QUE_NAME"));
		rq.setRemoteQueName((String)props.get("QUE_NAME"));
		if (props.get("SND_QUE_NAME") != null)
			rq.setSendQueName((String)props.get("SND_QUE_NAME"));
		rq.setDefPersistence(1);
		return rq;
	}

	/**
	 * Requires the five listed keys through RequestUtil.haveAllkeys, while QUE_SPACE_SIZE and
	 * DEST_QUE_NAME stay optional; of the shown methods, only addSndQueue calls this check.
	 */
	private void verifyQueParameters(Map<String, Object> props) throws InvalidParameterException {
		String[] keys = {"QUE_TYPE", "QUE_NAME", "MSG_MUM", "MSG_SIZE", "QUE_BUFFER" };
		RequestUtil.haveAllkeys(props, keys, "");
	}
	/**
	 * Validates the props, then tries to add the send queue. If the server reports error 2205, it
	 * writes the definition with setSendQue instead; any other error propagates.
	 */
	public void addSndQueue(Map<String, Object> props) throws TLQParameterException, TLQRemoteException, TlqConfException, InvalidParameterException
	{
		verifyQueParameters(props);
		// The operation object is bound to qcuName, the same unit getSendQue records as the
		// destination.
		TLQOptSendQue optsend = this.tlqFac.getTLQOptSendQue(this.qcuName);
		SendQue sndQueue = getSendQue(props);
		try {
			optsend.addSendQue(sndQueue);
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() == 2205)
			{
				optsend.setSendQue(sndQueue);
			}
			else throw e;
		}
	}

	/**
	 * Inverse fallback: it tries set first and adds on error 1002. It skips verifyQueParameters,
	 * so absent optional keys just leave those settings unset.
	 */
	public void updateSndQueue(Map<String, Object> props) throws TLQParameterException, TLQRemoteException, TlqConfException
	{
		TLQOptSendQue optsend = this.tlqFac.getTLQOptSendQue(this.qcuName);
		SendQue sndQueue = getSendQue(props);
		try {
			optsend.setSendQue(sndQueue);
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() == 1002)
			{
				optsend.addSendQue(sndQueue);
			}
			else throw e;
		}
	}

	/**
	 * Error 1002 is swallowed unless its message contains "is used", in which case it is rethrown,
	 * as is every other error number.
	 */
	public void deleteSndQueue(Map<String, Object> props) throws TLQParameterException, TLQRemoteException
	{
		TLQOptSendQue optsend = this.tlqFac.getTLQOptSendQue(this.qcuName);
		try {
			optsend.deleteSendQueByAbort((String)props.get("QUE_NAME"));
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() != 1002) throw e; else if (e.getMessage().contains("is used")) {
				throw e;
			}
		}
	}

	/**
	 * Upsert for remote queues: if add reports error 2205, it switches to setRemoteQue.
	 */
	public void addRemoteQueue(Map<String, Object> props) throws TLQParameterException, TLQRemoteException, TlqConfException
	{
		TLQOptRemoteQue optsend = this.tlqFac.getTLQOptRemoteQue(this.qcuName);
		RemoteQue rq = getRemoteQueue(props);
		try {
			optsend.addRemoteQue(rq);
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() == 2205)
			{
				optsend.setRemoteQue(rq);
			}
			else throw e;
		}
	}

	/**
	 * If set reports error 1002, it switches to addRemoteQue; other errors propagate.
	 */
	public void updateRemoteQueue(Map<String, Object> props) throws TLQParameterException, TLQRemoteException, TlqConfException {
		TLQOptRemoteQue optsend = this.tlqFac.getTLQOptRemoteQue(this.qcuName);
		RemoteQue rq = getRemoteQueue(props);
		try {
			optsend.setRemoteQue(rq);
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() == 1002)
			{
				optsend.addRemoteQue(rq);
			}
			else throw e;
		}
	}
	/**
	 * Error 1002 is swallowed and the call returns normally; other error numbers propagate.
	 */
	public void deleteRemoteQueue(Map<String, Object> props) throws TLQParameterException, TLQRemoteException {
		TLQOptRemoteQue optsend = this.tlqFac.getTLQOptRemoteQue(this.qcuName);
		try {
			optsend.deleteRemoteQue((String)props.get("QUE_NAME"));
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() != 1002) throw e; 
		}
	}
	
	/**
	 * Builds a SendConn. CONN_NAME is copied as is, CONN_PORT and CONN_STATUS are parsed as
	 * integers with the status defaulting to 1, and CONN_IP becomes the host name. Type 0, line
	 * LINE10M, disconnect interval 60 and beat interval 20 are fixed for every connection.
	 */
	private SendConn getSendConn(Map<String, Object> props) throws TLQParameterException, TlqConfException {
		SendConn conn = new SendConn();
		conn.setConnName((String)props.get("CONN_NAME"));
		
		if (props.get("CONN_PORT") != null )
			conn.setConnPort(Integer.parseInt((String) props.get("CONN_PORT")));
		if (props.get("SEND_QUE_NAME") != null)
			conn.setSendQueName((String) props.get("SEND_QUE_NAME"));
		conn.setConnStatus(props.get("CONN_STATUS")!= null ? Integer.parseInt((String) props.get("CONN_STATUS")):1);
		if (props.get("CONN_IP") != null) {
			conn.setHostName((String) props.get("CONN_IP"));
		}
		conn.setConnType(0);
		conn.setLineType("LINE10M");
		conn.setDiscInterval(60);
		conn.setBeatInterval(20);
		return conn;
	}

	/**
	 * Every connection operation uses the operation object for qcuName with the fixed second
	 * argument "1". Here, add falls back to set when the error number is 2207.
	 */
	public void addSndConnection(Map<String, Object> props) throws TLQParameterException, TlqConfException, TLQRemoteException{
		TLQOptSendConn optconn = this.tlqFac.getTLQOptSendConn(this.qcuName, "1");
		SendConn conn = getSendConn(props);
		try {
			optconn.addSendConn(conn);
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() == 2207)
			{
				optconn.setSendConn(conn);
			}
			else throw e;
		}
	}

	/**
	 * Tries set first and falls back to add on error 2603; other errors propagate.
	 */
	public void updateSndConnection(Map<String, Object> props) throws TLQParameterException, TlqConfException, TLQRemoteException{

		TLQOptSendConn optconn = this.tlqFac.getTLQOptSendConn(this.qcuName, "1");
		SendConn conn = getSendConn(props);
		try {
			optconn.setSendConn(conn);
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() == 2603)
			{
				optconn.addSendConn(conn);
			}
			else throw e;
		}
	}
	
	/**
	 * Stops the connection, then polls the connection list up to 30 times, 100 ms apart (about 3
	 * s), until its status reads Stopped. It deletes the connection whether or not that state was
	 * reached. Error 2603 from any of these calls is swallowed.
	 */
	public void deleteSndConnection(String connName) throws TLQParameterException, TLQRemoteException{
		TLQOptSendConn optconn = this.tlqFac.getTLQOptSendConn(this.qcuName, "1");
		try {
			optconn.stopSendConnByAbort(connName);
			for(int i = 0 ; i < 30; i++)
			{
			    Map<?, ?> connMap = optconn.getSendConnList();
				String status = (String) connMap.get(connName);
				if (status.equals("Stopped"))
					break;
				// Interrupts are swallowed, so polling continues.
				try{Thread.sleep(100);} catch (InterruptedException e) {}
			}
			
			optconn.deleteSendConnByAbort(connName);
		} catch (TLQRemoteException e) {
			if (e.getTlqErrNo() != 2603) throw e; 
		}
	}
	
	/**
	 * Returns null when the send-queue lookup yields null. Otherwise it copies the configured
	 * figures and derives the live ones from the spare-info properties.
	 */
	public QueueRuntimeInfo querySQInfo(String queueName) throws TLQParameterException, TLQRemoteException
	{
		TLQOptSendQue optsend = this.tlqFac.getTLQOptSendQue(this.qcuName);
		SendQue queue = optsend.getSendQue(queueName);
		if (queue == null)
			return null;
		QueueRuntimeInfo info = new QueueRuntimeInfo();
		info.setName(queueName);
		info.setType(ControlParameters.TLQQueType.SQ.toString());
		info.setMsgNum(Integer.parseInt(queue.getMsgNum().getValue()));
		info.setMsgSize(Integer.parseInt(queue.getMsgSize().getValue()));
		info.setQueueBuffer(Integer.parseInt(queue.getSendQDataBuff().getValue()));
		Properties props = optsend.getSendQueSpareInfo(queueName);
		int remainingMessageNum = Integer.parseInt(props.get("RemainingMessageNum").toString());
		// Subtracting the remaining count from the configured count gives the messages held, e.g.
		// 1000 - 950 = 50.
		info.setCurrentNum(Integer.parseInt(queue.getMsgNum().getValue()) - remainingMessageNum);
		info.setQueSpaceSize(Integer.parseInt(queue.getQueSpaceSize().getValue().toString()));
		int remainingSpace = Integer.parseInt(props.get("RemainingSpace(persistence)(KB)").toString());
		// Used space = configured space minus the remaining persistent space, e.g. 10000 - 9200 =
		// 800 K.
		info.setUsedSpaceSize(info.getQueSpaceSize() - remainingSpace);
		return info;
	}
	
	/**
	 * Local-queue counterpart of querySQInfo, using getLocalQue and getLocalQueSpareInfo with the
	 * same two subtractions.
	 */
	public QueueRuntimeInfo queryLQInfo(String queueName) throws TLQParameterException, TLQRemoteException
	{
		TLQOptLocalQue optlq = this.tlqFac.getTLQOptLocalQue(this.qcuName);
		LocalQue queue = optlq.getLocalQue(queueName);
		QueueRuntimeInfo info = new QueueRuntimeInfo();
		info.setName(queueName);
		info.setType(ControlParameters.TLQQueType.LQ.toString());
		info.setMsgNum(Integer.parseInt(queue.getMsgNum().getValue()));
		info.setMsgSize(Integer.parseInt(queue.getMsgSize().getValue()));
		info.setQueueBuffer(Integer.parseInt(queue.getLocalQueDataBuff().getValue()));
		Properties props = optlq.getLocalQueSpareInfo(queueName);
		int remainingMessageNum = Integer.parseInt(props.get("RemainingMessageNum").toString());
		info.setCurrentNum(Integer.parseInt(queue.getMsgNum().getValue()) - remainingMessageNum);
		info.setQueSpaceSize(Integer.parseInt(queue.getQueSpaceSize().getValue().toString()));
		int remainingSpace = Integer.parseInt(props.get("RemainingSpace(persistence)(KB)").toString());
		info.setUsedSpaceSize(info.getQueSpaceSize() - remainingSpace);
		return info;
	}
	
	/**
	 * Reads host and port from the stored configuration. Link is true only when the supervision
	 * property LinkStatus equals "link" exactly; only host, port and link are filled here.
	 */
	public SndConnRuntimeInfo querySndConnInfo(String connName) throws TLQParameterException, TLQRemoteException{
		TLQOptSendConn sendconn = this.tlqFac.getTLQOptSendConn(this.qcuName, "1");
		SndConnRuntimeInfo info = new SndConnRuntimeInfo();
		SendConn conn = sendconn.getSendConn(connName);
		info.setHost(conn.getHostName().getValue());
		info.setPort(Integer.parseInt(conn.getConnPort().getValue()));
		Properties props = sendconn.getSendConnSpvInfo(connName);
		String status = props.getProperty("LinkStatus");
		info.setLink(status.equals("link"));
		return info;
	}
	
	/**
	 * Returns one QueueRuntimeInfo per queue of qcuName, with every send queue before every local
	 * queue. Each queue repeats the lookup and arithmetic of querySQInfo or queryLQInfo, costing
	 * two further calls per queue.
	 */
	public List<QueueRuntimeInfo> queryAllQueueInfos() throws TLQParameterException, TLQRemoteException
	{
		TLQOptSendQue optsend = this.tlqFac.getTLQOptSendQue(this.qcuName);
		Map<?, ?> queList = optsend.getSendQueList();
		List<QueueRuntimeInfo> infos = new ArrayList<QueueRuntimeInfo>();
		for (Iterator<?> iter =  queList.keySet().iterator(); iter.hasNext();)
		{
			QueueRuntimeInfo info = new QueueRuntimeInfo();
			String queueName = (String) iter.next();
			info.setName(queueName);
			info.setType(ControlParameters.TLQQueType.SQ.toString());
			SendQue queue = optsend.getSendQue(queueName);
			info.setMsgNum(Integer.parseInt(queue.getMsgNum().getValue()));
			info.setMsgSize(Integer.parseInt(queue.getMsgSize().getValue()));
			info.setQueueBuffer(Integer.parseInt(queue.getSendQDataBuff().getValue()));
			Properties props = optsend.getSendQueSpareInfo(queueName);
			int remainingMessageNum = Integer.parseInt(props.get("RemainingMessageNum").toString());
			info.setCurrentNum(Integer.parseInt(queue.getMsgNum().getValue()) - remainingMessageNum);
			info.setQueSpaceSize(Integer.parseInt(queue.getQueSpaceSize().getValue().toString()));
			int remainingSpace = Integer.parseInt(props.get("RemainingSpace(persistence)(KB)").toString());
			info.setUsedSpaceSize(info.getQueSpaceSize() - remainingSpace);
			infos.add(info);
		}
		// Local queues are appended after the send queues, typed LQ.
		TLQOptLocalQue optlq = this.tlqFac.getTLQOptLocalQue(this.qcuName);
		Map<?, ?> locqueList = optlq.getLocalQueList();
		for (Iterator<?> lociter = locqueList.keySet().iterator(); lociter.hasNext();)
		{
			QueueRuntimeInfo info = new QueueRuntimeInfo();
			String queueName = (String) lociter.next();
			info.setName(queueName);
			info.setType(ControlParameters.TLQQueType.LQ.toString());
			LocalQue queue = optlq.getLocalQue(queueName);
			info.setMsgNum(Integer.parseInt(queue.getMsgNum().getValue()));
			info.setMsgSize(Integer.parseInt(queue.getMsgSize().getValue()));
			info.setQueueBuffer(Integer.parseInt(queue.getLocalQueDataBuff().getValue()));
			Properties props = optlq.getLocalQueSpareInfo(queueName);
			int remainingMessageNum = Integer.parseInt(props.get("RemainingMessageNum").toString());
			info.setCurrentNum(Integer.parseInt(queue.getMsgNum().getValue()) - remainingMessageNum);
			info.setQueSpaceSize(Integer.parseInt(queue.getQueSpaceSize().getValue().toString()));
			int remainingSpace = Integer.parseInt(props.get("RemainingSpace(persistence)(KB)").toString());
			info.setUsedSpaceSize(info.getQueSpaceSize() - remainingSpace);
			infos.add(info);
		}
		return infos;
	}
	
	/**
	 * Builds one SndConnRuntimeInfo per name in the connection list and fills name, host, port and
	 * link as querySndConnInfo does.
	 */
	public List<SndConnRuntimeInfo> queryAllSndConnInfos() throws TLQParameterException, TLQRemoteException{
		List<SndConnRuntimeInfo> infos = new ArrayList<SndConnRuntimeInfo>();
		TLQOptSendConn sendconn = this.tlqFac.getTLQOptSendConn(this.qcuName, "1");
		Map<?, ?> connList = sendconn.getSendConnList();
		for (Iterator<?> iter =  connList.keySet().iterator(); iter.hasNext();){
			SndConnRuntimeInfo info = new SndConnRuntimeInfo();
			String connName = (String) iter.next();
			SendConn conn = sendconn.getSendConn(connName);
			info.setName(connName);
			info.setHost(conn.getHostName().getValue());
			info.setPort(Integer.parseInt(conn.getConnPort().getValue()));
			Properties props = sendconn.getSendConnSpvInfo(connName);
			String status = props.getProperty("LinkStatus");
			info.setLink(status.equals("link"));
			infos.add(info);
		}
		return infos;
	}
}
