/*
 * Turns a received TLQ message into a DbCacheMsg and stores it with DbCacheMsgUtils, choosing one
 * of three kinds from the decoded properties. A message addressed to another node becomes
 * routermsg. A local message with the tlq_f_msg flag becomes tlqfdecode, and any other local
 * message becomes destsource.
 */
package com.pelbevia.dip.channel.pipeline.handler;

import com.pelbevia.dip.channel.pipeline.AbstractHandler;
import com.pelbevia.dip.channel.pipeline.HandlerContext;
import com.pelbevia.dip.channel.pipeline.HandlerResult;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.router.task.RouterTask;
import com.pelbevia.tlq.base.TlqMessage;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DealDataHandler extends AbstractHandler {
	private Logger logger = LoggerFactory.getLogger(DealDataHandler.class);

	@Override
	public HandlerResult handle(HandlerContext context, Object data) {
		TlqMessage msgInfo = (TlqMessage) data;
		// Decoded outside the try block, so a missing or non-numeric msgId escapes handle instead
		// of returning composite.
		Long msgId = Long.valueOf(deCodeKeyStr(msgInfo, "msgId"));
		String propId = blankStr(deCodeKeyStr(msgInfo, "flowId"));
		String subId = blankStr(deCodeKeyStr(msgInfo, "subId"));
		
		try {
			String fmsgSign = deCodeKeyStr(msgInfo, "tlq_f_msg");
			String to = deCodeKeyStr(msgInfo, "to");
			String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode(); 
			boolean neetRoute = true;
			// A null or different to value means routing; only an exact match with the local node
			// code is handled locally.
			if (localNodeId.equals(to)) {
				neetRoute = false;
			}
			DbCacheMsg dcm = new DbCacheMsg();
			dcm.setOpTime(new Timestamp(new Date().getTime()));
			fieldDbCacheMsg(dcm, msgInfo);
			// Same quote-space-quote split as getFilePath; each branch rebuilds the file path from
			// it.
			String msgdata[] = new String(msgInfo.getMsgData(),
					"GBK").split("\" \"");

			if (neetRoute) {
				dcm.setMsgState(1);
				dcm.setMsgType("routermsg");
				RouterTask rt = new RouterTask(msgInfo);
				
				String fileName = null;
				if (msgdata.length == 2) {
					fileName = "\"" + msgdata[1];
				} else {
					fileName = new String(msgInfo.getMsgData(), "GBK");
				}
				File file = new File(fileName);
				// The task's file name is replaced by the last path element of the received data
				// file when they differ.
				if (!rt.getFileName().equals(file.getName())){
					rt.setFileName(file.getName());
				}
				String attchMsg = JsonHelper.toJson(rt);
				dcm.setAttchMsg(attchMsg);
				dcm.setDataFileName(rt.getFileName());
				if (subId == null
						|| StringUtils.isBlank(subId)) {
					dcm.setPropid(propId);
				} else {
					dcm.setPropid(propId);
					dcm.setSubId(subId);
				}
				String msgid = new String(msgInfo.MsgId);
				
				msgid = msgid.substring(0,2)+"_"+msgid.substring(3, msgid.length());

				logger.debug(
						"recv route msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].",
						new String(msgInfo.getMsgData(), "GBK"),
						dcm.getPropid(), fmsgSign, neetRoute,
						dcm.getQueryBatchTime(), dcm.getSeq());
				dcm.setDestNodeId(rt.getTo());
				DbCacheMsgUtils.cacheMsg(dcm);
			} else if (StringUtils.isNotEmpty(fmsgSign)) {
				String fmsg = deCodeKeyStr(msgInfo, "fmsg");
				FileMsg fm = JsonHelper.fromJson(fmsg, FileMsg.class);
				String srcPath = null;
				if (msgdata.length == 2) {
					srcPath = "\"" + msgdata[1];
				} else {
					srcPath = new String(msgInfo.getMsgData(), "GBK");
				}
				File file = new File(srcPath);
				// A missing file returns commit, which drops the message without caching anything.
				if (!file.exists()) {
					// 文件丢了
					logger.debug("the last check file:"+file.getPath()+" is not exist! remove msg!");
					return commit();
				} else {
					String size = file.length() + "";
					// State 1 when the sender gave no size, or gave a non-zero size equal to the
					// file length, e.g. "1024" for a 1024-byte file. A size of "0" or a mismatch
					// gives state 0, and the record is still cached.
					if (fm.getSize() == null
							|| (!"0".equals(fm.getSize())
							&& fm.getSize().equals(size))) {
						dcm.setMsgState(1);
					} else {
						logger.debug("recv file :[{}] from tlq ,source size :[{}] and real size:[{}],then del it.",
								new String(msgInfo.getMsgData(), "GBK"),fm.getSize(),size);
						dcm.setMsgState(0);
					}
					logger.debug("recv file msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].",
							new String(msgInfo.getMsgData(), "GBK"), propId,
							fmsgSign, neetRoute, dcm.getQueryBatchTime(),
							dcm.getSeq());
					dcm.setPropid(propId);
					// Blank subIds are stored as null in this branch.
					if (StringUtils.isNotEmpty(subId)) {
						dcm.setSubId(subId);
					} else {
						dcm.setSubId(null);
					}
					dcm.setAttchMsg(fmsg);
					dcm.setDataFileName(file.getName());
					dcm.setMsgType("tlqfdecode");
					dcm.setDestNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
					dcm.setFileSize(file.length());
					DbCacheMsgUtils.cacheMsg(dcm);
				}
			} else {
				// data
				String msg = deCodeKeyStr(msgInfo, "destsource");
				DestsourceInfo dif = JsonHelper.fromJson(msg, DestsourceInfo.class);
				String fileName = null;
				if (msgdata.length == 2) {
					fileName = "\"" + msgdata[1];
				} else {
					fileName = new String(msgInfo.getMsgData(), "GBK");
				}
				// The dnum from the destsource detail overrides the dataNum value set by
				// fieldDbCacheMsg.
				dcm.setPackageDataNum(dif.getDetail().getDnum());
				File _file = new File(fileName);
				if (!_file.exists()) {
					logger.warn("the last check file:"+_file.getPath()+" is not exist! remove msg!");
					return commit();
				}

				// The destination file name is reset to the local file's name before the info is
				// serialized back to JSON.
				dif.setDestFileName(_file.getName());
				dcm.setDataFileName(dif.getDestFileName());

				logger.debug("recv data msg :[{}] from the process[{}],fmsgSign:[{}],neetRoute:[{}],queryBatchTime:[{}],seq:[{}].",
						new String(msgInfo.getMsgData(), "GBK"),
						dif.getPropId(), fmsgSign, neetRoute,
						dcm.getQueryBatchTime(), dcm.getSeq());
				msg = JsonHelper.toJson(dif);
				dcm.setAttchMsg(msg);
				dcm.setMsgState(1);
				dcm.setPropid(dif.getPropId());
				dcm.setSubId(dif.getSubId());
				dcm.setDestNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
				dcm.setDestSourceId(dif.getDestSourceId());
				dcm.setMsgType("destsource");
				DbCacheMsgUtils.cacheMsg(dcm);
			}
			
			// Success does not post to a following context, so handlers after this one never see
			// the message.
			return complete();
		}catch (Exception e) {
			logger.error("Operate Data Occurs Error flowId:[{}]、subId:[{}]、msgId:[{}]", propId, subId, msgId);
			logger.error("error:",e);
			
			// Errors remove the received file and report composite (-2) rather than rollback.
			delFile(msgInfo);
			return composite();
		}
	}
	
	/**
	 * Copies the numeric and flag properties into dcm. Absent values default to 1 for isZip and 0
	 * for the rest, and a non-numeric value throws, which handle turns into composite.
	 */
	private void fieldDbCacheMsg(DbCacheMsg dcm, TlqMessage msgInfo) throws Exception{
		String seq = deCodeKeyStr(msgInfo, "seq");
		String tpm = deCodeKeyStr(msgInfo, "tpm");
		String queryBatchTime = deCodeKeyStr(msgInfo, "queryBatchTime");
		String subBatchTime = deCodeKeyStr(msgInfo, "subBatchTime");
		String orderlyFlag = deCodeKeyStr(msgInfo, "orderlyFlag");
		String isZip = deCodeKeyStr(msgInfo, "isZip");
		String isSsl = deCodeKeyStr(msgInfo, "isSsl");
		String dataType = deCodeKeyStr(msgInfo, "dataType");
		String fileSize = deCodeKeyStr(msgInfo, "fileSize");
		String dataNum = deCodeKeyStr(msgInfo, "dataNum");
		// Any orderlyFlag other than "0" or "1" becomes "1"; a missing flag stays null.
		if (orderlyFlag != null && !orderlyFlag.equals("1") && !orderlyFlag.equals("0")) {
			orderlyFlag = "1";
		}
		dcm.setOrderlyFlag(orderlyFlag);
		dcm.setIsZip(isZip == null ? 1 : Integer.parseInt(isZip));
		dcm.setIsSsl(isSsl == null ? 0 : Integer.parseInt(isSsl));
		dcm.setSeq(seq == null ? 0 : Integer.parseInt(seq));
		dcm.setTpm(tpm == null ? 0 : Integer.parseInt(tpm));
		dcm.setQueryBatchTime(queryBatchTime == null ? 0 : Long
				.parseLong(queryBatchTime));
		dcm.setSubBatchTime(subBatchTime == null ? 0 : Long
				.parseLong(subBatchTime));
		dcm.setDataType(dataType == null ? 0 : Integer.parseInt(dataType));
		dcm.setFileSize(fileSize == null ? 0 : Long.parseLong(fileSize));
		dcm.setPackageDataNum(dataNum == null ? 0 : Integer.parseInt(dataNum));
		
	}
}
