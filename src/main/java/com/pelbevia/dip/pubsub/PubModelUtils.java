/*
 * Builds a publish source component from a PubInfo and runs its extraction. buildSourceComponent
 * asks ScheduleTaskFatory for a component matching the pub mode and attaches the PubInfo. It then
 * calls warpBaseInfo, which copies the table, data source, fetch size, id, sign key and subscriber
 * destinations onto the component. doDatabaseComponet then runs extract, the after-step and
 * dispose in that order. Failures during the run are logged and reported to monitoring rather than
 * thrown.
 */
package com.pelbevia.dip.pubsub;

import com.pelbevia.dip.beans.DipPropInfo;
import com.pelbevia.dip.beans.PubInfo;
import com.pelbevia.dip.beans.SubInfo;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.exception.DatabaseException;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.pubsub.component.AbstractPubDataSourceComponent;
import com.pelbevia.dip.schedule.task.ScheduleTaskFatory;
import com.pelbevia.dip.util.ExceptionUtil;
import com.pelbevia.dip.util.MngAgentUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubModelUtils {

	private static final Logger logger = LoggerFactory.getLogger(PubModelUtils.class);

	/**
	 * Returns null, after logging, when the factory has no component for the pub mode. setPubInfo
	 * must run before warpBaseInfo because that method reads everything from getPubInfo.
	 */
	public static AbstractPubDataSourceComponent buildSourceComponent(PubInfo info) throws Exception {

		AbstractPubDataSourceComponent aps = ScheduleTaskFatory.buildPubSourceComponent(info.getPubMode());
		if (aps == null) {
			logger.info("do not support this pubMode ");
			return null;
		}
		aps.setPubInfo(info);
		warpBaseInfo(aps);
		return aps;
	}

	/**
	 * Returns its argument whether or not extraction succeeded. If doExtract throws, doAfter is
	 * skipped and the stack trace is sent to the monitor with the table name, prop id and node id.
	 * dispose still runs in the finally block.
	 */
	public static AbstractPubDataSourceComponent doDatabaseComponet(AbstractPubDataSourceComponent aps) {

		try {

			if (aps == null) {
				return null;
			}

			aps.doExtract();
			aps.doAfter();

			return aps;
		} catch (Throwable th) {

			logger.error("error : ", th);
			String errorMsg = "发布数据抽取异常";
			String errorContext = ExceptionUtil.getStackTraceStr(th);
			MngAgentUtils.flowExreactAndSendMonitor(aps.getTableName(), "select", errorMsg, errorContext, null,
					aps.getPropId(), MoniObjects.DBPUB.getValue(), aps.getMngNodeId());
			return aps;
		} finally {
			if (aps != null) {
				try {
					aps.dispose();
				} catch (DatabaseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void warpBaseInfo(AbstractPubDataSourceComponent aps) throws Exception {

		PubInfo info = aps.getPubInfo();
		// Only the user id is carried over from the PubInfo; the domain id is set to an empty
		// string.
		DipPropInfo di = new DipPropInfo();
		di.setUserId(info.getUserId());
		di.setDomainId("");
		aps.setTableName(info.getResTableName());
		aps.setDataSourceId(info.getResSourceId());
		aps.setFetchSize(info.getFetchSize());
		aps.setPropId(info.getPubId());
		aps.setDipInfo(di);
		aps.setSignKeyValue(info.getSignKeyValue());
		aps.setDests(changeSubInfoToDest(info.getPubId(), info.getSubInfos()));
	}

	/**
	 * Produces one destination per subscriber, each stamped with the same pubId, in input order;
	 * for example, two SubInfos give two nodes. Null or empty input yields a new empty list.
	 */
	private static List<TDipPropDestnode> changeSubInfoToDest(String pubId, List<SubInfo> subInfos) {

		List<TDipPropDestnode> list = new LinkedList<TDipPropDestnode>();

		if (subInfos == null || subInfos.size() == 0) {
			return list;
		}

		Iterator<SubInfo> it = subInfos.iterator();
		TDipPropDestnode dest = null;
		SubInfo sub = null;
		while (it.hasNext()) {
			sub = it.next();
			dest = new TDipPropDestnode();
			dest.setDestNodeId(sub.getSubNodeId());
			dest.setDatasourceId(sub.getSubsourceId());
			dest.setPropId(pubId);
			dest.setDestServerId(sub.getSubServerId());
			list.add(dest);
		}
		return list;
	}
}
