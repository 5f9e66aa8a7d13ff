/*
 * Three static entry points each build a new TLQ72Helper and copy four settings into it from the
 * agent's SysConfiger: agent port, QCU name, status-wait loop count and wait period. Each then
 * connects, runs one query and returns the result as JSON inside a ControlResponse. Any exception
 * raised in the try block becomes a fail response with a fixed prefix. The helper's close is
 * called in finally on both success and failure paths.
 */
package com.pelbevia.dip.mng.manager.tlq72;

import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.conf.SysConfiger;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.tlq.admin.remote.api.TLQRemoteException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLQ72Manager {

	private static Logger logger = LoggerFactory.getLogger(TLQ72Manager.class);
	
	public static ControlResponse queryAllQueues(){

		TLQ72Helper helper = new TLQ72Helper();
		try{
			SysConfiger sysConfiger = MngAgent.getSysConfiger();
			helper.setPort(sysConfiger.getTlqAgentPort());
			helper.setQcuName(sysConfiger.getTlqQcu());
			helper.setQryStatusWaitLoopTimes(sysConfiger.getTlqQryStatusWaitTimes());
			helper.setQryStatusWaitPeriod(sysConfiger.getTlqQryStatusWaitPeriod());
			
			// The helper is connected only after all four settings are copied, so the connection
			// uses the configured port and QCU.
			helper.connect();
			
			List<QueueRuntimeInfo> queues=helper.queryAllQueueInfos();
			
			String json=JsonHelper.toJson(queues);
			
			ControlResponse r=new ControlResponse();
			r.setResposneContent(json);
			
			return r;
		}catch(Exception ex){
			// The catch covers every step, including the SysConfiger lookup and JSON conversion,
			// so callers get a fail response instead of an exception.
			return ControlResponse.constructFailResponse("Query queues failed,", ex);
		}finally{
			try{
				// If close throws a TLQRemoteException, it is logged, and the response already
				// chosen by try or catch is still returned.
				helper.close();
			}catch(TLQRemoteException e){
				logger.error("error : ", e);
			}
		}
		
	}
	
	
	public static ControlResponse queryAllSndConnInfos(){

		TLQ72Helper helper = new TLQ72Helper();
		try{
			SysConfiger sysConfiger = MngAgent.getSysConfiger();
			helper.setPort(sysConfiger.getTlqAgentPort());
			helper.setQcuName(sysConfiger.getTlqQcu());
			helper.setQryStatusWaitLoopTimes(sysConfiger.getTlqQryStatusWaitTimes());
			helper.setQryStatusWaitPeriod(sysConfiger.getTlqQryStatusWaitPeriod());
			
			helper.connect();
			
			List<SndConnRuntimeInfo> conns=helper.queryAllSndConnInfos();
			
			String json=JsonHelper.toJson(conns);
			
			ControlResponse r=new ControlResponse();
			r.setResposneContent(json);
			
			return r;
			
		}catch(Exception ex){
			// Same failure handling as queryAllQueues, with a message naming send connections.
			return ControlResponse.constructFailResponse("Query snd connections failed,", ex);
		}finally{
			try{
				helper.close();
			}catch(TLQRemoteException e){
				logger.error("error : ", e);
			}
		}
		
	
	}
	
	public static ControlResponse queryQueue(ControlRequest request){
		
		TLQ72Helper helper = new TLQ72Helper();
		try{
			SysConfiger sysConfiger = MngAgent.getSysConfiger();
			helper.setPort(sysConfiger.getTlqAgentPort());
			helper.setQcuName(sysConfiger.getTlqQcu());
			helper.setQryStatusWaitLoopTimes(sysConfiger.getTlqQryStatusWaitTimes());
			helper.setQryStatusWaitPeriod(sysConfiger.getTlqQryStatusWaitPeriod());
			
			helper.connect();
			
			// Both values must be Strings. A non-String value throws ClassCastException, which the
			// catch below turns into a fail response.
			String queueType = (String) request.getProperties().get("QUE_TYPE");
			String queueName = (String) request.getProperties().get("QUE_NAME");
			
			QueueRuntimeInfo info=null;
			
			// Matching is exact against the enum names. For example, QUE_TYPE "LQ" calls
			// queryLQInfo and "SQ" calls querySQInfo. A missing value, or any other value, reaches
			// the else branch.
			if(ControlParameters.TLQQueType.LQ.toString().equals(queueType)){
				
				info=helper.queryLQInfo(queueName);
				
			}else if(ControlParameters.TLQQueType.SQ.toString().equals(queueType)){
			
				info=helper.querySQInfo(queueName);
				
			}else{
				
				// This exception is caught below and reported with the "Query queue failed,"
				// prefix.
				throw new Exception("QUE_TYPE value not set.");
			}
			

			String json=JsonHelper.toJson(info);
			
			ControlResponse r=new ControlResponse();
			r.setResposneContent(json);
			
			return r;
		}catch(Exception ex){
			return ControlResponse.constructFailResponse("Query queue failed,", ex);
		}finally{
			try{
				helper.close();
			}catch(TLQRemoteException e){
				logger.error("error : ", e);
			}
		}
		
	}
}
