package com.pelbevia.dip.mng.conf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's system configuration: conf/platform.properties (UTF-8), path relative to the working
 * directory. Each getter names its key and the default used when the key is absent or empty.
 * Times are in milliseconds unless the getter says otherwise.
 */
public class SysConfiger {
	private static Logger logger = LoggerFactory.getLogger(SysConfiger.class);

	private final String file;
	private final Properties props = new Properties();

	public SysConfiger(String file) throws IOException {
		this.file = file;
		Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		logger.info("load system config [{}], {} keys.", file, props.size());
	}

	public Object getProperty(String key) {
		return props.get(key);
	}

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * Writes all keys back to the file (the file's comments are not kept).
	 */
	public synchronized void save() throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			props.store(out, "platform configuration");
		} finally {
			out.close();
		}
	}

	private String value(String key) {
		String v = props.getProperty(key);
		if (v == null || v.trim().length() == 0) {
			return null;
		}
		return v.trim();
	}

	public String getString(String key, String def) {
		String v = value(key);
		return v == null ? def : v;
	}

	public int getInt(String key, int def) {
		String v = value(key);
		return v == null ? def : Integer.parseInt(v);
	}

	private long getLong(String key, long def) {
		String v = value(key);
		return v == null ? def : Long.parseLong(v);
	}

	public boolean getBoolean(String key, boolean def) {
		String v = value(key);
		return v == null ? def : Boolean.parseBoolean(v);
	}

	/**
	 * The event text: the pattern configured under key (else defPattern) filled with args, as
	 * MessageFormat does ({0}, {1}, ...).
	 */
	public String getEnventMsg(String key, String defPattern, Object... args) {
		return MessageFormat.format(getString(key, defPattern), args);
	}

	// ---- node ----

	public String getLocalNodeCode() {
		return getString(ConfigKeys.local_node_code.getKey(), null);
	}

	public String getLocalServerId() {
		return getString(ConfigKeys.local_server_id.getKey(), null);
	}

	public String getMngNodeCode() {
		return getString(ConfigKeys.mng_node_code.getKey(), null);
	}

	public String getLocalJmxIp() {
		return getString(ConfigKeys.local_jmx_ip.getKey(), "127.0.0.1");
	}

	public String getLocalJmxUser() {
		return getString(ConfigKeys.local_jmx_user.getKey(), "admin");
	}

	public String getLocalJmxPwd() {
		return getString(ConfigKeys.local_jmx_pwd.getKey(), "admin");
	}

	/** User and password of the base-data sync (AUTO_SYNC) service. */
	public String getSyncUser() {
		return getString("sync.user", "dxp");
	}

	public String getSyncPwd() {
		return getString("sync.pwd", "dxp");
	}

	public String getDefaultUpdateUser() {
		return getString(ConfigKeys.default_update_user.getKey(), "admin");
	}

	/** Whether the flows are started at start-up; FlowStart waits while this is false. */
	public boolean getFlowStart() {
		return getBoolean("flow.start", true);
	}

	// ---- TLQ ----

	public int getTlqAgentPort() {
		return getInt(ConfigKeys.local_tlq_agent_port.getKey(), 10261);
	}

	public String getTlqQcu() {
		return getString(ConfigKeys.local_tlq_qcu.getKey(), null);
	}

	public int getTlqQryStatusWaitTimes() {
		return getInt(ConfigKeys.local_tlq_waiting_times.getKey(), 10);
	}

	public long getTlqQryStatusWaitPeriod() {
		return getLong(ConfigKeys.local_tlq_waiting_millisencond.getKey(), 1000L);
	}

	public String getTlqSendQcuName() {
		return getString(ConfigKeys.tlq_send_qcu_name.getKey(), null);
	}

	public String getTlqSendQueueName() {
		return getString(ConfigKeys.tlq_send_queue_name.getKey(), null);
	}

	public String getTlqReceiveQcuName() {
		return getString(ConfigKeys.tlq_receive_qcu_name.getKey(), null);
	}

	public String getTlqReceiveQueueName() {
		return getString(ConfigKeys.tlq_receive_queue_name.getKey(), null);
	}

	public String getTlqReceiptSendQcuName() {
		return getString(ConfigKeys.tlq_receipt_send_qcu_name.getKey(), null);
	}

	public String getTlqReceiptSendQueueName() {
		return getString(ConfigKeys.tlq_receipt_send_queue_name.getKey(), null);
	}

	public String getTlqReceiptReceiveQcuName() {
		return getString(ConfigKeys.tlq_receipt_receive_qcu_name.getKey(), null);
	}

	public String getTlqReceiptReceiveQueueName() {
		return getString(ConfigKeys.tlq_receipt_receive_queue_name.getKey(), null);
	}

	/** Directory where the TLQ delivers received files. */
	public String getTlqRcvfileDir() {
		return getString("tlq.rcvfile.dir", null);
	}

	/** Resend attempts after a TLQ failure; -1 retries for ever. */
	public int getTlqRetryTimes() {
		return getInt(ConfigKeys.tlq_retry_time.getKey(), 3);
	}

	public int getMaxConnRetryTimes() {
		return getInt("max.conn.retry.times", 3);
	}

	public long getConnRetryWaitTime() {
		return getLong("conn.retry.wait.time", 5000L);
	}

	/** "1": connect to TLQ 8.1 with the TLQ81.SSL* settings. */
	public String getIsTlq81() {
		return getString("TLQ81.isTlq81", "0");
	}

	public int getTlq81SSLFlag() {
		return getInt("TLQ81.SSLFlag", 0);
	}

	public String getTlq81SSLProtocolVersion() {
		return getString("TLQ81.SSLProtocolVersion", null);
	}

	public String getTlq81SSLCipher() {
		return getString("TLQ81.SSLCipher", null);
	}

	public String getTlq81SSLCertPwd() {
		return getString("TLQ81.SSLCertPwd", null);
	}

	// ---- receiving, receipts and flow control ----

	/** Seconds between receipt passes. */
	public int getReceiverCycleTimes() {
		return getInt(ConfigKeys.receiver_cycle_times.getKey(), 5);
	}

	/** Seconds; a flow's receipts time out after 30 of these. */
	public int getReceiverGapTimes() {
		return getInt(ConfigKeys.receiver_gap_times.getKey(), 10);
	}

	/** Recorded messages of one flow at which the receipt is sent at once. */
	public Long getReceiverRecordCountLimit() {
		return getLong(ConfigKeys.receiver_record_count_limit.getKey(), 10L);
	}

	/** Bytes of pending packet files of one flow at which flow control starts. */
	public long getCacheFileSizeLimit() {
		return getLong(ConfigKeys.cache_file_size_limit.getKey(), 1073741824L);
	}

	public long getProcessLimitWaitTime() {
		return getLong("process.limit.wait.time", 5000L);
	}

	/** "1": write received rows by insert only. */
	public String getInsertOnly() {
		return getString("insert.only", "0");
	}

	/** "1": keep a packet file whose rows failed under errorDataFile/. */
	public String getFailedFileCache() {
		return getString("failed.file.cache", "0");
	}

	public boolean getOrderlyTimeoutRemove() {
		return getBoolean("orderly.timeout.remove", false);
	}

	// ---- files ----

	/** Files sent per pass of the file extraction. */
	public int getFileExtractCount() {
		return getInt("file.extract.count", 10);
	}

	/** Move (true) rather than copy the last part of a source file into tlqtemp. */
	public boolean getReNameFileFlag() {
		return getBoolean("rename.file.flag", false);
	}

	public boolean getCreateFolderBoolean() {
		return getBoolean("create.folder", true);
	}

	/** Directory, relative to the working directory, of imported configuration files. */
	public String getImpFileStore() {
		return getString("imp.file.store", "data/impfile");
	}

	/** Milliseconds between the checks of an import file. */
	public String getFileRecGapTime() {
		return getString("file.rec.gap.time", "1000");
	}

	public int getFileRecTimes() {
		return getInt("file.rec.times", 3);
	}

	// ---- timeouts and periods ----

	/** Seconds. */
	public int getSystemSyncTimeOut() {
		return getInt("system.sync.timeout", 60);
	}

	public int getIpTestTimeOut() {
		return getInt("ip.test.timeout", 3000);
	}

	public int getJMXMPConnectTimeOut() {
		return getInt("jmxmp.connect.timeout", 60000);
	}

	public long getHeartBeatInterval() {
		return getLong("heart.beat.interval", 60000L);
	}

	public long getMaxHeartBeatInterval() {
		return getLong("max.heart.beat.interval", 180000L);
	}

	/** Minutes between base-data syncs. */
	public int getSyncDataTime() {
		return getInt("sync.data.time", 10);
	}

	/** Minutes an unchanged monitor state is held back. */
	public int getCacheCheckTime() {
		return getInt("cache.check.time", 30);
	}

	public int getRunMoniLogKeepDays() {
		return getInt("run.moni.log.keep.days", 7);
	}

	/** Seconds between cascade runs. */
	public long getCascadeQuartzTime() {
		return getLong("cascade.quartz.time", 60L);
	}

	/** Milliseconds the business database clock is ahead of this machine's. */
	public long getOffSetTime() {
		return getLong("offset.time", 0L);
	}

	/**
	 * The query for the database's current time: key current.time.sql.&lt;dbType&gt;, else
	 * current.time.sql, else "select current_timestamp". "" gives the general one.
	 */
	public String getCurrentTimeSql(String dbType) {
		String def = getString("current.time.sql", "select current_timestamp");
		if (dbType.length() == 0) {
			return def;
		}
		return getString("current.time.sql." + dbType, def);
	}
}
