/*
 * Serves cdc_load_extract_names requests. The dbmsg property is parsed as CDCExtractNames JSON.
 * Its host name, monitor port, monitor user and decrypted monitor password are then written into
 * the request properties under the GetCDCExtractNamesParameters keys. The request is passed to
 * NodeManager.getCDCExtractNames, and that response is returned. An empty dbmsg or any exception
 * yields code -1.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.beans.CDCExtractNames;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.manager.NodeManager;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.PlatFormAES;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取CDC的进程名的server的hand处理
 */
public class LoadCDCExtractNamesHandler implements IAgentHandler{
	private static final Logger logger = LoggerFactory.getLogger(LoadCDCExtractNamesHandler.class);

	@Override
	public String getHandlerCode() {
		return "cdc_load_extract_names";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try{
			Map<String, Object> prop = request.getProperties();
			String dbmsg  = (String) prop.get("dbmsg");
			// StringUtils.isEmpty treats both null and "" as empty, so either case returns code -1
			// before any parsing.
			if(StringUtils.isEmpty(dbmsg)){
				resp.setResponseCode(-1);
				resp.setResposneContent("dbmsg is null !!!");
				return resp;
			}
			
			CDCExtractNames msg = JsonHelper.fromJson(dbmsg, CDCExtractNames.class);
			
			//组织参数
			prop.put(ControlParameters.GetCDCExtractNamesParameters.HOSTNAME.toString(), msg.getHostName());
			// These entries go into the property map of the request that is handed to NodeManager
			// below, so they must all be set before that call.
			prop.put(ControlParameters.GetCDCExtractNamesParameters.MONITOR_PORT.toString(), msg.getMonitor_port());
			prop.put(ControlParameters.GetCDCExtractNamesParameters.MONITOR_USER.toString(), msg.getMonitor_user());
			// The monitor password arrives encrypted and is decrypted with PlatFormAES before
			// being passed on.
			prop.put(ControlParameters.GetCDCExtractNamesParameters.MONITOR_PWD.toString(), PlatFormAES.getDecryptResultStr(msg.getMonitor_pwd()));
			
			//process
			resp = NodeManager.getCDCExtractNames(request);
			
		}catch(Exception e){
			// On failure the response returned is the one built in this method, not one from
			// NodeManager.
			logger.error("get cdc extract names error : ",e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
			return resp;
		}
		return resp;
	}

}
