package com.pelbevia.dip.comm.commons;

/**
 * 消息类型
 */
public enum MessageType {
	//未知类型
	Unknown, 
	
	//请求/响应消息
	Request_Response, 
	
	//请求消息
	Request , 
	
	//响应消息
	Response
	
}
