/*
 * Sends mail through one SMTP host with a fixed login. The constructor stores host and credentials
 * in properties owned by the instance and builds the authenticator. Both sendMail overloads pass
 * the recipient, one address or an array, to sendMail0, which builds a UTF-8 HTML message and
 * sends it through Transport. mailFrom is read on each send, so setMailFrom changes the sender of
 * later mails.
 */
package com.pelbevia.dip.util;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil
{
	// 记录日志
	protected static Logger logger = LoggerFactory.getLogger(MailUtil.class);

	private MailAuthenticator mailAuth;
	/**
	 * SMTP settings owned by this MailUtil instance only.
	 */
	private Properties props = new Properties();
	private String mailFrom;
	
	public MailUtil(String host, String username, String password, String mailFrom)
	{
		this.props.put("mail.smtp.host", host);
		// Authentication is always on; the same username and password also go to the
		// authenticator.
		this.props.put("mail.smtp.auth", "true");
		this.props.put("mail.smtp.user", username);
		this.props.put("mail.smtp.password", password);
		
		this.mailFrom = mailFrom;
		this.mailAuth = new MailAuthenticator(username, password);
	}
	
	public void sendMail(String mailTo, String subject, String content) throws MessagingException
	{
		sendMail0(mailTo, subject, content);
	}

	public void sendMail(String[] mailTo, String subject, String content) throws MessagingException
	{
		sendMail0(mailTo, subject, content);
	}


	private void sendMail0(Object mailTo, String subject, String content) throws MessagingException
	{
		try
		{
			// getInstance creates a session from this instance's own settings.
			Session session = Session.getInstance(this.props, this.mailAuth);
			// The SMTP exchange is printed to the console on every send.
			session.setDebug(true);
			MimeMessage mailMessage = new MimeMessage(session);

			// Builds a multipart UTF-8 message. setText(content, true) sends the body as HTML.
			MimeMessageHelper messageHelper = new MimeMessageHelper(mailMessage, true, "utf-8");
			messageHelper.setFrom(this.mailFrom);

			// Chooses the branch by runtime type; a null address matches neither branch and ends
			// in IllegalArgumentException, which the catch below does not intercept.
			if (mailTo instanceof String[])
			{
				messageHelper.setTo((String[]) mailTo);
			}
			else if (mailTo instanceof String)
			{
				messageHelper.setTo((String) mailTo);
			}
			else
			{
				throw new IllegalArgumentException("illegal email address");
			}

			messageHelper.setSubject(subject);
			messageHelper.setText(content, true);

			// Updates the message headers from the content set above before sending.
			mailMessage.saveChanges();

			Transport.send(mailMessage);

		}
		catch (MessagingException e)
		{
			// Only the message text is logged; the MessagingException itself is passed to the
			// caller.
			logger.error("Send mail error：\n" + e.getMessage());
			throw e;
		}
	}

	public String getMailFrom()
	{
		return mailFrom;
	}

	public void setMailFrom(String mailFrom)
	{
		this.mailFrom = mailFrom;
	}
}
