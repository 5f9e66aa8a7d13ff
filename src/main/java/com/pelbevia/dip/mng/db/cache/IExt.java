/*
 * Contract for components that take the system configuration, start with init and stop with
 * cleanUp.
 */
package com.pelbevia.dip.mng.db.cache;

import com.pelbevia.dip.mng.conf.SysConfiger;

import org.quartz.SchedulerException;

public interface IExt {
	public void setSysConfig(SysConfiger sysConfig);

	public void init() throws SchedulerException;

	public void cleanUp() throws SchedulerException;
}
