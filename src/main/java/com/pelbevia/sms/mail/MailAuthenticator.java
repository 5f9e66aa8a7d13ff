/*
 * Hands a JavaMail session the account name and password given at construction whenever that
 * session asks for credentials, which MailUtil uses for SMTP login.
 */
package com.pelbevia.sms.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator{
	private String strUser;
	private String strPwd;

	public MailAuthenticator(String user, String password) {
		this.strUser = user;
		this.strPwd = password;
	}

	@Override
    protected PasswordAuthentication getPasswordAuthentication(){
    	return new PasswordAuthentication(strUser, strPwd);
    }
}
