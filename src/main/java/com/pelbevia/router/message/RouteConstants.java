/*
 * Path-direction keywords that ManagerRouteTree compares to choose how a route is built.
 */
package com.pelbevia.router.message;

public class RouteConstants {
	/** 
	 * 通道广播
	 */
	public static String WHOLENETWORK = "wholeNetwork";
	/**
	 * 子网传送
	 */
	public static String SUBNET = "subNet";
	/**
	 * 上报配置信息，监控消息
	 */
	public static String REPORT = "report";
}
