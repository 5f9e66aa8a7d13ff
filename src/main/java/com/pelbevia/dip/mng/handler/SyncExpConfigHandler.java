/*
 * Handles the export-configuration control message. It picks an export by the request's exportType
 * (all, area or node) and turns the returned JSON's res and msg fields into the response. For node
 * exports of the transfer config type, it first uses parseToInString to build a map from table
 * name to a quoted SQL IN list of the requested ids. Any exception gives code -1 with the
 * exception message as content.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.config.service.ExportService;
import com.pelbevia.config.util.SpringApplicationContextUtil;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncExpConfigHandler implements IAgentHandler{
	
	private static Logger logger = LoggerFactory.getLogger(SyncExpConfigHandler.class);
	
	private ExportService exportService;

	@Override
	public String getHandlerCode() {
		return "expConfig_007";
	}
	/**
	 * Turns a comma-separated id string into a parenthesised list of quoted literals, e.g. "a,b'c"
	 * gives "('a','b''c')". Null or empty input gives "('')", so the caller always gets a list
	 * with at least one element. Trailing empty items are dropped by split, so "a," gives "('a')".
	 */
	public static String parseToInString(String str) {
		StringBuffer sb = new StringBuffer();
		if ("".equals(str) || str == null) {
			sb.append("('')");
			return sb.toString();
		}
		String[] objs = str.split(",");
		sb.append("(");
		for (String s : objs) {
			// quotes are doubled so a value cannot close the SQL literal
			sb.append("'").append(s.replace("'", "''")).append("',");
		}
		// Drops the comma left after the last literal before closing the parenthesis.
		return sb.substring(0, sb.length()-1) + ")";
	}
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		// The service is looked up from the Spring context on each call, so the context must be
		// running before any message arrives.
		exportService=SpringApplicationContextUtil.getContext().getBean("exportService",ExportService.class);		
		ControlResponse resp =new ControlResponse();
		String exportType=(String) request.getProperties().get("exportType");//all:导出所有,area:按域导出,node：按节点导出
		String configType=(String) request.getProperties().get("configType");
		String ids=(String) request.getProperties().get("ids");//当导出类型不为all的时候需要域或者节点的id集合
		System.out.println(exportType+"......"+configType+"....."+ids);
		JSONObject json=new JSONObject();
		try {
			if(null!=exportType){
				logger.info("export start:"+exportType+","+new Date());
				// A missing or unrecognised exportType runs no export and leaves json as the empty
				// object created above.
				if("all".equalsIgnoreCase(exportType)){
					json=exportService.allExport(configType);
				}else if("area".equalsIgnoreCase(exportType)){
					json=exportService.areaExport(ids,configType); 
				}else if("node".equalsIgnoreCase(exportType)){
					if("transfer".equalsIgnoreCase(configType)){
						String dbIds = (String) request.getProperties().get("dbIds");
						String taskIds = (String) request.getProperties().get("taskIds");
						String propIds = (String) request.getProperties().get("propIds");
						String pubIds = (String) request.getProperties().get("pubIds");
						String subIds = (String) request.getProperties().get("subIds");
						Map<String,String> map= new HashMap<String, String>();
						map.put("datasource", parseToInString(dbIds));
						map.put("res_task", parseToInString(taskIds));
						map.put("res_prop", parseToInString(propIds));
						map.put("pub_resource", parseToInString(pubIds));
						map.put("sub_resource", parseToInString(subIds));
						json=exportService.nodeExport(ids,configType,map);
					} else {
						json=exportService.nodeExport(ids,configType);
					}
				}
				logger.info("export end:"+exportType+","+json.toString()+","+new Date());
			}
			// res decides the outcome: true keeps the default response code and returns msg as
			// content, false sets -1 with the same msg.
			if(json.getBoolean("res")){
				resp.setResposneContent(json.get("msg"));
			}else{
				resp.setResponseCode(-1);
				resp.setResposneContent(json.get("msg"));
			}
		} catch (Exception e) {
			logger.error("export "+exportType+ "error",e.getMessage());
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}

}
