/*
 * Handles bus_sync_source requests by deleting the datasource row whose id arrives in the
 * dataSourceId property.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向当前节点同步修改DataSource信息
 *
 */
public class SyncDataSourceHandler implements IAgentHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(SyncDataSourceHandler.class);

	@Override
	public String getHandlerCode() {
		return "bus_sync_source";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			String dataSourceId = (String)request.getProperties().get("dataSourceId");
			// A missing or empty id returns the response without touching the database.
			if(dataSourceId==null || dataSourceId.equals(""))return resp;
			opreatorSource(dataSourceId);
		} catch (Exception e) {
			logger.error("error : ", e);
			// A failing delete is logged and answered with a failure response carrying the
			// exception message.
			return ControlResponse.constructFailResponse(e.getMessage());
		}
		return resp;
	}
	
	private void opreatorSource(String dataSourceId) throws Exception{
		String sql = "delete from datasource where id = ?";
		// The affected-row count is ignored, so an id with no row still gets the normal response.
		SystemJdbcTemplate.executeSqlupdate(sql,dataSourceId);
	}

}
