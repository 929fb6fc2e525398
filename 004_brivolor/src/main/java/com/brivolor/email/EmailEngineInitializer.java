/*
 * Holds the SMTP and POP settings of the email engine, layered on the distributed engine settings
 * as a serializable bean. Both passwords are kept encrypted. Each setter first tries to read its
 * input as an already encrypted value, then encrypts the plain text through EncryptionUtility and
 * stores it as Base64 of a serialized SelfDecrypter. Each password getter reverses this and falls
 * back to the stored string when decryption fails, while the getEncrypted methods return the
 * stored form untouched.
 */
package com.brivolor.email;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.SelfDecrypter;

/**
 * Settings for the email engine.
 */
public class EmailEngineInitializer extends DistributedEngineInitializer {

	static final long serialVersionUID = 4267561145966354393L;
	private String smtpServerName = null;
	private String defaultSubject = null;
	private String defaultMessageBody = null;
	private String defaultFrom = null;
	private String[] defaultTo = null;
	private String[] defaultAttachments = null;
	/**
	 * Turned on by EmailEnginePanel.getInitializer only when an SMTP user name is entered.
	 */
	private boolean smtpAuthentication = false;
	private String smtpAuthenticationUserName = null;
	/**
	 * Holds the Base64 encrypted form written by setSMTPAuthenticationPassword, not the plain
	 * text.
	 */
	private String smtpAuthenticationPassword = null;
	private boolean useTLS = false;
	/**
	 * Defaults to the standard SMTP port 25.
	 */
	private int smtpPort = 25;
	private boolean notifyAfterSend = false;
	private String popServerName = null;
	private String popAuthenticationUserName = null;
	/**
	 * Holds the Base64 encrypted form written by setPOPAuthenticationPassword.
	 */
	private String popAuthenticationPassword = null;
	private String[] popFolders = null;
	private boolean popUseTLS = false;
	private boolean attachRawEmail = true;
	private int popPort = 0;
	private boolean debugMode = false;

	public EmailEngineInitializer() {
	}

	public EmailEngineInitializer(String engineName) {
		super(engineName);
	}

	public String getSMTPServerName() {
		return smtpServerName;
	}

	public void setSMTPServerName(String value) {
		smtpServerName = value;
	}

	public String[] getDefaultSendTo() {
		return defaultTo;
	}

	public void setDefaultSendTo(String[] values) {
		defaultTo = values;
	}

	public String getDefaultMessageBody() {
		return defaultMessageBody;
	}

	public void setDefaultMessageBody(String value) {
		defaultMessageBody = value;
	}

	public String getDefaultSubject() {
		return defaultSubject;
	}

	public void setDefaultSubject(String value) {
		defaultSubject = value;
	}

	public String getDefaultSentFrom() {
		return defaultFrom;
	}

	public void setDefaultSentFrom(String value) {
		defaultFrom = value;
	}

	public String[] getDefaultAttachments() {
		return defaultAttachments;
	}

	public void setDefaultAttachments(String[] values) {
		defaultAttachments = values;
	}

	public boolean getSMTPAuthentication() {
		return smtpAuthentication;
	}

	public void setSMTPAuthentication(boolean value) {
		smtpAuthentication = value;
	}

	public String getSMTPAuthenticationUserName() {
		return smtpAuthenticationUserName;
	}

	public void setSMTPAuthenticationUserName(String value) {
		smtpAuthenticationUserName = value;
	}

	public String getEncryptedSMTPAuthenticationPassword() {
		return smtpAuthenticationPassword;
	}

	/**
	 * Returns the decrypted password, or the stored value as is if it cannot
	 * be decrypted.
	 * 
	 */
	public String getSMTPAuthenticationPassword() {
		// Any decryption error is swallowed, so callers get the decrypted text, or the stored
		// value as it stands when it cannot be read, or null when nothing is set.
		String value = smtpAuthenticationPassword;
		try {
			value = getDecryptedSMTPAuthenticationPassword(value);
		} catch (Throwable t) {
		}
		return value;
	}

	/**
	 * Stores the password in encrypted form.
	 * 
	 */
	public void setSMTPAuthenticationPassword(String value) throws DataResourceException {
		// Decoding the input first lets an already encrypted value be passed in: it is turned back
		// into plain text and encrypted again, while plain text that does not decode comes back
		// unchanged.
		String encpw = getDecryptedSMTPAuthenticationPassword(value);
		String rpw = getSMTPAuthenticationPassword();
		// The result is null only for a null input, so a null password is stored as null and
		// everything else is stored encrypted.
		if (encpw != null) {
			value = getEncryptedPassword(encpw);
		}
		smtpAuthenticationPassword = value;
	}

	private static String getDecryptedSMTPAuthenticationPassword(String value) throws DataResourceException {
		try {
			String encpw = value;
			// Null input yields null, which the setter uses to skip encryption.
			if (encpw == null) {
				return null;
			}
			Object o = null;
			try {
				// Text that is not Base64 of a serialized object, such as a plain password, fails
				// here and is returned as given.
				o = Base64Utility.decodeAsObject(encpw);
			} catch (Throwable t) {
				// not able to decode. return the original.
				return encpw;
			}
			// A decoded object that is not a SelfDecrypter, or that decrypts to something other
			// than a String, falls through to the exception after the try.
			if (o instanceof SelfDecrypter) {
				SelfDecrypter sd = (SelfDecrypter) o;
				Object od = sd.decryptSelfAsObject();
				if (od instanceof String) {
					return (String) od;
				}
			}
		} catch (Throwable t) {
			// Wraps any failure during decryption, keeping the cause.
			throw new DataResourceException("Error trying to read SMTP password: " + t.getMessage(), t);
		}
		throw new DataResourceException("Error trying to read SMTP password.");
	}

	public boolean getUseTLS() {
		return useTLS;
	}

	public void setUseTLS(boolean value) {
		useTLS = value;
	}

	/**
	 * 
	 * Returns a BASE64 encoded, encrypted and self decrypting version of the
	 * "pw" password.
	 * 
	 * @param pw
	 *            Password to encrypt.
	 * @return A BASE64 encoded, encrypted and self decrypting version of the
	 *         "pw" password.
	 */
	private static final String getEncryptedPassword(String pw) throws DataResourceException {
		// The encrypted object is serialized and Base64 encoded so it fits in a String field and
		// can be read back by the matching decrypt method.
		SelfDecrypter sd = EncryptionUtility.encrypt(pw);
		try {
			String val = Base64Utility.encode(sd);
			return val;
		} catch (Throwable t) {
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	public int getSMTPPort() {
		return smtpPort;
	}

	public void setSMTPPort(int value) {
		smtpPort = value;
	}

	public boolean getNotifyAfterSend() {
		return notifyAfterSend;
	}

	public void setNotifyAfterSend(boolean value) {
		notifyAfterSend = value;
	}

	public String getEncryptedPOPAuthenticationPassword() {
		return popAuthenticationPassword;
	}

	public String getPOPServerName() {
		return popServerName;
	}

	public void setPOPServerName(String value) {
		popServerName = value;
	}

	public String getPOPAuthenticationUserName() {
		return popAuthenticationUserName;
	}

	public void setPOPAuthenticationUserName(String value) {
		popAuthenticationUserName = value;
	}

	/**
	 * Returns the decrypted password, or the stored value as is if it cannot
	 * be decrypted.
	 * 
	 */
	public String getPOPAuthenticationPassword() {
		String value = popAuthenticationPassword;
		try {
			// Same fallback as getSMTPAuthenticationPassword, applied to the POP password.
			value = getDecryptedPOPAuthenticationPassword(value);
		} catch (Throwable t) {
		}
		return value;
	}

	/**
	 * Stores the password in encrypted form.
	 * 
	 */
	public void setPOPAuthenticationPassword(String value) throws DataResourceException {
		// Same steps as the SMTP setter: an encrypted input is decrypted and encrypted again,
		// plain text is encrypted, and null is stored as null.
		String encpw = getDecryptedPOPAuthenticationPassword(value);
		String rpw = getPOPAuthenticationPassword();
		if (encpw != null) {
			value = getEncryptedPassword(encpw);
		}
		popAuthenticationPassword = value;
	}

	/**
	 * Mirrors getDecryptedSMTPAuthenticationPassword and differs only in the exception messages.
	 */
	private static String getDecryptedPOPAuthenticationPassword(String value) throws DataResourceException {
		try {
			String encpw = value;
			if (encpw == null) {
				return null;
			}
			Object o = null;
			try {
				o = Base64Utility.decodeAsObject(encpw);
			} catch (Throwable t) {
				// not able to decode. return the original.
				return encpw;
			}
			if (o instanceof SelfDecrypter) {
				SelfDecrypter sd = (SelfDecrypter) o;
				Object od = sd.decryptSelfAsObject();
				if (od instanceof String) {
					return (String) od;
				}
			}
		} catch (Throwable t) {
			throw new DataResourceException("Error trying to read POP password: " + t.getMessage(), t);
		}
		throw new DataResourceException("Error trying to read POP password.");
	}

	public String[] getPOPFolders() {
		return popFolders;
	}

	public void setPOPFolders(String[] value) {
		popFolders = value;
	}

	public boolean getPOPUseTLS() {
		return popUseTLS;
	}

	public void setPOPUseTLS(boolean value) {
		popUseTLS = value;
	}

	public int getPOPPort() {
		return popPort;
	}

	public void setPOPPort(int value) {
		popPort = value;
	}

	/**
	 * Defines if a byte-for-byte copy of the email message should be included
	 * as an attachment.
	 * 
	 */
	public boolean getAttachRawEmail() {
		return attachRawEmail;
	}

	/**
	 * Defines if a byte-for-byte copy of the email message should be included
	 * as an attachment.
	 * 
	 */
	public void setAttachRawEmail(boolean value) {
		attachRawEmail = value;
	}

	public boolean getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean value) {
		debugMode = value;
	}

}
