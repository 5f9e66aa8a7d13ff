/*
 * Handles bus_error_data_info requests by parsing the errorMsg property as JSON into an
 * ErrorDataMsgInfo and inserting it through SystemJdbcTemplate. When the property is absent, the
 * response carries only a note.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.message.ErrorDataMsgInfo;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

public class ErrorDataLogSyncHanlder implements IAgentHandler{

	@Override
	public String getHandlerCode() {
		return "bus_error_data_info";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		Object o = request.getProperties().get("errorMsg");
		ControlResponse resp = new ControlResponse();
		if(o ==null){
			resp.setResposneContent("no log want to sync");
			return resp;
		}
		// The property must be a String holding JSON. Any other type fails this cast.
		ErrorDataMsgInfo ret = new Gson().fromJson((String)o, ErrorDataMsgInfo.class);
		SystemJdbcTemplate.insertErrorMsg(ret);
		return resp;
	}

}
