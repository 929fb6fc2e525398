/*
 * Supplies one fixed user name and password to JavaMail whenever a mail session asks for
 * credentials through getPasswordAuthentication.
 */
package com.brivolor.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator {
	private String userName = null;
	private String password = null;

	public MailAuthenticator(String un, String pw) {
		userName  = un;
		password  = pw;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.mail.Authenticator#getPasswordAuthentication()
	 */
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}
}
