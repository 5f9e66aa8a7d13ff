/*
 * Defines two enums that pair each constant with a fixed int returned by toInt: one for the kind
 * of process and one for its work state.
 */
package com.pelbevia.dip.schedule.metaManager.meta;

public class ProcessStatus {
       public enum ProcessType {   
        	 DBPROCESS(1),
        	 FILEPROCESS(2),
        	 DBPUB(3),
        	 FILEPUB(4),
        	 CASCADEPUB(5);
    		// 定义私有变量
	    	private int value;
	         // 构造函数，枚举类型只能为私有
	    	 private ProcessType ( int Value) {   
	    	        this .value = Value;   
	    	 }
	    	 public int toInt() {   
	             return value;   
	         }   
	   }
       
       /**
        * These codes match the 0 to 4 status values documented on ProcessMeta.status.
        */
       public enum ProcessWorkStatus {   
        	 WORKFREE(0),
        	 WORKBUSY(1),
        	 STARTING(2),
        	 STOPING(3),
        	 STOPED(4);
    		// 定义私有变量
	    	private int value;
	         // 构造函数，枚举类型只能为私有
	    	 private ProcessWorkStatus (int Value) {   
	    	        this .value = Value;   
	    	 }
	    	 public int toInt() {   
	             return value;   
	         }   
	   }
}
