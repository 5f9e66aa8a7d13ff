/*
 * Builds and sends one plain-text mail from a MailSenderInfo: SMTP host, port and auth flag go
 * into fresh properties, a session is opened with an authenticator only when validation is on, and
 * the UTF-8 message goes out through Transport.send.
 */
package com.pelbevia.dip.mng.moni.alert.mail;

import com.pelbevia.dip.util.MailAuthenticator;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail through the SMTP server the MailSenderInfo names.
 */
public class SimpleMailSender {

	public static void sendTextMail(MailSenderInfo info) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", info.getMailServerHost());
		props.put("mail.smtp.port", info.getMailServerPort());
		// The flag becomes the text "true" or "false"; when false, auth stays null and the session
		// connects without logging in.
		props.put("mail.smtp.auth", String.valueOf(info.isValidate()));
		MailAuthenticator auth = null;
		if (info.isValidate()) {
			auth = new MailAuthenticator(info.getUserName(), info.getPassword());
		}
		// getInstance, not getDefaultInstance: every alert uses its own settings
		Session session = Session.getInstance(props, auth);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(info.getFromAddress()));
		// InternetAddress.parse reads a comma-separated list, so toAddress may name several
		// recipients.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(info.getToAddress()));
		message.setSubject(info.getSubject(), "UTF-8");
		message.setSentDate(new Date());
		message.setText(info.getContent(), "UTF-8");
		// Transport.send connects, sends and closes in one call; any failure reaches the caller as
		// a MessagingException.
		Transport.send(message);
	}
}
