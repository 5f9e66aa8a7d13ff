/*
 * Sends a ControlRequest as a synchronous message through the client held by NIOServer's shared
 * utility, and turns the reply into a ControlResponse. The request's routing fields become message
 * headers, and its properties map becomes a UTF-8 JSON body. The reply's responseCode and
 * resposneType headers and its UTF-8 body become the response's code, type and content. The target
 * and login come from this instance's fields. A failed send is tried up to three times in total
 * before the last exception propagates.
 */
package com.pelbevia.dip.mng.client;

import com.google.gson.Gson;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.communication.server.serverprocess.ServerCommProcess;
import com.pelbevia.dip.comm.core.api.ClientHelper;
import com.pelbevia.dip.comm.core.api.ServerConf;
import com.pelbevia.dip.comm.core.api.ServerUtil;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.NIOConstant;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.mng.server.NIOServer;
import com.pelbevia.dip.mng.server.NIOServerCommProcess;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIO管理控制客户端
 * 
 */
public class NIOClient {
	/**
	 * 服务端名称
	 */
	private String serverName = "NIO";

	/**
	 * 用户名
	 */
	private String userName = "admin";

	/**
	 * 密码
	 */
	private String password = "admin";

	/**
	 * 对端ip
	 */
	private String ip = "localhost";

	/**
	 * 对端端口
	 */
	private int port;

	private Gson gson = new Gson();

	private Logger logger = LoggerFactory.getLogger(NIOClient.class);

	/**
	 * Null arguments and a port of 0 keep the field defaults, so the port stays 0 unless a
	 * non-zero value is given.
	 */
	public NIOClient(String serverName, String userName, String password, String ip, int port) {
		if (serverName != null)
			this.serverName = serverName;
		if (userName != null)
			this.userName = userName;
		if (password != null)
			this.password = password;
		if (ip != null)
			this.ip = ip;
		if (port != 0)
			this.port = port;
	}

	/**
	 * Reads NIOServer's static serverutil, so every NIOClient shares the same client helper, while
	 * a new ServerConf is built on each call from this instance's fields.
	 */
	public ControlResponse control(ControlRequest request) throws Exception {

		// 获取服务端传递客户端的连接信息
		ServerUtil serverutil = NIOServer.serverutil;
		logger.debug("NIO Client ServerConf is SERVERNAME:[{}],USERNAME:[{}],PASSWORD:[{}],IP:[{}],PORT:[{}]",
				getServerName(), getUserName(), "******", getIp(), getPort());

		// 获得NIO中我的客户端
		ClientHelper clienthelper = serverutil.getClient();

		// 声明连接为远程模式
		ServerConf serverconf = new ServerConf();
		serverconf.setServername(getServerName());
		serverconf.setUsername(getUserName());
		serverconf.setPassword(getPassword());
		serverconf.setIp(getIp());
		serverconf.setPort(getPort());

		MessageContext mc = new MessageContext();
		// 消息体头部属性的控制码常量
		mc.addHeader(NIOConstant.CONTROLCODE, request.getControlCode());
		// 消息体头部属性的请求节点常量
		mc.addHeader(NIOConstant.FROMNODE, request.getFromNode());
		// 消息体头部属性的目标节点常量
		mc.addHeader(NIOConstant.TONODE, request.getToNode());
		// 消息体头部属性的路由路径常量
		mc.addHeader(NIOConstant.ROUTEPATH, request.getRoutePath());
		// 消息体头部属性不需要路由常量
		mc.addHeader(NIOConstant.NOTNEEDROUTE, request.isNotNeedRoute());
		// 消息体头部属性的数据管理员节点ID常量
		mc.addHeader(NIOConstant.DATAMNGNODEID, request.getDataMngNodeId());
		// 消息体头部属性的管理节点是否需要通过一个事物常量
		mc.addHeader(NIOConstant.ISONLYUSEONETRANSCATION, request.isOnlyUseOneTranscation());

		// Only the properties map goes into the body; the other request fields travel as the
		// headers set above.
		String json = gson.toJson(request.getProperties());
		mc.setBody(ByteBuffer.wrap(json.getBytes("UTF-8")));

		logger.debug(
				"NIO Client Send Msg is CONTROLCODE:[{}],FROMNODE:[{}],TONODE:[{}],ROUTEPATH:[{}],NOTNEEDROUTE:[{}],BODY:[{}]",
				request.getControlCode(), request.getFromNode(), request.getToNode(), request.getRoutePath(),
				request.isNotNeedRoute(), json);

		int retry = 0;
		// The configured sync timeout is multiplied by 1000 before being passed to each send
		// attempt, so a setting of 30 becomes 30000.
		int timeout = MngAgent.getSysConfiger().getSystemSyncTimeOut() * 1000;
		// The loop repeats only after a failed send. retry counts attempts: failures on attempts 1
		// and 2 continue, and a failure on attempt 3 is rethrown. mc is replaced only on success,
		// so each retry resends the same message, and a successful send always returns in the same
		// pass.
		while (true) {
			retry = retry + 1;
			try {
				// 同步发送消息
				mc = clienthelper.syncSendMessage(serverconf, mc, timeout);
			} catch (Exception e) {
				logger.info(
						"NIO Client Send Msg Retry Times:[{}] CONTROLCODE:[{}],FROMNODE:[{}],TONODE:[{}],ROUTEPATH:[{}],NOTNEEDROUTE:[{}],BODY:[{}]",
						retry, request.getControlCode(), request.getFromNode(), request.getToNode(),
						request.getRoutePath(), request.isNotNeedRoute(), json);
				if (retry < 3)
					continue;
				else {
					throw e;
				}
			}
			ControlResponse resp = new ControlResponse();
			// 响应码、响应类型为消息头属性
			// 内容为消息体
			if (mc != null) {
				logger.debug(
						"NIO Client Receive Msg is RESPONSECODE:[{}],RESPOSNETYPE:[{}],BODY:[{}]",
						mc.getHeader(NIOConstant.RESPONSECODE), mc.getHeader(NIOConstant.RESPOSNETYPE),
						new String(mc.getBody().array(), "UTF-8"));

				// The header must hold an Integer for this cast to succeed. When the header is
				// absent the code stays 0, and a missing type header leaves the default "S".
				if (mc.getHeader(NIOConstant.RESPONSECODE) != null)
					resp.setResponseCode((int) mc.getHeader(NIOConstant.RESPONSECODE));
				if (mc.getHeader(NIOConstant.RESPOSNETYPE) != null)
					resp.setResposneType((String) mc.getHeader(NIOConstant.RESPOSNETYPE));
				// The content is always the decoded body text, left unparsed whatever the type
				// header says.
				resp.setResposneContent(new String(mc.getBody().array(), "UTF-8"));
			} else {
				logger.debug("NIO Client Receive Msg is null!");
				// A null reply yields a -1 failure response instead of an exception.
				resp = ControlResponse.constructFailResponse("the response msg is null!");
			}

			return resp;
		}

	}

	/**
	 * Starts a test NIOServer and sends one request with only a control code set, printing the
	 * stack trace of any exception.
	 */
	public static void main(String[] args) {

		ServerCommProcess scp = new NIOServerCommProcess();
		NIOServer nioServer = new NIOServer("test", "test", "test", "0.0.0.0", 40006, scp);
		System.out.println(nioServer.startServer());

		NIOClient nioClient = new NIOClient("test", "test", "test", "localhost", 40005);
		// 组装NIO消息体
		ControlRequest request = new ControlRequest();
		// 控制码
		request.setControlCode("001");
		try {
			nioClient.control(request);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
