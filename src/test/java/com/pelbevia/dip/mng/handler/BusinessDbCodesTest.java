/*
 * Sends business-database control codes to node A over JMX and checks their effects directly in a
 * MariaDB and a PostgreSQL database, both named biz_fc, on local default ports. The setup creates
 * both databases if needed. dbmsg builds the JSON connection description each code carries, send
 * wraps the JMX request, and one reads a single value back over plain JDBC. Two tests repeat the
 * same steps for both database kinds.
 */
package com.pelbevia.dip.mng.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.beans.DbMsg;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.PlatFormAES;
import com.pelbevia.testnode.TestNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Business-database tools: bus_test_sql, table_count, bus_load_schema, bus_op_bcg, bus_sync_source over JMX. */
public class BusinessDbCodesTest {
	/**
	 * Direct JDBC URLs used by one to verify results independently of the node.
	 */
	static final String MY_URL = "jdbc:mysql://127.0.0.1:3306/biz_fc?useSSL=false", PG_URL = "jdbc:postgresql://127.0.0.1:5432/biz_fc";

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
		bizDbs();
	}

	/** Creates the business databases biz_fc on MariaDB and PostgreSQL, if missing. */
	static void bizDbs() throws Exception {
		TestNode.update("", "create database if not exists biz_fc");
		// MariaDB accepts create database if not exists, but PostgreSQL's CREATE DATABASE has no
		// such clause, so pg_database is checked first.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				ResultSet rs = c.createStatement().executeQuery("select 1 from pg_database where datname='biz_fc'")) {
			if (!rs.next()) {
				c.createStatement().execute("create database biz_fc");
			}
		}
	}

	/**
	 * Builds the connection JSON for one database kind. The password field carries the
	 * PlatFormAES-encrypted form of the text, and the schema is public for PostgreSQL and the
	 * database name for MariaDB.
	 */
	static String dbmsg(boolean pg) {
		DbMsg m = new DbMsg();
		m.setDbType(pg ? "postgresql" : "mysql5");
		m.setDriver(pg ? "org.postgresql.Driver" : "com.mysql.jdbc.Driver");
		m.setUrl(pg ? PG_URL : MY_URL);
		m.setUser(pg ? "postgres" : "dxp");
		m.setPwd(PlatFormAES.getEncryptResultStr(pg ? "trust" : "dxp"));
		m.setSchemaName(pg ? "public" : "biz_fc");
		return JsonHelper.toJson(m);
	}

	static ControlResponse send(String code, Object... props) throws Exception {
		return TestNode.jmx(TestNode.PORTS_A[1], TestNode.request(code, TestNode.A, props));
	}

	/**
	 * Opens a new connection for each call and returns the first column of the first row, or null
	 * when there are no rows.
	 */
	static Object one(boolean pg, String sql) throws Exception {
		try (Connection c = pg ? DriverManager.getConnection(PG_URL, "postgres", "") : DriverManager.getConnection(MY_URL, "dxp", "dxp");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** bus_test_sql runs the statements, table_count counts the rows, bus_load_schema lists the table; on both databases. */
	@Test
	public void sqlCountAndSchema() throws Exception {
		// Runs the same steps first against MariaDB (false), then PostgreSQL (true).
		for (boolean pg : new boolean[] { false, true }) {
			String db = dbmsg(pg);
			// Several statements travel in one sql value, separated by semicolons. Dropping fc_t
			// first lets reruns start from an empty table.
			ControlResponse r = send("bus_test_sql", "destNodeId", TestNode.A, "dbmsg", db,
					"sql", "drop table if exists fc_t;create table fc_t (id int primary key, name varchar(20));insert into fc_t values(1,'a');insert into fc_t values(2,'b')");
			assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
			r = send("table_count", "destNodeId", TestNode.A, "dbmsg", db, "tableName", "fc_t");
			// table_count answers with code 1 rather than 0, and its content is the count: 2, from
			// the two inserts.
			assertEquals(1, r.getResponseCode());
			assertEquals(2, r.getResposneContent());
			r = send("bus_load_schema", "destNodeId", TestNode.A, "dbmsg", db);
			if (pg) {
				// the schema reader knows no postgresql type (NodeManager.DB_TYPES)
				assertEquals(-1, r.getResponseCode());
			} else {
				// Lower-cased because the database may report the table name in a different case.
				assertTrue(String.valueOf(r.getResposneContent()), String.valueOf(r.getResposneContent()).toLowerCase().contains("fc_t"));
			}
		}
	}

	/** A failing statement answers -1 and rolls back the statements before it. */
	@Test
	public void failingSqlRollsBack() throws Exception {
		// The table is made to exist and be empty, so a count of 0 afterwards can only mean the
		// first insert was undone.
		TestNode.update("biz_fc", "create table if not exists fc_r (id int primary key)");
		TestNode.update("biz_fc", "delete from fc_r");
		// The first insert is valid; the second targets a missing table, which makes the batch
		// fail after the first statement has run.
		ControlResponse r = send("bus_test_sql", "destNodeId", TestNode.A, "dbmsg", dbmsg(false), "sql", "insert into fc_r values(1);insert into fc_nosuch values(1)");
		assertEquals(-1, r.getResponseCode());
		assertEquals(0L, ((Number) one(false, "select count(*) from fc_r")).longValue());
	}

	/** bus_op_bcg 1 creates the BCG tables, 2 drops them; MariaDB through mysql5 and PostgreSQL. */
	@Test
	public void bcgCreateAndDrop() throws Exception {
		for (boolean pg : new boolean[] { false, true }) {
			// The Java string yields bcg\_% in SQL, so the underscore is matched literally rather
			// than as any single character.
			String tables = pg ? "select count(*) from information_schema.tables where table_schema='public' and lower(table_name) like 'bcg\\_%'"
					: "select count(*) from information_schema.tables where table_schema='biz_fc' and lower(table_name) like 'bcg\\_%'";
			ControlResponse r = send("bus_op_bcg", "destNodeId", TestNode.A, "dbmsg", dbmsg(pg), "OP_CODE", "1");
			assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
			// Only a lower bound of 4 is checked; the exact number of BCG tables is not fixed
			// here.
			assertTrue(((Number) one(pg, tables)).intValue() >= 4);
			r = send("bus_op_bcg", "destNodeId", TestNode.A, "dbmsg", dbmsg(pg), "OP_CODE", "2");
			assertEquals(String.valueOf(r.getResposneContent()), 0, r.getResponseCode());
			assertEquals(0, ((Number) one(pg, tables)).intValue());
		}
	}

	/** bus_sync_source removes the local datasource row. */
	@Test
	public void syncSourceDeletesRow() throws Exception {
		TestNode.update("dxp", "insert into datasource(id,db_type,record_state) values('fc-ds-sync','mysql5',1)");
		assertEquals(0, send("bus_sync_source", "dataSourceId", "fc-ds-sync").getResponseCode());
		// The row is gone, so the code deleted it from the node's own dxp database.
		assertEquals(0, TestNode.query("dxp", "select id from datasource where id='fc-ds-sync'").size());
	}
}
