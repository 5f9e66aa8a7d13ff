package com.pelbevia.dip.mng;

/**
 * NIO消息属性常量
 * 
 */
public class NIOConstant {
	/** 消息体头部属性的控制码常量 */
	public static final String CONTROLCODE = "controlCode";
	/** 消息体头部属性的请求节点常量 */
	public static final String FROMNODE = "fromNode";
	/** 消息体头部属性的目标节点常量 */
	public static final String TONODE = "toNode";
	/** 
	 * 消息体头部属性的路由路径常量。
	 * <li> 普通目录树方式路由为偶数链路，如 S1_D1_S2_D2_S3_D3....。最后一个Id为目标选址值
	 * <li> 节点树方式 无需设置链路，有目标选址即可
	 */
	public static final String ROUTEPATH = "routePath";
    /**
     * 消息体头部属性不需要路由常量。
     */
	public static final String NOTNEEDROUTE = "notNeedRoute";
	/** 消息体内容的属性常量 */
	public static final String PROPERTIES = "properties";
	/** 消息体内容的异常常量，如果没出现异常值为null */
	public static final String MONITORDATA = "errorMsg";
	/** 消息体头部属性的数据管理员节点ID常量 */
	public static final String DATAMNGNODEID = "dataMngNodeId";
	/** 消息体头部属性的管理节点是否需要通过一个事物常量 */
	public static final String ISONLYUSEONETRANSCATION = "isOnlyUseOneTranscation";
	/** 响应消息头部属性的响应码常量 */
	public static final String RESPONSECODE = "responseCode";
	/** 响应消息头部属性的响应类型常量 */
	public static final String RESPOSNETYPE = "resposneType";
	/** 响应内容的属性常量 */
	public static final String RESPOSNECONTENT = "resposneContent";
}
