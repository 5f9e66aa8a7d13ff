/*
 * Shared string constants for the database trigger code. They hold map keys for result sets,
 * message ids and generated service data, plus the table and column names of the message and
 * message-service tables; TrigerUtil uses the three service keys.
 */
package com.pelbevia.dip.database.trigger;

public class KeyMeta {
	
	public final static String RESULT = "resultSet";
	
	public final static String ID = "msgIds";
	
	public final static String serviceName = "serviceName";
	
	public final static String serviceNameId = "serviceNameId";
	
	public final static String doTypeName = "doTypeName";
	
	public final static String TABLE_BCG_MSG = "BCG_MSG_DXP";
	
	public final static String TABLE_BCG_MSG_SERVICE = "BCG_MsgService_DXP";
	
	public final static String COL_MSG_SERVICE_ID = "MsgServiceId";
	
	public final static String COL_OPERATION_TYPE = "OperationType";
	
	public final static String COL_MSG_PARAM = "MsgParam";
	
	public final static String COL_MSG_ID = "MsgId";
	
	public final static String COL_MSG_SERVICE_NAME = "MsgServiceName";
	
	public final static String COL_MSGPARAM = "MSGPARAM";

}
