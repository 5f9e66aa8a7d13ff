/*
 * Process-wide singleton that sends and receives receipt messages over TLQ connections from
 * TLQConnBeanFactory, keyed by ip, port, qcuName and taskType. receipt puts the prepared receipt
 * message on the connection's queue. handleReceipt waits for one message on the configured queue,
 * parses its JSON body into a map and copies the fields into the given TLQReceiptInfo. Both return
 * 1 on success. On any Throwable they release the connection for that ip and taskType and return
 * 0.
 */
package com.pelbevia.dip.channel.receipt;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.channel.beans.TLQReceiptInfo;
import com.pelbevia.dip.channel.spi.tlq.TLQConnBean;
import com.pelbevia.dip.channel.spi.tlq.TLQConnBeanFactory;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title:       返回确认信息处理帮助类  </p> 
 * <p>Description: 主要是单例模式</p> 
 */
public class ReceiptHandler {
	
	private ReceiptHandler(){}
	
	/**
	 * True until receipt is first called and set back to true after each failed send; while true,
	 * the next send waits one second before starting.
	 */
	private boolean isReceipt=true;
	
	/**
	 * Same role as isReceipt, but for handleReceipt, which keeps its own delay flag.
	 */
	private boolean isHandleReceipt=true;
	/**
	 * 单例方法
	 * @return
	 */
	public static ReceiptHandler getInstance(){
		// Double-checked locking; the volatile instance field makes the constructed object visible
		// to threads that skip the lock.
		if(receiptHandler==null){
			synchronized (ReceiptHandler.class) {
				if(receiptHandler==null){
					receiptHandler=new ReceiptHandler();
				}
			}
		}
		return receiptHandler;
	}
	
	
	private static volatile ReceiptHandler receiptHandler;
	private Logger logger = LoggerFactory.getLogger(ReceiptHandler.class);
	
	/**
	 * 发回执
	 * @return
	 *    1==成功 ； 0==失败；
	 */
	public int receipt(TLQReceiptInfo tlqReceiptInfo,String taskType) {
		try{
			if(isReceipt){
				isReceipt=false;
				Thread.sleep(1000);
			}
			logger.debug("receipt channel send msg:[{}],taskType:[{}]",tlqReceiptInfo.toStr(),taskType);
			TLQConnBean tqlConn = TLQConnBeanFactory.getInstance().getTqlConn(tlqReceiptInfo.getIp(), 
					tlqReceiptInfo.getPort(), tlqReceiptInfo.getQcuName(),taskType);
			//发回执了。
			tqlConn.getTlqQcu().putMessage(tlqReceiptInfo.getReceiptMessage(), tlqReceiptInfo.getReceiptOp());
			return 1;
		}catch (Throwable e) {
			try{
				// The connection is released before logging, so a failing release is caught by the
				// inner catch and the error is still counted as a failed send.
				TLQConnBeanFactory.getInstance().releaseTlqConn(tlqReceiptInfo.getIp(),taskType);
				if(e instanceof TlqException){
					TlqException te = (TlqException)e;
					// TLQ error number 1017 is logged at warn level; every other TLQ error is
					// logged at error level.
					if(te.getTlqErrno()==1017){
						logger.warn("ReceiptHandler Send Msg Occurs Error : syscode:[{}],tlqcode:[{}],cause:[{}]",te.getSysErrno(),te.getTlqErrno(),te.getErrorCode());
					}else{
						logger.error("ReceiptHandler Send Msg Occurs Error : syscode:[{}],tlqcode:[{}],cause:[{}]",te.getSysErrno(),te.getTlqErrno(),te.getErrorCode());
					}
				}else{
					logger.error("ReceiptHandler Send Msg Occurs Error : ",e);
				}
			}catch (Throwable e1) {
				logger.error("ReceiptHandler Send Msg Release The Tlq Conn Occurs Error : ",e1);
			}
			// Re-arms the one-second delay so the next send after a failure waits first.
			isReceipt=true;
			return 0;
		}
	}
	
	/**
	 * 接收回执
	 * @return
	 *   1==有数据 ；0==没有数据
	 */
	@SuppressWarnings("unchecked")
	public int handleReceipt(TLQReceiptInfo tlqReceiptInfo,String taskType){
		try{
			//在此处处理返回信息
			if(isHandleReceipt){
				isHandleReceipt=false;
				Thread.sleep(1000);
			}
			
			logger.debug("ReceiptHandler Receive Msg From IP:[{}],Port:[{}],QcuName:[{}],TaskType:[{}]",tlqReceiptInfo.getIp(),tlqReceiptInfo.getPort(),tlqReceiptInfo.getQcuName(),taskType);
			TLQConnBean tqlConn = TLQConnBeanFactory.getInstance().getTqlConn(tlqReceiptInfo.getIp(),tlqReceiptInfo.getPort(), tlqReceiptInfo.getQcuName(),taskType);
			TlqMessage msgInfo = new TlqMessage();
			TlqMsgOpt msgOpt = new TlqMsgOpt();
			msgOpt.QueName = tlqReceiptInfo.getQueName(); //获取队列名
			msgOpt.WaitInterval = -1; //设置阻塞等待时间
			msgOpt.OperateType = 0; //设置操作类型
			tqlConn.getTlqQcu().getMessage(msgInfo, msgOpt); //获取消息
			byte[] msgData = msgInfo.getMsgData();
			// The body is decoded with the system codec before JSON parsing.
			String json=new String(msgData,DxpContext.getSystemCodec());
			Map<String,Object> map = JsonHelper.fromJson(json, Map.class);
			// msgId is cast to String and parsed as a long. A value of another type, or
			// non-numeric text, throws; the method then releases the connection and returns 0.
			Long msgId=Long.valueOf((String) map.get("msgId"));
			//操作状态
			String operateState=(String) map.get("operateState");
			String nodeId=(String) map.get("nodeId");
			//类型
			String type=(String) map.get("type");
			// setType runs before the remaining casts, so a non-string from, to, propId or subId
			// leaves tlqReceiptInfo partly updated when 0 is returned.
			tlqReceiptInfo.setType(type);
			//发送方
			tlqReceiptInfo.setFrom((String) map.get("from"));
			//接收方
			tlqReceiptInfo.setTo((String) map.get("to"));
			//公式id
			tlqReceiptInfo.setPropId((String)map.get("propId"));
			//订阅id
			tlqReceiptInfo.setSubId((String)map.get("subId"));
			//msgId
			tlqReceiptInfo.setMsgId(msgId);
			//操作状态
			tlqReceiptInfo.setOperateState(operateState);
			//节点id
			tlqReceiptInfo.setNodeId(nodeId);
			logger.debug("receipt channel get msg:[{}].",tlqReceiptInfo.toStr());
			return 1;
		}catch (Throwable e) {
			try {
				TLQConnBeanFactory.getInstance().releaseTlqConn(tlqReceiptInfo.getIp(),taskType);
				if(e instanceof TlqException){
					TlqException te = (TlqException)e;
					if(te.getTlqErrno()==1017){
						logger.warn("ReceiptHandler Receive Msg Occurs Error : syscode:[{}],tlqcode:[{}],cause:[{}]",te.getSysErrno(),te.getTlqErrno(),te.getErrorCode());
					}else{
						logger.error("ReceiptHandler Receive Msg Occurs Error : syscode:[{}],tlqcode:[{}],cause:[{}]",te.getSysErrno(),te.getTlqErrno(),te.getErrorCode());
					}
				}else{
					logger.error("ReceiptHandler Receive Msg Occurs Error : ",e);
				}
			} catch (Throwable e1) {
				logger.error("ReceiptHandler Receive Msg Release The Tlq Conn Occurs Error : ",e1);
			}
			// Re-arms the one-second delay before the next receive after a failure.
			isHandleReceipt=true;
			return 0;
		}
	}
}
