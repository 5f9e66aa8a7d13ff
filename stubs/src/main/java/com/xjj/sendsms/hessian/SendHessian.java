/*
 * Stand-in for the SMS gateway's Hessian client, which can't be had here. Nothing is sent:
 * each message is written to the log with its receivers and text, and the answer counts the
 * receivers (";" separated) it was given.
 */
package com.xjj.sendsms.hessian;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendHessian {
	private static final Logger logger = LoggerFactory.getLogger(SendHessian.class);

	public SendMesResponse sendSms(String mcode, String account, String pwd, String content, String receiver,
			String sendtime, String infoId, String name, String url, String extrs) {
		int count = 0;
		if (receiver != null) {
			for (String r : receiver.split(";")) {
				if (r.trim().length() > 0) {
					count++;
				}
			}
		}
		logger.info("SMS from [{}] to [{}]: {}", name, receiver, content);
		return new SendMesResponse(count);
	}
}
