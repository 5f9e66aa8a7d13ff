package com.pelbevia.dip.schedule.proadapter;

/**
 *
  * 类说明: 数据处理适配器接口
  *
 */
public interface ProAdapter 
{
	/**
	 * 当前适配器类型
	 */
	String getdapterType();

	/**
	 * 封装该节点下所有处理任务到调度器中
	 */
	void warpSchedulerJob();
	
	/**
	 * 封装指定任务下的处理任务到调度器中
	 */
	void warpSchedulerJob(String taskId);
	
	
	/**
	 * 停止某个处理资源任务
	 */
	void stopScheulerTaskJob(String taskId);
	
	/**
	 * 启动接入任务
	 * @param proccessId
	 */
	void startProcessJob(String proccessId,String nodeId);

	/**
	 * 停止接入任务
	 * @param proccessId
	 */
	void stopProcessJob(String proccessId)  throws Exception;
}
