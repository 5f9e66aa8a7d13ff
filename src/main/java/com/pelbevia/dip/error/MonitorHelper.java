/*
 * Reads monitoring lists from the local node configuration and turns an absent entry into an empty
 * list, so callers can iterate without null checks. Two methods read the same "moniByParent"
 * entry, one returning it as a list and one only testing that it is non-empty.
 */
package com.pelbevia.dip.error;

import com.pelbevia.dip.channel.utils.LocalNodeConfUtil;

import java.util.ArrayList;
import java.util.List;

public class MonitorHelper {
	public static List<String> listChildMngNodeIdsNeedsMonitor() {
		List<String> mngNodeIds = LocalNodeConfUtil
				.getLocalConf("sublevel_resource_visual");
		if (mngNodeIds == null) {
			mngNodeIds = new ArrayList<String>();
		}
		return mngNodeIds;
	}
	
	public static List<String> listParentMngNodeIdsNeedsRecord() {
		List<String> mngNodeIds = LocalNodeConfUtil
				.getLocalConf("highleve_statistics_visual");
		if (mngNodeIds == null) {
			mngNodeIds = new ArrayList<String>();
		}
		return mngNodeIds;
	}
	
	/**
	 * True only when moniByParent is present and has at least one entry.
	 */
	public static boolean isMngNodeNeedsReportMonitorDataManagedByIt() {
		List<String> mngNodeIds = LocalNodeConfUtil
				.getLocalConf("moniByParent");
		boolean isNeedReport = false;
		if (mngNodeIds != null && mngNodeIds.size() > 0) {
			isNeedReport = true;
		}
		return isNeedReport;
	}
	
	public static List<String> listMngNodeIdsNeedsReport() {
		List<String> mngNodeIds = LocalNodeConfUtil
				.getLocalConf("moniByParent");
		if (mngNodeIds == null) {
			mngNodeIds = new ArrayList<String>();
		}
		return mngNodeIds;
	}
	
	/**
	 * A plain membership test; a null list gives false rather than an exception.
	 */
	public static boolean isMngNodeNeedsRecordMonitorDataPassIt(List<String> mngNodeIdsNeedsRecord, String localMngNodeId) {
		boolean isNeedRecord = false;
		if (mngNodeIdsNeedsRecord != null && mngNodeIdsNeedsRecord.contains(localMngNodeId)) {
			isNeedRecord = true;
		}
		return isNeedRecord;
	}
}
