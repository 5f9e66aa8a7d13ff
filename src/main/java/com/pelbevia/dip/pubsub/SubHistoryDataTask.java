/*
 * Runs a one-off historical publish for a single subscription on a worker thread. run loads the
 * publication's table settings through warpPubInfo, narrowed to the one subscriber, and marks the
 * subscription's subHistory column as 1. It then runs the database publish component with mode 4,
 * resets the column to 0 and caches a completion marker keyed by subId. The pubId and subId given
 * to the constructor drive every query. Failures are logged rather than thrown.
 */
package com.pelbevia.dip.pubsub;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.beans.PubInfo;
import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.ftp.util.FtpStringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  订阅历史数据任务Task类
 *
 */
public class SubHistoryDataTask implements Runnable {
	private final static Logger logger  = LoggerFactory.getLogger(SubHistoryDataTask.class);
	private String pubId ;
	private String subId ;
	public SubHistoryDataTask(String pubId ,String subId){
		this.pubId = pubId ;
		this.subId = subId ;
	}
	@Override
	public void run() {
		try{
			PubInfo info = warpPubInfo();
			if(info ==null){
				logger.error("pubinfo is null can not do anything!!!");
			}else{
				// Mode 4 replaces the pub_mode read from the database, so this run uses its own
				// mode whatever the publication's configured mode is.
				info.setPubMode(4);
				String sql = " update sub_resource set subHistory=? where id=? ";
				// subHistory is 1 while the export runs and is reset to 0 only after
				// doDatabaseComponet returns; if that call throws, the catch below logs the error,
				// the column stays 1 and no marker is cached.
				SystemJdbcTemplate.executeSqlupdate(sql, 1,subId);
				AbstractPubDataSourceComponent aps = PubModelUtils.buildSourceComponent(info);
				aps.setOrderlyFlag("1");
				aps.setDataFilestate(true);
				aps.setIsZip("1");
				PubModelUtils.doDatabaseComponet(aps);
				sql = " update sub_resource set subHistory=? where id=? ";
				SystemJdbcTemplate.executeSqlupdate(sql, 0,subId);
				// Completion marker stored under subId with the value "sucessSubHistory" in the
				// system cache.
				CacheContext.getInstance().cacheSystemElement(new CacheElement(subId, "sucessSubHistory"));
			}
		}catch(Exception e){
			logger.error("error : " ,e);
		}

	}

	
	/**
	 * Joins the resource table, database resource and publication rows for pubId, limited to the
	 * local node code. Builds a PubInfo from the first row only and returns null when there is no
	 * row, no subscription matches, or a read fails.
	 */
	private PubInfo warpPubInfo() throws Exception{
		String sql = new StringBuilder("select r.id,r.table_name,r.pub_struct,t.datasource_id,t.pub_mode,t.batchdo_size,t.interval_time,t.scheduleWorkTime,t.workMode,c.logic_node_id,c.update_user,t.time_stamp,r.relative_root_path from pub_db_res_table r,pub_db_resource t,pub_resource c" +
				" where r.pub_resource_id = ?" +
				" and r.pub_resource_id=t.pub_resource_ID and c.id=r.pub_resource_id and c.logic_node_id='")
				.append(MngAgent.getSysConfiger().getLocalNodeCode())
				.append("'").toString();
		return SystemJdbcTemplate.executeSqlQuery(sql, new Object[]{pubId}, new QueryCallback<PubInfo>(){

			@Override
			public PubInfo callback(String sql,Object[] values,Connection conn) {
				PreparedStatement pst = null ;
				ResultSet rs = null ;
				PubInfo info = null ;
				try {
					pst = conn.prepareStatement(sql);
					for (int i = 0; i < values.length; i++) {
						pst.setObject((i + 1), values[i]);
					}
					rs = pst.executeQuery();
					if (rs.next()) {
						info = new PubInfo();
						info.setPubId(pubId);
						String tbId = rs.getString(1);
						String tableName = rs.getString(2);
						String tableMsg = rs.getString(3);
						String sourceId = rs.getString(4);
						int pubMode = rs.getInt(5);
						int fetchSize = rs.getInt(6);
						String intervalTime = rs.getString(7);
						String cornTime = rs.getString(8);
						// Columns are read partly by position and partly by name; the positions
						// follow the select list, so any reordering must keep both in step.
						int workeMode = rs.getInt("workMode");
						String nodeId = rs.getString(10);
						String userId = rs.getString("update_user");
						String sTime = rs.getString("time_stamp");
						Timestamp start = null;
						// An empty or null time_stamp falls back to DateUtil's default timestamp
						// as the start time.
						if(StringUtils.isNotEmpty(sTime)){
							start =FtpStringUtils.formStringTime(sTime);
						}else{
							start = DateUtil.getDefaultTimestamp();
						}
						String relativePath = rs.getString("relative_root_path");
						info.setRelativePath(relativePath);
						List<FieldChunk>  pubfields = PubTableStructUtils.parseTableStruct(tableMsg);
						List<PubTableCondi> pubconds = PubTableStructUtils.parseTableCondi(pubId, tbId);
						info.setTimeValue(start);
						info.setNodeId(nodeId);
						info.setPubId(pubId);
						info.setTableId(tbId);
						info.setResTableName(tableName);
						info.setPubFields(pubfields);
						info.setPubCondi(pubconds);
						info.setResSourceId(sourceId);
						info.setCornTime(cornTime);
						info.setWorkeMode(workeMode);
						info.setFetchSize(fetchSize);
						info.setIntervalTime(intervalTime);
						info.setPubMode(pubMode);
						info.setUserId(userId);
						List<SubInfo> subInfos = SystemJdbcTemplate.findSubInfos(pubId);
						if (subInfos == null || subInfos.size()==0) {
							info = null ;
							logger.error("not found subresource :[{}] ",subId);
							return null ;
						}
						
						List<SubInfo> single = new LinkedList<SubInfo>();
						
						Iterator<SubInfo> its = subInfos.iterator();
						while(its.hasNext()){
							SubInfo sub = its.next();
							// Keeps only the first subscription whose id equals subId ignoring
							// case, so the publish targets this subscriber alone.
							if(subId.equalsIgnoreCase(sub.getSubId())){
								single.add(sub);
								break;
							}
						}
						
						subInfos.clear();
						
						if(single.size() == 0){
							logger.error("not found subresource :[{}] ",subId);
							return null;
						}
						info.setSubInfos(single);
					      return info ;
					}
					return info ;
				} catch (Exception e) {
					logger.error("error : ",e);
					return null ;
				}finally{
					// Releases the statement, result set and connection on every path, including
					// the early returns and the exception path.
					SystemJdbcTemplate.releaseConnection(pst, rs, conn);
				}
			}
			
		});
		
		
	}

}
