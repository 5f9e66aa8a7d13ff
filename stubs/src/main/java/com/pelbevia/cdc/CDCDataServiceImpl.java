/*
 * Stand-in for the CDC service client library (change data capture server reading a
 * database's change log), which can't be had here. Subscriptions are kept in memory for the
 * life of the JVM, per CDC host, extract and subscription name; the queries on them answer
 * from what was kept. No change log is captured, so getData never hands out a batch.
 */
package com.pelbevia.cdc;

import com.pelbevia.ti.cdc.common.subcription.model.SubFilterConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCDataServiceImpl {
	private static final Logger logger = LoggerFactory.getLogger(CDCDataServiceImpl.class);

	// host -> extract name -> subscription name -> subscription
	private static final Map<String, Map<String, Map<String, SubFilterConfig>>> SUBS = new LinkedHashMap<String, Map<String, Map<String, SubFilterConfig>>>();

	private String subName;
	private String host;

	public CDCDataServiceImpl(String subName, String ip, String port, String user, String pwd) {
		this.subName = subName;
		this.host = ip;
	}

	public String startSubscriptionTable(String tableName, String extractName, String schemaName,
			LinkedHashMap<String, String> columnInfo) {
		SubFilterConfig config = new SubFilterConfig();
		SubFilterConfig.Table table = new SubFilterConfig.Table(schemaName, tableName);
		for (Map.Entry<String, String> c : columnInfo.entrySet()) {
			table.getColumns().add(new SubFilterConfig.Column(c.getKey(), c.getValue()));
		}
		config.getTables().add(table);
		synchronized (SUBS) {
			extractSubs(host, extractName).put(subName, config);
		}
		logger.info("subscribed [{}] on extract [{}] of [{}]: {}", subName, extractName, host, table);
		return "true";
	}

	public boolean ifExistSubName(String extractName, String subName) {
		return getSubDetailInfo(extractName, subName) != null;
	}

	public SubFilterConfig getSubDetailInfo(String extractName, String subName) {
		synchronized (SUBS) {
			return extractSubs(host, extractName).get(subName);
		}
	}

	public boolean unSubscriptionTable(String extractName) {
		synchronized (SUBS) {
			boolean removed = extractSubs(host, extractName).remove(subName) != null;
			logger.info("unsubscribed [{}] on extract [{}] of [{}]: {}", subName, extractName, host, removed);
			return removed;
		}
	}

	public CDCRowData getData(String extractName, int count) {
		return new CDCRowData(null, new ArrayList<Object[]>());
	}

	public void commitBatchData(String extractName, String batchId) {
		logger.info("commit batch [{}] of [{}] on extract [{}]", batchId, subName, extractName);
	}

	public void commitData(String extractName, String batchId) {
		logger.info("commit [{}] of [{}] on extract [{}]", batchId, subName, extractName);
	}

	public void disConnect() {
		// nothing is held open
	}

	/** Extract names that hold subscriptions on the host, sorted. */
	static TreeSet<String> extractNames(String host) {
		synchronized (SUBS) {
			TreeSet<String> names = new TreeSet<String>();
			Map<String, Map<String, SubFilterConfig>> extracts = SUBS.get(host);
			if (extracts != null) {
				for (Map.Entry<String, Map<String, SubFilterConfig>> e : extracts.entrySet()) {
					if (!e.getValue().isEmpty()) {
						names.add(e.getKey());
					}
				}
			}
			return names;
		}
	}

	private static Map<String, SubFilterConfig> extractSubs(String host, String extractName) {
		Map<String, Map<String, SubFilterConfig>> extracts = SUBS.get(host);
		if (extracts == null) {
			extracts = new LinkedHashMap<String, Map<String, SubFilterConfig>>();
			SUBS.put(host, extracts);
		}
		Map<String, SubFilterConfig> subs = extracts.get(extractName);
		if (subs == null) {
			subs = new LinkedHashMap<String, SubFilterConfig>();
			extracts.put(extractName, subs);
		}
		return subs;
	}
}
