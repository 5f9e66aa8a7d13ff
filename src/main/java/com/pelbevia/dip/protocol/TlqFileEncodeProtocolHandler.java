/*
 * Prepares an outgoing file for TLQ transfer and records it in the database message cache for
 * later sending. The source is first backed up or copied as its flags require. Depending on the
 * data type, it is then copied or moved into the TLQ temp directory under a random name. The
 * message properties and a DbCacheMsg are built, and the file size is added to the process's send
 * statistics. On failure the temp file is moved back to the resource path and a monitor record is
 * written. The cache entry for the file name is always cleared.
 */
package com.pelbevia.dip.protocol;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.ftp.util.FtpStringUtils;
import com.pelbevia.router.message.ServerChannalEnmu;
import com.pelbevia.tlq.base.TlqException;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlqFileEncodeProtocolHandler implements TongFileProtocolHanlder{
	private static final Logger logger  = LoggerFactory.getLogger(TlqFileEncodeProtocolHandler.class);
	@Override
	public String getProtocolType() {
		 return "fileprotocol";
	}
	@Override
	public void sendFile(FileMsg fm, TDipPropDestnode dest ,String randomFileName) {
		// Each send gets a fresh log id, even when the same FileMsg is retried.
		fm.setLogId(FtpStringUtils.getUUIDFileName());
		String resouceFullPath = fm.getName();
		String tempPath = null ;
		Map<String, Object> properties = new HashMap<String, Object>() ;
		properties.put("tlq_f_msg","tlq_f_msg");
		// The compact message form is carried as JSON so the receiver can rebuild the file
		// metadata.
		properties.put("fmsg",JsonHelper.toJson(fm.buildSmallMsg()));
		properties.put(ControlParameters.FileExchangeParameters.PROP_ID.name(), fm.getPropId());
		try {
			// A null name means a first send, so a temp copy must be produced. A given name means
			// the file is already in the temp directory.
			if (randomFileName == null) {
				// When the source is to be removed, a .bak copy is kept in the backup path first.
				if (fm.isRemove()) { // 是否删除源文件
					FtpFileUtils.mkdir(fm.getBackPath());
					FtpFileUtils.copyFile(resouceFullPath, fm.getBackPath()+File.separator+fm.getRealName()+".bak");
				}
				// With rename flag "1", a "~" copy of the source is left beside it unless the
				// source already ends in "~".
				if (fm.getReName()!=null && fm.getReName().equals("1") && !fm.getName().endsWith("~")) {
					FtpFileUtils.copyFile(resouceFullPath,resouceFullPath+"~");
				}
				// Data types other than 0, 1 and 10 send straight from the source path and leave
				// randomFileName null.
				tempPath = resouceFullPath ;
				if (fm.getDataTyep() == 10) {
					randomFileName = FtpFileUtils.getFileNameSuff()+FtpFileUtils.getFileNameSuffix(fm.getRealName());
					tempPath = FtpFileUtils.TLQTEMPPATH + File.separator + randomFileName ;
					FtpFileUtils.copyFile(resouceFullPath, tempPath);
				}	
				if (fm.getDataTyep() == 1) {
					randomFileName = FtpFileUtils.getFileNameSuff()+FtpFileUtils.getFileNameSuffix(fm.getRealName());	
					if (fm.isEnd()) {
						// For the last piece with the rename flag on, the source is moved rather
						// than copied. A "~" source is still copied, so it stays in place.
						if (MngAgent.getSysConfiger().getReNameFileFlag()) {
							tempPath = FtpFileUtils.TLQTEMPPATH  + File.separator + randomFileName ;
							if(resouceFullPath.endsWith("~")) {
								FtpFileUtils.copyFile(resouceFullPath, tempPath);
							} else {
								FtpFileUtils.reNameFile(new File(resouceFullPath), FtpFileUtils.TLQTEMPPATH, randomFileName, fm.getPropId());
							}
						} else {
							tempPath = FtpFileUtils.TLQTEMPPATH  + File.separator + randomFileName ;
							FtpFileUtils.copyFile(resouceFullPath, tempPath);
						}
					} else {
						tempPath = FtpFileUtils.TLQTEMPPATH  + File.separator + randomFileName ;
						FtpFileUtils.copyFile(resouceFullPath, tempPath);
					}
				}
				if (fm.getDataTyep() == 0) {
					randomFileName = FtpFileUtils.getFileNameSuff()+FtpFileUtils.getFileNameSuffix(fm.getRealName());
					tempPath = FtpFileUtils.TLQTEMPPATH  + File.separator + randomFileName ;
					FtpFileUtils.copyFile(resouceFullPath, tempPath);
				}
			} else {
				// No copy is made here; the caller's name must already point at a file in the temp
				// directory.
				tempPath = FtpFileUtils.TLQTEMPPATH  + File.separator + randomFileName;
			}
			// to message ;
			properties.put(ControlParameters.FileExchangeParameters.FILE_NAME.name(), randomFileName);
			properties.put("from", MngAgent.getSysConfiger().getLocalNodeCode());
			properties.put("to",dest.getDestNodeId());
			properties.put("channelId",ServerChannalEnmu.TLQ.toString());
			properties.put("mngNodeId", fm.getMngNodeId());
			DbCacheMsg dcm = new DbCacheMsg();
			dcm.setPropid(fm.getPropId());
			dcm.setSubId(dest.getSubId());
			dcm.setDestServerId(dest.getDestServerId());
			dcm.setDestNodeId(dest.getDestNodeId());
			dcm.setDataFileName(new File(tempPath).getName());
			// State 1 with type "resend" queues the record for the sender that reads
			// DbCacheMsgUtils' cache.
			dcm.setMsgState(1);
			dcm.setMsgType("resend");
			dcm.setAttchMsg(JsonHelper.toJson(properties));
			dcm.setDataType(1);
			dcm.setQueryBatchTime(fm.getQueryBatchTime());
			dcm.setSubBatchTime(System.currentTimeMillis());
			// A missing size counts as 0. A non-numeric size throws NumberFormatException, which
			// goes down the failure path below.
			dcm.setFileSize(fm.getSize()==null?0:Long.parseLong(fm.getSize()));
			dcm.setCascadeType(fm.getCascadeType());
			DbCacheMsgUtils.cacheMsg(dcm) ;
			// The accumulated size feeds the process's send statistics for this prop id.
			ProcessSendProxy  sendProxy = ProcessMetaManager.getSendMeta(dcm.getPropid());
			sendProxy.addFileSize(dcm.getFileSize());
			logger.debug("The process[{}] send a file :[{}] to node [{}}.",
					new Object[]{fm.getPropId(),tempPath,dest.getDestNodeId()});
		} catch (Exception e) {
			sendFileMsgErrorInfo(fm,e);
			if (e instanceof TlqException) {
				TlqException te = (TlqException)e;
				logger.error("send a file "+tempPath+" to tlq error and back file to old resource tlqcode:["+te.getErrorCode()+"] syscode:["+te.getSysErrno()+"] case:["+te.getErrorCause()+"]");
			} else {
				logger.error("send a file "+tempPath+" to tlq error and back file to old resource",e);
			}
			// The rollback moves the temp file back under its real name. It runs even if the
			// failure came before any temp file was made, and then its own error is only logged.
			try {
				FtpFileUtils.reNameFile(new File(FtpFileUtils.TLQTEMPPATH  + File.separator + randomFileName), 
						fm.getResPath(), fm.getRealName(), fm.getPropId());
			} catch (Exception e1) {
				logger.error("roback error:",e1);
			}
		}finally{
			// This runs on success and on failure, so the cache slot keyed by the source name is
			// freed either way.
			CacheContext.getInstance().removeElement(fm.getName());
		}
	}
	/**
	 * Writes a monitor record only when the exception has a cause. The record uses the cause's
	 * toString as its text, and monitor type follows the same prop id and data type rule as the
	 * decode handler.
	 */
	private void sendFileMsgErrorInfo(FileMsg fm, Exception e) {
		if (e == null) {
			return ;
		}
		Throwable cause = ExceptionUtils.getCause(e);
		if (cause == null) {
			return ;
		}
		String errMsg = e.getMessage();
		if (cause != null) {
			errMsg = cause.toString();
		}
		SystemMonitorData smd = new SystemMonitorData();
		smd.setId(StringUtil.getRandomId());
		smd.setNodeId(MngAgent.getSysConfiger().getLocalNodeCode());
		smd.setOpTime(new Date());
		smd.setErrorMsg("文件抽取失败");
		smd.setMonitorContext(errMsg);
		smd.setFileName(fm.getName());
		smd.setMngNodeId(fm.getPropId());
		String mtype = MoniObjects.FILEFLOW.getValue();
		if (fm.getPropId().startsWith("res_process")) {
			if ((fm.getDataTyep() == 0)) {
				mtype = MoniObjects.DBFLOW.getValue() ;
			}
		} else {
			mtype = MoniObjects.DBSUB.getValue() ;
		}
		smd.setMonitorType(mtype);
		smd.setFlowStage("tlqfdecode");
		smd.setMngNodeId(fm.getMngNodeId()); 
		MonitorUtils.doSysMonitor(smd);
	}
}
