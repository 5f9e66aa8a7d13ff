package com.pelbevia.dip.schedule.metaManager.meta;

import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.queue.LimitQueue;

/**
 * Fields shared by send and receive metadata. The status codes match
 * ProcessStatus.ProcessWorkStatus.toInt().
 */
public class ProcessMeta {
		//流程ID
		public String id;
		public int propType;
		
		public boolean isRds;	
		/**
		 * 端点状态
		 * 0：work free空闲状态
		 * 1：work busy工作状态
		 * 2：strating启动状态 
		 * 3：stopping停止状态
		 * 4：stoped停止完成状态
		 */
		public int status;

		public LimitQueue<SystemMonitorData> MonitorDatas = new LimitQueue<SystemMonitorData> ();
}
