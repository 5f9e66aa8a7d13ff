/*
 * Keeps the shared map from configuration id to AlarmWork that every static method here reads. In
 * a cycle, refreshWorks must run first so the map matches the database. dealErrorInfo or
 * checkAlarm then pass each monitor record to every work that matches it. sendAlarm sends and
 * resets the works whose interval has passed. SMS and mail works share the interval rule but
 * differ in what counts as a send.
 */
package com.pelbevia.sms;

import com.pelbevia.dip.beans.AlarmConf;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.sms.mail.MailUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理告警任务，处理告警信息并按间隔发送短信或邮件告警
 */
public class AlarmWorkCenter {
	private static Logger logger = LoggerFactory.getLogger(AlarmWorkCenter.class);
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// 发送告警的工作 包括工作内容 和 发送时间对象
	public static Map<String, AlarmWork> works = new HashMap<String, AlarmWork>();
	/**
	 * 为告警集合刷新告警配置信息
	 * @param alarmConfList
	 */
	public static void refreshWorks(List<AlarmConf> alarmConfList) {

		// new Map used to stored the works to next operate
		Map<String, AlarmWork> reFreshWorks = new HashMap<String, AlarmWork>();

		for (Iterator<AlarmConf> iterator = alarmConfList.iterator(); iterator.hasNext();) {
			AlarmConf conf = iterator.next();
			String id = conf.getId();

			// A kept work retains its lastSendTime, so a refresh never restarts its interval; its
			// pending texts are dropped only when the conf no longer equals the stored one.
			if (works.containsKey(id)) {
				AlarmWork work = works.get(id);
				// compare the alarm configure,empty the toSendMessages
				if (!work.getAlarmConf().equals(conf)) {
					work.getAlarmContents().clear();
				}
				work.setAlarmConf(conf);
				reFreshWorks.put(id, work);
			} else {
				// new alarm work
				AlarmWork work = new AlarmWork();
				work.setAlarmConf(conf);
				// A new work starts its interval now, so its first send comes no sooner than
				// intervalTime minutes later.
				work.setLastSendTime(new Date());
				reFreshWorks.put(id, work);
			}
		}
		// Works whose conf was not returned are dropped together with their pending texts.
		works.clear();
		works.putAll(reFreshWorks);
	}
	/**
	 * 处理一条监控错误记录
	 * @param map
	 */
	public static void dealErrorInfo(Map<String, Object> map) {
		// Casts rely on the query's column types: id as String and op_time as Timestamp.
		String errorId = (String) map.get("id");
		String nodeName = (String) map.get("NAME");
		String nodeId = (String) map.get("logic_node_id");
		// 错误内容
		String monitor_context = (String) map.get("monitor_context");
		// 监听的对象
		String monitorType = (String) map.get("monitor_type");
		// 最近更新时间
		String optime = format.format((Timestamp) map.get("op_time"));
		// Every work is asked, so one record can be queued by several works.
		for (AlarmWork work : works.values()) {
			if (work.checkIsAlarmResource(monitorType, nodeId, errorId)) {
				work.dealError(nodeName, optime, monitorType, monitor_context, errorId);
			}
		}
	}

	public static void sendAlarm() {
		for (AlarmWork work : works.values()) {
			logger.info("work type " + work.getAlarmConf().getConfType());
			// SMS works are sent when due even with no contents; SmsSender then loops over
			// nothing.
			if (work.getAlarmConf().getConfType().equals("短信告警")) {
				Date now = new Date();
				logger.info("alarm work " + work.getAlarmConf().getName() + " time now=" + now.toString() + "    work=" + work.getNextSendTime());
				// Once a work is due, lastSendTime is reset even if sending threw. Contents are
				// cleared only after sendSms returns, so unsent ones are offered again at the next
				// interval.
				if (now.after(work.getNextSendTime())) {
					logger.info("send sms for " + work.getAlarmConf().getName());
					try {
						SmsSender.sendSms(work);
						// 清空数据缓存
						work.getAlarmContents().clear();
					} catch (Exception e) {
						logger.error("send sms error!" + work.getAlarmConf().getName(), e);
					}
					work.setLastSendTime(now);
				}
			}
			if (work.getAlarmConf().getConfType().equals("邮件告警")) {
				Date now = new Date();
				logger.info("alarm work " + work.getAlarmConf().getName() + " time now=" + now.toString() + " work=" + work.getNextSendTime());
				// 当前时间在下次发送时间之后 则发送邮件
				if (now.after(work.getNextSendTime())) {
					try {
						// 有告警消息才发送邮件内容
						if (work.getAlarmContents() != null && !work.getAlarmContents().isEmpty()) {
							MailUtil.sendEmail(work);
							// 清空数据缓存
							work.getAlarmContents().clear();
						}
					} catch (Exception e) {
						logger.error("send mail error!" + work.getAlarmConf().getName(), e);
					}
					// The time is reset even when no mail went out. With a 10-minute interval, an
					// empty check at 10:01 resets to 10:01, so a record arriving at 10:02 is
					// mailed only after 10:11.
					work.setLastSendTime(now);
				}
			}
		}
	}
	
	/**
	 * 提供外部条件处理告警信息
	 * @param smd
	 */
	public static void checkAlarm(SystemMonitorData smd){
		// tree获取告警节点信息
		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		if(tree == null){
			logger.warn("this tree is null on node[{}].", smd.getNodeId());
			return;
		}
		RouteNode alarmNode = tree.findById(smd.getNodeId());
		if(alarmNode == null){
			logger.warn("not find node[{}].", smd.getNodeId());
			return;
		}
		// This id is only used in log lines, because the record has no database row here; nothing
		// is marked sent.
		String errorId = StringUtil.getRandomId();
		// Node name comes from the route tree's selfName rather than from the logic_node table.
		String nodeName = alarmNode.nodeInfo.selfName;
		// 逻辑节点id
		String nodeId = smd.getNodeId();
		// 错误内容
		String monitor_context = smd.getMonitorContext();
		// 监听的对象
		String monitorType = smd.getMonitorType();
		// 最近更新时间
		String optime = format.format(smd.getOpTime());
		// Only works loaded by an earlier refreshWorks can match; with an empty map the record is
		// ignored.
		for (AlarmWork work : works.values()) {
			if (work.checkIsAlarmResource(monitorType, nodeId, errorId)) {
				work.dealError(nodeName, optime, monitorType, monitor_context, errorId);
			}
		}
	}
}
