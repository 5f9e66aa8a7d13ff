/*
 * Checks node A's alarm path: AlarmJob reads unsent system_monitor_data rows, hands them to the
 * active alarm_conf entries, sends them and marks them sent, while ErrorUtils records errors into
 * error_info. A local GreenMail SMTP server on a fixed port receives the mails. Each alarm test
 * first marks all pending monitor rows sent so only its own rows are picked up, and its finally
 * block turns off every conf whose id starts with mjb.
 */
package com.pelbevia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelbevia.dip.beans.ErrorInfo;
import com.pelbevia.dip.error.ErrorUtils;
import com.pelbevia.testnode.TestNode;


import javax.mail.Multipart;

import org.junit.BeforeClass;
import org.junit.Test;

public class AlarmTest {
	static final String A = TestNode.A;

	@BeforeClass
	public static void up() throws Exception {
		TestNode.start();
	}

	static void alarmConf(String id, String type, String url, String port, String to) throws Exception {
		// Inserts an active conf for node A as logic and center node with monitor object type id +
		// "type"; smd() rows use that same string as monitor_type to match it.
		TestNode.update("dxp", "insert into alarm_conf(id,name,pop_or_url,port,form_email,account,pwd,to_email_or_phone,m_code,sys_name,conf_type,"
				+ "logic_node_id,center_node_id,moni_obj_type,interval_time,active_) values(?,?,?,?,'dxp@localhost','u','p',?,'m','dxp',?,?,?,?,0,1)",
				id, id, url, port, to, type, A, A, id + "type");
	}

	static void smd(String id, String type) throws Exception {
		// Inserts an unsent (sendFlag 0) Alert row for node A with the given monitor_type.
		TestNode.update("dxp", "insert into system_monitor_data(id,node_id,op_time,source,error_msg,monitor_context,moni_object_id,monitor_type,mng_node_id,sendFlag) "
				+ "values(?,?,now(),'s','Alert','disk nearly full','o',?,?,0)", id, A, type, A);
	}

	/** AlarmJob mails new monitor data through a mail alarm, passes SMS alarms to the gateway, then flags the rows sent. */
	@Test
	public void alarmJobSendsMailAndSms() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(31226, "127.0.0.1", "smtp"));
		// The user u/p matches the account and pwd given to every conf by alarmConf.
		mail.setUser("dxp@localhost", "u", "p");
		mail.start();
		try {
			// Marks leftover pending rows sent so only the rows inserted below are handled.
			TestNode.update("dxp", "update system_monitor_data set sendFlag=1 where sendFlag=0");
			alarmConf("mjbmail", "邮件告警", "127.0.0.1", "31226", "ops@localhost");
			alarmConf("mjbsms", "短信告警", "http://127.0.0.1/sms", "0", "13800000000");
			// The first run comes before any monitor rows exist, so the second run is the one that
			// must send them.
			new AlarmJob().execute(null);
			smd("mjbm1", "mjbmailtype");
			smd("mjbs1", "mjbsmstype");
			new AlarmJob().execute(null);
			assertEquals(1, mail.getReceivedMessages().length);
			assertTrue(text(mail.getReceivedMessages()[0].getContent()).contains("共享交换平台node a于"));
			// The SMS alarm's queued contents are empty after the run, as they have been passed to
			// the gateway.
			assertTrue(AlarmWorkCenter.works.get("mjbsms").getAlarmContents().isEmpty());
			// Both rows, mail and SMS, must be flagged sent by the run.
			assertEquals(2, TestNode.query("dxp", "select 1 from system_monitor_data where id in ('mjbm1','mjbs1') and sendFlag=1").size());
		} finally {
			TestNode.update("dxp", "update alarm_conf set active_=0 where id like 'mjb%'");
			mail.stop();
		}
	}

	/** A mail alarm whose server is down keeps its alarm and mails it, under the conf's name, once the server is up. */
	@Test
	public void mailAlarmWaitsForServer() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(31227, "127.0.0.1", "smtp"));
		mail.setUser("dxp@localhost", "u", "p");
		try {
			TestNode.update("dxp", "update system_monitor_data set sendFlag=1 where sendFlag=0");
			alarmConf("mjbdown", "邮件告警", "127.0.0.1", "31227", "ops@localhost");
			// The mail server is not started yet, so the second run cannot deliver; the third run,
			// after start, must send the kept alarm once.
			new AlarmJob().execute(null);
			smd("mjbd1", "mjbdowntype");
			new AlarmJob().execute(null);
			mail.start();
			new AlarmJob().execute(null);
			assertEquals(1, mail.getReceivedMessages().length);
			// The subject carries the conf name between the 【】 brackets.
			assertTrue(mail.getReceivedMessages()[0].getSubject().contains("【mjbdown】"));
		} finally {
			TestNode.update("dxp", "update alarm_conf set active_=0 where id like 'mjb%'");
			mail.stop();
		}
	}

	/**
	 * Flattens a mail body: multipart contents are joined part by part, recursing into nested
	 * parts, anything else becomes its string form.
	 */
	static String text(Object c) throws Exception {
		if (c instanceof Multipart) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((Multipart) c).getCount(); i++) {
				sb.append(text(((Multipart) c).getBodyPart(i).getContent()));
			}
			return sb.toString();
		}
		return String.valueOf(c);
	}

	/** ErrorUtils writes an error of a management-node source to error_info. */
	@Test
	public void errorInfoRecorded() throws Exception {
		ErrorInfo info = new ErrorInfo();
		info.setDbId("mjberr");
		info.setErrorCode("mjbcode");
		info.setNodeId(A);
		info.setMngNodeId(A);
		info.setOpTime(new java.sql.Timestamp(System.currentTimeMillis()));
		info.setErrorContent("failed");
		ErrorUtils.doErrorInfo(info);
		assertEquals(1, TestNode.query("dxp", "select 1 from error_info where dbid='mjberr'").size());
	}
}
