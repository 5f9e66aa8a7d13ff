/*
 * Cancels a CDC table subscription for "cdc_unSub_name" requests. After confirming that the local
 * node exists in the manager route tree, it parses the "dbmsg" JSON into an UnSubCDCTable. Host,
 * port, user, decrypted password, subscription name and extract name are copied into the request's
 * property map under the UNSubCDCTableParameters keys, and that map goes to
 * NodeManager.unSubCDCTable. Unlike the neighbouring handlers it compares no destNodeId with the
 * local node, so any node receiving the request acts on it.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.beans.UnSubCDCTable;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.manager.NodeManager;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnSubCDCTableHandler implements IAgentHandler{
	private static final Logger logger = LoggerFactory.getLogger(UnSubCDCTableHandler.class);

	@Override
	public String getHandlerCode() {
		 
		return "cdc_unSub_name";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			
			RouteNode local = RouteTreeConext.getInstance()
					.getManagerRouteTree().findById(
							MngAgent.getSysConfiger().getLocalNodeCode());
			if (local == null) {
				throw new Exception("not found local node in router tree");
			}

			Map<String,Object> prop = request.getProperties();
			String dbmsg = (String)prop.get("dbmsg");
			// An empty or missing dbmsg stops the request with code -1 before anything is parsed.
			if(StringUtils.isEmpty(dbmsg)){
				resp.setResponseCode(-1);
				resp.setResposneContent("dbmsg is null !!!");
				return resp;
			}
			
			if(prop == null ||prop.isEmpty()){
				return ControlResponse.constructFailResponse("Request properties is null.");
			}
			
	
			UnSubCDCTable msg = JsonHelper.fromJson(dbmsg, UnSubCDCTable.class);
			// The map filled here is the one passed to unSubCDCTable, so these keys must be set
			// before that call; the CDC password is decrypted with PlatFormAES first.
			prop.put(ControlParameters.UNSubCDCTableParameters.HOSTNAME.toString(),msg.getHostName());
			prop.put(ControlParameters.UNSubCDCTableParameters.CDC_PORT.toString(),msg.getCdcPort());
			prop.put(ControlParameters.UNSubCDCTableParameters.CDC_USER.toString(), msg.getCdcUser());
			prop.put(ControlParameters.UNSubCDCTableParameters.CDC_PWD.toString(), PlatFormAES.getDecryptResultStr(msg.getCdcPWD()));
			prop.put(ControlParameters.UNSubCDCTableParameters.SUB_NAME.toString(), msg.getSubName());
			prop.put(ControlParameters.UNSubCDCTableParameters.EXTRACT_NAME.toString(), msg.getExtractName());
			
			resp = NodeManager.unSubCDCTable(prop);

			 
		} catch (Exception e) {
			// Any exception, whether from the route lookup, the JSON parse or the unsubscribe,
			// becomes code -1 with the exception message.
			logger.error("get schema info error : " , e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}

}
