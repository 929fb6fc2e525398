package com.brivolor.email;

import com.brivolor.data.TimestampValue;

import java.io.Serializable;

/**
 * 
 * Simple class to hold the information about a particular email. Self-contained
 * and ready for serialization.
 */
public final class Email implements Serializable {
	static final long serialVersionUID = -1739123748606098901L;
	private String subject = null;
	private String messageBody = null;
	private String from = null;
	private String[] to = null;
	private String[] blindCC = null;
	private String[] cc = null;
	private EmailAttachment[] attachments = null;
	private TimestampValue dateSent = null;
	private TimestampValue dateReceived = null;
	private String uid = null;
	private String folder = null;

	public Email() {
	}

	/**
	 * 
	 * @returns The CC values for this object instance.
	 */
	public String[] getCC() {
		return cc;
	}

	public void setCC(String[] values) {
		cc = values;
	}

	/**
	 * 
	 * @returns The Blind CC values for this object instance.
	 */
	public String[] getSendBlindCC() {
		return blindCC;
	}

	public void setSendBlindCC(String[] values) {
		blindCC = values;
	}

	/**
	 * 
	 * @returns The email address that this email is being sent to for this
	 *          object instance.
	 */
	public String[] getSendTo() {
		return to;
	}

	public void setSendTo(String[] values) {
		to = values;
	}

	/**
	 * 
	 * @returns The body of the email.
	 */
	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String value) {
		messageBody = value;
	}

	/**
	 * 
	 * @returns The subject of the email.
	 */
	public String getSubject() {
		return subject;
	}

	public void setSubject(String value) {
		subject = value;
	}

	/**
	 * 
	 * @returns The email address that this email is being sent from.
	 */
	public String getSentFrom() {
		return from;
	}

	public void setSentFrom(String value) {
		from = value;
	}

	/**
	 * 
	 * @returns The attachments of this email.
	 */
	public EmailAttachment[] getAttachments() {
		return attachments;
	}

	public void setAttachments(EmailAttachment[] values) {
		attachments = values;
	}

	/**
	 * 
	 * @returns When the email was sent.
	 */
	public TimestampValue getDateSent() {
		return dateSent;
	}

	public void setDateSent(TimestampValue value) {
		dateSent = value;
	}

	/**
	 * 
	 * @returns The date the email was received.
	 */
	public TimestampValue getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(TimestampValue value) {
		dateReceived = value;
	}

	/**
	 * 
	 * @returns The unique ID of the email on the POP server.
	 */
	public String getUID() {
		return uid;
	}

	public void setUID(String value) {
		uid = value;
	}

	/**
	 * 
	 * @returns The folder the email belongs to.
	 */
	public String getFolder() {
		return folder;
	}

	public void setFolder(String value) {
		folder = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		Email em = this;
		StringBuilder sb = new StringBuilder();
		sb.append("From: ");
		sb.append(em.getSentFrom());
		sb.append("\n");
		sb.append("To: ");
		String[] to = em.getSendTo();
		if (to != null && to.length > 0) {
			for (int i = 0; i < to.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(to[i]);
				sb.append("\n");
			}
		} else {
			sb.append("\n");
		}
		to = em.getCC();
		sb.append("CC: ");
		if (to != null && to.length > 0) {
			for (int i = 0; i < to.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(to[i]);
				sb.append("\n");
			}
		} else {
			sb.append("\n");
		}
		to = em.getSendBlindCC();
		sb.append("BCC: ");
		if (to != null && to.length > 0) {
			for (int i = 0; i < to.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(to[i]);
				sb.append("\n");
			}
		} else {
			sb.append("\n");
		}
		sb.append("Subject: ");
		sb.append(em.getSubject());
		sb.append("\n");
		sb.append("Date/Time Sent: ");
		sb.append(em.getDateSent());
		sb.append("\n");
		sb.append("\n");
		sb.append(em.getMessageBody());
		sb.append("\n");
		return sb.toString();
	}

}
