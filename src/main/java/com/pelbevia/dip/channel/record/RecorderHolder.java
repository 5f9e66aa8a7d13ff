/*
 * Lazily created singleton holding the IRecorder whose class name comes from
 * Configuraction.DB_RECORDER. Construction runs once, so if creation fails, the error is only
 * logged and getRecorder returns null for the rest of the process.
 */
package com.pelbevia.dip.channel.record;

import com.pelbevia.dip.channel.cons.Configuraction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecorderHolder {
	
	private Logger logger = LoggerFactory.getLogger(RecorderHolder.class);
	
	private RecorderHolder(){
		try {
			recorder=RecorderCreater.createRecorder(Configuraction.DB_RECORDER.getValue());
		} catch (Exception e) {
			logger.error("error:",e);
		}
	}
	private IRecorder recorder;
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built holder.
	 */
	private static volatile RecorderHolder recorderHolder;
	
	public static RecorderHolder getInstance(){
		if(recorderHolder==null){
			synchronized (RecorderHolder.class) {
				if(recorderHolder==null){
					recorderHolder=new RecorderHolder();
				}
			}
		}
		return recorderHolder;
	}
	
	public IRecorder getRecorder(){
		return recorder;
	}
}
