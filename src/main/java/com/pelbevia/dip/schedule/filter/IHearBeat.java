/*
 * Contract for a work-mode handler that applies a schedule change to a job.
 */
package com.pelbevia.dip.schedule.filter;

public interface IHearBeat {
	public String getHearBeatType();
	public boolean hasModify(String processId,String newMode, String interval, String cron) throws Exception;
}
