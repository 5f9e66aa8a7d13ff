/*
 * Stand-in for the CDC service client library (change data capture server reading a
 * database's change log), which can't be had here. The CDC host, port, user and password handed
 * over are taken as the MariaDB (or MySQL) server whose row-based binlog is read, through
 * mysql-binlog-connector-java. Subscriptions are kept in memory for the life of the JVM, per CDC
 * host, extract and subscription name. The first subscription on a host:port starts one reader
 * of that server's binlog from its current position; from then on each row written, updated
 * (after-image) or deleted in a subscribed table is queued for the subscription as the values of
 * its columns, in its column order, followed by "insert", "update" or "delete". Column positions,
 * types and charsets come from information_schema.COLUMNS over JDBC. getData hands out queued
 * rows in batches, each call going on after the last; a commit drops the rows up to and
 * including its batch, and rows handed out but not committed come again after disConnect.
 */
package com.pelbevia.cdc;

import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDeserializer;
import com.pelbevia.ti.cdc.common.subcription.model.SubFilterConfig;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCDataServiceImpl {
	private static final Logger logger = LoggerFactory.getLogger(CDCDataServiceImpl.class);

	private static final long CONNECT_TIMEOUT = 30000;

	// host -> extract name -> subscription name -> subscription
	private static final Map<String, Map<String, Map<String, SubFilterConfig>>> SUBS = new LinkedHashMap<String, Map<String, Map<String, SubFilterConfig>>>();
	// host:port -> binlog reader
	private static final Map<String, BinaryLogClient> READERS = new HashMap<String, BinaryLogClient>();
	// host:port/extract/subscription name -> queued rows
	private static final Map<String, RowQueue> QUEUES = new ConcurrentHashMap<String, RowQueue>();
	private static final AtomicLong QUEUE_IDS = new AtomicLong();
	// replication server ids of the readers, distinct per reader and unlikely to meet another JVM's
	private static final AtomicLong SERVER_IDS = new AtomicLong(100000 + new Random().nextInt(1 << 30));

	private String subName;
	private String host;
	private String port;
	private String user;
	private String pwd;
	// last batch id handed out since the last disConnect
	private String handedOut;

	public CDCDataServiceImpl(String subName, String ip, String port, String user, String pwd) {
		this.subName = subName;
		this.host = ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
	}

	public String startSubscriptionTable(String tableName, String extractName, String schemaName,
			LinkedHashMap<String, String> columnInfo) {
		SubFilterConfig config = new SubFilterConfig();
		SubFilterConfig.Table table = new SubFilterConfig.Table(schemaName, tableName);
		for (Map.Entry<String, String> c : columnInfo.entrySet()) {
			table.getColumns().add(new SubFilterConfig.Column(c.getKey(), c.getValue()));
		}
		config.getTables().add(table);
		try {
			RowQueue queue = new RowQueue(host + ":" + port, schemaName, tableName,
					readColumns(schemaName, tableName, new ArrayList<String>(columnInfo.keySet())));
			startReader();
			synchronized (SUBS) {
				extractSubs(host, extractName).put(subName, config);
				QUEUES.put(queueKey(extractName), queue);
			}
		} catch (Exception e) {
			logger.error("subscribing [" + subName + "] on extract [" + extractName + "] of [" + host + ":" + port
					+ "] failed", e);
			return "subscribing " + schemaName + "." + tableName + " failed: " + e;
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
			QUEUES.remove(queueKey(extractName));
			logger.info("unsubscribed [{}] on extract [{}] of [{}]: {}", subName, extractName, host, removed);
			return removed;
		}
	}

	/** Up to count rows after the ones handed out since disConnect; a null batch id when none. */
	public CDCRowData getData(String extractName, int count) {
		List<Object[]> rows = new ArrayList<Object[]>();
		RowQueue queue = QUEUES.get(queueKey(extractName));
		if (queue == null || count <= 0) {
			return new CDCRowData(null, rows);
		}
		synchronized (queue) {
			long last = queue.seq(handedOut);
			int from = (int) Math.max(0, last - queue.firstSeq + 1);
			int to = Math.min(queue.rows.size(), from + count);
			if (from >= to) {
				return new CDCRowData(null, rows);
			}
			rows.addAll(queue.rows.subList(from, to));
			handedOut = queue.id + "-" + (queue.firstSeq + to - 1);
		}
		return new CDCRowData(handedOut, rows);
	}

	public void commitBatchData(String extractName, String batchId) {
		logger.info("commit batch [{}] of [{}] on extract [{}]", batchId, subName, extractName);
		commit(extractName, batchId);
	}

	public void commitData(String extractName, String batchId) {
		logger.info("commit [{}] of [{}] on extract [{}]", batchId, subName, extractName);
		commit(extractName, batchId);
	}

	/** Ends this session: rows handed out and not committed come again. The reader keeps running. */
	public void disConnect() {
		handedOut = null;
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

	private String queueKey(String extractName) {
		return host + ":" + port + "/" + extractName + "/" + subName;
	}

	/** Drops the queued rows up to and including the batch. */
	private void commit(String extractName, String batchId) {
		RowQueue queue = QUEUES.get(queueKey(extractName));
		if (queue == null) {
			return;
		}
		synchronized (queue) {
			int n = (int) Math.min(queue.rows.size(), Math.max(0, queue.seq(batchId) - queue.firstSeq + 1));
			queue.rows.subList(0, n).clear();
			queue.firstSeq += n;
		}
	}

	/** The subscribed columns as found in information_schema, in the subscription's order. */
	private List<Column> readColumns(String schema, String table, List<String> names) throws Exception {
		Map<String, Column> found = new HashMap<String, Column>();
		Class.forName("com.mysql.jdbc.Driver");
		Connection conn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/?useSSL=false", user, pwd);
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, ORDINAL_POSITION, DATA_TYPE, COLUMN_TYPE,"
					+ " CHARACTER_SET_NAME FROM information_schema.COLUMNS"
					+ " WHERE LOWER(TABLE_SCHEMA) = LOWER(?) AND LOWER(TABLE_NAME) = LOWER(?)");
			ps.setString(1, schema);
			ps.setString(2, table);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				found.put(rs.getString(1).toLowerCase(), new Column(rs.getInt(2) - 1, rs.getString(3).toLowerCase(),
						rs.getString(4), rs.getString(5)));
			}
		} finally {
			conn.close();
		}
		List<Column> columns = new ArrayList<Column>();
		for (String name : names) {
			Column c = found.get(name.toLowerCase());
			if (c == null) {
				throw new IllegalArgumentException("no column " + name + " in " + schema + "." + table);
			}
			columns.add(c);
		}
		return columns;
	}

	/** Starts the host's binlog reader on first need and waits until it is connected. */
	private void startReader() throws Exception {
		String key = host + ":" + port;
		synchronized (READERS) {
			BinaryLogClient client = READERS.get(key);
			if (client == null) {
				client = new BinaryLogClient(host, Integer.parseInt(port.trim()), user, pwd);
				client.setServerId(SERVER_IDS.getAndIncrement());
				EventDeserializer deserializer = new EventDeserializer();
				deserializer.setCompatibilityMode(EventDeserializer.CompatibilityMode.DATE_AND_TIME_AS_LONG_MICRO,
						EventDeserializer.CompatibilityMode.CHAR_AND_BINARY_AS_BYTE_ARRAY);
				client.setEventDeserializer(deserializer);
				client.setThreadFactory(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setDaemon(true);
						return t;
					}
				});
				client.registerEventListener(new Reader(key));
				READERS.put(key, client);
			}
			if (!client.isConnected()) {
				client.connect(CONNECT_TIMEOUT);
				logger.info("reading binlog of [{}] from {}/{}", key, client.getBinlogFilename(), client.getBinlogPosition());
			}
		}
	}

	/** Queues the row events of subscribed tables; runs on the reader's thread. */
	private static class Reader implements BinaryLogClient.EventListener {
		private final String key;
		// table id -> table map, as the binlog last gave it
		private final Map<Long, TableMapEventData> tables = new HashMap<Long, TableMapEventData>();

		Reader(String key) {
			this.key = key;
		}

		public void onEvent(Event event) {
			try {
				EventData data = event.getData();
				if (event.getHeader().getEventType() == EventType.ROTATE) {
					tables.clear();
				} else if (data instanceof TableMapEventData) {
					tables.put(((TableMapEventData) data).getTableId(), (TableMapEventData) data);
				} else if (data instanceof WriteRowsEventData) {
					WriteRowsEventData d = (WriteRowsEventData) data;
					queue(d.getTableId(), d.getIncludedColumns(), d.getRows(), "insert");
				} else if (data instanceof UpdateRowsEventData) {
					UpdateRowsEventData d = (UpdateRowsEventData) data;
					List<Serializable[]> after = new ArrayList<Serializable[]>();
					for (Map.Entry<Serializable[], Serializable[]> row : d.getRows()) {
						after.add(row.getValue());
					}
					queue(d.getTableId(), d.getIncludedColumns(), after, "update");
				} else if (data instanceof DeleteRowsEventData) {
					DeleteRowsEventData d = (DeleteRowsEventData) data;
					queue(d.getTableId(), d.getIncludedColumns(), d.getRows(), "delete");
				}
			} catch (Exception e) {
				logger.error("binlog event of [" + key + "] not queued: " + event, e);
			}
		}

		private void queue(long tableId, BitSet included, List<Serializable[]> rows, String op) {
			TableMapEventData table = tables.get(tableId);
			if (table == null) {
				return;
			}
			for (RowQueue queue : QUEUES.values()) {
				if (!queue.reader.equals(key) || !queue.schema.equalsIgnoreCase(table.getDatabase())
						|| !queue.table.equalsIgnoreCase(table.getTable())) {
					continue;
				}
				List<Object[]> queued = new ArrayList<Object[]>();
				for (Serializable[] row : rows) {
					Object[] values = new Object[queue.columns.size() + 1];
					for (int i = 0; i < queue.columns.size(); i++) {
						Column c = queue.columns.get(i);
						// the row holds the included columns only, in table order
						Serializable v = included.get(c.position) ? row[included.get(0, c.position).cardinality()] : null;
						values[i] = c.value(v);
					}
					values[values.length - 1] = op;
					queued.add(values);
				}
				synchronized (queue) {
					queue.rows.addAll(queued);
				}
			}
		}
	}

	/** One subscription's rows, numbered on from firstSeq, the number of the first one. */
	private static class RowQueue {
		final String id = String.valueOf(QUEUE_IDS.incrementAndGet());
		final String reader;
		final String schema;
		final String table;
		final List<Column> columns;
		final List<Object[]> rows = new ArrayList<Object[]>();
		long firstSeq = 1;

		RowQueue(String reader, String schema, String table, List<Column> columns) {
			this.reader = reader;
			this.schema = schema;
			this.table = table;
			this.columns = columns;
		}

		/** The number of the last row of one of this queue's batches, 0 for any other batch id. */
		long seq(String batchId) {
			if (batchId == null || !batchId.startsWith(id + "-")) {
				return 0;
			}
			try {
				return Long.parseLong(batchId.substring(id.length() + 1));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/** A table column, with what it takes to turn its binlog value into what JDBC would give. */
	private static class Column {
		final int position;
		final String dataType;
		final String columnType;
		final Charset charset;

		Column(int position, String dataType, String columnType, String charsetName) {
			this.position = position;
			this.dataType = dataType;
			this.columnType = columnType;
			this.charset = charsetName == null || "binary".equalsIgnoreCase(charsetName) ? null
					: charsetName.toLowerCase().startsWith("utf8") ? StandardCharsets.UTF_8
							: "latin1".equalsIgnoreCase(charsetName) ? Charset.forName("windows-1252")
									: "ucs2".equalsIgnoreCase(charsetName) ? StandardCharsets.UTF_16BE
											: Charset.isSupported(charsetName) ? Charset.forName(charsetName)
													: StandardCharsets.UTF_8;
		}

		/**
		 * Text as String, binary as hex text, date and time types as java.sql.Timestamp (DATE at
		 * midnight) or java.sql.Time, enum and set as their labels, bit as a Long, unsigned
		 * integers as their unsigned value, other numbers as the binlog gives them.
		 */
		Object value(Serializable v) {
			if (v == null) {
				return null;
			}
			if (v instanceof byte[]) {
				return charset != null ? new String((byte[]) v, charset) : hex((byte[]) v);
			}
			if (v instanceof BitSet) {
				long[] bits = ((BitSet) v).toLongArray();
				return bits.length == 0 ? 0L : bits[0];
			}
			if ("datetime".equals(dataType) || "timestamp".equals(dataType) || "date".equals(dataType)
					|| "time".equals(dataType)) {
				// microseconds since the epoch; DATETIME, DATE and TIME are read as if in UTC
				long micros = ((Number) v).longValue();
				long seconds = Math.floorDiv(micros, 1000000L);
				int nanos = (int) Math.floorMod(micros, 1000000L) * 1000;
				if ("timestamp".equals(dataType)) {
					Timestamp t = new Timestamp(seconds * 1000);
					t.setNanos(nanos);
					return t;
				}
				LocalDateTime local = LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);
				if ("date".equals(dataType)) {
					return Timestamp.valueOf(local.toLocalDate().atStartOfDay());
				}
				return "time".equals(dataType) ? Time.valueOf(local.toLocalTime()) : Timestamp.valueOf(local);
			}
			if ("enum".equals(dataType) || "set".equals(dataType)) {
				List<String> labels = labels();
				long n = ((Number) v).longValue();
				if ("enum".equals(dataType)) {
					return n > 0 && n <= labels.size() ? labels.get((int) n - 1) : "";
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < labels.size(); i++) {
					if ((n & (1L << i)) != 0) {
						sb.append(sb.length() > 0 ? "," : "").append(labels.get(i));
					}
				}
				return sb.toString();
			}
			if (v instanceof Number && columnType.toLowerCase().contains("unsigned") && ((Number) v).longValue() < 0) {
				long n = ((Number) v).longValue();
				int bits = "tinyint".equals(dataType) ? 8 : "smallint".equals(dataType) ? 16
						: "mediumint".equals(dataType) ? 24 : "int".equals(dataType) ? 32 : 64;
				return bits == 64 ? new BigInteger(Long.toUnsignedString(n)) : (Object) (n + (1L << bits));
			}
			return v;
		}

		/** The labels of an enum('a','b') or set('a','b') column type, quotes undone. */
		private List<String> labels() {
			List<String> labels = new ArrayList<String>();
			StringBuilder label = null;
			for (int i = columnType.indexOf('('); i < columnType.length(); i++) {
				char ch = columnType.charAt(i);
				if (label == null) {
					if (ch == '\'') {
						label = new StringBuilder();
					}
				} else if (ch == '\'' && i + 1 < columnType.length() && columnType.charAt(i + 1) == '\'') {
					label.append(ch);
					i++;
				} else if (ch == '\'') {
					labels.add(label.toString());
					label = null;
				} else {
					label.append(ch);
				}
			}
			return labels;
		}

		private static String hex(byte[] b) {
			StringBuilder sb = new StringBuilder();
			for (byte x : b) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		}
	}
}
