/*
 * Catalogue of alarm definitions, grouped into six enums by source: system, TLQ, transport,
 * database, data source and node link. Each constant carries a string code, a Chinese message text
 * and an int type that is the same for its whole group (system 1, transport 2, TLQ 3, database 4,
 * data source 5, node link 6). All groups except TRANSPORTError offer a static getSysError that
 * maps a code back to its constant. ErrorUtils reads codes through getKeyCode to choose which
 * alarms update an existing record.
 */
package com.pelbevia.dip.error;

public class ErrorContent {
	/**
	 * System alarms, all with type 1 and codes sys001 to sys009.
	 */
	public static enum SysError{
		/**
		 * 系统告警
		 */
		SYSCPU("sys001", "cpu阈值告警", 1),
		SYSMEM("sys002", "内存阈值告警", 1),
		SYSDISK("sys003", "硬盘阈值告警", 1),
		SYSNET("sys004", "网络阈值告警", 1),
		SYSFLOW("sys005", "流程阈值告警", 1),
		SYSSTATE("sys006", "交换节点{*}与管理节点失去联系", 1),
		SYSFLOWTASK("sys007", "系统业务任务状态异常告警", 1),
		SYSFLOWPROP("sys008", "系统业务流程状态异常告警", 1),
		SYSHEARTOK("sys009", "交换节点{*}与管理节点心跳正常", 1),
	    ;
		
		
		private SysError(String keyCode, String keyValue, int type) {
			this.keyCode = keyCode;
			this.keyValue = keyValue;
			this.type = type;
		}

		/**
		 * These fields are mutable through the setters below, and each enum constant is a single
		 * shared instance, so a setter call changes the value every caller in the JVM then sees.
		 */
		private String keyCode;
		private String keyValue;
		private int type;

		/**
		 *  按告警编码查找告警项
		 */
		public static SysError getSysError(String key) {
			// Scans values() in declaration order and returns the first constant whose code equals
			// key, or null when none does; e.g. "sys009" gives SYSHEARTOK, while "tran001" gives
			// null. key must not be null, because key.equals is called on it.
			SysError[] sysErrors=SysError.values();
			for (SysError sysError : sysErrors) {
				if(key.equals(sysError.getKeyCode())){
					return sysError;
				}
			}
			return null;
		}
		
		public String getKeyCode() {
			return keyCode;
		}
		public void setKeyCode(String keyCode) {
			this.keyCode = keyCode;
		}
		public String getKeyValue() {
			return keyValue;
		}
		public void setKeyValue(String keyValue) {
			this.keyValue = keyValue;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
	
	/**
	 * TLQ alarms, all with type 3; its lookup keeps the name getSysError even though it searches
	 * TLQError.
	 */
	public static enum TLQError{
		/**
		 * TLQ
		 */
		TLQSTATE("tlq001", "tlq状态异常告警", 3),
		TLQQUEUE("tlq002", "tlq{}队列异常告警", 3),
		TLQLINK("tlq003", "tlq连接异常告警", 3),
	    ;
		
		private TLQError(String keyCode, String keyValue, int type) {
			this.keyCode = keyCode;
			this.keyValue = keyValue;
			this.type = type;
		}
		private String keyCode;
		private String keyValue;
		private int type;
		
		/**
		 *  按告警编码查找告警项
		 */
		public static TLQError getSysError(String key) {
			// Same scan as SysError's lookup: "tlq002" gives TLQQUEUE, and any other unknown code
			// gives null.
			TLQError[] sysErrors=TLQError.values();
			for (TLQError sysError : sysErrors) {
				if(key.equals(sysError.getKeyCode())){
					return sysError;
				}
			}
			return null;
		}
		
		public String getKeyCode() {
			return keyCode;
		}
		public void setKeyCode(String keyCode) {
			this.keyCode = keyCode;
		}
		public String getKeyValue() {
			return keyValue;
		}
		public void setKeyValue(String keyValue) {
			this.keyValue = keyValue;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
	/**
	 * Transport alarms, all with type 2. This group has no lookup by code, so callers compare
	 * against getKeyCode directly, as ErrorUtils does for TRANROUTE.
	 */
	public static enum TRANSPORTError{
		/**
		 * TRANSPORT
		 */
		TRANMSGSEND("tran001", "发送消息失败告警", 2),
		TRANMSGRECV("tran002", "接收消息失败告警", 2),
		TRANROUTE("tran003", "转发消息失败告警", 2),
		TRANRPROXY("tran004", "解析代理服务地址{*}失败", 2),
		TRANRINVOKE("tran005", "调用{*}服务失败", 2),
		TRANFILE("tran006", "文件{*}交换前后大小不一致", 2),
		DATASYNC("tran007", "数据同步告警", 2),		
	    ;
		
		private TRANSPORTError(String keyCode, String keyValue, int type) {
			this.keyCode = keyCode;
			this.keyValue = keyValue;
			this.type = type;
		}
		private String keyCode;
		private String keyValue;
		private int type;
		
		public String getKeyCode() {
			return keyCode;
		}
		public void setKeyCode(String keyCode) {
			this.keyCode = keyCode;
		}
		public String getKeyValue() {
			return keyValue;
		}
		public void setKeyValue(String keyValue) {
			this.keyValue = keyValue;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
	/**
	 * Database alarms, all with type 4, including SENDFILE, whose code has the sendfile prefix.
	 * ErrorUtils treats DATABASEINSERT and SENDFILE as alarms that overwrite an earlier record.
	 */
	public static enum DATABASEError{
		/**
		 * 数据库告警
		 */
		DATABASESELECT("database001", "{*}流程抽取数据告警", 4),
		DATABASEINSERT("database002", "{*}流程插入数据失败告警", 4),
		DATABASEUPDATE("database003", "{*}流程更新数据失败告警", 4),
		DATABASEDELETE("database004", "{*}流程删除数据失败告警", 4),
		
		SENDFILE("sendfile001", "文件抽取失败告警", 4),
	    ;
		
		private DATABASEError(String keyCode, String keyValue, int type) {
			this.keyCode = keyCode;
			this.keyValue = keyValue;
			this.type = type;
		}
		private String keyCode;
		private String keyValue;
		private int type;
		
		public String getKeyCode() {
			return keyCode;
		}
		public void setKeyCode(String keyCode) {
			this.keyCode = keyCode;
		}
		public String getKeyValue() {
			return keyValue;
		}
		public void setKeyValue(String keyValue) {
			this.keyValue = keyValue;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		/**
		 *  按告警编码查找告警项
		 */
		public static DATABASEError getSysError(String key) {
			// Returns null for any code outside this group, e.g. "database005" or "sys001".
			DATABASEError[] sysErrors=DATABASEError.values();
			for (DATABASEError sysError : sysErrors) {
				if(key.equals(sysError.getKeyCode())){
					return sysError;
				}
			}
			return null;
		}
	}
	/**
	 * Data source alarms: a single constant of type 5, so the lookup succeeds only for
	 * "datasource001".
	 */
	public static enum DATASOURCEError{
		/**
		 * 数据源告警
		 */
		DATASOURCE("datasource001", "{*}数据源告警", 5),		
	    ;
		
		private DATASOURCEError(String keyCode, String keyValue, int type) {
			this.keyCode = keyCode;
			this.keyValue = keyValue;
			this.type = type;
		}
		private String keyCode;
		private String keyValue;
		private int type;

		public String getKeyCode() {
			return keyCode;
		}
		public void setKeyCode(String keyCode) {
			this.keyCode = keyCode;
		}
		public String getKeyValue() {
			return keyValue;
		}
		public void setKeyValue(String keyValue) {
			this.keyValue = keyValue;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		/**
		 *  按告警编码查找告警项
		 */
		public static DATASOURCEError getSysError(String key) {
			DATASOURCEError[] sysErrors=DATASOURCEError.values();
			for (DATASOURCEError sysError : sysErrors) {
				if(key.equals(sysError.getKeyCode())){
					return sysError;
				}
			}
			return null;
		}
	}
	/**
	 * Node link alarms: a single constant of type 6, found only by "nodelink001".
	 */
	public static enum NODELINKError{
		/**
		 * 链路
		 */
		NODELINK("nodelink001", "{*}链路告警", 6),		
	    ;
		
		private NODELINKError(String keyCode, String keyValue, int type) {
			this.keyCode = keyCode;
			this.keyValue = keyValue;
			this.type = type;
		}
		private String keyCode;
		private String keyValue;
		private int type;

		public String getKeyCode() {
			return keyCode;
		}
		public void setKeyCode(String keyCode) {
			this.keyCode = keyCode;
		}
		public String getKeyValue() {
			return keyValue;
		}
		public void setKeyValue(String keyValue) {
			this.keyValue = keyValue;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		/**
		 *  按告警编码查找告警项
		 */
		public static NODELINKError getSysError(String key) {
			NODELINKError[] sysErrors=NODELINKError.values();
			for (NODELINKError sysError : sysErrors) {
				if(key.equals(sysError.getKeyCode())){
					return sysError;
				}
			}
			return null;
		}
	}
}
