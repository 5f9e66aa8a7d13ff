/*
 * Synchronizes proxy web service registrations across management nodes. handMsg decodes a JSON
 * ProxySeverModel from the request and mirrors the insert, update or delete into the proxy_server
 * table. On the target node, operatorDo also registers the proxy, builds its proxy URI and stores
 * the result. It then passes the stored model to backToParent, which sends the same handler code
 * and the model upward through the route tree and copies the parent's reply into the response.
 * insertModel is an upsert built on updateModel. deleteModel uses deletProxyFile to remove the
 * table row and the generated .java and .class files, limited by isUnderBase to paths under the
 * web service base directory.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.pelbevia.context.DxpContext;
import com.pelbevia.context.IdUtils;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.webservice.TongWebServiceContext;
import com.pelbevia.webservice.bean.ProxySeverModel;
import com.pelbevia.webservice.util.ProxyUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代理服务注册
 */
public class ProxyWebserviceHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory.getLogger(ProxyWebserviceHandler.class);
	
	@Override
	public String getHandlerCode() {
		// The code returned here is also set on the requests backToParent sends upward, so a
		// parent node handles them with this same handler.
		return "bus_sync_proxy_server";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		// Every node that receives this message first mirrors the insert or delete into proxy_server,
		// and the update too except on the node named by destNodeId, where operatorDo writes it.
		// Only the node named by destNodeId also registers the proxy and starts or
		// stops its router. A null proxyMsg is rejected with -1 before anything is written.
		String msg = (String) request.getProperties().get("proxyMsg");
		String opType = (String) request.getProperties().get("opType");
		ControlResponse resp = new ControlResponse();
		try {
			if(msg == null) {
				resp.setResponseCode(-1);
				resp.setResposneContent("no msg want to sync");
				return resp;
			}
			String localId = MngAgent.getSysConfiger().getLocalNodeCode();
			String destId = (String) request.getProperties().get("destNodeId");
			
			Gson gson = new Gson();
			ProxySeverModel model = gson.fromJson(msg, ProxySeverModel.class);
			if("insert".equals(opType)){
				insertModel(model);
			}else if("update".equals(opType) && !localId.equals(destId)){
				updateModel(model);
			}else if("delete".equals(opType)){
				deleteModel(model.getDbId(),model.getProxyServerName());
			}
			if(localId.equals(destId)) {
				// operatorDo returns a new response object, so whatever the steps above left in
				// resp is replaced here.
				resp = operatorDo(msg, resp, opType);
				//根据start属性启动或停止代理路由
				String startOrStop = (String) request.getProperties().get("start");
				// "start" and "stop" are still checked when operatorDo returned a failure
				// response, because its failures come back as responses rather than as exceptions.
				if("start".equals(startOrStop)) {
					String serviceId = (String) request.getProperties().get("serviceId");
					ProxyUtils.startProxyRouter(serviceId);
				}
				if("stop".equals(startOrStop)) {
					String serviceId = (String) request.getProperties().get("serviceId");
					TongWebServiceContext.getInstance().removeRouter(serviceId);
				}
			}
		} catch (Exception e) {
			// Any exception from parsing, the table writes or the router calls ends here as code
			// -1 with the exception message.
			logger.error("error : ",e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		
		return resp;
	}
	
	/**
	 * 传送数据
	 * @param msg
	 * @param resp
	 * @param opType
	 * @return
	 */
	private ControlResponse operatorDo(String msg,ControlResponse resp,String opType) {
		try {
			Gson gson = new Gson();
			ProxySeverModel model = gson.fromJson(msg, ProxySeverModel.class);
			// A message that decodes to no object stops here with a failure response before
			// anything is registered or written.
			if(model == null) {
				return  ControlResponse.constructFailResponse("can not get proxy model msg");
			}
			
			if("insert".equals(opType)){
				String realuri = model.getRealUri();
				ProxySeverModel pModel = new ProxySeverModel();
				// For "cxf" services registerServer takes the real WSDL URI and supplies the proxy
				// server name; a null result is reported as an unusable WSDL URI and nothing is
				// written.
				if("cxf".equals(model.getServerType())) {
					pModel = TongWebServiceContext.getInstance().registerServer("", realuri, model.getRealServerName());
					if(pModel == null) {
						return  ControlResponse.constructFailResponse("this wsdluri:["+realuri+"] is not avlible and parse it fail please contract the server suppler!");
					}else{
						// The proxy URI is the node-specific prefix from replaceHostIp followed by
						// the proxy server name that registration produced.
						pModel.setProxyUri(ProxyUtils.replaceHostIp(model.getNodeId())+pModel.getProxyServerName());
					}
				}else{
					// Other service types get no registration: the proxy URI ends in a random
					// server name from IdUtils, and the proxy server name field is not set here.
					pModel.setRealUri(model.getRealUri());
					pModel.setProxyUri(ProxyUtils.replaceHostIp(model.getNodeId())+IdUtils.getRandomServerName());
				}
				pModel.setRealServerName(model.getRealServerName());
				// The row stored by this step gets a fresh dbid from StringUtil rather than the
				// dbid carried in the message.
				pModel.setDbId(StringUtil.getRandomId());
				pModel.setServerType(model.getServerType());
				pModel.setUserId(model.getUserId());
				pModel.setStatus(model.getStatus());
				pModel.setOpTime(model.getOpTime());
				pModel.setServerName(model.getServerName());
				pModel.setDiscript(model.getDiscript());
				pModel.setNodeId(model.getNodeId());
	
				insertModel(pModel);
				// The model is sent upward only after its row is written, so the parent receives
				// the final proxy URI and dbid.
				backToParent(pModel,resp,opType);
			}else if("update".equals(opType)){
				ProxySeverModel pModel = null;
				// compareChangeUri is true when the stored realuri differs from the incoming one
				// or when no row has this dbid, and only then is the proxy rebuilt.
				if(compareChangeUri(model.getDbId(), model.getRealUri())) {
					String realuri = model.getRealUri();
					pModel = new ProxySeverModel();
					if("cxf".equals(model.getServerType())) {
						pModel = TongWebServiceContext.getInstance().registerServer("", realuri, model.getRealServerName());
						if(pModel == null) {
							return  ControlResponse.constructFailResponse("this wsdluri:["+realuri+"] is not avlible and parse it fail please contract the server suppler!");
						}
					}else{
						pModel.setRealUri(model.getRealUri());
						pModel.setProxyUri(ProxyUtils.replaceHostIp(model.getNodeId())+IdUtils.getRandomServerName());
					}
					pModel.setRealServerName(model.getRealServerName());
					// The dbid is kept so that updateModel's where clause matches the existing
					// row.
					pModel.setDbId(model.getDbId());
					pModel.setServerType(model.getServerType());
					pModel.setUserId(model.getUserId());
					pModel.setStatus(model.getStatus());
					pModel.setOpTime(model.getOpTime());
					pModel.setServerName(model.getServerName());
					pModel.setDiscript(model.getDiscript());
					pModel.setNodeId(model.getNodeId());
					updateModel(pModel);
					// The files removed are named by the proxy server name carried in the incoming
					// message, not by the rebuilt model's name.
					deletProxyFile(model.getProxyServerName());
					backToParent(pModel,resp,opType);
				}else{
					// With an unchanged URI, the incoming model is stored as sent, keeping its
					// proxy name and URI.
					updateModel(model);
					backToParent(model,resp,opType);
				}
					
			}else if("delete".equals(opType)){
				String modelId = model.getDbId();
				deleteModel(modelId,model.getProxyServerName());
				backToParent(model,resp,opType);
			}
			
		} catch (Exception e) {
			logger.error("error :",e);
			return ControlResponse.constructFailResponse(e.getMessage());
		}
		return new ControlResponse();
	}
	
	/**
	 * The upward send is handed to DxpContext.execute, and resp is written only inside the
	 * Runnable once the parent replies, so the parent's code appears in resp only after that run
	 * finishes.
	 */
	private void backToParent(final ProxySeverModel model,final ControlResponse resp,final String opType){
		DxpContext.execute(new Runnable() {
			
			@Override
			public void run() {
				
				RouteNode local = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
				// A node missing from the manager route tree, or one with no parentId, is the top
				// of the chain, so nothing is sent and resp is left as it was.
				if(local == null || StringUtils.isEmpty(local.nodeInfo.parentId)) {
					return;
				}
				
				ControlRequest req = new ControlRequest();
				Map<String,Object> prop = new HashMap<>();
				req.setControlCode(getHandlerCode());
				prop.put("code", getHandlerCode());
				prop.put("opType", opType);
				// The model travels as JSON under "proxyMsg" with the same opType, matching the
				// keys handMsg reads; no destNodeId is set among these properties.
				prop.put("proxyMsg", JsonHelper.toJson(model));
				
				req.addAll(prop);
				
				ControlResponse parentResp = local.up(req);
				resp.setResponseCode(parentResp.getResponseCode());
				resp.setResposneContent(parentResp.getResposneContent());
				logger.info("send back to parent now ......");
			}
		});
	}
	
	/**
	 * 比较数据库中的realuri，判断是否发生变化
	 * @param serviceId
	 * @param newUri
	 * @return
	 * @throws Exception
	 */
	private boolean compareChangeUri(String serviceId,String newUri) throws Exception {
		// The stored realuri is read through a callback that returns the first row's value, or
		// null if there is no row or the query throws. Example: stored "a" and new "a" gives
		// false, while no row gives null and so true.
		String sql = "select realuri from proxy_server where dbid=?";
		Object[] values = new Object[]{serviceId};
		
		QueryCallback<String> callBack = new QueryCallback<String>() {

			@Override
			public String callback(String sql, Object[] values, Connection conn) {
				PreparedStatement pst = null;
				String uri = null;
				ResultSet rs = null;
				try {
					pst = conn.prepareStatement(sql);
					pst.setObject(1, values[0]);
					rs = pst.executeQuery();
					if (rs.next()){
						uri = rs.getString("realuri");
					}
					return uri;
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// The release sits in finally, so the statement, result set and connection are
					// released whether a row was found or the query failed.
					SystemJdbcTemplate.releaseConnection(pst,rs, conn);
				}
				return null;
			}
		};
		
		String uri =   SystemJdbcTemplate.executeSqlQuery(sql, values, callBack);
		// newUri is the receiver, so a message with no realUri throws here, and operatorDo turns
		// that into a failure response.
		if(newUri.equals(uri)) {
			return false;
		}else{
			return true;
		}
	}
	
	private void insertModel(ProxySeverModel model) throws Exception {
		// updateModel runs first, and the insert runs only when it reports no affected row, so a
		// repeated insert message for the same dbid rewrites the existing row.
		int r = updateModel(model);
		if(r > 0)
			return;
		
		String sql = "insert into proxy_server (dbid,realname,proxyname,realuri,proxyuri,routeid,servertype,status,optime,userid,servername,discript,nodeid,targetns)"
				+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Object[] values = new Object[]{model.getDbId(),model.getRealServerName(),model.getProxyServerName(),model.getRealUri(),model.getProxyUri(),
				model.getRouteId(),model.getServerType(),model.getStatus(),model.getOpTime(),model.getUserId(),model.getServerName(),
				model.getDiscript(),model.getNodeId(),model.getTargetNameSpace()};
		SystemJdbcTemplate.executeSqlupdate(sql, values);
	}
	
	private int updateModel(ProxySeverModel model) throws Exception {
		
		// Every column of the row with a matching dbid is rewritten, including dbid with its own
		// value. The count returned is what insertModel uses to decide whether to insert.
		String sql = "update proxy_server set dbid=?,realname=?,proxyname=?,realuri=?,proxyuri=?,routeid=?,servertype=?,"
				+ "status=?,optime=?,userid=?,servername=?,discript=?,nodeid=?,targetns=? where dbid=?";
		Object[] values = new Object[]{model.getDbId(),model.getRealServerName(),
				model.getProxyServerName(),model.getRealUri(),model.getProxyUri(),
				model.getRouteId(),model.getServerType(),model.getStatus(),model.getOpTime(),
				model.getUserId(),model.getServerName(),model.getDiscript(),model.getNodeId(),model.getTargetNameSpace(),
				model.getDbId()};
		
		return SystemJdbcTemplate.executeSqlupdate(sql, values);
	}

	private void deleteModel(String modelId,String proxyServerName) throws Exception {
		String sql = "delete from proxy_server where dbid = ?";
		// The proxy files are removed before the row, so if the delete statement throws, the files
		// are already gone.
		deletProxyFile(proxyServerName);
		Object[] values = new Object[]{modelId};
		SystemJdbcTemplate.executeSqlupdate(sql, values);
	}
	
	/**
	 * 删除代理java源文件和class字节码文件
	 * @param proxyServerName
	 */
	private void deletProxyFile(String proxyServerName) {
		String basePath = TongWebServiceContext.defaultPath+"/";
		// Example: the proxy name "Svc1" targets Svc1.java and Svc1.class directly under
		// defaultPath.
		String filej = basePath+proxyServerName+".java";
		String filec = basePath+proxyServerName+".class";
		File jf = new File(filej);
		// A name such as "../x" resolves outside the base directory, so isUnderBase rejects it and
		// the file is left in place.
		if(isUnderBase(basePath, jf) && jf.exists()) {
			jf.delete();
		}
		
		File jc = new File(filec);
		if(isUnderBase(basePath, jc) && jc.exists()) {
			jc.delete();
		}
		
		filej = null;
		filec = null;
	}

	private boolean isUnderBase(String basePath, File file) {
		try {
			// Both paths are made canonical before comparing. The separator appended to base stops
			// a sibling directory whose name only starts with the base name from matching by
			// prefix, and an IOException counts as outside.
			String base = new File(basePath).getCanonicalPath();
			if(!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			logger.error("error : ", e);
			return false;
		}
	}
}
