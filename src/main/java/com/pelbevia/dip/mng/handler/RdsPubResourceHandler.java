/*
 * Enables or disables one published rds resource on the node named by destNodeId. The status
 * column in rds_source_pub is written first, and then PubJobUtils starts or stops the publishing
 * process. If starting throws, the status is set back to 0. Stop errors are caught inside
 * operaterStop and reported in the response.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.PubJobUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdsPubResourceHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory.getLogger(RdsPubResourceHandler.class);
	@Override
	public String getHandlerCode() {
		return "rdsPub_0001";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			Map<String,Object> prop = request.getProperties();
			String opType = (String)prop.get("opType");
			String destNodeId = (String)prop.get("destNodeId");
			String localId = MngAgent.getSysConfiger().getLocalNodeCode();
			String rdsPubResId = (String)prop.get("rdsPubResId");
			// A blank rdsPubResId, or a destination other than this node, leaves the default
			// response unchanged.
			if(localId.equals(destNodeId) && StringUtils.isNotBlank(rdsPubResId)){
				
				if("enable".equals(opType)){
					//update rds_source_pub status set 1 exp
					int i = updateRdsResourcePub(1,rdsPubResId);
					//begin to start the rds resource;
					if(i > 0) {
						// i is the count of rows updated, so an id with no row in rds_source_pub
						// starts nothing.
						try {
							operaterStart(rdsPubResId,resp);
						} catch (Exception e) {
							updateRdsResourcePub(0,rdsPubResId);
							logger.error("when startOrStop pub occur error,but update status to old success: ",e);
						}
					}
				}
				
				if("disable".equals(opType)){
					//update rds_source_pub status set 0 exp
					int i = updateRdsResourcePub(0,rdsPubResId);
					//begin to stop the rds resource;
					if(i > 0) {
						try {
							// Stop failures are caught inside operaterStop and written into resp
							// as code -1, with the status left at 0.
							operaterStop(rdsPubResId,resp);
						} catch (Exception e) {
							updateRdsResourcePub(1,rdsPubResId);
							logger.error("when startOrStop pub occur error,but update status to old success: ",e);
						}
					}
				}
			}
				
		} catch (Throwable th) {
			// Only the message is logged, and the response carries code -1 with that same message.
			logger.error(th.getMessage());
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
			return resp;
		}
		return  resp;
	}

	private void operaterStart(String rdsPubResId,ControlResponse resp) {
		PubJobUtils.startRdsPubProcess(rdsPubResId, MngAgent.getSysConfiger().getLocalNodeCode());
	}

	private void operaterStop(String rdsPubResId, ControlResponse resp) {
		try {
			PubJobUtils.stopPubprocess(rdsPubResId);
		} catch (Exception e) {
			resp.setResponseCode(-1);
			resp.setResposneContent("stop rds pub res process error : "+e.getMessage());
			logger.error("error : ", e);
		}
	}

	private int updateRdsResourcePub(int status, String rdsPubResId) throws Exception {
		String sql = "update rds_source_pub set status=? where id=?";
		// Returns the number of rows changed, which handMsg uses to decide whether to start or
		// stop the process.
		return SystemJdbcTemplate.executeSqlupdate(sql, status,rdsPubResId);
	}
}
