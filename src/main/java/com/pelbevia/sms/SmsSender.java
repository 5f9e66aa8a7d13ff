/*
 * Sends each pending text of one SMS work through the Hessian SMS client, with one call per text
 * addressed to all configured numbers at once. Numbers come from the comma-separated receiver
 * field; blank entries are dropped and the rest are trimmed and joined with ";".
 */
package com.pelbevia.sms;

import com.pelbevia.dip.beans.AlarmConf;
import com.xjj.sendsms.hessian.SendHessian;
import com.xjj.sendsms.hessian.SendMesResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过Hessian短信接口发送告警短信
 */
public class SmsSender {

	private static Logger logger = LoggerFactory.getLogger(SmsSender.class);
	
	public static void sendSms(AlarmWork work) throws Exception {
		
		// Empty values are passed for send time, info id and extras on every call.
		String infoId = "";
		String extrs = "";
		String sendtime = "";
		AlarmConf conf = work.getAlarmConf();
		// m_code 内部顺序号
		String mcode = conf.getmCode();
		// 登陆账号
		String account = conf.getAccount();
		// 密码
		String pwd = conf.getPwd();
		// 系统名称
		String name = conf.getSysName();
		// 前缀地址
		String url = conf.getPopOrUrl();
		// For example "a, ,b " gives phones [a, b] and receiver "a;b".
		String[] ps = conf.getToEmailOrPhone().split(",");
		List<String> phones = new ArrayList<String>();
		for (String p : ps) {
			if(StringUtils.isNotBlank(p)){
				phones.add(p.trim());
			}
		}
		SendHessian sender = new SendHessian();
		String receiver="";
		for (String p : phones) {
			receiver = receiver +p + ";";
		}
		if(phones.isEmpty()){
			logger.error("sms receiver is empty!");
			// Returning normally lets sendAlarm clear the work's contents, so with no receivers
			// the pending texts are discarded.
			return;
		}
		// 去掉末尾的分隔符
		receiver = receiver.substring(0,receiver.length()-1);
		try {
			for (Iterator<String> it = work.getAlarmContents().iterator(); it.hasNext();) {
				String content = it.next();
				logger.info("mcode=" + mcode + "   account=" + account + "  pwd=******   content=" + content + "  receiver=" + receiver + "  sendtime=" + sendtime
						+ "  infoId=" + infoId + "  name=" + name + "   url=" + url + "  extrs=" + extrs);
				SendMesResponse response = sender.sendSms(mcode, account, pwd, content, receiver, sendtime, infoId, name, url, extrs);
				int result = response.getResult();
				// A sent message leaves the contents. A result of 0 or an exception ends the loop
				// and is rethrown, so the caller keeps the unsent messages for the next interval.
				if(result == 0){
					throw new Exception("sms send failed!");
				}
				// Removes the text from the work's own set, so only unsent texts remain when the
				// loop stops.
				it.remove();
			}
		} catch (Exception e) {
			logger.error("sms send error!", e);
			throw e;
		}
	}
}
