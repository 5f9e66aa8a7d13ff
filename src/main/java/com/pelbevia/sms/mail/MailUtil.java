/*
 * Sends one HTML alarm email per call for an AlarmWork, taking mail server, port, sender,
 * recipients and SMTP account from its AlarmConf. Each call reconfigures the single static
 * JavaMailSenderImpl with host, port, properties and a new authenticated Session, then sends, so
 * all calls share that sender's settings. splitMailAddress turns the comma-separated recipient
 * field into the address array MimeMessageHelper needs.
 */
package com.pelbevia.sms.mail;

import com.pelbevia.dip.beans.AlarmConf;
import com.pelbevia.sms.AlarmWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil {

	private static Logger logger = LoggerFactory.getLogger(MailUtil.class);

	/**
	 * Shared by every call; sendEmail overwrites its host, port, properties and session before
	 * each send, so settings from an earlier alarm never carry over.
	 */
	public static JavaMailSenderImpl mailSender = new JavaMailSenderImpl();

	public static String subject = "DXP邮件告警";
	public static boolean isAuth = false;

	private static String[] splitMailAddress(String mails) {
		String[] ps = mails.split(",");
		List<String> mailList = new ArrayList<String>();
		for (String s : ps) {
			if (StringUtils.isNotBlank(s)) {
				mailList.add(s.trim());
			}
		}
		return mailList.toArray(new String[mailList.size()]);
	}

	/**
	 * 描述：发送邮件
	 */
	public static void sendEmail(AlarmWork work) throws Exception {

		// Any failure, including a bad port or address, is logged here and rethrown to the
		// caller.
		try {
			AlarmConf conf = work.getAlarmConf();
			mailSender.setHost(conf.getPopOrUrl());
			// The port is kept as text in the configuration, so it is parsed here before the
			// sender is used.
			mailSender.setPort(Integer.parseInt(conf.getPort()));

			MimeMessage mailMessage = mailSender.createMimeMessage();
			// true puts the helper in multipart mode, and GBK is the charset used for the subject
			// and the HTML body.
			MimeMessageHelper messageHelper = new MimeMessageHelper(mailMessage,
					true, "GBK");

			messageHelper.setTo(splitMailAddress(conf.getToEmailOrPhone()));
			messageHelper.setFrom(conf.getFormEmail());
			// Uses the alarm configuration's name as the subscription name.
			messageHelper.setSubject("DXP邮件告警来自订阅名称为【" + conf.getName() + "】");

			StringBuffer sb = new StringBuffer();
			sb.append("<html><head></head><body>");

			sb.append("<h1>【" + conf.getName() + "】监控告警信息如下:" + "</h1>");

			// Each alarm line is appended as raw HTML followed by a line break, so markup inside a
			// line is rendered, not escaped.
			for (String s : work.getAlarmContents()) {
				sb.append(s);
				sb.append("<br>");
			}
			sb.append("</body></html>");

			messageHelper.setText(sb.toString(), true);

			Properties prop = new Properties();
			prop.put("mail.smtp.auth", "true");
			prop.put("mail.smtp.timeout", "25000");

			MailAuthenticator mailAuth = new MailAuthenticator(
					conf.getAccount(), conf.getPwd());

			// A fresh Session per call binds this alarm's own account and password through
			// MailAuthenticator instead of reusing the last alarm's credentials.
			Session session = Session.getInstance(prop, mailAuth);

			mailSender.setJavaMailProperties(prop);
			// Setting the session last means the send below uses these properties and this
			// authenticator, not whatever the shared sender held before.
			mailSender.setSession(session);

			mailSender.send(mailMessage);

			logger.info("邮件发送成功..");

		} catch (Exception ex) {
			logger.error("邮件发送失败..", ex);
			throw ex;
		}
	}
}
