/*
 * Runnable started by the agent on its own thread: it polls the system configuration every ten
 * seconds until flow start is allowed, then starts all process jobs.
 */
package com.pelbevia.dip.mng.server;

import com.pelbevia.dip.schedule.ProcessJobUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowStart implements Runnable{
	private static Logger logger = LoggerFactory.getLogger(FlowStart.class);
	

	public void run() {
		try{
			//1、查询启动所有流程
			while(!MngAgent.getSysConfiger().getFlowStart()){
				logger.info("禁止启动所有流程.");
				Thread.sleep(10000);
			}
			ProcessJobUtils.start();
		}catch(Throwable th){
			logger.error("Start process and pub occur error:",th);
			th.printStackTrace();
		}
		
		
	} 
	
}
