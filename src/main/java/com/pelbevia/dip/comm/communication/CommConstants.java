/*
 * Shared names and numbers for the communication layer: header keys and action values as strings,
 * protocol limits, and error codes numbered 1001000 to 1001008 that fit the int code of
 * DXPCommException. The string fields and buffer limits are public static but not final, while the
 * error codes, the asynchronous mode strings and the heartbeat value are final.
 */
package com.pelbevia.dip.comm.communication;

public class CommConstants {

	public static  String  TYPE="TYPE"; //协议类型
	public static  String  ACTION_QRY="QRY"; //动作类型
	public static  String  ACTION_SEND="SEND";
	public static  String  ACTION_SEND_XL="SEND_XL";
	public static  String  DEST_NODEID="DEST_NODEID";
	public static  String  SERVER_ID="SERVER_ID";
	public static  String  COMM_ERROR="COMM_ERROR";
	public static  String  ROUTE_PATH  ="ROUTEPATH";
	public static  String  COMM_MODEL  ="COMMMODEL";
	
	public static  String  SYNC_TYPE="SYNC_TYPE";
	public static  String  SYNC_SRC="SYNC_SRC";
	
	public static  String  SELF_NODEID="SELF_NODEID";
	
	public static int  COMMMAGIC = 0x6A63665F;
	/**
	 * Same 512 * 1024 value as the default MaxPackageLength in ServerMeta.
	 */
	public static int  MAXBUFFERSIZE = 512*1024;
	
	public static int  MAX_INVOKECONTEXT = 1000000;
	
	
	//comm error definition
	public static final int UNKNOWN = 1001000;
	public static final int COMMTIMEOUT = 1001001;
	public static final int CHANNELCLOSED = 1001002;
	public static final int SENDTIMEOUT = 1001003;
	public static final int DATATOOBIG = 1001004;
	public static final int RECEIVETIMEOUT = 1001005;
	public static final int  EOFERROR = 1001006;
	public static final int  SOCKETIOERROR = 1001007;
	public static final int SOCKETSTARTERROR=1001008;
	
	
	public static final String AYNC_ONEWAY="one_way";
	public static final String ASYNC_REQUEST="async_request";;
	
	public static final int HEARTBEATTIME=30;
	
}
