/*
 * Holds the settings an email engine needs to send over SMTP and read over POP and IMAP: servers,
 * ports, TLS flags, folders, defaults for outgoing messages and three account passwords. Most
 * members are plain accessors. The three password setters keep each password as a serialized
 * SelfDecrypter encoded as Base64, and the matching getters decode and decrypt that text back to
 * plain text. Each protocol has its own private decrypt helper, and all three share
 * getEncryptedPassword. Every password setter calls its decrypt helper first, so that it can tell
 * plain text from an already encrypted value.
 */
package com.brivolor.email;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.SelfDecrypter;

public class EmailEngineInitializer extends DistributedEngineInitializer
{
    static final long serialVersionUID = 4267561145966354393L;
	private String smtpServerName=null;
	private String defaultSubject=null;
	private String defaultMessageBody=null;
	private String defaultFrom=null;
	private String[] defaultTo=null;
	private String[] defaultAttachments=null;
	private String defaultMailProtocol=null;
	private boolean smtpAuthentication=false;
	private String smtpAuthenticationUserName=null;
	/**
	 * Holds either null or the Base64 text of a serialized SelfDecrypter as accepted by
	 * setSMTPAuthenticationPassword; the plain password is produced only on demand by the getter.
	 */
	private String smtpAuthenticationPassword=null;
	private boolean useTLS=false;
	/**
	 * Defaults to 25, the standard SMTP port, while popPort and imapPort default to 0.
	 */
	private int smtpPort=25;
	private boolean notifyAfterSend=false;
	private String popServerName=null;
	private String popAuthenticationUserName=null;
	private String popAuthenticationPassword=null;
	private String[] popFolders=null;
	private boolean popUseTLS=false;
	private int popPort=0;
	private String imapServerName=null;
	private String imapAuthenticationUserName=null;
	private String imapAuthenticationPassword=null;
	private String[] imapFolders=null;
	private boolean imapUseTLS=false;
	private int imapPort=0;
	private boolean attachRawEmail=true;
	private boolean debugMode=false;
	/**
	 * Defaults to true, like attachRawEmail. Both are only stored and returned here, and their
	 * effect lies with the code that reads this initializer.
	 */
	private boolean ignoreBase64DecodeErrors=true;
	public EmailEngineInitializer()
	{
		super();
	}
	public EmailEngineInitializer(String engineName)
	{
		super(engineName);
	}	
	public String getSMTPServerName()
	{
		return smtpServerName;
	}
	public void setSMTPServerName(String value)
	{
		smtpServerName=value;
	}
	public String[] getDefaultSendTo()
	{
		return defaultTo;
	}
	public void setDefaultSendTo(String[] values)
	{
		defaultTo=values;
	}
	
	public String getDefaultMailProtocol()
	{
		return defaultMailProtocol;
	}
	public void setDefaultMailProtocol(String value)
	{
		defaultMailProtocol=value;
	}
	public String getDefaultMessageBody()
	{
		return defaultMessageBody;
	}
	public void setDefaultMessageBody(String value)
	{
		defaultMessageBody=value;
	}
	public String getDefaultSubject()
	{
		return defaultSubject;
	}
	public void setDefaultSubject(String value)
	{
		defaultSubject=value;
	}
	public String getDefaultSentFrom()
	{
		return defaultFrom;
	}
	public void setDefaultSentFrom(String value)
	{
		defaultFrom=value;
	}
	public String[] getDefaultAttachments()
	{
		return defaultAttachments;
	}
	public void setDefaultAttachments(String[] values)
	{
		defaultAttachments=values;
	}
	public boolean getSMTPAuthentication()
	{
		return smtpAuthentication;
	}
	public void setSMTPAuthentication(boolean value)
	{
		smtpAuthentication=value;
	}
	public String getSMTPAuthenticationUserName()
	{
		return smtpAuthenticationUserName;
	}
	public void setSMTPAuthenticationUserName(String value)
	{
		smtpAuthenticationUserName=value;
	}
	
	/* (non-Javadoc)
	 * Gets the SMTP Authentication encrypted password
	 * @return	The stored SMTP Authentication Password 
	 */
	public String getEncryptedSMTPAuthenticationPassword()
	{
	   // Returns the stored Base64 form unchanged. That text can be passed back to
	   // setSMTPAuthenticationPassword without being encrypted a second time.
	   return smtpAuthenticationPassword;
	}
	public String getSMTPAuthenticationPassword()
	{
	    String value=smtpAuthenticationPassword;
        try
	    {
	        // Any failure while decoding or decrypting is swallowed and the stored text is
	        // returned as is, so this getter never throws but may hand back the encrypted form.
	        value=getDecryptedSMTPAuthenticationPassword(value);
	    }
	    catch (Throwable e) {}
	    return value;
	}    
    /** Sets an SMTP Authentication Password
     * @param	value	The SMTP Authentication Password
	 * @throws  DataResourceException 
     **/
	public void setSMTPAuthenticationPassword(String value) throws DataResourceException
	{
	    // The helper returns its input unchanged when the input is not a Base64 serialized object,
	    // and that is how plain text is recognized here.
	    String encpw=getDecryptedSMTPAuthenticationPassword(value);
		String rpw=this.getSMTPAuthenticationPassword();
		if (encpw!=null)
		{
			// Only a plain password, one that came back equal to its input, is encrypted. A value
			// that already decrypts to a different string is stored as given, so an encrypted
			// value is not wrapped twice. A null value stores null, and an unreadable value throws
			// before the field changes.
			if (encpw.equals(value))
			{
				value=getEncryptedPassword(encpw);
			}
		}
		smtpAuthenticationPassword=value;
	}
    /** Gets an SMTP Authentication Password
     * @param	value	The SMTP Authentication Password
	 * @throws  DataResourceException 
     **/
	private static String getDecryptedSMTPAuthenticationPassword(String value) throws DataResourceException
	{
	    // Tries to Base64-decode and deserialize the value. If that fails, the value is taken as
	    // plain text and returned. If it yields a SelfDecrypter whose content is a String, that
	    // string is returned. Any other object falls through to the final throw.
	    try
	    {
	        String encpw=value;
			if (encpw!=null)
			{
	            Object o=null;
	            try
	            {
	                o=Base64Utility.decodeAsObject(encpw);
	            }
	            catch (Throwable t)
	            {
	                // assume that it is a regular string.
	                return encpw;
	            }
	            if (o instanceof SelfDecrypter)
	            {
	                SelfDecrypter sd=(SelfDecrypter)o;
	                Object od=sd.decryptSelfAsObject();
	                if (od instanceof String)
	                {
	                    return (String)od;
	                }
	            }
			}
			else
			{
				return null;
			}
		}
	    catch (Throwable t)
	    {
	       // Errors raised while decrypting are wrapped here with their cause, whereas errors
	       // raised while decoding were already turned into a plain-text return above.
	       throw new DataResourceException("Error trying to read SMTP password: " + t.getMessage(),t);
	    }
        // Reached when the decoded object is not a SelfDecrypter or decrypts to something other
        // than a String. The setters pass this exception on, while the getter hides it.
        throw new DataResourceException("Error trying to read SMTP password.");
	}
    public boolean getUseTLS()
	{
		return useTLS;
	}
	public void setUseTLS(boolean value)
	{
		useTLS=value;
	}
    /**
     * Encrypts the password into a SelfDecrypter, then serializes and Base64-encodes it into
     * storable text, which is exactly what the decrypt helpers undo. A failure while encoding
     * becomes a DataResourceException.
     */
    private static final String getEncryptedPassword(String pw) throws DataResourceException
    {
        SelfDecrypter sd=EncryptionUtility.encrypt(pw);
        try
        {
            String val=Base64Utility.encode(sd);
            return val;
        }
        catch (Throwable t)
        {
        	throw new DataResourceException(t.getMessage(),t);
        }
    }	
	public int getSMTPPort()
	{
		return smtpPort;
	}
	public void setSMTPPort(int value)
	{
		smtpPort=value;
	}
	public boolean getNotifyAfterSend()
	{
		return notifyAfterSend;
	}
	public void setNotifyAfterSend(boolean value)
	{
		notifyAfterSend=value;
	}
	/* (non-Javadoc)
	 * Gets the POP Server encrypted password
	 * @return	The stored POP Server Password 
	 */
	public String getEncryptedPOPAuthenticationPassword()
	{
	   return popAuthenticationPassword;
	}
	public String getPOPServerName()
	{
		return popServerName;
	}
	public void setPOPServerName(String value)
	{
		popServerName=value;
	}
	public String getPOPAuthenticationUserName()
	{
		return popAuthenticationUserName;
	}
	public void setPOPAuthenticationUserName(String value)
	{
		popAuthenticationUserName=value;
	}
    /**
     * Same decrypt-or-fall-back rule as the SMTP getter: any error leaves the stored text as the
     * result.
     */
    public String getPOPAuthenticationPassword()
    {
        String value=popAuthenticationPassword;
        try
        {
            value=getDecryptedPOPAuthenticationPassword(value);
        }
        catch (Throwable e) {}
        return value;
    }
    /**
     * Works like the SMTP setter: plain text is encrypted, an already encrypted value is kept as
     * given and null stays null.
     */
    public void setPOPAuthenticationPassword(String value) throws DataResourceException
    {
        String encpw=getDecryptedPOPAuthenticationPassword(value);
        String rpw=this.getPOPAuthenticationPassword();
        if (encpw!=null)
        {
        	if (encpw.equals(value))
		    {
        		value=getEncryptedPassword(encpw);
		    }
        }
        popAuthenticationPassword=value;
    }
    /**
     * Identical to the SMTP helper except for the message text of the exceptions it raises.
     */
    private static String getDecryptedPOPAuthenticationPassword(String value) throws DataResourceException
    {
        try
        {
            String encpw=value;
			if (encpw!=null)
			{
                Object o=null;
                try
                {
                    o=Base64Utility.decodeAsObject(encpw);
                }
                catch (Throwable t)
                {
                    // assume that it is a regular string.
                    return encpw;
                }
                if (o instanceof SelfDecrypter)
                {
                    SelfDecrypter sd=(SelfDecrypter)o;
                    Object od=sd.decryptSelfAsObject();
                    if (od instanceof String)
                    {
                        return (String)od;
                    }
                }
			}
			else
			{
				return null;
			}
        }
        catch (Throwable t)
        {
        	throw new DataResourceException("Error trying to read POP password: " + t.getMessage(),t);
        }
        throw new DataResourceException("Error trying to read POP password.");
    }
	public String[] getPOPFolders()
	{
		return popFolders;
	}
	public void setPOPFolders(String[] value)
	{
		popFolders=value;
	}
	public boolean getPOPUseTLS()
	{
		return popUseTLS;
	}
	public void setPOPUseTLS(boolean value)
	{
		popUseTLS=value;
	}
	public int getPOPPort()
	{
		return popPort;
	}
	public void setPOPPort(int value)
	{
		popPort=value;
	}
	
	/* (non-Javadoc)
	 * Gets the IMAP Server encrypted password
	 * @return	The stored IMAP Server Password 
	 */
	public String getEncryptedIMAPAuthenticationPassword()
	{
	   return imapAuthenticationPassword;
	}
	public String getIMAPServerName()
	{
		return imapServerName;
	}
	public void setIMAPServerName(String value)
	{
		imapServerName=value;
	}
	public String getIMAPAuthenticationUserName()
	{
		return imapAuthenticationUserName;
	}
	public void setIMAPAuthenticationUserName(String value)
	{
		imapAuthenticationUserName=value;
	}
    /**
     * Same decrypt-or-fall-back rule as the SMTP and POP getters, so it never throws.
     */
    public String getIMAPAuthenticationPassword()
    {
        String value=imapAuthenticationPassword;
        try
        {
            value=getDecryptedIMAPAuthenticationPassword(value);
        }
        catch (Throwable e) {}
        return value;
    }
    /**
     * Plain text is encrypted before storing, and an already encrypted value is stored unchanged.
     */
    public void setIMAPAuthenticationPassword(String value) throws DataResourceException
    {
    	
        String encpw=getDecryptedIMAPAuthenticationPassword(value);
        String rpw=this.getIMAPAuthenticationPassword();
        if (encpw!=null)
        {
        	if (encpw.equals(value))
		    {
        		value=getEncryptedPassword(encpw);
		    }
        }
        imapAuthenticationPassword=value;
    }
    /**
     * Same decode, deserialize and decrypt steps as the SMTP helper, with IMAP in its error
     * messages.
     */
    private static String getDecryptedIMAPAuthenticationPassword(String value) throws DataResourceException
    {
        try
        {
            String encpw=value;
			if (encpw!=null)
			{
                Object o=null;
                try
                {
                    o=Base64Utility.decodeAsObject(encpw);
                }
                catch (Throwable t)
                {
                    // assume that it is a regular string.
                    return encpw;
                }
                if (o instanceof SelfDecrypter)
                {
                    SelfDecrypter sd=(SelfDecrypter)o;
                    Object od=sd.decryptSelfAsObject();
                    if (od instanceof String)
                    {
                        return (String)od;
                    }
                }
			}
			else
			{
				return null;
			}
        }
        catch (Throwable t)
        {
        	throw new DataResourceException("Error trying to read IMAP password: " + t.getMessage(),t);
        }
        throw new DataResourceException("Error trying to read IMAP password.");
    }
	public String[] getIMAPFolders()
	{
		return imapFolders;
	}
	public void setIMAPFolders(String[] value)
	{
		imapFolders=value;
	}
	public boolean getIMAPUseTLS()
	{
		return imapUseTLS;
	}
	public void setIMAPUseTLS(boolean value)
	{
		imapUseTLS=value;
	}
	public int getIMAPPort()
	{
		return imapPort;
	}
	public void setIMAPPort(int value)
	{
		imapPort=value;
	}
	public boolean getIgnoreBase64DecodeErrors()
	{
		return ignoreBase64DecodeErrors;
	}
	public void setIgnoreBase64DecodeErrors(boolean value)
	{
		ignoreBase64DecodeErrors=value;
	}		
	public boolean getAttachRawEmail()
	{
		return attachRawEmail;
	}
	public void setAttachRawEmail(boolean value)
	{
		attachRawEmail=value;
	}
	public boolean getDebugMode()
	{
		return debugMode;
	}
	public void setDebugMode(boolean value)
	{
		debugMode=value;
	}
}
