/*
 * Holds the SMTP settings and, per alert, the subject and content. The connection fields have only
 * getters; subject and content have setters for each message. valid checks the settings before
 * use.
 */
package com.pelbevia.dip.mng.moni.alert.mail;

import com.pelbevia.dip.mng.moni.alert.AlertException;

/**
 * SMTP settings of the mail alerter, read from its report_conf JSON, e.g.
 * {"mailServerHost":"127.0.0.1","mailServerPort":"25","validate":false,
 *  "fromAddress":"dxp@localhost","toAddress":"a@localhost,b@localhost"}
 * with userName and password when validate (SMTP authentication) is true.
 */
public class MailSenderInfo {

	private String mailServerHost;
	/**
	 * Stays "25" unless the configuration supplies a port.
	 */
	private String mailServerPort = "25";
	private boolean validate = false;
	private String userName;
	private String password;
	private String fromAddress;
	/** one or more addresses, comma separated */
	private String toAddress;
	private String subject;
	private String content;

	/**
	 * Checks in order: server host and port, then from and to addresses, then the user when
	 * authentication is on. The first failing check throws. The password is never checked.
	 */
	public void valid() throws AlertException {
		if (isEmpty(mailServerHost) || isEmpty(mailServerPort)) {
			throw new AlertException("mail server host and port must be set.");
		}
		if (isEmpty(fromAddress) || isEmpty(toAddress)) {
			throw new AlertException("mail from and to addresses must be set.");
		}
		// A user is required only when validate is true; with validate false a blank user passes.
		if (validate && isEmpty(userName)) {
			throw new AlertException("mail user must be set when validate is true.");
		}
	}

	/**
	 * Null, "" and whitespace-only strings such as "  " all count as empty.
	 */
	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public String getMailServerHost() {
		return mailServerHost;
	}

	public String getMailServerPort() {
		return mailServerPort;
	}

	public boolean isValidate() {
		return validate;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
