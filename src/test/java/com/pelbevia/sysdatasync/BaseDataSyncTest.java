package com.pelbevia.sysdatasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelbevia.dip.comm.communication.api.CommunicationHandler;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.task.TreeRefreshTask;
import com.pelbevia.testnode.TestNode;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseDataSyncTest {
	private static Process b;

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
	}

	/** Node B in its own JVM, once for this class. */
	private static void nodeB() throws Exception {
		if (b == null) {
			new File(TestNode.ROOT, "target/nodes/B/node.log").delete();
			b = TestNode.launchB();
		}
	}

	@AfterClass
	public static void down() {
		// also a node B whose launch failed
		ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
	}

	/** SyncDataSender, run as Quartz runs it, sends new rows of the sync_table_config tables to child node B, whose receiver upserts them. */
	@Test
	public void syncDownToChild() throws Exception {
		TestNode.update("dxp", "insert into sync_table_config(table_name,ext,type,reorder) values('domain','{\"updateTime\":\"update_time\"}',0,1)");
		TestNode.update("dxp", "insert into domain(id,name,mng_node_id,record_state,update_time) values('cas-dom-1','d1',?,1,now())", TestNode.A);
		try {
			nodeB();
			new SyncDataSender().execute(null);
			List<Object[]> rows = TestNode.query("dxp_b", "select name,sync_src from domain where id='cas-dom-1'");
			assertEquals(1, rows.size());
			assertEquals("d1", rows.get(0)[0]);
			assertEquals(TestNode.A, rows.get(0)[1]);
			assertEquals(1, TestNode.query("dxp", "select 1 from sync_state_config where node_code=? and sync_time is not null", TestNode.B).size());
		} finally {
			TestNode.update("dxp", "delete from sync_table_config where table_name='domain'");
		}
	}

	/** Rows of a sync table without a primary key reach child node B as new rows, and B's own row stays. */
	@Test
	public void keylessTableRowsAdded() throws Exception {
		TestNode.update("dxp", "insert into sync_table_config(table_name,ext,type,reorder) values('sub_db_resource','{\"updateTime\":\"update_time\"}',0,1)");
		TestNode.update("dxp", "insert into sub_db_resource(sub_resource_id,table_name,update_time) values('cas-sub-1','t1',now()),('cas-sub-2','t2',now())");
		try {
			nodeB();
			TestNode.update("dxp_b", "insert into sub_db_resource(sub_resource_id,table_name,update_time) values('cas-sub-b','tb',now())");
			new SyncDataSender().execute(null);
			List<Object[]> rows = TestNode.query("dxp_b", "select sub_resource_id,table_name from sub_db_resource where sub_resource_id like 'cas-sub%' order by 1");
			assertEquals(3, rows.size());
			assertEquals("t1", rows.get(0)[1]);
			assertEquals("t2", rows.get(1)[1]);
			assertEquals("tb", rows.get(2)[1]);
		} finally {
			TestNode.update("dxp", "delete from sync_table_config where table_name='sub_db_resource'");
		}
	}

	/** A QRY request to node A's AUTO_SYNC server makes A send the selected rows to B (sendDataRealTime), where the datasync receiver (ACTION_SEND) stores them. */
	@Test
	public void realTimeQueryReachesDestination() throws Exception {
		TestNode.update("dxp", "insert into domain(id,name,mng_node_id,record_state,update_time) values('cas-dom-2','d2',?,1,now())", TestNode.A);
		nodeB();
		String res = new CommunicationHandler().sendMessage("dxp", "dxp", "127.0.0.1", TestNode.PORTS_A[3],
				Collections.singletonMap("domain", " and id='cas-dom-2'"), TestNode.B, TestNode.SERVER_B, 60);
		assertEquals("success", res);
		assertEquals("d2", TestNode.query("dxp_b", "select name from domain where id='cas-dom-2'").get(0)[0]);
	}

	/** CenterNodeBaseDataSender (the upload thread's body) sends the sync tables' rows of its management domain to its parent management node. */
	@Test
	public void centerUploadsToParent() throws Exception {
		uploadToParent("sync_table_config(table_name,ext,type,reorder) values('domain','{\"updateTime\":\"update_time\"}',1,1)", "cas-dom-3", TestNode.A, () -> new CenterNodeBaseDataSender().execute());
	}

	/** NormalNodeBaseDataSender (the upload thread's body) sends the upload_table_config tables' rows to its parent management node. */
	@Test
	public void normalUploadsToParent() throws Exception {
		uploadToParent("upload_table_config(table_name,ext,reorder) values('domain','{\"updateTime\":\"update_time\"}',1)", "cas-dom-4", null, () -> new NormalNodeBaseDataSender().execute());
	}

	/** Gives node A a parent management node served by node B's AUTO_SYNC server, runs the sender, checks the domain row on B. */
	private static void uploadToParent(String conf, String domId, String syncSrc, Runnable sender) throws Exception {
		String top = "cas-top-node-001";
		TestNode.update("dxp", "insert into " + conf);
		TestNode.update("dxp", "insert into domain(id,name,mng_node_id,record_state,update_time) values(?,'d3',?,1,now())", domId, TestNode.A);
		TestNode.update("dxp", "insert into logic_node(id,code,name,type,mng_node_id,record_state,update_time) values(?,?,'top','M',?,1,now())", top, top, top);
		TestNode.update("dxp", "insert into server(id,node_id,name,mng_agent_port,mng_node_id,record_state,update_time) values('cas-top-srv',?,'top',0,?,1,now())", top, top);
		TestNode.update("dxp", "insert into server_ip(id,server_id,ip,record_state,update_time) values('cas-top-srv','cas-top-srv','127.0.0.1',1,now())");
		TestNode.update("dxp", "insert into server_channal(id,server_id,channal_id,port,update_time) values('cas-top-sync','cas-top-srv','AUTO_SYNC',?,now())", TestNode.PORTS_B[3]);
		TestNode.update("dxp", "update logic_node set parent_node_id=? where id=?", top, TestNode.A);
		try {
			nodeB();
			RouteTreeConext.getInstance().initRouteTree();
			sender.run();
			assertEquals(syncSrc, TestNode.query("dxp_b", "select sync_src from domain where id=?", domId).get(0)[0]);
		} finally {
			TestNode.update("dxp", "update logic_node set parent_node_id=null where id=?", TestNode.A);
			for (String t : new String[] { "logic_node", "server", "server_ip", "server_channal" }) {
				TestNode.update("dxp", "delete from " + t + " where id like 'cas-top%'");
			}
			TestNode.update("dxp", "delete from sync_table_config where table_name='domain'");
			TestNode.update("dxp", "delete from upload_table_config where table_name='domain'");
			RouteTreeConext.getInstance().initRouteTree();
		}
	}

	/** TreeRefreshTask, run as Quartz runs it, rebuilds the route tree once logic_node changes. */
	@Test
	public void treeRefreshSeesNewNode() throws Exception {
		new TreeRefreshTask().execute(null);
		TestNode.update("dxp", "insert into logic_node(id,code,name,type,parent_node_id,mng_node_id,record_state,update_time) values('cas-node-c','cas-node-c','c','N',?,?,1,now()+interval 1 second)", TestNode.A, TestNode.A);
		try {
			new TreeRefreshTask().execute(null);
			assertNotNull(RouteTreeConext.getInstance().getManagerRouteTree().findById("cas-node-c"));
		} finally {
			TestNode.update("dxp", "delete from logic_node where id='cas-node-c'");
			RouteTreeConext.getInstance().initRouteTree();
		}
	}
}
