/*
 * Entry point and dispatcher for starting and stopping processes on this node. start first has
 * every registered ProAdapter schedule its jobs, then sets up publish and cascade-publish
 * processes for the local node, and finally loads file jobs through FileJobUtils. The by-id and
 * by-task methods look up the adapter for the given type in AdapterContext and delegate to it.
 * generateMeta sets the process type, the RDS flag and the STARTING state on a process's send
 * metadata.
 */
package com.pelbevia.dip.schedule;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.ProcessStatus;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.schedule.proadapter.AdapterContext;
import com.pelbevia.dip.schedule.proadapter.ProAdapter;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessJobUtils {
	private static Logger logger = LoggerFactory.getLogger(ProcessJobUtils.class);
	public static void start() throws Exception {	
		logger.info("Init DB process start.");
		loadDbSendProcess();
		logger.info("Init file process start.");
		// An empty task id with enable true loads every active, enabled file task for this node.
		FileJobUtils.warpFileJob("",true);
	}
	/**
	 * Each delegate method logs and returns when adapterType has no adapter, so callers see no
	 * exception for an unknown type.
	 */
	public static void startJobByTaskId(String taskId,String adapterType) throws Exception {
		ProAdapter adp = AdapterContext.getInstance().getReadConfigAdapter(adapterType);
		if(adp==null) {
			logger.error("Not foud adapter for this job :{"+adapterType+"}");
			return;
		}
		adp.warpSchedulerJob(taskId);
	}
	public static void stopJobByTaskId(String taskId,String adapterType) throws Exception {
		ProAdapter adp = AdapterContext.getInstance().getReadConfigAdapter(adapterType);
		if(adp==null) {
			logger.error("Not foud adapter for this job :{"+adapterType+"}");
			return;
		}
		adp.stopScheulerTaskJob(taskId);
	}
    public static void startProcessById(String proccessId,String adapterType,String nodeId) throws Exception {
    	ProAdapter adp = AdapterContext.getInstance().getReadConfigAdapter(adapterType);
		if(adp==null) {
			logger.error("Not foud adapter for this job :{"+adapterType+"}");
			return;
		}
		adp.startProcessJob(proccessId,nodeId);
	} 	
	public static void stopProcessById(String proccessId,String adapterType) throws Exception {
		ProAdapter adp = AdapterContext.getInstance().getReadConfigAdapter(adapterType);
		if(adp==null) {
			logger.error("Not foud adapter for this job :{"+adapterType+"}");
			return;
		}
		adp.stopProcessJob(proccessId);
	}
	private  static void loadDbSendProcess() throws Exception {
		// Adapters are started in the map's iteration order; an exception from one stops the rest
		// and propagates out of start.
		Iterator<Map.Entry<String, ProAdapter>> it = AdapterContext.getInstance().getAdapterMap().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ProAdapter> en = it.next();
			ProAdapter adapter = en.getValue();
			logger.info("Start "+adapter.getdapterType()+" work.");
			adapter.warpSchedulerJob();
		}
		logger.info("Init DB pubProcess start.");
		PubJobUtils.initPubProcess("",MngAgent.getSysConfiger().getLocalNodeCode());
		logger.info("Init cascade pub start.");
		PubJobUtils.initCascadePub("", MngAgent.getSysConfiger().getLocalNodeCode());
	}
	/**
	 * Returns null instead of throwing when the route tree cannot be obtained, so callers must
	 * check for null.
	 */
	public static ManagerRouteTree getTreeNode() {
		try {
			return RouteTreeConext.getInstance().getManagerRouteTree();
		} catch (Exception e) {
			logger.error("get tree :",e);
		}
		return null;
	}
	
	/**
	 * True only for the exact code "bus_test_001"; a null code throws NullPointerException.
	 */
	public static boolean controCodeFilter(String code) {
		if(code.equals("bus_test_001")) return true;
		return false;
	}
	
	public static void stop() {
		DxpContext.stopDXPContext();
	}

	/**
	 * Any dataType other than 1 keeps DBPROCESS with isRds false. For example, dataType 1 with
	 * propType 1 gives FILEPUB and isRds true, while dataType 1 with propType 0 gives FILEPROCESS
	 * and isRds false.
	 */
	public static void generateMeta(String proccessId,int dataType,int propType) {
		ProcessSendProxy proxy = ProcessMetaManager.getSendMeta(proccessId);
		int processType = ProcessStatus.ProcessType.DBPROCESS.toInt();
		boolean isRds=false;
		// data type 1 is a file process; prop type 1 marks it as a file publish
		if(dataType==1) {
			if(propType==1) {
				processType=ProcessStatus.ProcessType.FILEPUB.toInt();
				isRds=true;
			} else {
				processType=ProcessStatus.ProcessType.FILEPROCESS.toInt();
				isRds=false;
			}			
		}
		proxy.setPropType(processType);
		proxy.setIsRds(isRds);
		// STARTING is written on every call, so regenerating metadata for a running process resets
		// its reported state.
		proxy.setWorkState(ProcessStatus.ProcessWorkStatus.STARTING.toInt());
	}
}
