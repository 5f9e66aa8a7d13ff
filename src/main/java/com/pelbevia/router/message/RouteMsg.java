/*
 * Serializable result of routing one flow: flow id, channel id, comma-separated node path, and the
 * next hop's ip and port. ManagerRouteTree creates it with the two-argument constructor and then
 * sets ip, channel and port.
 */
package com.pelbevia.router.message;

import java.io.Serializable;

/**
 * 路由消息
 *
 */
public class RouteMsg implements Serializable{

	private static final long serialVersionUID = 1L;

	private String flowId;  //唯一id（订阅id）
	
	private String channalId;
	
	private String routepath; //逗号分隔的节点路径
	private String ip;    //目的ip
	/**
	 * Stays 0 until setPort is called when the short constructors are used.
	 */
	private int port;    //目的端口

	public RouteMsg(String flowId, String channalId, String routepath, String ip,
			int port) {
		super();
		this.flowId = flowId;
		this.channalId = channalId;
		this.routepath = routepath;
		this.ip = ip;
		this.port = port;
	}
	
	public RouteMsg(String flowId, String routepath) {
		super();
		this.flowId = flowId;
		this.routepath = routepath;
	}

	public RouteMsg() {
		super();
	}

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getChannalId() {
		return channalId;
	}

	public void setChannalId(String channalId) {
		this.channalId = channalId;
	}

	public String getRoutepath() {
		return routepath;
	}

	public void setRoutepath(String routepath) {
		this.routepath = routepath;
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
