/*
 * Seven TLQ control operations each map to a fixed four-digit string code, 3001 to 3007 in
 * declaration order. The code is set once by the constructor and read through getCode.
 */
package com.pelbevia.dip.mng;

/**
 * 控制码定义
 *
 */
public class ControlCodes {

	/**
	 * 管理TLQ相关操作枚举
	 *
	 */
	public enum TLQ {
		START_STOP_STATUS("3001"),
		QUEUE_CONFIG("3002"),
		CONN_CONFIG("3003"),
		QUEUE_QUERY("3004"),
		QUEUE_STATUS_QUERY("3005"),
		CONN_QUERY("3006"),
		CONN_STATUS_QUERY("3007");
		
		private String code;
		
		private TLQ(String code) {
			this.code=code;
		}
		
		public String getCode() {
			return code;
		}
	}
}
