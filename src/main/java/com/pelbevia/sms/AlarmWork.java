/*
 * Holds one alarm configuration, the set of message texts waiting to be sent for it, and the time
 * of its last send. checkIsAlarmResource decides whether a monitor record belongs to this
 * configuration, and dealError formats the record and adds the text to the set. getNextSendTime
 * tells AlarmWorkCenter when the set may be sent next. Because the contents are a HashSet,
 * identical texts collapse into one and their order is not kept.
 */
package com.pelbevia.sms;

import com.pelbevia.dip.beans.AlarmConf;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmWork {

	private static Logger logger = LoggerFactory.getLogger(AlarmWork.class);
	// 告警配置信息 包括：检测类型 检测源 检测对象 告警方式 接收短信或邮件

	private AlarmConf alarmConf;
	// 要报警的事件列表
	private Set<String> alarmContents = new HashSet<String>();
	// 最后一次通知的时间
	private Date lastSendTime;

	public AlarmConf getAlarmConf() {
		return alarmConf;
	}

	public void setAlarmConf(AlarmConf alarmConf) {
		this.alarmConf = alarmConf;
	}

	public Set<String> getAlarmContents() {
		return alarmContents;
	}

	public void setAlarmContents(Set<String> alarmContents) {
		this.alarmContents = alarmContents;
	}

	public Date getLastSendTime() {
		return lastSendTime;
	}

	public void setLastSendTime(Date lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	public Date getNextSendTime() {
		if (lastSendTime != null) {
			// Interval is in minutes: 5 gives 5*60*1000 = 300000 ms after lastSendTime. The
			// product is computed in int, so it stays exact up to 35791 minutes.
			long time = lastSendTime.getTime() + alarmConf.getIntervalTime() * 60 * 1000;
			return new Date(time);
		} else {
			// A work with no last send time has no next send time.
			return null;
		}
	}
	/**
	 * 校验告警源是否是自身告警源，是则处理，不是则不做任何操作
	 * <p>判断告警对象和告警节点的类型
	 * @return boolean
	 */
	public boolean checkIsAlarmResource(String objectType, String nodeId, String errorId) {
		try {
			String type = alarmConf.getMoniObjType();
			// Substring match: a type of "DB,FTP" with objectType "FTP" gives index 3 and matches,
			// and an empty objectType matches any type. The node id must match exactly.
			if (type.indexOf(objectType) >= 0 && alarmConf.getLogicNodeId().equals(nodeId)) {
				return true;
			} else {
				logger.info(alarmConf.getName() + " dealwith alarmConf " + errorId + "   :" + type + "  not constant of object:" + objectType);
				return false;
			}
		} catch (Exception e) {
			logger.error("checkIsAlarmResource error:", e);
			return false;
		}
	}
	/**
	 * 当告警类型为短信告警或邮件告警时，根据上述信息生成告警内容并添加到待发送集合中
	 * @param nodeName 节点名称
	 * @param updateTime 告警发生时间
	 * @param alarmType 告警类型
	 * @param errorContent 告警内容
	 * @param errorId 告警ID
	 */
	public void dealError(String nodeName, String updateTime, String alarmType, String errorContent, String errorId) {
		String errorContents = "";
		if (alarmConf.getConfType().equals("短信告警")) {
			errorContents = buildContents(nodeName, updateTime, alarmType, errorContent);
			logger.info(alarmConf.getName() + "处理告警" + errorId + " 短信内容:" + errorContents);
		} else if (alarmConf.getConfType().equals("邮件告警")) {
			errorContents = buildContents(nodeName, updateTime, alarmType, errorContent);
			logger.info(alarmConf.getName() + "处理告警:" + errorId + " 邮件内容:" + errorContents);
		}
		// Conf types other than the two handled leave the text empty, so nothing is queued.
		if (!errorContents.equals("")) {
			alarmContents.add(errorContents);
		}
	}

	/**
	 * @param nodeName 节点名称
	 * @param updateTime 告警发生时间
	 * @param alarmType 告警类型
	 * @param errorDiscript 告警内容
	 * @return String
	 */
	private String buildContents(String nodeName, String updateTime, String alarmType, String errorDiscript) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("尊敬的用户，你好：共享交换平台");
		buffer.append(nodeName);
		buffer.append("于");
		buffer.append(updateTime);
		buffer.append("发出告警，告警类型：");
		buffer.append(alarmType);
		buffer.append(" ，告警内容：");
		// 告警内容最多保留500个字符，并用"[]"包裹
		if (errorDiscript != null) {
			// A 600-character description keeps its first 500; a null one is written as "[null]"
			// by the concatenation below.
			if (errorDiscript.length() > 500) {
				errorDiscript = errorDiscript.substring(0, 500);
			}
		}
		buffer.append("[" + errorDiscript + "]");
		buffer.append(" 。请尽快处理！");
		return buffer.toString();
	}
}
