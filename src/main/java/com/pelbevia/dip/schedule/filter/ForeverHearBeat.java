/*
 * Handles heartbeat type "0". It reschedules a job as a repeating trigger when its stored mode or
 * interval has changed.
 */
package com.pelbevia.dip.schedule.filter;

import com.pelbevia.dip.schedule.ScheduleJobContext;

public class ForeverHearBeat implements IHearBeat {

	@Override
	public String getHearBeatType() {
		return "0";
	}

	@Override
	public boolean hasModify(String processId, String newMode, String interval, String cron) throws Exception {
		String[] modeInfo = ScheduleJobContext.getInstance().getWorkeModeInfo(processId);
		if( !modeInfo[0].equals(newMode) || !modeInfo[1].equals(interval)){
			ScheduleJobContext.getInstance().taskFinished(processId);
			// Unlike the cron variant, the result of updateJobTrigger is returned directly.
			return ScheduleJobContext.getInstance().updateJobTrigger(processId,ScheduleJobContext.FixType.FOREVER, interval,newMode);
		}
		return false;
		
	}
}
