/*
 * Abstract base for tasks that can run both on CorePool's Timer and as Quartz jobs.
 */
package com.pelbevia.context;

import java.util.TimerTask;

import org.quartz.Job;

public abstract class DxpLooper extends TimerTask implements Job {

}
