/*
 * Supplies a fixed SMTP user name and password to javax.mail whenever a session asks for
 * authentication.
 */
package com.pelbevia.dip.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * <p>
 * Description:该类主要功能：SMTP认证
 * </p>
 */
public class MailAuthenticator extends Authenticator
{
	private String strUser;
	private String strPwd;

	public MailAuthenticator(String user, String password)
	{
		this.strUser = user;
		this.strPwd = password;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		// A new PasswordAuthentication is built from the stored pair on each request.
		return new PasswordAuthentication(strUser, strPwd);
	}
}
