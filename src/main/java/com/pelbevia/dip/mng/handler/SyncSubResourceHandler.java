/*
 * Removes a subscription resource, and everything that hangs off it, when the management side
 * sends an unDeploy command addressed to this node. handMsg checks the destination against the
 * local node code and hands over to operatorDo. operatorDo ignores any other opType and returns
 * the response it was given.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 功能描述:  订阅资源同步
 */
public class SyncSubResourceHandler implements IAgentHandler {
	private static final Logger logger = LoggerFactory.getLogger(SyncSubResourceHandler.class);
 
	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#getHandlerCode()
	 */
	@Override
	public String getHandlerCode() {
		return "sub_0001";
	}

	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#handMsg(com.pelbevia.dip.mng.ControlRequest)
	 */
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			Map<String, Object> prop = request.getProperties();
			String opType = (String)prop.get("opType");
			String destNodeId = (String)prop.get("destNodeId");
			String localId = MngAgent.getSysConfiger().getLocalNodeCode();
			// A missing destNodeId throws here and is reported as code -1 with the exception
			// message.
			if(destNodeId.equals(localId)){
				 resp=operatorDo(opType, prop, resp);
		 }
		} catch (Throwable th) {
			th.printStackTrace();
			logger.error("error : ",th);
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
		}
		return resp;
	}
	private ControlResponse operatorDo(String opType ,Map<String, Object> prop,ControlResponse resp) throws Exception {
		String subId = (String)prop.get("subId");
		
		try{
        if(opType.equals("unDeploy")){
	    // The first three statements find their rows through sub_db_res_table by sub_resource_id,
	    // so they must run before that table is cleared in the fourth step. The field mappings go
	    // first because they are selected through the table mappings deleted next.
	    String pubsubfiled ="delete from pub_sub_field_mapp where pub_sub_table_mapp_id in ( select id from pub_sub_table_mapp where sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id =?))"; 
	    String pubsubtable ="delete from pub_sub_table_mapp where sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id =?)";
	    String subdbrel ="delete from sub_db_res_relation where sub_db_res_table_id in (select id from sub_db_res_table where sub_resource_id =?)";
	    String subdbtable ="delete from sub_db_res_table where sub_resource_id =?";
	    String pubsubRel ="delete from pub_sub_relation where sub_id =?";
	    String delDbRes ="delete from sub_db_resource where sub_resource_id =?";
	    String delSub  = "delete from sub_resource where id =?";
        String[] parmaSqls={pubsubfiled,pubsubtable,subdbrel,subdbtable,pubsubRel,delDbRes,delSub};
        // Statements run one at a time. A failure stops the loop, leaves the remaining rows in
        // place, and is recorded in resp instead of being thrown.
        for (String sql : parmaSqls) {
        	SystemJdbcTemplate.executeSqlupdate(sql, subId);
        }
	    }}catch (Exception e) {
	    	resp.setResponseCode(-1);
			resp.setResposneContent("unDeploy pub error : "+e.getMessage());
		    logger.error("error : ",e);
	   }
   return resp;
}
 
}
