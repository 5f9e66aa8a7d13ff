/*
 * Declares a monitoring task with a single no-argument execute method.
 */
package com.pelbevia.dip.mng.moni.task;

/**
 * 监控任务接口
 *
 */
public interface ITask {
	void execute();
}
