/*
 * Exercises the cascade side of the platform against live databases. It runs the jobs
 * HandInPubData, DownExtractDatas and ClearExpiredData directly with a null context, drives the
 * cascade receive handler and the cascade scheduling, and checks rows in the dxp_cascade control
 * tables and the dxp node tables. Every row these tests write is keyed with a cas- prefix, so the
 * class setup can delete rows left by earlier runs. Asynchronous steps are awaited by polling a
 * query every 100 ms up to a fixed limit. The last test launches a second node process and follows
 * a publication from hand-in to a subscriber's table.
 */
package com.pelbevia.dip.cascade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbevia.dip.cascade.job.ClearExpiredData;
import com.pelbevia.dip.cascade.job.DownExtractDatas;
import com.pelbevia.dip.cascade.job.HandInPubData;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dbmsg.handler.CachedCascadeMsgProcessHandler;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.PubJobUtils;
import com.pelbevia.dip.cascade.datafile.FileDataProcessor;
import com.pelbevia.dip.cascade.datafile.bean.ColumnData;
import com.pelbevia.dip.cascade.datafile.bean.RowData;
import com.pelbevia.dip.schedule.DataExchangeTest;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CascadeTest {
	/**
	 * Database holding the cascade control tables (MNG_DATA_UP, MNG_DATA_DOWN, DATA_DESC_UP,
	 * DATA_DESC_DOWN), as opposed to the node's own "dxp" database.
	 */
	private static final String CASC = "dxp_cascade";

	@BeforeClass
	public static void up() throws Exception {
		// Brings the local node up once before any test, because every test reads its databases or
		// calls its classes.
		TestNode.start();
		// the cascade database outlives the JVM: drop this class's rows of earlier runs
		TestNode.update(CASC, "delete from MNG_DATA_UP where ID like 'cas-%'");
		// MNG_DATA_DOWN is also matched on PUB_ID: the rows DownExtractDatas writes for
		// 'cas-pub-d' get their IDs elsewhere, so only PUB_ID ties them to this class.
		TestNode.update(CASC, "delete from MNG_DATA_DOWN where ID like 'cas-%' or PUB_ID like 'cas-%'");
		TestNode.update(CASC, "delete from DATA_DESC_UP where ID like 'cas-%'");
		// DATA_DESC_DOWN rows are written by the receive handler and are found by their MNG_ID
		// 'cas-down-1', not by their own ID.
		TestNode.update(CASC, "delete from DATA_DESC_DOWN where MNG_ID like 'cas-%'");
	}

	/** HandInPubData, run as Quartz runs it, turns an unread MNG_DATA_UP table publication into rds_source_pub, its table resource, columns and scope. */
	@Test
	public void handInTablePublication() throws Exception {
		String schema = "{\"Table\":{\"name\":\"t_cas\",\"type_name\":\"TABLE\",\"fieldList\":[{\"name\":\"c1\",\"type\":12,\"typelen\":10,\"primarykey\":true,\"nullable\":false}]}}";
		TestNode.update(CASC, "insert into MNG_DATA_UP values('cas-up-1','p1','pub1','org1','all',0,?,'biz','cat1',1,0,'n',now(),now())", schema);
		// The job is called directly with a null context, so it runs once, synchronously, on the
		// test thread.
		new HandInPubData().execute(null);
		List<Object[]> pub = TestNode.query("dxp", "select id,type,resource_id,pub_scope from rds_source_pub where pub_resource_id='cas-up-1'");
		assertEquals(1, pub.size());
		// The table publication is stored with type 1 in rds_source_pub.
		assertEquals(1, ((Number) pub.get(0)[1]).intValue());
		assertEquals("all", pub.get(0)[3]);
		// The lookup uses both the publication's resource_id and its id, so it checks that the
		// resource row and the publication point at each other.
		assertEquals("t_cas", TestNode.query("dxp", "select table_name from rds_table_resource where id=? and pub_id=?", pub.get(0)[2], pub.get(0)[0]).get(0)[0]);
		assertEquals("c1", TestNode.query("dxp", "select col_name from rds_table_column where table_res_id=?", pub.get(0)[2]).get(0)[0]);
		assertEquals(1, TestNode.query("dxp", "select 1 from rds_pub_scope where rds_pub_id=? and scope_all=1", pub.get(0)[0]).size());
		// The job marks the source row as handled by setting OPERAT_STAT to 1.
		assertEquals(1, ((Number) TestNode.query(CASC, "select OPERAT_STAT from MNG_DATA_UP where ID='cas-up-1'").get(0)[0]).intValue());
	}

	/** File and folder publications: rds_file with the file path of their DATA_DESC_UP row, rds_folder, both named after the local node. */
	@Test
	public void handInFileAndFolderPublications() throws Exception {
		// The temp file stays empty; only its path matters, because it is compared with
		// rds_file.file_path.
		File f = Files.createTempFile("cas-up", ".dat").toFile();
		// Both rows go in with one insert: type 1 is the file publication, which gets a
		// DATA_DESC_UP row below, and type 4 is the folder publication, which needs none.
		TestNode.update(CASC, "insert into MNG_DATA_UP(ID,PUB_NAME,SOURCE_CODE,TYPE,OPERAT_STAT) values('cas-up-f','pf','org1',1,0),('cas-up-d','pd','org1',4,0)");
		TestNode.update(CASC, "insert into DATA_DESC_UP values('cas-desc-f','cas-up-f',1,1,0,?,'all',0,0,now(),now()+interval 1 day,now())", f.getPath());
		new HandInPubData().execute(null);
		assertEquals(f.getPath(), TestNode.query("dxp", "select r.file_path from rds_file r,rds_source_pub p where r.pub_id=p.id and p.pub_resource_id='cas-up-f' and r.logic_node_name='node a'").get(0)[0]);
		assertEquals(1, TestNode.query("dxp", "select 1 from rds_folder r,rds_source_pub p where r.pub_id=p.id and p.pub_resource_id='cas-up-d' and r.logic_node_id=? and r.logic_node_name='node a'", TestNode.A).size());
	}

	/** DownExtractDatas sends a publication marked for down cascade through the actors into MNG_DATA_DOWN and marks it sent. */
	@Test
	public void defineDownReachesControlTable() throws Exception {
		TestNode.update("dxp", "insert into rds_source_pub(id,name,node_id,type,resource_id,down_cascade_status) values('cas-pub-d','pd','cas-other',2,'r1','1')");
		new DownExtractDatas().execute(null);
		List<Object[]> rows = null;
		// The actors write MNG_DATA_DOWN after execute returns. The loop therefore polls up to 100
		// times at 100 ms, about 10 s. If the table is still empty, rows.get(0) throws and the
		// test fails.
		for (int i = 0; i < 100 && (rows == null || rows.isEmpty()); i++) {
			Thread.sleep(100);
			rows = TestNode.query(CASC, "select TYPE from MNG_DATA_DOWN where PUB_ID='cas-pub-d'");
		}
		assertEquals(1, ((Number) rows.get(0)[0]).intValue());
		// String.valueOf makes the comparison work whether the driver returns the status as a
		// string or as a number.
		assertEquals("2", String.valueOf(TestNode.query("dxp", "select down_cascade_status from rds_source_pub where id='cas-pub-d'").get(0)[0]));
	}

	/** ClearExpiredData deletes DATA_DESC_UP rows past their discard time and the files under their path. */
	@Test
	public void clearExpiredRowsAndFiles() throws Exception {
		File dir = Files.createTempDirectory("cas-exp").toFile();
		File f = new File(dir, "a.dat");
		Files.write(f.toPath(), new byte[] { 1 });
		// The path stored is the directory, not the file. The row's second timestamp is a day in
		// the past, where the other tests use now()+interval 1 day, which puts this row past its
		// discard time.
		TestNode.update(CASC, "insert into DATA_DESC_UP values('cas-exp-1','m',1,1,1,?,'all',0,0,now(),now()-interval 1 day,now())", dir.getPath());
		new ClearExpiredData().execute(null);
		assertTrue(TestNode.query(CASC, "select 1 from DATA_DESC_UP where ID='cas-exp-1'").isEmpty());
		assertFalse(f.exists());
	}

	/**
	 * Queries once, then up to 100 more times at 100 ms while the result is empty, and returns the
	 * last result. That result may still be empty, in which case a caller's get(0) fails the test.
	 */
	private static List<Object[]> poll(String db, String sql) throws Exception {
		List<Object[]> rows = TestNode.query(db, sql);
		for (int i = 0; i < 100 && rows.isEmpty(); i++) {
			Thread.sleep(100);
			rows = TestNode.query(db, sql);
		}
		return rows;
	}

	/** A received cascade file message (CachedCascadeMsgProcessHandler) goes through PubDataDownActor: DATA_DESC_DOWN row, file moved to the cascade path. */
	@Test
	public void dataDownStoresDescAndMovesFile() throws Exception {
		File src = new File(MngAgent.getSysConfiger().getTlqRcvfileDir(), "cas-orig.txt");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), new byte[] { 1, 2 });
		// PUB_ID equals the message's propid 'cas-prop-dd', which links the received message to
		// this control row. The assertions then find the DATA_DESC_DOWN row by MNG_ID
		// 'cas-down-1'.
		TestNode.update(CASC, "insert into MNG_DATA_DOWN(ID,PUB_ID,TYPE,OPERAT_STAT) values('cas-down-1','cas-prop-dd',1,0)");
		FileMsg fm = new FileMsg();
		fm.setNameBytes("cas-orig.txt".getBytes(DxpContext.getSystemCodec()));
		// subOrgCode set here is expected back as DATA_DESC_DOWN.TARGET_CODE.
		fm.getCascadeData().put("subOrgCode", "org9");
		// The cached message carries the FileMsg as JSON in attch_msg and names the file placed
		// above. handMsg reads it by propid, destination node and message type 'resend'.
		TestNode.update("dxp", "insert into msg_cache(msgid,propid,dest_node_id,msg_type,msg_state,attch_msg,data_file_name,data_type,file_size,seq,queryBatchTime)"
				+ " values(913001,'cas-prop-dd',?,'resend',1,?,'cas-orig.txt',1,2,1,1)", TestNode.A, JsonHelper.toJson(fm));
		new CachedCascadeMsgProcessHandler().handMsg("cas-prop-dd", TestNode.A, "resend", null, "cascade");
		// Only a FILE_PATH without 'rcvfile' in it matches, so the poll waits for the moved
		// location rather than a row that still points at the received file.
		List<Object[]> rows = poll(CASC, "select FILE_PATH,TARGET_CODE from DATA_DESC_DOWN where MNG_ID='cas-down-1' and FILE_PATH not like '%rcvfile%'");
		assertEquals("org9", rows.get(0)[1]);
		// delete returns true only if a file exists at the stored path, which proves the move and
		// removes the file in the same step.
		assertTrue(new File((String) rows.get(0)[0]).delete());
		// The source being gone shows the file was moved rather than copied.
		assertFalse(src.exists());
	}

	/** The cascade job PubJobUtils.initCascadePub schedules (CascadeWorkJob → DoCascadePubWorker) caches one message per subscriber for each unread DATA_DESC_UP file. */
	@Test
	public void cascadeWorkJobCachesFileMessages() throws Exception {
		File f = Files.createTempFile("cas-casc", ".dat").toFile();
		// pub_resource_id 'cas-mng-w' matches the second column of the DATA_DESC_UP row inserted
		// below, which ties the file description to this publication.
		TestNode.update("dxp", "insert into rds_source_pub(id,name,node_id,server_id,mng_node_id,type,dxp_cascade,record_state,pub_resource_id) values('cas-pub-w','pw',?,?,?,2,1,1,'cas-mng-w')", TestNode.A, TestNode.SERVER_A, TestNode.A);
		TestNode.update("dxp", "insert into rds_file(id,pub_id,cata_id,file_path,source_code) values('cas-file-w','cas-pub-w','c','/in','org1')");
		// A single subscriber on node B, so exactly one cached message is expected, addressed to
		// B.
		TestNode.update("dxp", "insert into rds_source_sub(id,rds_pub_id,node_id,server_id,dxp_cascade,record_state) values('cas-sub-w','cas-pub-w',?,?,1,1)", TestNode.B, TestNode.SERVER_B);
		TestNode.update(CASC, "insert into DATA_DESC_UP values('cas-desc-w','cas-mng-w',1,1,0,?,'all',0,0,now(),now()+interval 1 day,now())", f.getPath());
		PubJobUtils.initCascadePub("cas-pub-w", TestNode.A);
		assertEquals(TestNode.B, poll("dxp", "select dest_node_id from msg_cache where propid='cas-pub-w'").get(0)[0]);
		// The poll also waits until the description row has OPERAT_STAT 1, meaning the worker has
		// processed it.
		assertEquals(1, ((Number) poll(CASC, "select 1 from DATA_DESC_UP where ID='cas-desc-w' and OPERAT_STAT=1").get(0)[0]).intValue());
		// Clears record_state and dxp_cascade at the end, so this publication is not left active
		// for later tests.
		TestNode.update("dxp", "update rds_source_pub set record_state=0,dxp_cascade=0 where id='cas-pub-w'");
	}

	/** A data file of rows for t1 (id, name), as the platform's data files hold them. */
	static File dataFile(int... ids) throws Exception {
		// The temp file is deleted straight away, keeping only its unique path, so the first
		// append writes a new file rather than appending to an empty one.
		File f = Files.createTempFile("cas-pkg", ".dat").toFile();
		f.delete();
		for (int id : ids) {
			RowData<ColumnData> row = new RowData<ColumnData>();
			row.setOpType("insert");
			// Each row has two columns: id as an INTEGER primary key and name as a VARCHAR. For
			// example, dataFile(301, 302) writes the insert rows (301,'n301') and (302,'n302').
			for (Object[] c : new Object[][] { { "id", id, java.sql.Types.INTEGER, true }, { "name", "n" + id, java.sql.Types.VARCHAR, false } }) {
				ColumnData col = new ColumnData();
				col.setName((String) c[0]);
				col.setValue(c[1]);
				col.setDbType((Integer) c[2]);
				col.setPkcolumn((Boolean) c[3]);
				row.getColumns().add(col);
			}
			new FileDataProcessor().appendAndWriteRowData(f.getPath(), row);
		}
		return f;
	}

	/** A table publication of two data packages handed in at B (its HandInPubData task), subscribed by A and enabled with rdsPub_0001, reaches A's table whole. */
	@Test
	public void handedInPublicationReachesSubscriber() throws Exception {
		// Prepares the exchange environment whose DST database holds the t1 table that the
		// subscriber writes to.
		DataExchangeTest.up();
		// The timestamp makes the MNG_DATA_UP id unique per run, so the poll in B's database finds
		// only this run's publication.
		String up = "cas-up-x" + System.currentTimeMillis();
		// Type 4 is java.sql.Types.INTEGER, matching the id column the data files write.
		String schema = "{\"Table\":{\"name\":\"t1\",\"type_name\":\"TABLE\",\"fieldList\":[{\"name\":\"id\",\"type\":4,\"typelen\":10,\"primarykey\":true,\"nullable\":false}]}}";
		TestNode.update(CASC, "insert into MNG_DATA_UP values(?,'px','pubx','org1','all',0,?,'biz','cat1',1,0,'n',now(),now())", up, schema);
		File f1 = dataFile(301, 302), f2 = dataFile(303);
		// Each package gets its own DATA_DESC_UP row under the same MNG_DATA_UP id, with its own
		// file size and path.
		TestNode.update(CASC, "insert into DATA_DESC_UP values(?,?,0,?,2,?,'all',0,0,now(),now()+interval 1 day,now())", up + "-1", up, f1.length(), f1.getPath());
		TestNode.update(CASC, "insert into DATA_DESC_UP values(?,?,0,?,1,?,'all',0,0,now(),now()+interval 1 day,now())", up + "-2", up, f2.length(), f2.getPath());
		// Starts node B as a separate process with a task row that schedules HandInPubData using
		// the Quartz expression '0/2 * * * * ?', which fires every 2 seconds.
		Process b = TestNode.launchB("insert into task(id,name,task_class,schedule_exp,active) values('cas-hand','handin','" + HandInPubData.class.getName() + "','0/2 * * * * ?',1)");
		try {
			List<Object[]> pub = poll("dxp_b", "select id from rds_source_pub where pub_resource_id='" + up + "'");
			// The subscription is made on B for node A. Its resource JSON names the destination
			// datasource and the table t1.
			TestNode.update("dxp_b", "insert into rds_source_sub(id,rds_pub_id,node_id,server_id,dxp_cascade,sub_resource_id,record_state) values('cas-sub-x',?,?,?,0,?,1)",
					pub.get(0)[0], TestNode.A, TestNode.SERVER_A, "{\"destSourceId\":\"ds_" + DataExchangeTest.DST + "\",\"destTableName\":\"t1\"}");
			// The enable request goes to B's JMX port PORTS_B[1]; 0 is the success code.
			assertEquals(0, TestNode.jmx(TestNode.PORTS_B[1], TestNode.request("rdsPub_0001", TestNode.B, "opType", "enable", "destNodeId", TestNode.B, "rdsPubResId", pub.get(0)[0])).getResponseCode());
			List<Object[]> rows = null;
			// Waits up to 600 × 100 ms, about 60 s, until all three ids arrive. The name filter
			// also checks that the name column came through from the data files.
			for (int i = 0; i < 600 && (rows == null || rows.size() < 3); i++) {
				Thread.sleep(100);
				rows = TestNode.query(DataExchangeTest.DST, "select id from t1 where id in (301,302,303) and name like 'n30%'");
			}
			assertEquals(3, rows.size());
		} finally {
			// Kills B even when an assertion fails, so the process does not outlive the test.
			b.destroyForcibly();
		}
	}
}
