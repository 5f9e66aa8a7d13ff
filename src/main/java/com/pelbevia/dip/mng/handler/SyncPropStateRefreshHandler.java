/*
 * Clears refresh or status flags on local resource rows when a peer reports that it has processed
 * them. handMsg chooses the table by exchangeType. "prop" resets res_prop.triggerFlag and "pub"
 * resets pub_resource.triggerFlag. Any other non-blank value does nothing, and a blank or missing
 * value resets res_prop.status instead.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 功能描述:写入端本地同步目的端的prop锁刷新标识
 */
public class SyncPropStateRefreshHandler implements IAgentHandler {
	private static final Logger logger = LoggerFactory.getLogger(SyncPropStateRefreshHandler.class);
 
	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#getHandlerCode()
	 */
	@Override
	public String getHandlerCode() {
		return "upPropState";
	}

	/* (non-Javadoc)
	 * @see com.pelbevia.dip.mng.handler.IAgentHandler#handMsg(com.pelbevia.dip.mng.ControlRequest)
	 */
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			Map<String, Object> pro = request.getProperties();
			String propId=(String)pro.get("propId");
			String exchangeType=(String)pro.get("exchangeType");
			if(StringUtils.isNotBlank(exchangeType)){
				if("prop".equals(exchangeType)){
					updateTriggerFlag(propId);
					logger.info("update prop's triggerFlag end.");
				}
				if("pub".equals(exchangeType)){
					updatePubTriggerFlag(propId);
					logger.info("update pub_resource's triggerFlag end.");
				}
			}else{
				// Only this branch reports a count, taken from the value executeSqlupdate returns:
				// 1 gives "update:1". A missing propId gives "update:-1" without touching the
				// database.
				int i = operatorDo(propId);
				logger.info("update prop's state end.");
				resp.setResposneContent("update:"+i);
			}
		} catch (Throwable e) {
			// Any failure ends as response code -1 with the exception message, including a
			// property value that is not a String and fails its cast.
			e.printStackTrace();
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	} 
	
	private int operatorDo(String propId) throws Exception{
		if(propId==null)return -1;
		String sql = "update res_prop p set p.status=0 where p.dbid=?";
		return SystemJdbcTemplate.executeSqlupdate(sql, propId);
	}
	
	private void updateTriggerFlag(String propId) throws Exception{
		// A null id is a silent no-op, and the response still carries the success code.
		if(propId==null)return;
		String sql = "update res_prop p set p.triggerFlag=0 where p.dbid=?";
		SystemJdbcTemplate.executeSqlupdate(sql, propId);
	}
	
	private void updatePubTriggerFlag(String pubId) throws Exception{
		if(pubId==null)return;
		String sql = "update pub_resource p set p.triggerFlag=0 where p.id=?";
		SystemJdbcTemplate.executeSqlupdate(sql, pubId);
	}
}
