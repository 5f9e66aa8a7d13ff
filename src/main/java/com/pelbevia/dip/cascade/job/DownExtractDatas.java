/*
 * Scheduled task that sends control-table records down. It reads the records due to be sent, fills
 * in each record's data schema, and sends the whole list as a single PubDefineDownMessage through
 * the shared MessageSender. Both the Quartz entry point and the ITask entry point lead to
 * getDxpPubDatas.
 */
package com.pelbevia.dip.cascade.job;

import com.pelbevia.dip.cascade.MessageSender;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAO;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAOImpl;
import com.pelbevia.dip.cascade.message.PubDefineDownMessage;
import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.mng.moni.task.ITask;

import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DownExtractDatas implements ITask, Job
{

	private DxpCascadeDAO dxpCascadeDAO;

	private MessageSender msgSender = MessageSender.getInstance();

	public DownExtractDatas()
	{
		dxpCascadeDAO = new DxpCascadeDAOImpl();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		execute();
	}

	@Override
	public void execute()
	{
		getDxpPubDatas();

	}

	private void getDxpPubDatas()
	{
		// 获取控制表需要下发的数据
		List<ControlData> controlDataList = dxpCascadeDAO.getNeedDownPubData();
		for (ControlData controlData : controlDataList)
		{
			// 0:数据表发布
			if (0 == controlData.getType())
			{
				// For type 0, the value stored in dataSchema is passed to getDataSchema and
				// replaced by the result. Every other type gets an empty string, so the message
				// never carries the raw stored value.
				String dataSchema = dxpCascadeDAO.getDataSchema(controlData.getDataSchema());
				controlData.setDataSchema(dataSchema);
			} else
			{
				controlData.setDataSchema("");
			}
		}

		// There is no size check, so a message is sent even when the list is empty.
		PubDefineDownMessage<List<ControlData>> downMsg = new PubDefineDownMessage<>();
		downMsg.setPayload(controlDataList);
		msgSender.sendMessage(downMsg);
	}
}
