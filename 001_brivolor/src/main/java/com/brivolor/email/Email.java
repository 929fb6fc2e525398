/*
 * Holds one message's headers, body, attachments, timestamps, identifier and folder as plain
 * fields behind accessors, and renders a readable header-and-body text in toString. The class is
 * Serializable, and every field except the decoded body is written with it.
 */
package com.brivolor.email;

import com.brivolor.data.TimestampValue;

import java.io.Serializable;

public final class Email implements Serializable 
{
	/**
	 * Kept fixed so that serialized emails stay readable after this class is recompiled; changing
	 * it makes earlier serialized copies fail to deserialize.
	 */
	static final long serialVersionUID = -1739123748606098901L;
	private String subject=null;
	private String messageBody=null;
    /**
     * Transient, so it is not serialized and reads back as null after deserialization, while the
     * raw messageBody survives.
     */
    private transient String decodedMessageBody=null;
	private String from=null;
	/**
	 * The recipient arrays are stored and returned as the same reference, so a caller that changes
	 * an array it passed in or got back changes this email.
	 */
	private String[] to=null;
	private String[] blindCC=null;
	private String[] cc=null;
	private EmailAttachment[] attachments=null;
	private TimestampValue dateSent=null;
	private TimestampValue dateReceived=null;
	private String uid=null;
	private String folder=null;
	public String[] getCC()
	{
		return cc;
	}
	public void setCC(String[] values)
	{
		cc=values;
	}
	public String[]getSendBlindCC()
	{
		return blindCC;
	}
	public void setSendBlindCC(String[] values)
	{
		blindCC=values;
	}
	public String[] getSendTo()
	{
		return to;
	}
	public void setSendTo(String[] values)
	{
		to=values;
	}
	public String getMessageBody()
	{
		return messageBody;
	}
	public void setMessageBody(String value)
	{
		messageBody=value;
	}
    public String getDecodedMessageBody()
    {
        return decodedMessageBody;
    }
    public void setDecodedMessageBody(String value)
    {
        decodedMessageBody=value;
    }
	public String getSubject()
	{
		return subject;
	}
	public void setSubject(String value)
	{
		subject=value;
	}
	public String getSentFrom()
	{
		return from;
	}
	public void setSentFrom(String value)
	{
		from=value;
	}
	public EmailAttachment[] getAttachments()
	{
		return attachments;
	}
	public void setAttachments(EmailAttachment[] values)
	{
		attachments=values;
	}
	public TimestampValue getDateSent()
	{
		return dateSent;
	}
	public void setDateSent(TimestampValue value)
	{
		dateSent=value;
	}
	public TimestampValue getDateReceived()
	{
		return dateReceived;
	}
	public void setDateReceived(TimestampValue value)
	{
		dateReceived=value;
	}
	public String getUID()
	{
		return uid;
	}
	public void setUID(String value)
	{
		uid=value;
	}
	public String getFolder()
	{
		return folder;
	}
	public void setFolder(String value)
	{
		folder=value;
	}
    /**
     * Builds From, To, CC and BCC lines, then Subject and sent-date lines, a blank line and then
     * the raw message body. A null scalar field prints as the text null.
     */
    public String toString()
    {
        Email em=this;
        StringBuilder sb=new StringBuilder();
        sb.append("From: ");
        sb.append(em.getSentFrom());
        sb.append("\n");
        sb.append("To: ");
        String[] to=em.getSendTo();
        // Each address is followed by a newline, and each one after the first is preceded by a
        // comma, so recipients a and b give the lines To: a and ,b. A null or empty array gives
        // just To: and a newline.
        if (to!=null && to.length>0)
        {
            for (int i=0;i<to.length;i++)
            {
                if (i>0)
                {
                    sb.append(",");
                }
                sb.append(to[i]);
                sb.append("\n");
            }
        }
        else
        {
            sb.append("\n");
        }
        // The to variable is reused for the CC list and then the BCC list, which follow the same
        // comma-and-newline rule.
        to=em.getCC();
        sb.append("CC: ");
        if (to!=null && to.length>0)
        {
            for (int i=0;i<to.length;i++)
            {
                if (i>0)
                {
                    sb.append(",");
                }
                sb.append(to[i]);
                sb.append("\n");
            }
        }
        else
        {
            sb.append("\n");
        }
        to=em.getSendBlindCC();
        sb.append("BCC: ");
        if (to!=null && to.length>0)
        {
            for (int i=0;i<to.length;i++)
            {
                if (i>0)
                {
                    sb.append(",");
                }
                sb.append(to[i]);
                sb.append("\n");
            }
        }
        else
        {
            sb.append("\n");
        }
        sb.append("Subject: ");
        sb.append(em.getSubject());
        sb.append("\n");
        sb.append("Date/Time Sent: ");
        sb.append(em.getDateSent());
        sb.append("\n\n");
        sb.append(em.getMessageBody());
        sb.append("\n"); 
        return sb.toString();
    }
}
