/*
 * Marks a subscription's history sync as done by resetting sub_resource.subHistory to 0 and then
 * caching a system element keyed by the subscription id. A missing subId returns a successful
 * response with an explanatory message. A failed update skips the cache step and returns a failure
 * response built from the exception.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

public class SyncSubHistoryHandler implements IAgentHandler {

	@Override
	public String getHandlerCode() {
		return "bus_sucess_SubHistory";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {		
		String subId=(String)request.getProperties().get("subId");
		ControlResponse resp=new ControlResponse();
		if(subId==null){
			resp.setResposneContent("no subHistory want to sync");
			return resp;
		}
		try {
			String sql = " update sub_resource set subHistory=? where id=? ";
			SystemJdbcTemplate.executeSqlupdate(sql, 0, subId);
			CacheContext.getInstance().cacheSystemElement(new CacheElement(subId, "sucessSubHistory"));
		} catch (Exception e) {
			return ControlResponse.constructFailResponse("update sub_resource failed", e);
		}
		return resp;
	}

}
