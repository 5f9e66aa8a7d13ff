/*
 * Turns unread exchange data of a cascade publication into cached outgoing messages, one per
 * subscriber. startCascadePubWork loads the publication and its subscribers through
 * warpCascadePubInfo, then fetches the unread ExchangeData rows for the upstream id. For each row
 * and each subscriber it copies the file to a random temp name and builds a DbCacheMsg: type 0
 * rows through cacheDbMsg, any other type through cacheFileMsg. Every message carries the row's
 * 1-based position as seq and JSON attachment properties naming the sending and receiving nodes
 * and the TLQ channel. Failures are logged, never thrown to the caller.
 */
package com.pelbevia.dip.schedule;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.CascadePubInfo;
import com.pelbevia.dip.beans.CascadeSubInfo;
import com.pelbevia.dip.cascade.dao.CascadeDAO;
import com.pelbevia.dip.cascade.dao.UpCascadeDAOImpl;
import com.pelbevia.dip.cascade.model.ExchangeData;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.DbCacheMsg;
import com.pelbevia.dip.message.PackageDetail;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.source.message.DestsourceInfo;
import com.pelbevia.dip.util.DbCacheMsgUtils;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.message.ServerChannalEnmu;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoCascadePubWorker {
	private static final Logger logger = LoggerFactory.getLogger(DoCascadePubWorker.class);
	/**
	 * If warpCascadePubInfo returns null (no publication row, no subscribers, or a query error),
	 * nothing is cached.
	 */
	public static void startCascadePubWork(String pubId){
		CascadePubInfo info = null;
		try{
			info = warpCascadePubInfo(pubId);
			if(null!=info){
				try{
					CascadeDAO upDAO = new UpCascadeDAOImpl();
					// mngUpId holds p.pub_resource_id as set in warpCascadePubInfo.
					List<ExchangeData> dataList= upDAO.getUnReadExchangeDataByMngId(info.getMngUpId());
					// one query batch time for the whole batch: seq and tpm number its packages
					long time = System.currentTimeMillis();
					// i is the 1-based position of the row in the list and becomes seq. With 3
					// rows, the messages get seq 1, 2 and 3.
					int i=0;
					for(ExchangeData data:dataList){
						i++;
						File file = new File(data.getFilePath());
						if(!file.exists()){
							// A missing file stops the loop: messages already cached for earlier
							// rows stay, later rows are not processed, and the outer catch only
							// logs the error.
							throw new Exception("file "+data.getFilePath()+"  not found!");
						}
						if(data.getType()==0){
							//表数据类型
							if(i==dataList.size()){
								cacheDbMsg(data,info,i,true,file,time);
							}else{
								cacheDbMsg(data,info,i,false,file,time);
							}
						}else{
							//资源文件类型
							cacheFileMsg(data,info,i,file);
						}
						upDAO.updateExchangeDataOperatStatByMngId(info.getMngUpId(), 1);
					}
				}catch(Exception th){
					// The wrap keeps the original exception as the cause for the outer catch,
					// which logs it.
					throw new Exception(th);
				}
			}
		}catch(Exception e){
			logger.error("startCascadePubWork occur error : ",e);
		}finally{
			info = null;
		}
	}
	
	/**
	 * 描述：缓存层级文件类型消息<br/>
	 * @param data
	 * @param info
	 * @param i
	 * @param file
	 * @throws Exception 
	 * 
	 */
	private static void cacheFileMsg(ExchangeData data, CascadePubInfo info, int i,File file) throws Exception {
		// This time is read per call, so file messages get their own query batch time rather than
		// the batch-wide time passed to cacheDbMsg.
		long time = System.currentTimeMillis();
		Integer isZip = data.getCompress();
		Long fileSize = file.length();
		String fileName = file.getName();
		for(CascadeSubInfo subInfo:info.getSubInfos()){
			// Each subscriber gets its own random name and its own copy, so one source file is
			// copied once per subscriber.
			String randomFileName = FtpFileUtils.getFileNameSuff()+FtpFileUtils.getFileNameSuffix(data.getFilePath());
			String tempPath =FtpFileUtils.TLQTEMPPATH+File.separator+randomFileName;
			FtpFileUtils.copyFile(data.getFilePath(), tempPath);
			
			String cascadeType="";
			// 1 maps to "cascade" and 0 to "cascade_local". Any other value leaves the empty
			// string, and a null getCascade throws on intValue.
			if(subInfo.getCascade().intValue()==1){
				cascadeType="cascade";
			}else if(subInfo.getCascade().intValue()==0){
				cascadeType="cascade_local";
			}
			FileMsg fm = new FileMsg();
			fm.setStoreOp("timestamp");
			fm.setDestPath(subInfo.getContent());
			fm.setCascadeType(cascadeType);
			fm.setDataTyep(1);
			fm.setAreaId("0");
			fm.setUserId(info.getResourceOrgCode());
			fm.setResNodeId(info.getNodeId());
			fm.setDestNodeId(subInfo.getSubNodeId());
			fm.setMngNodeId(info.getMngNodeId());
			// The name bytes are encoded with the system codec from DxpContext, while realName
			// keeps the plain string.
			fm.setNameBytes(fileName.getBytes(DxpContext.getSystemCodec()));
			fm.setRealName(fileName);
			
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("tlq_f_msg", "tlq_f_msg");
			// fmsg carries the JSON of the reduced FileMsg. The whole properties map is serialized
			// again into attchMsg below.
			properties.put("fmsg",JsonHelper.toJson(fm.buildSmallMsg()));
			properties.put(ControlParameters.FileExchangeParameters.PROP_ID.name(), info.getRdsPubId());
			properties.put(ControlParameters.FileExchangeParameters.FILE_NAME.name(), randomFileName);
			properties.put("from", MngAgent.getSysConfiger().getLocalNodeCode());
			properties.put("to", subInfo.getSubNodeId());
			properties.put("channelId", ServerChannalEnmu.TLQ.toString());
			properties.put("mngNodeId", info.getMngNodeId());
			
			DbCacheMsg dcm = new DbCacheMsg();
			dcm.setPropid(info.getRdsPubId());
			dcm.setSubId(subInfo.getSubId());
			dcm.setDestNodeId(subInfo.getSubNodeId());
			dcm.setDestServerId(subInfo.getSubServerId());
			dcm.setDataType(1);
			dcm.setFileSize(fileSize);
			dcm.setIsZip(isZip);
			dcm.setMsgState(1);
			dcm.setMsgType("resend");
			dcm.setQueryBatchTime(time);
			dcm.setSubBatchTime(System.currentTimeMillis());
			dcm.setAttchMsg(JsonHelper.toJson(properties));
			// seq is the row's batch position and is shared by every subscriber's message for that
			// row.
			dcm.setSeq(i);
			dcm.setDataFileName(randomFileName);
			dcm.setOpTime(new java.sql.Timestamp(new Date().getTime()));
			dcm.setOrderlyFlag("1");
			DbCacheMsgUtils.cacheMsg(dcm);
		}
	}


	/**
	 * 描述：缓存层级数据到缓存消息<br/>
	 * @param data
	 * @param info
	 * @param i
	 * @param isLastpackage
	 * @param file
	 * @param time the query batch time of the batch
	 * @throws Exception 
	 * 
	 */
	private static void cacheDbMsg(ExchangeData data, CascadePubInfo info,int i,boolean isLastpackage,File file,long time) throws Exception {
		Integer isZip = data.getCompress();
		// dataCount is converted through its string form. A non-numeric value, or one outside int
		// range, throws NumberFormatException and aborts the rest of the batch.
		Integer count = Integer.parseInt(data.getDataCount()+"");
		Long fileSize = file.length();
		for(CascadeSubInfo subInfo:info.getSubInfos()){
			String randomFileName = FtpFileUtils.getFileNameSuff()+FtpFileUtils.getFileNameSuffix(data.getFilePath());
			String tempPath =FtpFileUtils.TLQTEMPPATH+randomFileName;
			FtpFileUtils.copyFile(data.getFilePath(), tempPath);
			
			DbCacheMsg dcm  = new DbCacheMsg();
			// Same 0/1 mapping as for file messages. Any other value leaves the cascade type as
			// DbCacheMsg sets it by default.
			if(subInfo.getCascade().intValue()==0){
				dcm.setCascadeType("cascade_local");
			}else if(subInfo.getCascade().intValue()==1){
				dcm.setCascadeType("cascade");
			}
			dcm.setPropid(info.getRdsPubId());
			dcm.setSubId(subInfo.getSubId());
			dcm.setDestNodeId(subInfo.getSubNodeId());
			dcm.setDestServerId(subInfo.getSubServerId());
			dcm.setDataType(0);
			dcm.setFileSize(fileSize);
			dcm.setIsZip(isZip);
			dcm.setMsgState(1);
			dcm.setMsgType("resend");
			dcm.setQueryBatchTime(time);
			dcm.setSubBatchTime(System.currentTimeMillis());
			dcm.setSeq(i);
			int tpm = 0;
			// tpm -1 marks the last table package and 0 any other. Example: for rows [table,
			// table], the second gets seq 2 and tpm -1.
			if(isLastpackage){
				tpm = -1;
			}else{
				tpm = 0;
			}
			
			dcm.setTpm(tpm);
			
			//构建attchmsg中destsource内容
		    DestsourceInfo difJson = JsonHelper.fromJson(subInfo.getContent(),DestsourceInfo.class);
		    // PackageDetail repeats seq, tpm, the row count and the publication content inside the
		    // destsource JSON.
		    PackageDetail detail = new PackageDetail("",i,tpm,count.intValue(),info.getContent());
		    difJson.setDetail(detail);
		    difJson.setMngNodeId(info.getMngNodeId());
		    difJson.setPropId(info.getRdsPubId());
		    difJson.setResNodeId(info.getNodeId());
		    difJson.setSubId(subInfo.getSubId());
		    difJson.setCascadeType(dcm.getCascadeType());
		    // getCascadeData must return a non-null map, or this put throws.
		    difJson.getCascadeData().put("subOrgCode", subInfo.getSubOrgCode());
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put(ControlParameters.FileExchangeParameters.FILE_NAME.name(), randomFileName);
			properties.put("destsource", JsonHelper.toJson(difJson));
			properties.put("from", MngAgent.getSysConfiger().getLocalNodeCode());
			properties.put("to", subInfo.getSubNodeId());
			properties.put("channelId", ServerChannalEnmu.TLQ.toString());
			properties.put("mngNodeId", info.getMngNodeId());
			dcm.setAttchMsg(JsonHelper.toJson(properties));
			dcm.setDataFileName(randomFileName);
			dcm.setOpTime(new java.sql.Timestamp(new Date().getTime()));
			dcm.setPackageDataNum(count);
			//设置消息顺序标志
			dcm.setOrderlyFlag("1");
			dcm.setIsZip(isZip);
			dcm.setFileSize(fileSize);
			DbCacheMsgUtils.cacheMsg(dcm);
		}
	}


	/**
	 * 描述：获取订阅层级文件信息<br/>
	 * @param pubId
	 * @return
	 * @throws Exception
	 * 
	 */
	private static CascadePubInfo warpCascadePubInfo(String pubId) throws Exception{
		// Joins the publication with its folder table row. The single parameter binds p.id.
		StringBuffer sb = new StringBuffer();
		sb.append("select p.type,p.dxp_cascade,p.domain_id,p.node_id,p.server_id,p.mng_node_id,p.org_id,r.cata_id,r.content,r.source_code,p.pub_resource_id from rds_source_pub p,");
		sb.append("rds_file_folder_table r ");
		sb.append(" where p.id = ? and p.id=r.pub_id");
		return SystemJdbcTemplate.executeSqlQuery(sb.toString(), new Object[]{pubId},
				new QueryCallback<CascadePubInfo>(){
					@Override
					public CascadePubInfo callback(String sql, Object[] values, Connection conn) {
						PreparedStatement pst = null;
						ResultSet rs = null;
						CascadePubInfo info = null;
						try{
							pst = conn.prepareStatement(sql);
							for(int i = 0; i < values.length; i++) {
								
								pst.setObject(i + 1, values[i]);
								
							}
							rs = pst.executeQuery();
							boolean isEmpty = true;
							// Only the first row is read; further matching folder rows are
							// ignored.
							if(rs.next()){
								info  = new CascadePubInfo();
								isEmpty = false;
								// getInt returns 0 for SQL NULL, so a null type or dxp_cascade
								// becomes 0, which later counts as "cascade_local".
								Integer type = rs.getInt(1);
								Integer cascade = rs.getInt(2);
								String domainId = rs.getString(3);
								String nodeId = rs.getString(4);
								String serverId = rs.getString(5);
								String mngNodeId = rs.getString(6);
								String pubOrgId = rs.getString(7);
								String cataId = rs.getString(8);
								String content = rs.getString(9);
								String resourceOrgCode = rs.getString(10);
								String pubResourceId = rs.getString(11);
								
								info.setRdsPubId(pubId);
								info.setType(type);
								info.setCascade(cascade);
								info.setDomainId(domainId);
								info.setNodeId(nodeId);
								info.setServerId(serverId);
								info.setPubOrgId(pubOrgId);
								info.setMngNodeId(mngNodeId);
								info.setCataId(cataId);
								info.setContent(content);
								info.setResourceOrgCode(resourceOrgCode);
								info.setMngUpId(pubResourceId);
								//获取级联订阅信息
								List<CascadeSubInfo> subInfos = SystemJdbcTemplate.findCascadeSubInfos(pubId);
								if(subInfos==null||subInfos.size()==0){
									logger.info("no find rds_source_sub for this cascadePub[{}].",pubId);
									info = null;
									// Returning here skips the job removal below, so the job stays
									// scheduled and finds nothing to send on each run.
									return null;
								}else{
									info.setSubInfos(subInfos);
								}
							}
							// When no publication row exists for the id, its scheduled job is
							// asked to be removed so it stops firing.
							if(isEmpty){
								//移除任务
								boolean b = ScheduleJobContext
										.getInstance()
										.removeJob(pubId);
								if (b) {
									logger.info("remove a cascadePub job["
												+ pubId
												+ "] succcess!");
								}else{
									logger.info("the cascadePub job [" + pubId
											+ "] do not exsit remove failed!");
								}
								return null;
							}
							return info;
						}catch(Exception e){
							// Any SQL or mapping error is logged and null is returned, so
							// startCascadePubWork does nothing for this run.
							logger.error("warpCascadePubInfo occur error : ",e);
						}finally{
							// The statement, result set and connection are released on every path,
							// including the early returns.
							SystemJdbcTemplate.releaseConnection(pst, rs, conn);
						}
						return null;
					}
				});
		
	}

	/**
	 * Standalone check that parses a sample destination-source JSON into DestsourceInfo and prints
	 * it.
	 */
	public static void main(String[] args) {
		String json = "{\"destSourceId\":\"dddd\",\"destTableName\":\"name\"}";
		DestsourceInfo dif = JsonHelper.fromJson(json, DestsourceInfo.class);
		System.out.println(dif);
	}
}
