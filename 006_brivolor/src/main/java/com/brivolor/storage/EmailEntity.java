/*
 * A plain serializable bean holding an email engine name, a sender, subject, body, three recipient
 * lists and an attach flag; each getter returns exactly what its setter stored.
 */
package com.brivolor.storage;

import java.io.Serializable;

/**
 * Holds information on an email engine JavaBean so it can be persisted.
 */
public class EmailEntity
implements Serializable
{

	/* fields */
	private String emailEngineName = null;
	/**
	 * All string fields start null, and nothing here checks them or supplies defaults.
	 */
	private String from = null;
	private String subject = null;
	private String message = null;
	/**
	 * The recipient arrays are stored and returned by reference, so changes made to an array after
	 * setTo, setCC or setBCC show up here too.
	 */
	private String[] to = null;
	private String[] cc = null;
	private String[] bcc = null;
	private boolean attachFileBytes = false;
	
	
	/* methods */
	public String getEmailEngineName() { return emailEngineName; }
	public void setEmailEngineName(String value){ emailEngineName = value; }
	
	public String getFrom() { return from; }
	public void setFrom(String value){ from = value; }
	
	public String getSubject() { return subject; }
	public void setSubject(String value){ subject = value; }
	
	public String getMessage() { return message; }
	public void setMessage(String value){ message = value; }
	
	public String[] getTo() { return to; }
	public void setTo(String[] values){ to = values; }
	
	public String[] getCC() { return cc; }
	public void setCC(String[] values){ cc = values; }
	
	public String[] getBCC() { return bcc; }
	public void setBCC(String[] values){ bcc = values; }
	
	public boolean getAttachFileBytes(){ return attachFileBytes; }
	public void setAttachFileBytes(boolean value){ attachFileBytes = value; }




}
