/*
 * Runs one scheduled pass of a file process identified by its prop id. startFileBusinWork reads
 * the enabled task row for this node through listenDbInfo and asks HeartBeatModelFilter about the
 * schedule mode. Only when the filter returns false does it build a FileTaskInfo with
 * warpFileTaskInfo and pass it to doFetchFile, which lists matching files through FtpFileUtils.
 * warpFileTaskInfo merges three queries into one FileTaskInfo: the res_prop row, its destination
 * nodes, and cascade subscriptions, which are added both to the node list and to the JSON
 * destination path. startFileBusinWork logs and swallows every error, so its caller never sees an
 * exception.
 */
package com.pelbevia.dip.schedule;

import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.busionmodel.FileTaskInfo;
import com.pelbevia.dip.schedule.filter.HeartBeatModelFilter;
import com.pelbevia.ftp.util.FtpFileUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoFileWork {
    
	private static final Logger logger = LoggerFactory.getLogger(DoFileWork.class);
    
    
	/**
	 * Entry point for one run of the process filePropId. The order is task row, then mode check,
	 * then task build, then fetch. A pass stops early when there is no task row, when the filter
	 * reports a mode change, or when there are no destinations.
	 */
	public static void startFileBusinWork(final String filePropId){
        
        FileTaskInfo info = null;
        
		try {
			Map<String, String> dbInfo = listenDbInfo(filePropId);
            
            // An empty map comes back both when no enabled task matches and when the query failed
            // inside the callback. In the first case listenDbInfo has already tried to remove the
            // job.
            if(dbInfo.size() == 0){
                return;
            }
			
			String newMode = dbInfo.get("workMode");
			String interval = dbInfo.get("interval");
			String cron = dbInfo.get("corn");
			
			// In mode "1" the interval is also passed as the cron argument. For example, workMode
			// "1" with interval "30" makes the filter receive "30" twice.
			if("1".equals(newMode)){
				cron = interval;
			}
			
			boolean wm = HeartBeatModelFilter.getInstance().filterModel(filePropId, newMode, interval, cron);
			
			logger.debug("File process[{}] workemode refresh[{}].",filePropId,wm);
			
			// A true result only leads to the debug log below, so no files are fetched on a pass
			// where the filter returns true.
			if(!wm){
				info = warpFileTaskInfo(filePropId);
                
                // A null info means no res_prop row with status 1, or that first query failed. An
                // empty list means there is no node to deliver to.
                if(info == null || info.getDestNodes().size() ==0){
                    logger.warn("File process[{}] not foud destNode,process give up!",filePropId);
                    return;
                }
                
                // These three values come from res_task rather than res_prop, so they are set here
                // after warpFileTaskInfo returns.
                info.setAreaId(dbInfo.get("areaId"));
                info.setUserId(dbInfo.get("creator"));
                info.setTaskType(dbInfo.get("taskType"));
               
                doFetchFile(info);
			}else{
				logger.debug(new StringBuilder("File process [").append(filePropId).append("] refresh job to the new model[")
						.append(newMode).append("] interval[").append(interval).append("] cron[").append(cron).append("].").toString());
			}
		} catch (Throwable e) {
			logger.error("error : ", e);
		} finally {
            info = null;
        }
		
	}
	
	/**
	 * Loads the task settings for the process; removes the scheduled job when no enabled task is found.
	 */
	private static Map<String,String> listenDbInfo(final String processId) throws Exception {
		// The resNodeId filter limits the result to tasks assigned to this node. The subquery
		// accepts only res_prop rows with status 1.
		String sql = "select t.workType,t.forverTime,t.cornTime,t.resNodeId,t.taskId,t.source_domain_id,t.creator,t.taskType from res_task t where t.enable=1 and t.taskId=(select taskId from res_prop where dbid=? and status=1)" +
				" and t.resNodeId=?";
		
		// The parameter order must match the placeholders: the prop id for the subquery first,
		// then the local node code.
		Map<String,String> dbInfo = SystemJdbcTemplate.executeSqlQuery(sql, new Object[] { processId,MngAgent.getSysConfiger().getLocalNodeCode() }, new QueryCallback<Map<String, String>>() {
			public Map<String, String> callback(String sql, Object[] values, Connection conn) {
				Map<String, String> inf = new HashMap<String, String>(); 
				PreparedStatement pst = null;
				ResultSet rs = null;
				try {
					pst = conn.prepareStatement(sql);
					
					if (values != null) {
						for (int i = 0; i < values.length; i++) {
							pst.setObject(i + 1, values[i]);
						}
					}
					rs = pst.executeQuery();
					boolean isEmpty = true;
					// Each row writes the same eight keys, so if several rows match, the values
					// from the last row remain.
					while(rs.next()){
						isEmpty = false;
	                    inf.put("workMode", rs.getString(1));
	                    inf.put("interval", rs.getString(2));
	                    inf.put("corn", rs.getString(3));
	                    inf.put("resnodeId", rs.getString(4));
	                    inf.put("taskId", rs.getString(5));
	                    inf.put("areaId", rs.getString(6));
	                    inf.put("creator", rs.getString(7));
	                    inf.put("taskType", rs.getString(8));
	                }
					
					// The job is removed here, while the connection is still open, when no row
					// matched. A false return from removeJob is logged only as a warning.
					if(isEmpty){
						boolean b = ScheduleJobContext.getInstance().removeJob(processId);
                        if(b){
                            logger.info(new StringBuilder("Remove job[").append(processId).append("] succcess!").toString());
                        }else{
                            logger.warn(new StringBuilder("The job[").append(processId).append("] do not exsit remove failed!").toString());
                        }
					}

				} catch (Exception e) {
					logger.error("error : ", e);
				} finally {
					values = null;
					SystemJdbcTemplate.releaseConnection(pst, rs, conn);
				}
				return inf;
			}
		});

		return dbInfo;
	}
	
	/**
	 * Builds the task in three steps. The res_prop row gives paths and options, and null is
	 * returned when it is missing. Then rows from t_dip_prop_destnode become the destination list.
	 * Finally, cascade subscriptions from rds_source_sub are appended.
	 */
	public static FileTaskInfo warpFileTaskInfo(final String propId) throws Exception{
		String sql = "select resName,taskId,destName,selfType,defaultType,fetchOp,backPath,storeOp,orderlyFlag,mng_node_id as mngNodeId from res_prop where dbid=? and status=1";
		
		FileTaskInfo fileTaskInfo = SystemJdbcTemplate.executeSqlQuery(sql, new Object[] { propId }, new QueryCallback<FileTaskInfo>() {
			public FileTaskInfo callback(String sql, Object[] values, Connection conn) {
				PreparedStatement pst = null;
				ResultSet rs = null;
				try {
					pst = conn.prepareStatement(sql);
					
					for (int i = 0; i < values.length; i++) {
						pst.setObject(i + 1, values[i]);
					}
					
					rs = pst.executeQuery();
					
					// Only the first row is used, even if several match.
					if(rs.next()){
                        String resPath = rs.getString("resName");
                        String taskId = rs.getString("taskId");
                        String destPath = rs.getString("destName");
                        String backPath = rs.getString("backPath");
                        String selfType = rs.getString("selfType");
                        String defaultType = rs.getString("defaultType");
                        String storeOp = rs.getString("storeOp");
                        int fetchOp = rs.getInt("fetchOp");
                        int orderlyFlag = rs.getInt("orderlyFlag");
                        String mngNodeId = rs.getString("mngNodeId");
                        
                        FileTaskInfo fi = new FileTaskInfo(propId, taskId, resPath, destPath, selfType, defaultType, fetchOp, backPath);
                        fi.setDefaultType(defaultType);
                        fi.setStoreOp(storeOp);
                        fi.setOrderlyFlag(orderlyFlag);
                        fi.setMngNodeId(mngNodeId);
			
						return fi;
					}
	
				} catch (SQLException e) {
					logger.error("warpFileTaskInfo error : ", e);
					return null;
				} finally {
					SystemJdbcTemplate.releaseConnection(pst, rs, conn);
				}
				return null;
			}
		});
		
        if(fileTaskInfo == null){
            return null;
        }
        
		// TASK_ID is stored in the bean through setPropId, so these beans carry the task id in
		// that field. Cascade beans, by contrast, carry rds_pub_id there.
		String destSql ="select TASK_ID,DEST_NODE_ID,dest_server_id,STATUS from t_dip_prop_destnode where TASK_ID =(select taskId from res_prop where dbid=?) and record_state=1";
		List<TDipPropDestnode> destNodes = SystemJdbcTemplate.executeSqlQuery(destSql, new Object[] { propId }, new QueryCallback<List<TDipPropDestnode>>() {
			public List<TDipPropDestnode> callback(String sql, Object[] values, Connection conn) {
				PreparedStatement pst = null;
				ResultSet rs = null;
				List<TDipPropDestnode> dests = new LinkedList<TDipPropDestnode>();
				try {
					pst = conn.prepareStatement(sql);
				
					for (int i = 0; i < values.length; i++) {
						pst.setObject(i + 1, values[i]);
					}
				
					rs = pst.executeQuery();
					
					while(rs.next()){
						TDipPropDestnode tp = new TDipPropDestnode();
						String propId = rs.getString("TASK_ID");
						String destNodeId = rs.getString("DEST_NODE_ID");
						String destServerId = rs.getString("dest_server_id");
						String status = rs.getString("STATUS");
						
						tp.setPropId(propId);
						tp.setDestNodeId(destNodeId);
						tp.setDestServerId(destServerId);
						tp.setStatus(status);
						
						dests.add(tp);
					}
					return dests;
	
				} catch (SQLException e) {
					logger.error("warpFileTaskInfo error : ", e);
					throw new RuntimeException(e);
				} finally {
					SystemJdbcTemplate.releaseConnection(pst, rs, conn);
				}
			}
		});
        
		fileTaskInfo.setDestNodes(destNodes);
        
		String cascadeSql =
				"SELECT  node_id,server_id,rds_pub_id,sub_resource_id,dxp_cascade,sub_org_code,domain_id " +
						"FROM `rds_source_sub` " +	"WHERE record_state = 1 AND rds_pub_id = ? AND dxp_cascade = 1";
		
		// Matches subscriptions whose rds_pub_id equals the prop id and which have dxp_cascade set
		// to 1.
		List<Map<String,Object>> cascadeNodes=SystemJdbcTemplate.executeQuery4List(cascadeSql,  propId);
		
		if (cascadeNodes!=null && cascadeNodes.size() > 0) {
			// If destPath is not a valid JSON array, the array starts empty. The path written back
			// then holds only the cascade entries.
			JSONArray jsonArray = createJsonArray(fileTaskInfo.getDestPath());

			for (Map<String, Object> map : cascadeNodes) {
				TDipPropDestnode tDipPropDestnode = new TDipPropDestnode();
				String destNodeId = (String) map.get("node_id");
				String destServerId = (String) map.get("server_id");
				String rdsPubId = (String) map.get("rds_pub_id");
				// Every cascade destination is given status "1" and the cascade type "cascade",
				// whatever the subscription row holds.
				String status="1";
				tDipPropDestnode.setDestNodeId(destNodeId);
				tDipPropDestnode.setDestServerId(destServerId);
				tDipPropDestnode.setPropId(rdsPubId);
				tDipPropDestnode.setStatus(status);
				tDipPropDestnode.setCascadeType("cascade");
                
                Map<String, Object> casecadeData = tDipPropDestnode.getCasecadeData();
                
                // Subscription details are copied into the map returned by getCasecadeData so they
                // travel with the destination bean.
                casecadeData.put("subResourceId", map.get("sub_resource_id"));
                casecadeData.put("dxpCascade", map.get("dxp_cascade"));
                casecadeData.put("subOrgCode", map.get("sub_org_code"));
                casecadeData.put("domainId", map.get("domain_id"));
                
				fileTaskInfo.getDestNodes().add(tDipPropDestnode);
				
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("destNodeId",destNodeId);
                jsonObject.put("destServerId", destServerId);
                jsonObject.put("destNodeName", "");
                // destNodeName is always empty, and destName falls back to "" when sub_resource_id
                // is null.
                jsonObject.put("destName", map.get("sub_resource_id") == null?"":map.get("sub_resource_id"));
                jsonArray.add(jsonObject);
			}
			// destPath is replaced with the merged array. For example, one parsed entry plus two
			// cascade rows gives a three-element array.
			fileTaskInfo.setDestPath(jsonArray.toString());
			return fileTaskInfo;
		}
		return fileTaskInfo;
	}
    
    /**
     * Returns a new empty array instead of throwing when destPath cannot be parsed. The failure is
     * logged at info level together with the bad value.
     */
    private static JSONArray createJsonArray(String destPath) {
        try {
        	return JSONArray.fromObject(destPath);
        } catch (Exception e) {
            logger.info("destPath:" + destPath, e);
        	return new JSONArray();
        }
    }	
	/**
	 * 实际的工作处理入口
	 */
	private static void doFetchFile(FileTaskInfo fti){

		// listFileName adds entries to this list. Only its size is read afterwards, to choose and
		// fill the log message.
		List<Integer> count = new LinkedList<Integer>();
		FtpFileUtils.listFileName(fti.getResPath(), fti, count);
		
		if(count.size() == 0 ){
			logger.info("file process[{}] not fount condition file in the resPath[{}]",fti.getPropId(),fti.getResPath());
		}else{
			logger.info("file process[{}] fetch condition file success in the resPath[{}] and size[{}]",fti.getPropId(),fti.getResPath(),count.size());
		}
		
	}
	
	/**
	 * Parses a one-element destination array, appends a second object, then prints destNodeId,
	 * destServerId and destName of the appended object. No destServerId was put into that object.
	 */
	public static void main(String[] args) {
		String destPath = "[{\"destNodeId\":\"L_168_1_15_200_d18efb97abbe4338b8121e150ddd66b8\",\"destNodeName\":\"\u6cb3\u5317\u7701\",\"destName\":\"/opt/PelbeVia/TEST\"}]";
		JSONArray jsonArray = JSONArray.fromObject(destPath);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("destNodeId", "L_168_1_15_201_d18efb97abbe4338b8121e150ddd66b8");
		jsonObject.put("destNodeName", "\u6cb3\u5357\u7701");
		jsonObject.put("destName", "/opt/TongTech/TEST1");
		jsonArray.add(jsonObject);
		StringBuffer sb = new StringBuffer();
		System.out.println(sb.append(jsonObject.get("destNodeId"))
				.append(jsonObject.get("destServerId")).append(jsonObject.get("destName")).toString());
	}

}
