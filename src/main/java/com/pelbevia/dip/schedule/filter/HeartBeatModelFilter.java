/*
 * Shared registry that routes a job's new work mode to the IHearBeat registered under that type
 * code. The registry is static. setHearBeatModel must fill it before filterModel is used, and
 * close empties it for good.
 */
package com.pelbevia.dip.schedule.filter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HeartBeatModelFilter {
	private static ConcurrentHashMap<String,IHearBeat> modeWorks = new ConcurrentHashMap<String,IHearBeat>();
	private static HeartBeatModelFilter instance;
	private HeartBeatModelFilter(){};
	public static HeartBeatModelFilter getInstance(){
		if(instance == null){
			instance = new HeartBeatModelFilter();
		}
		return instance;
	}
	public  boolean filterModel(String processId,String newMode, String interval, String cron) throws Exception{
		// mode "2" is handled by the same heartbeat as mode "0"
		IHearBeat hearBeat = modeWorks.get(newMode.equals("2")?"0":newMode);
		if(hearBeat == null){
			throw new Exception("Not suport this worke mode["+newMode+"].");
		}
		return hearBeat.hasModify(processId, newMode, interval, cron);
	}
	public void setHearBeatModel(List<IHearBeat> hearBeats){
		for(IHearBeat hearBeat : hearBeats){
			// A later handler with the same type code replaces an earlier one.
			modeWorks.put(hearBeat.getHearBeatType(), hearBeat);
		}
		// The caller's list is emptied after registration.
		hearBeats.clear();
		hearBeats = null;
	}
	public void close(){
		modeWorks.clear();
		// The map is left null, so filterModel or setHearBeatModel cannot run after close.
		modeWorks = null;
	}
}
