/*
 * Sends, receives, forwards and deletes email for an engine whose settings live in an
 * EmailEngineInitializer reached through getProperties(); the accessors below cast that object and
 * delegate to it. Outgoing mail is built either from an Email value, with attachments staged as
 * temporary files, or from a ready JavaMail Message, and is pushed through an SMTP Transport while
 * the engine's own monitor is held. Incoming mail is read over POP3 or IMAP by a worker thread,
 * guarded by a watchdog thread and the criticalSection lock, and each Message is turned into an
 * Email by readMailMessage. Messages are identified by a UID string built from the folder UID and
 * the sent time, and deleteMail and the skip list of readMail both depend on that same format.
 */
package com.brivolor.email;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.FileDataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public class EmailEngine extends DistributedEngine
{

	/**
	 * Lock held for the whole of a mailbox read in the private readMail, so only one read per
	 * engine instance talks to the server at a time. Senders lock on the engine itself instead, so
	 * a send and a read can run at the same time.
	 */
	private Object criticalSection = new Object();

	/**
	 * Constructor.
	 */
    public EmailEngine()
    {
    	// Used by getStaticInitializer and getStaticInitializerString to get a throwaway instance
    	// whose only job is producing the default initializer.
    	super();
    }



    /**
     * Constructor.
     */
    public EmailEngine(String name)
    throws InitializeException
    {
    	super(name);
    }

    /**
     * Constructor.
     * 
     */
    public EmailEngine(String name, String xmlString)
    throws InitializeException
    {
    	super(name, xmlString);
    }



    /**
     * Constructor.
     */
    public EmailEngine(String name, DistributedEngineInitializer dei)
    throws InitializeException
    {
    	// Whatever initializer an engine ends up with must be an EmailEngineInitializer, because
    	// every accessor and initializeCallback cast getProperties() to that type.
    	super(name, dei);
    }

	/**
	 * Runs during initialization to repair stored passwords. When the encrypted form of a password
	 * equals what the plain getter returns, the setter is called with that value so it is stored
	 * again. The properties are saved once at the end if SMTP, POP or both needed it; IMAP
	 * passwords are not checked here. Any DataResourceException from setting or saving aborts
	 * initialization as an InitializeException.
	 */
	protected void initializeCallback()
			throws InitializeException
	{
		EmailEngineInitializer ei = (EmailEngineInitializer)getProperties();
		String enc = ei.getEncryptedSMTPAuthenticationPassword();
		String enc2 = ei.getSMTPAuthenticationPassword();
		// Set by either branch so that saveProperties runs at most once, even when both passwords
		// are rewritten.
		boolean save = false;
		if (enc != null && enc.equals(enc2))
		{
			//the stored value was not decrypted, so set it again
			try
			{
				ei.setSMTPAuthenticationPassword(enc);
				save = true;
			}
			catch (DataResourceException dre)
			{
				throw new InitializeException (dre.getMessage(), dre);
			}
		}
		enc = ei.getEncryptedPOPAuthenticationPassword();
		enc2 = ei.getPOPAuthenticationPassword();
		if (enc != null && enc.equals(enc2))
		{
			//the stored value was not decrypted, so set it again
			try
			{
				ei.setPOPAuthenticationPassword(enc);
				save = true;
			}
			catch (DataResourceException dre)
			{
				throw new InitializeException (dre.getMessage(), dre);
			}
		}
		if (save)
		{
			try
			{
				saveProperties();
			}
			catch (DataResourceException dre)
			{
				throw new InitializeException (dre.getMessage(), dre);
			}
		}
	}

	/**
	 * Defaults for a newly created engine: the network engine name is a constant, and the GUI
	 * class name comes from EmailEnginePanel, the same panel showPropertiesDialog opens.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) 
	throws InitializeException
	{
		EmailEngineInitializer nei = new EmailEngineInitializer(name);
		nei.setNetworkEngineName("Network Engine");
		nei.setGUIClassName(EmailEnginePanel.class.toString());
		return nei;
	}






	/**
	 * Host used by sendEmail(Email) and sendEmail(Message) when no server is passed in.
	 */
	public void setSMTPServerName(String value) 
	{
		((EmailEngineInitializer)getProperties()).setSMTPServerName(value);
	}

	public String getSMTPServerName() 
	{
		return ((EmailEngineInitializer)getProperties()).getSMTPServerName();
	}

	/**
	 * Host that readMail and deleteMail connect to whenever the default protocol is anything other
	 * than imap.
	 */
	public void setPOPServerName(String value) 
	{
		((EmailEngineInitializer)getProperties()).setPOPServerName(value);
	}

	public String getPOPServerName() 
	{
		return ((EmailEngineInitializer)getProperties()).getPOPServerName();
	}

	/**
	 * Host used only when getDefaultMailProtocol() equals imap, ignoring case.
	 */
	public void setIMAPServerName(String value) 
	{
		((EmailEngineInitializer)getProperties()).setIMAPServerName(value);
	}

	public String getIMAPServerName() 
	{
		return ((EmailEngineInitializer)getProperties()).getIMAPServerName();
	}
	
	/**
	 * Recipients for the no-argument sendEmail; sendEmail(Email, String, int) rejects the send
	 * unless the first entry is non-null and contains '@'.
	 */
	public String[] getDefaultSendTo()
	{
		return ((EmailEngineInitializer)getProperties()).getDefaultSendTo();
	}
	
	public void setDefaultSendTo(String[] values)
	{
		((EmailEngineInitializer)getProperties()).setDefaultSendTo(values);
	}
	
	/**
	 * readMail and deleteMail treat only the value imap, in any case, as IMAP; null or any other
	 * value selects POP3.
	 */
	public String getDefaultMailProtocol()
	{
		return ((EmailEngineInitializer)getProperties()).getDefaultMailProtocol();
	}
	
	public void setDefaultMailProtocol(String value)
	{
		((EmailEngineInitializer)getProperties()).setDefaultMailProtocol(value);
	}
	
	/**
	 * Body for the no-argument sendEmail; a null body makes that send fail, because a body is
	 * mandatory.
	 */
	public String getDefaultMessageBody()
	{
		return ((EmailEngineInitializer)getProperties()).getDefaultMessageBody();
	}
	
	public void setDefaultMessageBody(String value)
	{
		((EmailEngineInitializer)getProperties()).setDefaultMessageBody(value);
	}
	
	public String getDefaultSubject()
	{
		return ((EmailEngineInitializer)getProperties()).getDefaultSubject();
	}
	
	public void setDefaultSubject(String value)
	{
		((EmailEngineInitializer)getProperties()).setDefaultSubject(value);
	}
		
	public String getDefaultSentFrom()
	{
		return ((EmailEngineInitializer)getProperties()).getDefaultSentFrom();
	}
	
	public void setDefaultSentFrom(String value)
	{
		((EmailEngineInitializer)getProperties()).setDefaultSentFrom(value);
	}
		
	/**
	 * File paths read whole into attachments by the no-argument sendEmail; each path becomes the
	 * attachment name, and its last component is the name the recipient sees.
	 */
	public String[] getDefaultAttachments()
	{
		return ((EmailEngineInitializer)getProperties()).getDefaultAttachments();
	}
	
	public void setDefaultAttachments(String[] value)
	{
		((EmailEngineInitializer)getProperties()).setDefaultAttachments(value);
	}
	
	/**
	 * When true, sends build an authenticating session, connect with the SMTP user name and
	 * password and honour getUseTLS; when false, the TLS flag is not read.
	 */
	public boolean getSMTPAuthentication()
	{
		return ((EmailEngineInitializer)getProperties()).getSMTPAuthentication();
	}
	
	public void setSMTPAuthentication(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setSMTPAuthentication(value);
	}
	
	public String getSMTPAuthenticationUserName()
	{
		return ((EmailEngineInitializer)getProperties()).getSMTPAuthenticationUserName();
	}
	
	public void setSMTPAuthenticationUserName(String value)
	{
		((EmailEngineInitializer)getProperties()).setSMTPAuthenticationUserName(value);
	}
	
	/**
	 * Returns whatever the initializer yields; initializeCallback compares this value with the
	 * encrypted form to detect a password that was not decrypted.
	 */
	public String getSMTPAuthenticationPassword()
	{
		String enc =  ((EmailEngineInitializer)getProperties()).getSMTPAuthenticationPassword();
		return enc;
	}
	
	/**
	 * Errors from the initializer are logged, not thrown, so the caller gets no exception when the
	 * password cannot be stored; ThreadDeath is rethrown so that stopping a thread still works.
	 */
	public void setSMTPAuthenticationPassword(String value)
	{
		try
		{
			((EmailEngineInitializer)getProperties()).setSMTPAuthenticationPassword(value);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			Engine.log(t);
		}
	}
	
	
	
	
	
	
	public String getPOPAuthenticationUserName()
	{
		return ((EmailEngineInitializer)getProperties()).getPOPAuthenticationUserName();
	}
	
	public void setPOPAuthenticationUserName(String value)
	{
		((EmailEngineInitializer)getProperties()).setPOPAuthenticationUserName(value);
	}
	
	public String getPOPAuthenticationPassword()
	{
		String enc = ((EmailEngineInitializer)getProperties()).getPOPAuthenticationPassword();
		return enc;
	}
	
	/**
	 * Same handling as the SMTP password setter: failures are logged and only ThreadDeath escapes.
	 */
	public void setPOPAuthenticationPassword(String value)
	{
		try
		{
			((EmailEngineInitializer)getProperties()).setPOPAuthenticationPassword(value);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			Engine.log(t);
		}
	}
	
	
	public String getIMAPAuthenticationUserName()
	{
		return ((EmailEngineInitializer)getProperties()).getIMAPAuthenticationUserName();
	}
	
	public void setIMAPAuthenticationUserName(String value)
	{
		((EmailEngineInitializer)getProperties()).setIMAPAuthenticationUserName(value);
	}
	
	public String getIMAPAuthenticationPassword()
	{
		String enc = ((EmailEngineInitializer)getProperties()).getIMAPAuthenticationPassword();
		return enc;
	}
	
	/**
	 * Same handling as the SMTP password setter: failures are logged and only ThreadDeath escapes.
	 */
	public void setIMAPAuthenticationPassword(String value)
	{
		try
		{
			((EmailEngineInitializer)getProperties()).setIMAPAuthenticationPassword(value);
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			Engine.log(t);
		}
	}
	
	
	
	/**
	 * STARTTLS for SMTP; only consulted when SMTP authentication is on.
	 */
	public boolean getUseTLS()
	{
		return ((EmailEngineInitializer)getProperties()).getUseTLS();
	}
	
	public void setUseTLS(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setUseTLS(value);
	}
	
	
	
	
	
	
	
	/**
	 * Values above zero other than 25 become mail.smtp.port in the sending session; 25 leaves the
	 * session on its default port.
	 */
	public int getSMTPPort()
	{
		return ((EmailEngineInitializer)getProperties()).getSMTPPort();
	}
	
	public void setSMTPPort(int value)
	{
		((EmailEngineInitializer)getProperties()).setSMTPPort(value);
	}
	
	
	
	
	
	/**
	 * When true, a successful sendEmail(Email, String, int) shows a dialog naming the attached
	 * files.
	 */
	public boolean getNotifyAfterSend()
	{
		return ((EmailEngineInitializer)getProperties()).getNotifyAfterSend();
	}
	
	public void setNotifyAfterSend(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setNotifyAfterSend(value);
	}
	
	
	
	
	
	
	
	/**
	 * Folder names read over POP3; null or empty means '*', which lists every folder under the
	 * store's default folder.
	 */
	public void setPOPFolders(String[] value)
	{
		((EmailEngineInitializer)getProperties()).setPOPFolders(value);
	}

	public  String[] getPOPFolders()
	{
		return ((EmailEngineInitializer)getProperties()).getPOPFolders();
	}
	
	
	
	
	/**
	 * Turns on the SSL socket factory settings for POP3 in readMail and deleteMail.
	 */
	public boolean getUsePOPTLS()
	{
		return ((EmailEngineInitializer)getProperties()).getPOPUseTLS();
	}
	
	public void setUsePOPTLS(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setPOPUseTLS(value);
	}
	
	
	
	
	
	
	
	/**
	 * Positive values are written to the JVM-wide mail.pop3.port system property before
	 * connecting.
	 */
	public int getPOPPort()
	{
		return ((EmailEngineInitializer)getProperties()).getPOPPort();
	}
	
	public void setPOPPort(int value)
	{
		((EmailEngineInitializer)getProperties()).setPOPPort(value);
	}

	
	
	
	

	/**
	 * When true, readMail leaves out messages that fail with a BASE64 decode error and flags them
	 * deleted instead of reporting them.
	 */
	public boolean getIgnoreBase64DecodeErrors()
	{
		return ((EmailEngineInitializer)getProperties()).getIgnoreBase64DecodeErrors();
	}
	
	public void setIgnoreBase64DecodeErrors(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setIgnoreBase64DecodeErrors(value);
	}

	
	
	

	/**
	 * When true, readMail and readMailFile add the whole message as a raw.eml attachment.
	 */
	public boolean getAttachRawEmail()
	{
		return ((EmailEngineInitializer)getProperties()).getAttachRawEmail();
	}
	
	public void setAttachRawEmail(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setAttachRawEmail(value);
	}
	
	
	/**
	 * Turns on JavaMail session debug output for sends.
	 */
	public boolean getDebugMode()
	{
		return ((EmailEngineInitializer)getProperties()).getDebugMode();
	}	
	public void setDebugMode(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setDebugMode(value);
	}
	
	
	
	
	
	/**
	 * Folder names read over IMAP, with the same '*' default as the POP3 folders.
	 */
	public void setIMAPFolders(String[] value)
	{
		((EmailEngineInitializer)getProperties()).setIMAPFolders(value);
	}
	
	public  String[] getIMAPFolders()
	{
		return ((EmailEngineInitializer)getProperties()).getIMAPFolders();
	}
	
	
	
	
	/**
	 * Selects the imaps store instead of imap for reading and deleting.
	 */
	public boolean getUseIMAPTLS()
	{
		return ((EmailEngineInitializer)getProperties()).getIMAPUseTLS();
	}
	
	public void setUseIMAPTLS(boolean value)
	{
		((EmailEngineInitializer)getProperties()).setIMAPUseTLS(value);
	}
	
	
	
	
	
	

	
	
	/**
	 * Positive values become the JVM-wide mail.imap.port system property.
	 */
	public int getIMAPPort()
	{
		return ((EmailEngineInitializer)getProperties()).getIMAPPort();
	}
	
	public void setIMAPPort(int value)
	{
		((EmailEngineInitializer)getProperties()).setIMAPPort(value);
	}
	
	
    /**
     * Returns the default initializer of this engine encoded as XML.
     */
    public static String getStaticInitializerString()
	{
		// Builds the default initializer from a throwaway engine and encodes it as XML; any
		// BaseException gives null instead of an error.
		try
		{
			EngineInitializer ei = null;
			ei = (new EmailEngine()).getDefaultEngineInitializer();
		    return XMLUtility.encode(ei);
		}
		catch (com.brivolor.exception.BaseException ie)
		{
			return null;
		}
	}

	/**
	 * Counts MX servers for the domain after the first '@' of an address, e.g. a sender name@host
	 * looks up host. An address with no '@', or with '@' as its first character, yields an empty
	 * host and a count of 0 without any lookup. A null sender also gives 0.
	 */
	private static int getMailServerCountFromEmailAddress(String sender)
	throws DataResourceException
	{
		int serverCount = 0;
		try
		{
			String hostName = null;
			if (sender != null)
			{
				StringBuffer sb = new StringBuffer();
				String sub;
				int idx = sender.indexOf("@");
				if (idx > 0)
				{
					sub = sender.substring(idx + 1);
					sb.append(sub);
				}
				hostName = sb.toString();
			}
			if (hostName != null && hostName.length() > 0)
			{
				serverCount = getMailServerCount(hostName);
			}
		}
		catch (DataResourceException dre)
		{
			String m = dre.getMessage();
			// An unknown domain leaves the count at 0, which readMailMessage turns into the
			// '<INVALID FROM>' prefix on the sender.
			if (m != null && m.toLowerCase().indexOf("dns name not found") >= 0)
			{
				//an unknown domain is ignored and counts as no mail server
			}
			else
			{
				// With no message the error cannot be classified, so it is rethrown unchanged.
				if (m == null)
				{
					throw dre;
				}
				else
				{
					// Server failures, timeouts and general DNS errors are treated as passing
					// problems: the error is logged and the count is forced to 1 so the sender is
					// not marked invalid. Any other message is rethrown.
					if (m.toLowerCase().indexOf(
							"DNS server failure".toLowerCase()) >= 0 ||
							m.toLowerCase().indexOf(
									"Receive timed out".toLowerCase()) >= 0 ||
									m.toLowerCase().indexOf(
											"DNS error".toLowerCase()) >= 0)
					{
						DataResourceException newr = new
						DataResourceException("Warning: Could not obtain the mail server count for '" +
								sender + "'.  Continuing...  Detailed error message: " + dre.getMessage(), dre);
						Engine.log(newr);
						//log it, but continue if we have something
						serverCount = 1;
					}
					else
					{
						throw dre;
					}
				}
			}
		}
		return serverCount;
	}

	/**
	 * Get the number of MX mail servers that belong to a particular domain name.
	 * If the domain has no MX record, 1 is returned.  If an error occurs a
	 * DataResourceException is thrown.
	 * @param domainName
	 * @return
	 */
	private static int getMailServerCount(String domainName) throws DataResourceException
	{
		// Looks up the domain's MX records through the JNDI DNS provider selected by the dns: URL.
		// Two MX records give 2; a domain whose answer has no MX attribute gives 1. A naming
		// failure becomes a DataResourceException whose message getMailServerCountFromEmailAddress
		// then inspects.
		try
		{
			InitialDirContext iDirC = new InitialDirContext();
			Attributes attributes = iDirC.getAttributes("dns:/" + domainName,
			      new String[] {"MX"});
			Attribute attributeMX = attributes.get("MX");
			if(attributeMX == null)
			{
			  return 1;
			}
			// Each record's text is split on whitespace into preference and host, e.g. '10 H.'
			// becomes the pair '10' and 'H.'.
			String[][] pvhn =
			        new String[attributeMX.size()][2];
			for(int i = 0; i < attributeMX.size(); i++)
			{
			  pvhn[i] = ("" + attributeMX.get(i)).split("\\s+");
			}
			// Sorted by numeric preference, so the first token of every record must parse as an
			// integer.
			Arrays.sort(pvhn,
			       new Comparator()
			       {
			public int compare(Object o1, Object o2)
			{
			String[] os1 = (String[])o1;
			String[] os2 = (String[])o2;
				return Integer.parseInt(os1[0]) -
					 Integer.parseInt(os2[0]);
			}
			       });
			// Host names lose a trailing dot; the count returned is the number of entries, which
			// sorting and trimming do not change.
			String[] sortedHostNames =
			new String[pvhn.length];
			for(int i = 0; i < pvhn.length; i++)
			{
			  sortedHostNames[i] = (pvhn[i][1].endsWith(".") ?
			     pvhn[i][1].substring(0,pvhn[i][1].length( ) - 1) :
			     pvhn[i][1]);
			}
			return sortedHostNames.length;
		}
		catch (javax.naming.NamingException ne)
		{
			throw new DataResourceException (ne.getMessage(), ne);
		}
	}

	
	/**
	 * Send a custom email as defined by the email engine.
	 */
	public void sendEmail()
	throws DataResourceException
	{
		// Builds an Email from the stored defaults and sends it through sendEmail(Email), so the
		// configured SMTP server and port apply. Each default attachment path is read whole; an
		// unreadable file stops the send before anything is transmitted. With no default
		// attachments the email carries a null attachment array and goes out as plain text.
		Email email = new Email();
		email.setMessageBody(getDefaultMessageBody());
		email.setSendTo(getDefaultSendTo());
		email.setSentFrom(getDefaultSentFrom());
		email.setSubject(getDefaultSubject());
		EmailAttachment [] ats = null;
		String[] as = this.getDefaultAttachments();
		if (as != null && as.length > 0)
		{
			ats = new EmailAttachment[as.length];
			for (int i = 0; i < as.length; i ++)
			{
				ats[i] = new EmailAttachment();
				ats[i].setName(as[i]);
				try
				{
					byte [] bytes = FileUtility.read(as[i]);
					ats[i].setBytes(bytes);
				}
				catch (IOException ioe)
				{
					throw new DataResourceException ("An error occurred while trying to add email attachments: " + ioe.getMessage(), ioe);
				}
			}
		}
		email.setAttachments(ats);
		sendEmail(email);
	}
	
	/**
	 * Send an email object to the email recipients. The smtp server used is the smtp server as defined
	 * by the smtpServer property or <c>this.getSMTPServerName()</c>  If there is an error, a
	 * DataResourceException is thrown.
	 * @param email
	 * @throws DataResourceException 
	 */
	public void sendEmail(Email email)
	throws DataResourceException
	{
		// Uses the configured server and port, unlike sendEmail(Email, String), which always uses
		// port 25.
		sendEmail(email, getSMTPServerName(), getSMTPPort());
	}
	
	/**
	 * Get a content description string (mime-type) based on a file name
	 * @param fileName
	 * @return
	 */
	public static String getMimeTypeFromFileName(String fileName)
	{
        // Extensions are matched case-insensitively, e.g. 'Index.HTM' gives text/html. Unlisted
        // extensions get whatever the activation framework's MimetypesFileTypeMap returns, and
        // null input gives null. The .eml type is the same one readMailMessage gives raw message
        // attachments.
        if (fileName != null)
        {
            String fl = fileName.toLowerCase();
            if (fl.endsWith(".html") || fl.endsWith(".htm"))
            {
            	return "text/html";
            }
            else if (fl.endsWith(".txt"))
            {
            	return "text/plain";
            }
            else if (fl.endsWith(".esenc"))
            {
            	return "application/es-encrypted";
            }
            else if (fl.endsWith(".esimaging"))
            {
            	return "application/es-esimaging";
            }
            else if (fl.endsWith(".eml"))
            {
            	return "email/eml";
            }
            else if (fl.endsWith(".css"))
            {
            	return "text/css";
            }
            else if (fl.endsWith(".js"))
            {
            	return "application/x-javascript";
            }
            else
            {
		        MimetypesFileTypeMap ftm = new MimetypesFileTypeMap();
		        String mt = ftm.getContentType(fileName);
		        return mt;
            }
        }
        return null;
	}

	/**
	 * Send an email object to the email recipients. If there is an error, a
	 * DataResourceException is thrown.
	 * @param email
	 * @param smtp
	 * @throws DataResourceException
	 */
	public void sendEmail(Email email, String smtp)
	throws DataResourceException
	{
		// Port 25 keeps the session on its default port and makes the authenticated path connect
		// without a port argument.
		sendEmail (email, smtp, 25);
	}

	/**
	 * Send an email object to the email recipients. If there is an error, a
	 * DataResourceException is thrown.
	 * @param email The email object
	 * @param smtp smtp server to use
	 * @param port smtp port to use
	 * @throws DataResourceException
	 */
	public void sendEmail(Email email, String smtp, int port)
	throws DataResourceException
	{
		// Validates, expands and sends an Email. The first recipient must be non-null and contain
		// '@', and the sender must contain '@'; later recipients are checked only when
		// InternetAddress parses them. Subject, body, sender and every recipient go through
		// StringValue.expandString, and the expanded recipients are written back into the arrays
		// the email returned. JavaMail errors come back as DataResourceException, with
		// authentication failures given their own prefix.
		if (email == null)
		{
			throw new DataResourceException ("Please supply a valid email.");
		}
		String[] to = email.getSendTo();
		String[] cc = email.getCC();
		String[] bcc = email.getSendBlindCC();
		String subject = email.getSubject();
		String messageText = email.getMessageBody();
		EmailAttachment[] attachments = email.getAttachments();
		String from = email.getSentFrom();
		if (smtp == null)
		{
			throw new DataResourceException ("Please supply a valid smtp server.");
		}
		if (to == null || to.length <= 0 || to[0] == null || to[0].indexOf('@') < 0)
		{
			throw new DataResourceException ("Please supply at least one valid email addreess to send to.");
		}
        if (from == null || from.length() <= 0 || from.indexOf('@') < 0)
        {
        	throw new DataResourceException ("Please supply a valid from email address.");
        }
        if (subject != null)
        {
        	subject = StringValue.expandString(subject);
        }
        if (messageText != null)
        {
        	messageText = StringValue.expandString(messageText);
        }
        // Expansion runs after validation, so the '@' checks above apply to the unexpanded text.
        from = StringValue.expandString(from);
    	if (to != null)
    	{
    		for (int x = 0; x < to.length; x ++)
    		{
    			if (to[x] != null)
    			{
    				to[x] = StringValue.expandString(to[x]);
    			}
    		}
    	}
    	if (cc != null)
    	{
    		for (int x = 0; x < cc.length; x ++)
    		{
    			if (cc[x] != null)
    			{
    				cc[x] = StringValue.expandString(cc[x]);
    			}
    		}
    	}
    	if (bcc != null)
    	{
    		for (int x = 0; x < bcc.length; x ++)
    		{
    			if (bcc[x] != null)
    			{
    				bcc[x] = StringValue.expandString(bcc[x]);
    			}
    		}
    	}

        try
        {
            Session mailSession = null;
        	// A new Properties object for each send, so these settings stay out of the system
        	// properties that the readers change.
        	Properties mailProps = new Properties();
        	mailProps.put ("mail.smtp.host", smtp);
        	// Example: port 587 sets mail.smtp.port to 587; port 25, 0 or a negative value leaves
        	// it unset so JavaMail uses its default.
        	if (port != 25 && port > 0)
        	{
        		mailProps.put ("mail.smtp.port", String.valueOf(port));
        	}
		    String rpw = null;
        	// With authentication on, the session gets a MailAuthenticator built from the stored
        	// user name and password, and STARTTLS is enabled only if getUseTLS is also true. The
        	// password is kept in rpw so the same value is passed to connect later.
        	if (this.getSMTPAuthentication())
    		{
        		mailProps.put ("mail.smtp.auth", "true");
        		if (this.getUseTLS())
        		{
        			mailProps.put ("mail.smtp.starttls.enable", "true");
        		}
        		rpw = this.getSMTPAuthenticationPassword();
        		mailSession = Session.getInstance(mailProps, new MailAuthenticator(this.getSMTPAuthenticationUserName(), rpw));	
    		}
        	else
        	{
        		mailSession = Session.getInstance(mailProps, null);        		
        	}
            if (getDebugMode())
            {
            	mailSession.setDebug(true);
            }
            // Every recipient string is parsed now; a malformed one raises AddressException, which
            // is reported as DataResourceException before anything is sent.
            int toCount = to.length;
            InternetAddress[] toAddrs = new InternetAddress[toCount];
            for (int i = 0; i < toCount; i++) 
            {
              toAddrs[i] = new InternetAddress(to[i]);
            }
            InternetAddress[] ccAddrs = null;
            InternetAddress[] bccAddrs = null;
            if (cc != null && cc.length > 0)
            {
                int ccCount = cc.length;
                ccAddrs = new InternetAddress[ccCount];
                for (int i = 0; i < ccCount; i++) 
                {
                	ccAddrs[i] = new InternetAddress(cc[i]);
                }            	
            }
            if (bcc != null && bcc.length > 0)
            {
                int bccCount = bcc.length;
                bccAddrs = new InternetAddress[bccCount];
                for (int i = 0; i < bccCount; i++) 
                {
                	bccAddrs[i] = new InternetAddress(bcc[i]);
                }            	
            }
            InternetAddress fromAddr = new InternetAddress(from);
            Message message = new MimeMessage(mailSession);
            message.setSentDate(new Date());
            message.setFrom(fromAddr);
            message.setRecipients(Message.RecipientType.TO, toAddrs);
            if (ccAddrs != null && ccAddrs.length > 0)
            {
                message.setRecipients(Message.RecipientType.CC, ccAddrs);            	
            }
            if (bccAddrs != null && bccAddrs.length > 0)
            {
                message.setRecipients(Message.RecipientType.BCC, bccAddrs);
            }
            // A null subject goes out as an empty subject rather than being left off.
            if (subject == null)
            {
            	subject = "";
            }
            message.setSubject(subject);
            // Temporary files written for attachments; the finally block below deletes them once
            // the send ends, whether it succeeded or not.
            ArrayList filesToDelete = new ArrayList();
            // Names collected for the notification dialog, in attachment order.
            ArrayList onlyFileNames = new ArrayList();
            // The body is set as plain text first; when attachments exist it is replaced below by
            // a multipart whose first part carries the same text. A null body fails here, after
            // the session is built but before any connection.
            if (messageText != null)
            {
                message.setContent(messageText.toString(), "text/plain");
            }
            else
            {
            	throw new DataResourceException("A valid message body must be supplied for the email.");
            }
            // Held from staging attachments through sending and notifying, so sends on one engine
            // run one at a time and their temp file names, which depend only on index and name, do
            // not collide with each other.
            synchronized (this) //only one email resource can send at a time
            {
                try
                {
	            	// A non-null but empty attachment array still produces a multipart holding
	            	// only the body part.
	            	if (attachments != null)
	            	{
	            		MimeBodyPart mbp1 = new MimeBodyPart();
	            		mbp1.setText(messageText.toString());
	            		Multipart mp = new MimeMultipart();
	            		mp.addBodyPart(mbp1);
	            		for (int i = 0; i < attachments.length; i++)
	            	    {
	            			EmailAttachment eao = attachments[i];

		                    // The part is created with a BASE64 transfer-encoding header and the
		                    // attachment bytes; its content is then replaced by a data handler
		                    // over the temp file.
		                    InternetHeaders ih = new InternetHeaders();
		                    ih.addHeader("Content-Transfer-Encoding", "BASE64");
		                    MimeBodyPart mbpAt = new
		                        MimeBodyPart(ih, eao.getBytes());
		                    String filename = eao.getName();
		                    // Example: an attachment named 'attachment' at index 2 becomes
		                    // 'attachment3'. readMailMessage gives that name to parts without a
		                    // file name, so re-sent mail keeps distinct names.
		                    if (filename.equalsIgnoreCase("attachment"))
		                    {
		                    	//give unnamed attachments distinct names
		                    	filename = filename + String.valueOf(i + 1);
		                    }
		                    mbpAt.setDisposition(Part.ATTACHMENT);
		                    // Only the last path component is used as the name the recipient sees.
		                    // The temp file name also carries the attachment's position.
		                    String onlyFile = FileUtility.getFileName(filename);
		                    onlyFileNames.add(onlyFile);
		                    // Example: index 0 and file name a.pdf give a temp file 0_a.pdf in the
		                    // temp directory.
		                    String tmpFile = FileUtility.getTempDirectory() + File.separator + String.valueOf(i) + "_" + onlyFile;
		                    try
		                    {
	                            FileUtility.write(tmpFile, eao.getBytes());
	                        }
	                        catch (IOException ioe)
	                        {
	                            throw new DataResourceException (ioe.getMessage(), ioe);
	                        }
		                    FileDataSource fds = new FileDataSource(tmpFile);
		                    final String givenType = eao.getMimeType();
		                    // A type supplied on the attachment wins for every name; without one,
		                    // the type is looked up from the temp file name by the standard map.
		                    MimetypesFileTypeMap ftm = new MimetypesFileTypeMap()
		                    {
		                    	public String getContentType(String name)
		                    	{
		                    		return (givenType != null) ? givenType : super.getContentType(name);
		                    	}
		                    };
		                    if (eao.getMimeType() != null)
		                    {
		                    	ftm.addMimeTypes(eao.getMimeType());
		                    }
		                    fds.setFileTypeMap(ftm);
		                    // The part reads its bytes from the temp file when the message is
		                    // written out, which is why the files are deleted only after sending.
		                    mbpAt.setDataHandler(new javax.activation.DataHandler(fds));
		                    mbpAt.setFileName(onlyFile);
		                    File file = new File(tmpFile);
		                    filesToDelete.add(file);
		                    mp.addBodyPart(mbpAt);
	            	    }
			    		message.setContent(mp);
	            	}
		            // Authenticated sends pass host, user and password to connect, adding the port
		            // only when it differs from 25. The transport is closed even when sendMessage
		            // fails.
		            if (this.getSMTPAuthentication())
		    		{
                        Transport transport = mailSession.getTransport("smtp");
                        if (port != 25)
                        {
                            transport.connect(smtp, port,
                            		this.getSMTPAuthenticationUserName(), rpw);
                        }
                        else
                        {
                            transport.connect(smtp,
                            		this.getSMTPAuthenticationUserName(), rpw);                        	
                        }
                        try
                        {
                        	transport.sendMessage(message, message.getAllRecipients());
                        }
                        finally
                        {
                            transport.close();
                        }
		    		}
	            	else //no authentication
	            	{
                        // Without authentication, the no-argument connect takes host and port from
                        // the session properties.
                        Transport transport = mailSession.getTransport("smtp");
                        transport.connect();
	                    try
	                    {
	                        transport.sendMessage(message, message.getAllRecipients());
	                    }
	                    finally
	                    {
	                         transport.close();
	                    }
	            	}
	            	// Reached only after a successful send. Names a.pdf and b.txt give
	            	// 'a.pdf,b.txt'; with no attachments the dialog lists nothing after the colon.
	            	boolean notify = getNotifyAfterSend();
	            	if (notify)
	            	{
	            		String at = null;
	                    StringBuffer sb = new StringBuffer();
	            		for (int i = 0; i < onlyFileNames.size(); i ++)
	            		{
	            			sb.append(onlyFileNames.get(i));
	            			if (i < (onlyFileNames.size() - 1))
	            			{
	            				sb.append(",");
	            			}
	            		}
	            		at = sb.toString();
	            		GUIEngine.showMessageDialog("Email sent with attachment(s): " + at, "Email Sent");
	            	}
                 }
                finally
                {
                	// Runs whether or not the send succeeded, so files staged before a failure are
                	// removed as well; the result of each delete is not checked.
                	for (int i = 0; i < filesToDelete.size(); i++)
                	{
                		File file = (File)filesToDelete.get(i);
                		file.delete();
                	}
                }
            }
        }
        catch (javax.mail.AuthenticationFailedException ex)
        {
			// Caught before MessagingException because it is a subclass, so authentication
			// failures keep their own message.
			throw new DataResourceException ("SMTP authentication failed: " + ex.getMessage(), ex);        	
        }
        catch (javax.mail.internet.AddressException ex)
        {
			throw new DataResourceException (ex.getMessage(), ex);
        }
		catch (javax.mail.MessagingException mex)
		{
			throw new DataResourceException (mex.getMessage(), mex);
		}
	}

	/**
	 * Send a complete Message to the email recipients. The smtp server used is the smtp server as defined
	 * by the smtpServerName property or <c>this.getSMTPServerName()</c>  If there is an error, a
	 * DataResourceException is thrown.
	 * @param message
	 * @throws DataResourceException 
	 */
	public void sendEmail(Message message)
	throws DataResourceException
	{
		// Same server and port settings as sendEmail(Email).
		sendEmail(message, getSMTPServerName(), getSMTPPort());
	}

	/**
	 * Send a complete Message to the email recipients. If there is an error, a DataResourceException is thrown.
	 * Using this method allows greater flexiblity for email messages that haven't been set in the
	 * properties.  For example, you may want to build a list of attachments for a table.  This
	 * can't be set in the properties because it will not be known when the properties are set.
	 * Note: This does authenticate against the server if you have SMTPAuthentication turned on.
	 * @param message
	 * @param smtp
	 * @throws DataResourceException
	 */
	public void sendEmail(Message message, String smtp)
	throws DataResourceException
	{
		// Takes the configured port, not 25.
		sendEmail(message, smtp, getSMTPPort());
	}
	
	/**
	 * Send a complete Message to the email recipients. If there is an error, a DataResourceException is thrown.
	 * Using this method allows greater flexiblity for email messages that haven't been set in the
	 * properties.  For example, you may want to build a list of attachments for a table.  This
	 * can't be set in the properties because it will not be known when the properties are set.
	 * Note: This does authenticate against the server if you have SMTPAuthentication turned on.
	 * @param message
	 * @param smtp
	 * @param port
	 * @throws DataResourceException
	 */
	public void sendEmail(Message message, String smtp, int port)
	throws DataResourceException
	{
        // Sends a prepared Message as it is: no string expansion, no attachment handling and no
        // recipient checks beyond what JavaMail does. Recipients come from getAllRecipients, so
        // To, Cc and Bcc all receive it. Session settings mirror sendEmail(Email, String, int),
        // with mail.host also set to the SMTP server.
        if (smtp == null)
        {
			throw new DataResourceException ("Please supply a valid smtp server.");
        }
        if (message == null)
        {
			throw new DataResourceException ("Please supply a valid Message to email.");
        }
        try
        {
            Session mailSession = null;
        	Properties mailProps = new Properties();
        	mailProps.put ("mail.smtp.host", smtp);
        	mailProps.put ("mail.host", smtp);
        	if (port != 25 && port > 0)
        	{
        		mailProps.put ("mail.smtp.port", String.valueOf(port));
        	}
		    String rpw = null;
        	if (this.getSMTPAuthentication())
    		{
        		mailProps.put ("mail.smtp.auth", "true");
        		if (this.getUseTLS())
        		{
        			mailProps.put ("mail.smtp.starttls.enable", "true");
        		}
        		rpw = this.getSMTPAuthenticationPassword();
        		mailSession = Session.getInstance(mailProps, new MailAuthenticator(this.getSMTPAuthenticationUserName(), rpw));	
    		}
        	else
        	{
        		mailSession = Session.getInstance(mailProps, null);        		
        	}
            if (getDebugMode())
            {
            	mailSession.setDebug(true);
            }
            // Shares the engine lock with sendEmail(Email, String, int), so all sends on this
            // engine are serialized.
            synchronized (this) //only one email resource can send at a time
            {
	            if (this.getSMTPAuthentication())
	    		{
                    Transport transport = mailSession.getTransport("smtp");
                    if (port != 25)
                    {
                        transport.connect(smtp, port,
                        		this.getSMTPAuthenticationUserName(), rpw);
                    }
                    else
                    {
                        transport.connect(smtp,
                        		this.getSMTPAuthenticationUserName(), rpw);                        	
                    }
                    try
                    {
                        Address[] toAddrs = message.getAllRecipients();
                    	transport.sendMessage(message, toAddrs);
                    }
                    catch (Exception ex)
                    {
                    	// Any send failure is rethrown with every recipient listed, e.g.
                    	// recipients A and B give '...following: A,B. Error message: ...'; the
                    	// original exception stays attached as the cause.
                    	String m = "An error occurred while trying to send to the following: ";
                    	Address[] a = message.getAllRecipients();
                    	if (a != null)
                    	{
                    		for (int x = 0; x < a.length; x ++)
                    		{
                    			if (x > 0)
                    			{
                    				m += ",";
                    			}
                    			m += a[x].toString();
                    		}
                    	}
                    	m += (". Error message: " + ex.getMessage());
            			throw new DataResourceException (m, ex);
                    }
                    finally
                    {
                        transport.close();
                    }
	    		}
            	else //no authentication
            	{
                    Transport transport = mailSession.getTransport("smtp");
                    // Recipients are read before connecting; connect takes host and port from the
                    // session properties.
                    Address [] toAddrs = message.getAllRecipients();
                    transport.connect();
                    try
                    {
                        transport.sendMessage(message, toAddrs);
                    }
                    catch (Exception ex)
                    {
                    	String m = "An error occurred while trying to send to the following: ";
                    	Address[] a = message.getAllRecipients();
                    	if (a != null)
                    	{
                    		for (int x = 0; x < a.length; x ++)
                    		{
                    			if (x > 0)
                    			{
                    				m += ",";
                    			}
                    			m += a[x].toString();
                    		}
                    	}
                    	m += (". Error message: " + ex.getMessage());
            			throw new DataResourceException (m, ex);
                    }
                    finally
                    {
                         transport.close();
                    }
            	}
            }
        }
        catch (javax.mail.AuthenticationFailedException ex)
        {
			throw new DataResourceException ("SMTP authentication failed: " + ex.getMessage(), ex);        	
        }
        catch (javax.mail.internet.AddressException ex)
        {
			throw new DataResourceException (ex.getMessage(), ex);
        }
		catch (javax.mail.MessagingException mex)
		{
			throw new DataResourceException (mex.getMessage(), mex);
		}
	}

    /**
     * Returns the default initializer of this engine.
     */
    public static EngineInitializer getStaticInitializer()
	{
		// Same as getStaticInitializerString but returns the initializer object itself; null when
		// it cannot be built.
		try
		{
			EngineInitializer ei = null;
			ei = (new EmailEngine()).getDefaultEngineInitializer();
		    return ei;
		}
		catch (com.brivolor.exception.BaseException ie)
		{
			return null;
		}
	}

	public void showPropertiesDialog()
	throws DataResourceException
	{
		// Edits the current properties in an EmailEnginePanel. When the panel hands back a
		// non-null initializer it replaces the engine's properties; otherwise the old ones stay.
		EmailEnginePanel ip = new EmailEnginePanel();
		ip.setInitializer(this.getProperties());
		ip.showGUI(null, true);
		EngineInitializer ie = ip.getInitializer();
		if (ie != null)
		{
			this.setProperties(ie);
		}
	}

	/**
	 * Delete emails from the server.  The messages are matched by the uid of each Email.
	 * @param emails
	 * @throws DataResourceException
	 */
	public void deleteMail (Email[] emails)
	throws DataResourceException
	{
		  // Connects once over IMAP or POP3, opens each configured folder read-write and rebuilds
		  // each message's UID the same way readMail does. Every message whose UID equals the UID
		  // of one of the given emails is flagged deleted, and closing the folder with expunge
		  // removes it. Port and SSL settings are written into the JVM-wide system properties and
		  // stay there after the call.
		  Session session = null;
		  Store store = null;
		  Folder folder = null;
		  Message message = null;
		  Message[] messages = null;
		  Object messagecontentObject = null;
		  String sender = null;
		  String subject = null;
		  Multipart multipart = null;
		  Part part = null;
		  String contentType = null;
		  ArrayList al = new ArrayList();
	      String[] folders = null;
		  String mp = this.getDefaultMailProtocol();
		  boolean imap = false;
		  if (mp != null)
		  {
			  // Only imap, in any case, chooses IMAP; anything else, including null, means POP3.
			  if (mp.equalsIgnoreCase("imap"))
			  {
				  imap = true;
			  }
		  }
	      try
	      {
			  Properties props = System.getProperties();
		      if (imap)
		      {
				  int port = this.getIMAPPort();
				  if (port > 0)
				  {
					  props.setProperty("mail.imap.port", String.valueOf(port));
				  }
				  if (this.getUseIMAPTLS())
				  {
				  }
			      session = Session.getInstance(props, null);
			      folders = this.getIMAPFolders();
			      if (folders == null || folders.length <= 0)
			      {
				      folders = new String[1];
				      folders[0] = "*";
			      }
			      // IMAP encryption is chosen by store protocol alone: imaps instead of imap.
			      if (this.getUseIMAPTLS())
			      {
			    	  store = session.getStore("imaps");
				  }
			      else
			      {
			    	  store = session.getStore("imap");
			      }
			      store.connect(this.getIMAPServerName(),
						  this.getIMAPAuthenticationUserName(),
						  this.getIMAPAuthenticationPassword());
		      }
		      else
		      {
				  int port = this.getPOPPort();
				  if (port > 0)
				  {
					  props.setProperty("mail.pop3.port", String.valueOf(port));							  
				  }
				  // With POP TLS, the SSL socket factory is placed on the same port with no
				  // fallback to plain sockets, and read and connect timeouts of 900000 ms (15
				  // minutes) and 60000 ms (1 minute) are set.
				  if (this.getUsePOPTLS())
				  {
					  String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
					  props.setProperty("mail.pop3.socketFactory.port", String.valueOf(port));
					  props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
					  props.setProperty("mail.pop3.socketFactory.fallback", "false");
					  props.setProperty("mail.pop3.timeout", "900000");
					  props.setProperty("mail.pop3.connectiontimeout", "60000");
				  }
			      session = Session.getInstance(props, null);
			      folders = this.getPOPFolders();
			      if (folders == null || folders.length <= 0)
			      {
				      folders = new String[1];
				      folders[0] = "*";
			      }
			      // The POP3 store is always plain pop3; encryption comes only from the socket
			      // factory properties above.
			      store = session.getStore("pop3");
			      store.connect(this.getPOPServerName(),
			    		  this.getPOPAuthenticationUserName(),
			    		  this.getPOPAuthenticationPassword());
		      }
		      try
		      {
		          for (int x = 0; x < folders.length; x ++)
		          {
		        	  if (folders[x] != null)
		        	  {
				    	  // Example: folders '*' and 'INBOX' list every folder under the default
				    	  // folder on the first pass and stop at the second; folders 'INBOX' and
				    	  // 'Sent' open those two by name. Only the first entry is compared with
				    	  // '*', and null entries are skipped.
				    	  folder = store.getDefaultFolder();
				    	  Folder[] realFolders = null;
				    	  if (folders[0].toString().equalsIgnoreCase("*"))
				    	  {
					        if (x > 0)
					        {
					        	break;
					        }
					        realFolders= folder.list();
				    	  }
				    	  else
				    	  {
				    		  folder = folder.getFolder(folders[x]);
				    		  realFolders = new Folder[1];
				    		  realFolders[0] = folder;
				    	  }
				          for (int y = 0; y < realFolders.length; y ++)
				          {
					    	  folder = realFolders[y];
						      // Opened read-write because flagging messages deleted needs write
						      // access.
						      folder.open(Folder.READ_WRITE);
				              FetchProfile profile = new FetchProfile();
				              // Asks for the UIDs of all messages in one fetch before the loop,
				              // rather than one lookup per message.
				              profile.add(UIDFolder.FetchProfileItem.UID);
					          try
					          {
								messages = folder.getMessages();
							    folder.fetch(messages, profile);
								for (int messageNumber = 0;
								messageNumber < messages.length; messageNumber++)
								{
									message = messages [messageNumber];
									String uid = null;
									// UID examples: POP3 UID 'u1' with a sent time of 5000 ms
									// gives 'u1-5000'; an IMAP UID 42 with no sent date gives
									// '42'. For other folder types the UID part starts as null, so
									// with a sent date the text becomes 'null-5000'.
									if (folder instanceof POP3Folder)
									{
										POP3Folder p3 = (POP3Folder)folder;
							            uid = p3.getUID(message);
									}
									else if (folder instanceof IMAPFolder)
									{
										IMAPFolder p3 = (IMAPFolder)folder;
							            uid = String.valueOf(p3.getUID(message));										
									}
						            java.util.Date rd = message.getSentDate();
						            if (rd != null)
						            {
						            	uid = uid + "-" + String.valueOf(rd.getTime());
						            }
						            // Compared with each given Email's UID; the first match flags
						            // the message and ends the inner search. An email with a null
						            // UID never matches.
						            for (int z = 0; z < emails.length; z ++)
						            {
						            	String euid = emails[z].getUID();
						            	if (euid != null && uid != null && euid.equals(uid))
						            	{
											message.setFlag(Flags.Flag.DELETED, true);
						            		break;
						            	}
						            }
								}
					          }
							  finally
							  {
								   // close(true) expunges, which is what actually removes flagged
								   // messages. An IllegalStateException saying the folder is not
								   // open is ignored; any other is rethrown.
								   if (folder != null)
								   {
			                		   try
			                		   {
			                		       folder.close(true);
			                		   }
			                		   catch (IllegalStateException ex)
			                		   {
			                			   //the folder may already be closed
			                		       String m = ex.getMessage();
			                		       if (m == null || m.toLowerCase().indexOf("folder is not open") < 0)
			                		        throw ex;
			                		   }
									   folder = null;
								   }
							  }
				          }
		        	  }
		          }
		      }
		      finally
		      {
		    	  // The store is closed even when a folder fails, before the exception is
		    	  // translated below.
		    	  store.close();
		      }
	      }
	      catch (javax.mail.AuthenticationFailedException e)
	      {
	    	  // Specific JavaMail failures keep their own message; anything else falls through to
	    	  // the general wrap at the end.
	    	  throw new DataResourceException ("Authentication failed when trying to read " +
	    			  "emails from '" + this.getPOPServerName() + "': " + e.getMessage(), e);
	      }
	      catch (javax.mail.FolderClosedException e)
	      {
	    	  throw new DataResourceException (e.getMessage(), e);
	      }
	      catch (javax.mail.FolderNotFoundException e)
	      {
	    	  throw new DataResourceException (e.getMessage(), e);
	      }
	      catch (javax.mail.NoSuchProviderException e)
	      {
	    	  throw new DataResourceException (e.getMessage(), e);
	      }
	      catch (javax.mail.ReadOnlyFolderException e)
	      {
	    	  throw new DataResourceException (e.getMessage(), e);
	      }
	      catch (javax.mail.StoreClosedException e)
	      {
	    	  throw new DataResourceException (e.getMessage(), e);
	      }
		  catch (Exception e)
	      {
	    	  throw new DataResourceException ("An unknown exception occurred while reading POP mail: " + e.getMessage(), e);
	      }
	}

	/**
	 * Read an email contained in a byte array.
	 * @param email An  email in a byte[]
	 * @throws DataResourceException 
	 */
	public static Email readStaticMailFile(
			byte [] email,
			boolean raw)
	throws DataResourceException
	{
		// Parses raw message bytes into an Email through readMailMessage, with folder name 'file'
		// and a UID equal to the MD5 sum of the bytes, so identical bytes always get the same UID.
		// Null or empty input is rejected. The session settings are written into the system
		// properties and stay set; lenient address parsing lets messages with malformed address
		// headers load.
		if (email != null && email.length > 0)
		{
            Properties props = System.getProperties();
            Session session = null;
            props.setProperty("mail.mime.address.strict", "false");
            props.put("mail.transport.protocol", "smtp");
            props.put("mail.host","smtp.mailhost.example");
            session = Session.getInstance(props, null);
            ByteArrayInputStream source = new ByteArrayInputStream(email);
            BufferedInputStream bis = new BufferedInputStream(source);
            Email result = null;
            try
            {
        		MimeMessage message = new MimeMessage(session, bis);
        		// MD5 over the whole byte array, so any change to the bytes gives a new UID;
        		// forwardMailFile uses the same rule.
        		String uid = MD5SumUtility.getSum(email);
        		result = readMailMessage(message, "file", uid, raw);                  	
            }
            catch (ThreadDeath tdd)
            {
            	throw tdd;
            }
            catch (Throwable me)
            {
            	throw new DataResourceException (me.getMessage(), me);
            }
            finally
            {
                // These streams are in memory, so close failures are ignored.
                try
                {
                	bis.close();
                }
                catch (Exception e)
                {
                }
                try
                {
        	        source.close();
                }
                catch (Exception e)
                {
                }
            }
            return result;
		}
		else
		{
			throw new DataResourceException ("A valid email file must be supplied.");
		}
	}


	/**
	 * Forward a mail file to a new address.
	 * @param email
	 * @param newTo
	 * @param newCC
	 * @param newBCC
	 * @param raw
	 * @throws DataResourceException 
	 */
	public Email forwardMailFile(byte[] email,
			String[] newTo,
			String[] newCC,
			String[] newBCC,
			boolean raw)
	throws DataResourceException
	{
		// Joins each recipient array into one comma-separated string, e.g. 'a' and 'b' become
		// 'a,b', which InternetAddress.parse splits again later. A null or empty array gives null,
		// which leaves that header unchanged.
		String ns = null;
		if (newTo != null && newTo.length > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < newTo.length; i ++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(newTo[i]);
			}
			ns = sb.toString();
		}
		String ncc = null;
		if (newCC != null && newCC.length > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < newCC.length; i ++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(newCC[i]);
			}
			ncc = sb.toString();
		}
		String nbcc = null;
		if (newBCC != null && newBCC.length > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < newBCC.length; i ++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(newBCC[i]);
			}
			nbcc = sb.toString();
		}
		return (forwardMailFile(email, ns, ncc, nbcc, raw));
	}


	
	/**
	 * Forward a mail file to a new address.
	 * @param email
	 * @param raw
	 * @throws DataResourceException 
	 */
	public Email forwardMailFile(byte[] email,
			String newTo,
			String newCC,
			String newBCC,
			boolean raw)
	throws DataResourceException
	{
		// Builds the forward message, records it as an Email with raw bytes attached whatever the
		// raw argument says, and sends it through sendEmail(Message) with the configured SMTP
		// server and port. The UID is the MD5 sum of the original bytes, not of the forward. The
		// Email is built before sending, so a failed send throws and nothing is returned.
		Message m = getForwardStaticMailFile(email, newTo, newCC, newBCC, raw);
		String uid = null;
		try
		{
			uid = MD5SumUtility.getSum(email);
		}
		catch (Exception ioe)
		{
			throw new DataResourceException (ioe.getMessage(), ioe);
		}
		Email result = readMailMessage(m, "file", uid, true);
        sendEmail(m);
        return result;
	}

	/**
	 * Get a Message object containing the forward destinations.  You can
	 * do things like send it.
	 * @param email
	 * @param newTo
	 * @param raw
	 * @return
	 * @throws DataResourceException 
	 */
	public static Message getForwardStaticMailFile(byte[] email,
			String[] newTo,
			boolean raw)
	throws DataResourceException
	{
		// Only To is changed; Cc and Bcc are passed as null.
		String ns = null;
		if (newTo != null && newTo.length > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < newTo.length; i ++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(newTo[i]);
			}
			ns = sb.toString();
		}
        return getForwardStaticMailFile(email, ns, null, null, raw);
	}
	
	/**
	 * Get a Message object containing the forward destinations.  You can
	 * do things like send it.
	 * @param email
	 * @param newTo
	 * @param newCC
	 * @param newBCC
	 * @param raw
	 * @return
	 * @throws DataResourceException 
	 */
	public static Message getForwardStaticMailFile(byte[] email,
			String newTo,
			String newCC,
			String newBCC,
			boolean raw)
	throws DataResourceException
	{
		// Parses the original message and either wraps it (raw false) or re-addresses it in place
		// (raw true). The wrapped form is a new message to newTo if given, otherwise back to the
		// original sender, with the original subject and From and the original as a single
		// message/rfc822 part. The raw form is the original message itself with only the given To,
		// Cc and Bcc headers replaced.
		if (email != null && email.length > 0)
		{
            Properties props = System.getProperties();
            Session session = null;
            props.setProperty("mail.mime.address.strict", "false");
            props.put("mail.transport.protocol", "smtp");
            session = Session.getInstance(props, null);
            ByteArrayInputStream source = new ByteArrayInputStream(email);
            BufferedInputStream bis = new BufferedInputStream(source);
            try
            {
            	MimeMessage message1 = new MimeMessage(session, bis);
                String uid = MD5SumUtility.getSum(email);
                
        		// InternetAddress.toString joins addresses with commas and returns null for a
        		// missing header, which the null checks below rely on.
        		String from = InternetAddress.toString(message1.getFrom());
        		String replyTo = InternetAddress.toString(message1.getReplyTo());
                String to = InternetAddress.toString(message1.getRecipients(
                		Message.RecipientType.TO));
                String subject = message1.getSubject();
                java.util.Date sentDate = message1.getSentDate();
                Message forward = new MimeMessage(session);              
    			
    			if (from != null)
    			{
    				// The original sender is the default To; newTo overwrites it when present.
    				forward.setRecipients(Message.RecipientType.TO, InternetAddress.parse(from));            				
    			}
    			if (newTo != null && newTo.length() > 0)
    			{
    				forward.setRecipients(Message.RecipientType.TO, InternetAddress.parse(newTo));            				
    			}
    			if (newCC != null && newCC.length() > 0)
    			{
    				forward.setRecipients(Message.RecipientType.CC, InternetAddress.parse(newCC));            				
    			}
    			if (newBCC != null && newBCC.length() > 0)
    			{
    				forward.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(newBCC));            				
    			}
    			forward.setSubject(message1.getSubject());
    			// The original sender becomes From when the original had one.
    			if (from != null)
    			{
    				forward.setFrom(new InternetAddress(from));            				
    			}	
                // Only the wrapped form is built from the forward object; the raw form returns the
                // parsed original instead.
                if (!raw)
                {
        			MimeBodyPart messageBodyPart = new MimeBodyPart();
        		    Multipart multipart = new MimeMultipart();

        		   // fill message
        		    messageBodyPart.setContent(message1, "message/rfc822");
        		    multipart.addBodyPart(messageBodyPart);
        		    forward.setContent(multipart);
        			// saveChanges updates the headers to match the new multipart content before
        			// the message is handed back.
        			forward.saveChanges();
        			return forward;
                }
                else
                {
                    // Headers left null or empty keep their original values in the raw form.
                    if (newTo != null && newTo.length() > 0)
                    {
        				message1.setRecipients(Message.RecipientType.TO, InternetAddress.parse(newTo));            				
                    }
                    if (newCC != null && newCC.length() > 0)
                    {
        				message1.setRecipients(Message.RecipientType.CC, InternetAddress.parse(newCC));            				
                    }
                    if (newBCC != null && newBCC.length() > 0)
                    {
        				message1.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(newBCC));            				
                    }
                    return message1;
                }
            }
            catch (ThreadDeath tdd)
            {
            	throw tdd;
            }
            catch (Throwable me)
            {
            	throw new DataResourceException (me.getMessage(), me);
            }
            finally
            {
                try
                {
                	bis.close();
                }
                catch (Exception e)
                {
                }
                try
                {
        	        source.close();
                }
                catch (Exception e)
                {
                }
            }
		}
		else
		{
			throw new DataResourceException ("A valid email file must be supplied.");
		}
	}	


	
	
	
	/**
	 * Read an email contained in a byte array.
	 * @param email An  email in a byte[]
	 * @return
	 * @throws DataResourceException 
	 */
	public Email readMailFile(byte[] email)
	throws DataResourceException
	{
		// Instance form of readStaticMailFile that takes the raw flag from the engine's
		// AttachRawEmail setting.
		boolean raw = this.getAttachRawEmail();
		return readStaticMailFile(email, raw);
	}

	
	public static String displayMailMessage(byte [] email)
	throws DataResourceException
	{
		// Always keeps raw bytes; the result is whatever Email.toString produces.
		Email em = readStaticMailFile(email, true);
		return em.toString();
	}
	

		
	
	/**
	 * Read an email message from the pop or imap server.
	 * @param message
	 * @param folderFullName
	 * @param uid
	 * @param raw
	 * @return
	 * @throws DataResourceException
	 */
	public  static Email readMailMessage(
			Message message,
			String folderFullName,
			String uid,
			boolean raw)
	throws DataResourceException
	{
		// Converts one JavaMail Message into an Email: recipients, dates, sender, subject, body
		// text and attachments. Multipart messages are flattened and each leaf part becomes body
		// text or an attachment; single-part messages turn their body into one attachment. The
		// sender's domain is checked for MX records, and a sender without any gets the '<INVALID
		// FROM>' prefix. Any failure other than ThreadDeath comes back as DataResourceException.
		try
		{
			Object messagecontentObject = null;
			String sender = null;
			String subject = null;
			Multipart multipart = null;
			Part part = null;
			String contentType = null;
			
			Email em = new Email();
			em.setFolder(folderFullName);
			em.setUID(uid);
			// Only To and Cc are copied; Bcc is not read.
			Address [] reps = message.getRecipients(Message.RecipientType.TO);
			if (reps != null && reps.length > 0)
			{
				String [] to = new String[reps.length];
				for (int i = 0; i < to.length; i ++)
				{
					to[i] = reps[i].toString();
				}
				em.setSendTo(to);
			}
			reps = message.getRecipients(Message.RecipientType.CC);
			if (reps != null && reps.length > 0)
			{
				String [] to = new String[reps.length];
				for (int i = 0; i < to.length; i ++)
				{
					to[i] = reps[i].toString();
				}
				em.setCC(to);
			}
			java.util.Date dt = message.getSentDate();
			if (dt != null)
			{
				// Dates are copied as SQL timestamps in milliseconds; a missing date leaves the
				// field unset.
				em.setDateSent (new TimestampValue(new java.sql.Timestamp(dt.getTime())));
			}
			dt = message.getReceivedDate();
			if (dt != null)
			{
				em.setDateReceived (new TimestampValue(new java.sql.Timestamp(dt.getTime())));
			}
			Object content = null;
			// An unknown charset does not stop the read: the body becomes a marker text holding
			// the error message.
			try
			{
				content = message.getContent();								
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				content = "UNSUPPORTED ENCODING: " + e.getMessage();
			}
			if (content != null)
	    	{
		    	String cs = content.toString();
		  		em.setMessageBody(cs);
		  		if (cs != null)
		  		{
			  		// For a multipart message toString gives the object's default text naming its
			  		// class rather than readable text, so the body is cleared and rebuilt from the
			  		// parts below.
			  		if (cs.indexOf("javax.mail.internet.MimeMultipart") >= 0)
			  		{
			  			em.setMessageBody(null);			  			
			  		}
		  		}
	    	}
			try
			{
			  messagecontentObject = message.getContent();
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				//leave null
			}
			// Multipart branch. The content is requested a second time; if that fails on encoding
			// the object stays null and the single-part branch runs instead.
			if (messagecontentObject instanceof Multipart)
			{
				Address[] from = message.getFrom();
				if (from != null)
				{
					if (from.length > 0)
					{
						// Example: personal name P and address A give 'P (A)'; when the name
						// equals the address, or there is no name, only the address is kept.
						sender =
								((InternetAddress)message.getFrom()[0]).getPersonal();
						int mailServer = 0;
						String senderemail =
								((InternetAddress)message.getFrom()[0]).getAddress();
						if (sender != null && senderemail != null &&
								senderemail.length() > 0)
						{
							if (!sender.equals(senderemail))
							{
								sender = sender + " (" + senderemail + ")";
							}
						}
						else
						{
							sender = senderemail;										
						}
						if (senderemail != null)
						{
			            	// Here a DNS server failure counts as one server, and any other lookup
			            	// error is swallowed, leaving 0 and marking the sender invalid; the
			            	// single-part branch lets such errors propagate instead.
			            	try
			            	{
					            mailServer = getMailServerCountFromEmailAddress(senderemail);
			            	}
							catch (DataResourceException dre)
							{
				            	String msg = dre.getMessage();
				            	if (msg != null)
				            	{
	            					if (msg.toLowerCase().indexOf("DNS server failure".toLowerCase())
	            							>= 0)
	            					{
						            	DataResourceException newr = new DataResourceException(
						            			"Warning: Could not obtain the mail server count for '" +
		            					senderemail + "'.  Continuing...  Detailed error message: " +
		            					dre.getMessage(), dre);
						            	Engine.log(newr);
						            	//log it, but continue if we have something
						            	mailServer = 1;
	            					}
				            	}
							}
						}
						if (mailServer <= 0)
						{
							em.setSentFrom("<INVALID FROM> " + sender);			        		
						}
						else
						{
							em.setSentFrom(sender);
						}
					}
				}
		        subject = message.getSubject();
				em.setSubject(subject);
                multipart = (Multipart)message.getContent();
	            Part[] parts = null;
	            try
	            {
	                // Leaf parts in depth-first order. For a missing start boundary, a missing
	                // input stream or a lost connection the error is only logged, parts stays
	                // null, and the Email keeps its header data and any raw copy.
	                parts = flattenMultipart(multipart);           			
	            }
	            catch (Exception ex)
	            {
	            	String m = ex.getMessage();
	            	if (m != null && m.toLowerCase().indexOf("Missing start boundary".toLowerCase()) >= 0)
	            	{
	            		Engine.log(ex);
	            	}
	            	else if (m != null && m.toLowerCase().indexOf("No inputstream from datasource".toLowerCase()) >= 0)
	            	{
	            		Engine.log(ex);
	            	}
	            	else if (m != null && m.toLowerCase().indexOf("Software caused connection abort: recv failed".toLowerCase()) >= 0)
	            	{
		            	//Lost a connection...
	            		Engine.log(ex);
	            	}
	            	else
	            	{
		      			throw ex;
	            	}
	      		}
                ArrayList attachments = new ArrayList();
                // With raw on, the whole message is serialized into a raw.eml attachment. A
                // 'folder is not open' failure only drops that attachment, so the rest of the
                // message is still read.
                if (raw)
				{
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        	BufferedOutputStream os = new BufferedOutputStream(baos);
	                try
	                {
		                message.writeTo(os);
	                	os.flush();
	                	byte[] bs = baos.toByteArray();
		                EmailAttachment et = new EmailAttachment();
					    String fileName = "raw.eml";
		                et.setName(fileName);
		                et.setMimeType("email/eml");
		                et.setBytes(bs);
		                attachments.add(et);		                
	                }
	                catch (Exception ex)
	                {
	                	String m = ex.getMessage();
	                	boolean ignore = false;
	                	if (m != null)
	                	{
			            	if (m.toLowerCase().indexOf("folder is not open") >= 0)
			            	{
			            		ignore = true;
			            	}
	                	}
		      			if (!ignore)
	                	{
			      			throw ex;
	                	}
	      			}
	       			os.close();
	       			baos.close();
				}
	            if (parts != null)
	            {
		            for (int i = 0; i < parts.length; i ++)
		            {
		                try
		                {
				            part = parts[i];
				            contentType = part.getContentType();
				            // Every text/plain part is appended to the body, separated by a
				            // newline; e.g. parts 'hi' and 'bye' give 'hi', a newline, then 'bye'.
				            if (contentType.toLowerCase().startsWith("text/plain")) // IMAP servers may send TEXT/PLAIN
				            {
				                Object con2 = part.getContent();
				                if (con2 != null)
				                {
				                	String mb = em.getMessageBody();
				                	if (mb == null)
				                	{
				                		em.setMessageBody(con2.toString());				                		
				                	}
				                	else
				                	{
				                		em.setMessageBody(em.getMessageBody() + "\n" +
				                				con2.toString());				                				
				                	}				                	
				                }
				            }
			                else if (contentType.toLowerCase().startsWith("text/html"))
			                {
			                	// An HTML part supplies the body only when no text has been found
			                	// yet, but it is always kept as an attachment too, named body.html
			                	// when it has no file name.
			                	if (em.getMessageBody() == null)
			                	{
					                Object con2 = part.getContent();
					                if (con2 != null)
					                {
					                	String mb = em.getMessageBody();
					                	if (mb == null)
					                	{
					                		em.setMessageBody(con2.toString());				                		
					                	}
					                	else
					                	{
					                		em.setMessageBody(em.getMessageBody() + "\n" +
					                				con2.toString());				                				
					                	}				                	
					                }
			                	}
				                EmailAttachment et = new EmailAttachment();
				                String fileName = part.getFileName();
				                if (fileName == null)
				                {
				                	fileName = "body.html";
				                }
				                et.setName(fileName);
				                et.setMimeType(contentType);
				                // An unknown transfer encoding falls back to the undecoded raw
				                // stream so the data is still captured; any other IOException, or
				                // that case on a non-MIME part, fails the whole message. The
				                // attachment holds the stream rather than copied bytes.
				                InputStream is = null;
				                try
				                {
				                	is = part.getInputStream();				                	
				                }
				                catch (IOException ioe)
				                {
				                	String mzg = ioe.getMessage();
				                	if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0)
				                	{
				                		//fall back to the undecoded stream
				                		if (part instanceof  javax.mail.internet.MimeBodyPart)
				                		{
				                		    javax.mail.internet.MimeBodyPart mb = (javax.mail.internet.MimeBodyPart)part;
				                		    is = mb.getRawInputStream();
				                		}
				                		else
				                		{
						                	throw ioe;				                			
				                		}
				                	}
				                	else
				                	{
					                	throw ioe;				                		
				                	}
				                }
				                et.setInputStream(is);
				                attachments.add(et);
			                }
			                else if (contentType.startsWith("multipart/alternative;"))
			                {
			                	// An alternative part is stored as an attachment, named body.txt
			                	// by default. When no body exists yet, the text after 'boundary='
			                	// up to the next newline is taken as the marker, and the body
			                	// becomes the text between its first two occurrences in the part's
			                	// bytes.
			                	EmailAttachment et = new EmailAttachment();
				                String fileName = part.getFileName();
				                if (fileName == null)
				                {
				                	fileName = "body.txt";
				                }
				                et.setName(fileName);
				                et.setMimeType(contentType);
                                attachments.add(et);
			                	if (em.getMessageBody() == null)
			                	{
			                		String tok = "boundary=";
			                		int bnd = contentType.indexOf(tok);
			                		if (bnd > 0)
			                		{
				                		//the body is the text between the first two boundary markers
                                        int bend = contentType.indexOf("\n", bnd + tok.length() + 1);
                                        // Without a newline the marker runs to the end of the
                                        // content type.
                                        if (bend < 0)
                                        {
                                            bend = contentType.length();			                					
                                        }
			                			String find = contentType.substring(
			                					bnd + tok.length(), bend);
				                		InputStream is = null;
				                        try
				                        {
				                        	is = part.getInputStream();				                	
				                        }
				                        catch (IOException ioe)
				                        {
				                        	String mzg = ioe.getMessage();
				                        	if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0)
				                        	{
				                        		//fall back to the undecoded stream
				                        		if (part instanceof  javax.mail.internet.MimeBodyPart)
				                        		{
				                        		    javax.mail.internet.MimeBodyPart mb = (javax.mail.internet.MimeBodyPart)part;
				                        		    is = mb.getRawInputStream();
                                                }
                                                else
                                                {
				                		            throw ioe;				                			
                                                }
                                            }
                                            else
                                            {
			                		            throw ioe;				                		
                                            }
                                        }
                                        byte[] bs = ArrayUtility.inputStreamToByteArray(is);
                                        et.setBytes(bs);
                                        // Decoded with the platform default charset.
                                        String sv = new String(bs);
                                        // Example: marker XYZ and bytes '--XYZ', newline, 'hello',
                                        // newline, '--XYZ--' give start 5 and end 14, so the body
                                        // is the newline, 'hello', newline and '--' between them.
                                        // When no second marker follows, the whole text becomes
                                        // the body.
                                        int start = sv.indexOf(find) + find.length();
                                        int end = sv.indexOf(find, start + 1);
                                        if (end > start)
                                        {
                                            String parsed = sv.substring(start, end);
			                				em.setMessageBody(parsed);			                							                					
                                        }
                                        else
                                        {
			                				em.setMessageBody(sv);
                                        }
			                		}
				                }
				                // Bytes exist only when the body was parsed above; otherwise the
				                // part's stream is attached instead.
				                if (et.getBytes() == null)
				                {
				                	//this wasn't read yet
				                	InputStream is = null;
					                try
					                {
					                	is = part.getInputStream();				                	
					                }
					                catch (IOException ioe)
					                {
					                	String mzg = ioe.getMessage();
					                	if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0)
					                	{
					                		//fall back to the undecoded stream
					                		if (part instanceof  javax.mail.internet.MimeBodyPart)
					                		{
					                		    javax.mail.internet.MimeBodyPart mb = (javax.mail.internet.MimeBodyPart)part;
					                		    is = mb.getRawInputStream();
					                		}
					                		else
					                		{
							                	throw ioe;				                			
					                		}
					                	}
					                	else
					                	{
						                	throw ioe;				                		
					                	}
					                }
					                et.setInputStream(is);	
				                }
			                }
			                else
			                {
				                // Any other type becomes an attachment, named 'attachment' when it
				                // has no file name; sendEmail later numbers such names.
				                EmailAttachment et = new EmailAttachment();
				                String fileName = part.getFileName();
				                if (fileName == null)
				                {
				                	fileName = "attachment";
				                }
				                et.setName(fileName);
				                et.setMimeType(contentType);
				                InputStream is = null;
				                try
				                {
				                	is = part.getInputStream();				                	
				                }
				                catch (IOException ioe)
				                {
				                	String mzg = ioe.getMessage();
				                	if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0)
				                	{
				                		//fall back to the undecoded stream
				                		if (part instanceof  javax.mail.internet.MimeBodyPart)
				                		{
				                		    javax.mail.internet.MimeBodyPart mb = (javax.mail.internet.MimeBodyPart)part;
				                		    is = mb.getRawInputStream();
				                		}
				                		else
				                		{
						                	throw ioe;				                			
				                		}
				                	}
				                	else
				                	{
					                	throw ioe;				                		
				                	}
				                }
				                et.setInputStream(is);
				                attachments.add(et);
			                }
		                }
		                catch (java.io.UnsupportedEncodingException un)
		                {
				            // An encoding problem in one part is logged with the message UID and
				            // skipped, so the remaining parts are still read.
				            DataResourceException dre = new
				            DataResourceException("Warning: Could not read attachment for email with unique id '" +
				            		uid + "'.  Continuing on: " + un.getMessage(), un);
				            Engine.log(dre);		                	
    	                }
		            }
	            }
	            // When there are no attachments at all, the text body is turned into a body.txt
	            // attachment, so the content is always found among the attachments when any
	            // exists.
	            if (attachments.size() > 0 || em.getMessageBody() != null)
	            {
	                if (attachments.size() <= 0)
	                {
		                //no attachments, so the body becomes the only attachment
                        if (em.getMessageBody() != null)
                        {
	                		EmailAttachment et = new EmailAttachment();
		                    String fileName = "body.txt";
		                    et.setName(fileName);
			                et.setBytes(em.getMessageBody().getBytes());
			                et.setMimeType("text/plain");
			                attachments.add(et);
                        }
	                }
	                if (attachments.size() > 0)
	                {
	                	em.setAttachments
	                	((EmailAttachment[])attachments.toArray(
	                			new EmailAttachment[0]));			                	
	                }
	            }
			}
			else
			{
				// Single-part branch. Sender formatting matches the multipart branch, but here any
				// DNS error that getMailServerCountFromEmailAddress rethrows fails the read.
				if(message.getFrom() != null)
				{
					if (message.getFrom().length > 0)
					{
						sender =
								((InternetAddress)message.getFrom()[0]).getPersonal();
						String senderemail =
								((InternetAddress)message.getFrom()[0]).getAddress();
						if (sender != null && senderemail != null &&
								senderemail.length() > 0)
						{
							if (!sender.equals(senderemail))
							{
								sender = sender + " (" + senderemail + ")";
							}
						}
						else
						{
							sender = senderemail;										
						}
						int mailServer = 0;
						if (senderemail != null)
						{
			            	mailServer = getMailServerCountFromEmailAddress(senderemail);
						}
						if (mailServer <= 0)
						{
							em.setSentFrom("<INVALID FROM> " + sender);			        		
						}
						else
						{
							em.setSentFrom(sender);
						}
					}
				}
		        subject = message.getSubject();
				em.setSubject(subject);			
			    ArrayList attachments = new ArrayList();
                if (raw)
				{
	                // This raw copy has no 'folder is not open' tolerance; any write failure fails
	                // the message.
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream os = new BufferedOutputStream(baos);
                    message.writeTo(os);
                	os.flush();
                	byte[] bs = baos.toByteArray();
	       			os.close();
	       			baos.close();
	                EmailAttachment et = new EmailAttachment();
				    String fileName = "raw.eml";
	                et.setName(fileName);
	                et.setMimeType("email/eml");
	                et.setBytes(bs);
	                attachments.add(et);
				}
			    if (em.getMessageBody() != null)
			    {
				    // contentType is set only when the content object is itself a Part; for an
				    // ordinary string body it stays null and the text/plain case is taken.
				    if (messagecontentObject instanceof Part)
				    {
				    	part = (Part)messagecontentObject;
				    	contentType = part.getContentType();
				    }
				    if (contentType == null || contentType.toLowerCase().startsWith("text/plain"))
		            {
                		EmailAttachment et = new EmailAttachment();
	                    String fileName = "body.txt";
	                    et.setName(fileName);
		                et.setBytes(em.getMessageBody().getBytes());
		                et.setMimeType("text/plain");
		                attachments.add(et);
		            }
	                else if (contentType.toLowerCase().startsWith("text/html"))
	                {
                		EmailAttachment et = new EmailAttachment();
	                    String fileName = "body.html";
	                    et.setName(fileName);
		                byte [] bytes = null;
		                bytes = em.getMessageBody().getBytes();
		                et.setBytes(bytes);
		                et.setMimeType("text/html");
		                attachments.add(et);
	                }
	                else
	                {
                		// For other types the bytes are probed as an image; a recognised format
                		// gives the name 'body.' plus its extension, otherwise body.txt stays. The
                		// MIME type stored last is the message's content type.
                		EmailAttachment et = new EmailAttachment();
	                    String fileName = "body.txt";
		                byte [] bytes = null;
		                bytes = em.getMessageBody().getBytes();
		                try
		                {
			                ImageFormat im = JAIDecoderUtility.getImageFormat(bytes);
			                if (im != null)
			                {
			                	String ext = im.getFileExtension();
				                fileName = "body." + ext;
				                et.setMimeType(im.getMimeType());
			                }
		                }
		                catch (ImageException ie)
		                {
		                	//ignore
		                }
	                    et.setName(fileName);
		                et.setBytes(bytes);
		                et.setMimeType(contentType);
		                attachments.add(et);
	                }
			    }
			    if (attachments.size() > 0)
			    {
			    	em.setAttachments((EmailAttachment[])attachments.toArray(new EmailAttachment[0]));			    	
			    }
			}
			return em;
		}
		catch (ThreadDeath tdd)
        {
			throw tdd;
        }
		catch (Throwable t)
        {
			// Everything else, runtime errors included, is wrapped so callers see only
			// DataResourceException.
			throw new DataResourceException(t.getMessage(), t);
        }
    }

    /**
     * Read the current mail that is available on the server.
     * @return
     * @throws DataResourceException 
     */
    public Email[] readMail() 
    throws DataResourceException
    {
    	// Reads without deleting, using the engine's raw and BASE64 settings.
    	return readMail(false);
    }
	
    /**
     * Read the current mail that is available on the server.
     * @param deleteMessages If true, the messages on the host server are deleted.  Otherwise, they are left there.
     * @return
     * @throws DataResourceException 
     */
    public Email[] readMail(boolean deleteMessages) 
    throws DataResourceException
    {
        // Nothing is skipped, so messages left on the server are returned again by the next read.
        boolean raw = this.getAttachRawEmail();
        boolean ignoreBase64DecodeErrors = this.getIgnoreBase64DecodeErrors();
        return readMail(deleteMessages, null, raw, ignoreBase64DecodeErrors);
    }

    
    
	/**
	 * Read mail at specified email addresses.  
	 * @param deleteMessages If true, messages will be deleted from the server
	 * @param uidsOfEmailsToSkip Emails with these unique ids will not be read.
	 * This is usually used when you are not deleteing the messages from the server,
	 * so that they aren't read again.
	 * @param raw If true, the entire email is attached to the output Email object.  Otherwise not.
	 * @param ignoreBase64DecodeErrors
	 * @return
	 * @throws DataResourceException 
	 */
    public Email[] readMail(final boolean deleteMessages, 
    		final String [] uidsOfEmailsToSkip,
			final boolean raw,
			final boolean ignoreBase64DecodeErrors)
    throws DataResourceException
    {
    	// Runs the real read on a daemon worker thread and polls for its outcome every 10 ms. The
    	// worker puts either its Email array or its Throwable into these synchronized lists, and
    	// the first entry found decides the result. A worker stopped by the watchdog in the
    	// private readMail reaches the caller as a DataResourceException wrapping ThreadDeath. An
    	// interrupt while waiting is logged and gives null, and the worker keeps running.
    	final List ems = Collections.synchronizedList(new ArrayList());
    	final List errors = Collections.synchronizedList(new ArrayList());
    	final Thread me = Thread.currentThread();
    	final String mn = this.getName();

	   	Thread td = new Thread()
		{
		    public void run()
		    {
		        try
		        {
				   	Thread td = null;
				   	// The worker is registered in EngineRegistry under the engine's name for as
				   	// long as the read runs and is always removed afterwards.
				   	String name = mn + " " + this.getName();
				   	String sname = mn;
				   	String sysLogin = "SYSTEM";
				   	ActiveThread at = null;
					try
					{
					   	td = Thread.currentThread();
					   	at =
			        		new ActiveThread(sysLogin, null, "127.0.0.1",
			        				td, sname, null, name,
			        				"readMail", null, true);
					   	EngineRegistry.addActiveThread(sname, at, true);
					   	Email em [] = readMail(deleteMessages, uidsOfEmailsToSkip, me, raw, ignoreBase64DecodeErrors);
					   	if (em != null)
					   	{
					   		ems.add(em);
					   	}
					   	else
					   	{
					   		// A null result is stored as an empty array so the polling loop sees
					   		// success rather than waiting.
					   		ems.add(new Email[0]);
					   	}
					}
					finally
					{
						if (at != null)
						{
							EngineRegistry.removeActiveThread(sname, at);
						}
					}
		        }
		        catch (ThreadDeath tdd)
		        {
		        	// Recorded before rethrowing, so a stopped worker is reported to the waiting
		        	// caller.
		        	errors.add(tdd);
		        	throw tdd;
		        }
				catch (Throwable t)
				{
					errors.add(t);
				}
		    }
		};
		// Daemon, so an abandoned read does not keep the JVM running.
		td.setDaemon(true);
		td.start();
		Email[] emails = null;
		// Ends as soon as either list has an entry; once the worker has died the lists are checked
		// one last time, and null is returned only when it ended with neither a result nor an
		// error.
		do
		{
			if (ems.size() <= 0 && errors.size() <= 0)
			{
				try
				{
					Thread.sleep(10); //allow context switching
				}
				catch (InterruptedException ie)
				{
					Engine.log(ie);
					return null;
				}
			}
			if (errors.size() > 0)
			{
				Throwable t = (Throwable)errors.get(0);
				// A DataResourceException passes through unchanged; anything else is wrapped with
				// its message.
				if (t instanceof DataResourceException)
				{
					throw (DataResourceException)t;
				}
				throw new DataResourceException(t.getMessage(), t);
			}
			else if (ems.size() > 0)
			{
				emails = (Email[])ems.get(0);
		    	return emails;
			}
		}
		while (td.isAlive());
		if (errors.size() > 0)
		{
			Throwable t = (Throwable)errors.get(0);
			if (t instanceof DataResourceException)
			{
				throw (DataResourceException)t;
			}
			throw new DataResourceException(t.getMessage(), t);
		}
		else if (ems.size() > 0)
		{
			emails = (Email[])ems.get(0);
			return emails;
		}
		return null;
    }
    
	/**
	 * Read mail at specified email addresses.  This is retrieved from the IMAP or POP server.
	 * @param deleteMessages
	 * If this is true, the email is deleted from the server.
	 * @param uidsOfEmailsToSkip Emails with these unique ids will not be read.
	 * This is usually used when you are not deleteing the messages from the server,
	 * so that they aren't read again.
	 * @throws DataResourceException 
	 */
	private Email[] readMail(final boolean deleteMessages, 
			final String [] uidsOfEmailsToSkip,
			final Thread parentThread,
			final boolean raw,
			final boolean ignoreBase64DecodeErrors)
	throws DataResourceException
	{
		  // Connects to the POP3 or IMAP store, walks the configured folders, reads each message
		  // through readMailMessage and optionally deletes them, all while holding
		  // criticalSection. A watchdog thread started just before connecting stops this thread if
		  // the work runs past 15 minutes. Per-message failures are collected and thrown together
		  // once a folder has been read, and then nothing in that folder is deleted. Port, SSL and
		  // timeout settings go into the JVM-wide system properties.
		  Session session = null;
		  Store store = null;
		  Folder folder = null;
		  Message message = null;
		  Message[] messages = null;
		  Object messagecontentObject = null;
		  String sender = null;
		  String subject = null;
		  Multipart multipart = null;
		  Part part = null;
		  String contentType = null;
		  ArrayList al = new ArrayList();
	      String[] folders = null;
	      Properties props = System.getProperties();
		  String mp = this.getDefaultMailProtocol();
		  boolean imap = false;
		  if (mp != null)
		  {
			  if (mp.equalsIgnoreCase("imap"))
			  {
				  imap = true;
			  }
		  }
		  // Set in the finally block once the store work ends, telling the watchdog to exit
		  // without acting.
		  final BooleanValue doneReading = new BooleanValue(false);
		  // The watched thread is the one running this method, which the public readMail makes a
		  // worker thread.
		  final Thread me = Thread.currentThread();
		  final String en = this.getName(false);
		  final String popn = this.getPOPServerName();
		  final String imapn = this.getIMAPServerName();
		  final boolean imapb = imap; //final required in anon
		  final Thread monitor = new Thread()
		  {
		      public void run()
		      {
		         	// Checks once a second and exits without acting when reading is done, when its
		         	// sleep is interrupted or fails, or when the watched thread has died. Only
		         	// when 900000 ms (15 minutes) pass with the reader still alive does it log and
		         	// stop the reader.
		         	long start = System.currentTimeMillis();
			        Thread td = null;
		        	String mn = "threadmonitor";
		        	String name = mn + " " + this.getName();
		        	String sname = mn;
					String sysLogin = "SYSTEM";
		        	ActiveThread at = null;
		        	try
		        	{
			        	td = Thread.currentThread();
			        	at =
			        		new ActiveThread(sysLogin, null, "127.0.0.1",
			        				td, sname, null, name,
			        				"readMail.run()", null, true);
			        	EngineRegistry.addActiveThread(sname, at, true);
			        	//stop the reading thread if it is still busy after 15 minutes
			        	long now;
		      	    do
		      	    {
		      	        if (doneReading.getValue()) return;
		      	        try
		      	        {
		      	            Thread.sleep(1000);
		      	        }
		      	        catch (ThreadDeath tdd)
		      	        {
		      	        	throw tdd;
		      	        }
		      	        catch (InterruptedException ie)
		      	        {
							return;
		      	        }
						catch (Throwable t)
						{
							return;
						}
		      	        if (!me.isAlive())
		      	        {
		      	        	return;
		      	        }
		      	        now = System.currentTimeMillis();
		      	    }
		      	    while (now < (start + 900000L));
	      	    	    // Both branches log and stop the same way; only the server name in the log
	      	    	    // text differs.
	      	    	    if (imapb)
	      	    	    {
				        	Engine.log("'" + en + "' has discovered a deadlock " +
				        			"when trying to read mail from '" + imapn +
				        			"'.  An attempt will be made to stop the thread '"
				        			+ me.toString() + "'");
				        	try
				        	{
				        	    // Stopping raises ThreadDeath in the reader, which the public
				        	    // readMail records as the error for its caller.
				        	    me.stop();
				        	    Engine.log("'" + en + "' has discovered a deadlock " +
				        					"when trying to read mail from '" + imapn +
				        					"'.  The thread '"
				        					+ me.toString() + "' was stopped.");
				        	}
				          	catch (ThreadDeath tdd)
				          	{
				          		throw tdd;
				          	}
							catch (Throwable tdd)
							{
			        	    	Engine.log(tdd);
			        	    }
	      	    	    }
	      	    	    else
	      	    	    {
				        	Engine.log("'" + en + "' has discovered a deadlock " +
				        			"when trying to read mail from '" + popn +
				        			"'.  An attempt will be made to stop the thread '"
				        			+ me.toString() + "'");
				        	try
				        	{
				        	    me.stop();
				        	    Engine.log("'" + en + "' has discovered a deadlock " +
				        					"when trying to read mail from '" + popn +
				        					"'.  The thread '"
				        					+ me.toString() + "' was stopped.");
				        	}
				          	catch (ThreadDeath tdd)
				          	{
				          		throw tdd;
				          	}
							catch (Throwable tdd)
							{
			        	    	Engine.log(tdd);
			        	    }
	      	    	    }
		        	}
		        	finally
		        	{
		        		if (at != null)
		        		{
		        			EngineRegistry.removeActiveThread(sname, at);
		        		}
		        	}
		        }
		  };
		  // Daemon, so a waiting watchdog never keeps the JVM alive.
		  monitor.setDaemon(true);
		  // A second read on the same engine waits here, before its own watchdog has started.
		  synchronized (criticalSection)
		  {
		      try
		      {
			      if (imap)
			      {
					  int port = this.getIMAPPort();
					  if (port > 0)
					  {
						  props.setProperty("mail.imap.port", String.valueOf(port));
					  }
					  if (this.getUseIMAPTLS())
					  {
					  }
				      session = Session.getInstance(props, null);
				      folders = this.getIMAPFolders();
				      if (folders == null || folders.length <= 0)
				      {
					      folders = new String[1];
					      folders[0] = "*";
				      }
				      if (this.getUseIMAPTLS())
				      {
				    	  store = session.getStore("imaps");
					  }
				      else
				      {
				    	  store = session.getStore("imap");
				      }
			      }
			      else
			      {
					  int port = this.getPOPPort();
					  // These system properties also affect later sessions built from them
					  // anywhere in this JVM.
					  if (port > 0)
					  {
						  props.setProperty("mail.pop3.port", String.valueOf(port));							  
					  }
					  if (this.getUsePOPTLS())
					  {
						  String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
						  props.setProperty("mail.pop3.socketFactory.port", String.valueOf(port));
						  props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
						  props.setProperty("mail.pop3.socketFactory.fallback", "false");
					  }
					  // Read and connect timeouts of 900000 ms match the watchdog's 15 minutes,
					  // and lenient address parsing lets messages with malformed address headers
					  // load.
					  props.setProperty("mail.pop3.timeout", "900000");
					  props.setProperty("mail.pop3.connectiontimeout", "900000");
		        	  props.setProperty("mail.mime.address.strict", "false");
				      session = Session.getInstance(props, null);
				      folders = this.getPOPFolders();
				      if (folders == null || folders.length <= 0)
				      {
					      folders = new String[1];
					      folders[0] = "*";
				      }
				      store = session.getStore("pop3");
					  // The POP server name is checked after the store is created but before the
					  // watchdog starts or any connection is tried.
					  if (this.getPOPServerName() == null)
				      {
					      throw new DataResourceException("A valid POP Server Name must be provided.");
				      }
			      }
				  // Started right before connecting, so the 15 minutes include the connection
				  // attempt.
				  monitor.start();
				  if (imap)
				  {
				      store.connect(imapn,
		                            this.getIMAPAuthenticationUserName(),
		                            this.getIMAPAuthenticationPassword());
				  }
				  else
				  {
				      store.connect(popn,
		                            this.getPOPAuthenticationUserName(),
		                            this.getPOPAuthenticationPassword());
				  }
		          try
		          {
			          for (int x = 0; x < folders.length; x ++)
			          {
			        	  if (folders[x] != null)
			        	  {
					    	  folder = store.getDefaultFolder();
					    	  Folder[] realFolders = null;
					    	  // As in deleteMail, only the first entry is tested for '*'; when it
					    	  // matches, every folder under the default folder is read once and
					    	  // later entries are ignored.
					    	  if (folders[0].toString().equalsIgnoreCase("*"))
					    	  {
						        if (x > 0)
						        {
						        	break;
						        }
						        realFolders= folder.list();
					    	  }
					    	  else
					    	  {
					    		  folder = folder.getFolder(folders[x]);
					    		  realFolders = new Folder[1];
					    		  realFolders[0] = folder;
					    	  }
					          for (int y = 0; y < realFolders.length; y ++)
					          {
						    	  folder = realFolders[y];
							      folder.open(Folder.READ_WRITE);
							      // UIDs of messages skipped on request, kept per folder so the
							      // delete pass leaves them on the server.
							      final HashMap skips = new HashMap();
						          try
						          {
									messages = folder.getMessages();
									// Per-folder error list, so a failure in one message does not
									// stop the others from being read.
									final ArrayList errors = new ArrayList();
									for (int messageNumber = 0;
									messageNumber < messages.length; messageNumber++)
									{
									    try
									    {
											message = messages [messageNumber];
											String uid = null;
											String orgUID = null;
											try
											{
												if (folder instanceof POP3Folder)
												{
													POP3Folder p3 = (POP3Folder)folder;
										            uid = p3.getUID(message);
												}
												else if (folder instanceof IMAPFolder)
												{
													IMAPFolder p3 = (IMAPFolder)folder;
										            uid = String.valueOf(p3.getUID(message));										
												}
												orgUID = uid;
								                java.util.Date rd = message.getSentDate();
								                if (rd != null)
								                {
								                	// Example: POP3 UID 'u1' with a sent time of 5000 ms
								                	// gives 'u1-5000'; this value becomes the Email's
								                	// UID and is what uidsOfEmailsToSkip and deleteMail
								                	// are matched against.
								                	uid = uid + "-" + String.valueOf(rd.getTime());
								                }
											}
											catch (IllegalStateException ex)
											{
												//the folder may have been closed, e.g. when
												//messages disappear from an imap server
												String m = ex.getMessage();
												// A folder closed during the UID lookup skips only
												// this message, which is then missing from the
												// results.
												if (m == null || m.toLowerCase().indexOf("folder is not open") < 0)
												{
													throw ex;
												}
												continue;
											}
								            boolean skip = false;
								            if (uidsOfEmailsToSkip != null)
								            {
									            for (int z = 0; z < uidsOfEmailsToSkip.length; z ++)
									            {
									            	String euid = uidsOfEmailsToSkip[z];
									            	if (euid != null && uid != null && euid.equals(uid))
									            	{
									            		skips.put(uid, uid);
									            		skip = true;
									            		break;
									            	}
									            }
								            }
									    	if (!skip)
											{
									    	    // Each Email records the folder's full name.
									    	    Email em = readMailMessage(message, folder.getFullName(), uid, raw);
			                                    if (em != null)
			                                    {
											    	al.add(em);
			                                    }
							                }
									    }
									    catch (ThreadDeath tdd)
									    {
									        throw tdd;
									    }
									    catch (Throwable ex)
									    {
									        String m = ex.getMessage();
									        boolean ignore = false;
									        // With ignoreBase64DecodeErrors on, a BASE64 decode
									        // failure leaves the message out of the results and
									        // flags it deleted even when deleteMessages is false;
									        // closing the folder with expunge then removes it.
									        if (ignoreBase64DecodeErrors && m != null)
									        {
									           	if (m.toLowerCase().indexOf("BASE64Decoder: Error in encoded stream".toLowerCase()) >= 0)
									           	{
									           		ignore = true;
					                            	message.setFlag(Flags.Flag.DELETED, true);
									           	}
									        }
									        if (!ignore)
                                            {
                                                // Numbering starts at 0, so a failure in the fourth
                                                // message is reported as message #3.
                                                DataResourceException dre = new DataResourceException(
                                                	"Error reading email message #" + messageNumber
                                                	+ ": " + BaseException.getStringFromThrowable(ex));
                                                errors.add(dre);
                                            }
									    }
									}
									// Any recorded error aborts the whole read here: nothing is
									// returned, deletion for this folder is skipped, and the
									// finally block still closes the folder.
									if (errors.size() > 0)
									{
									    StringBuilder es = new StringBuilder();
									    for (int z = 0; z < errors.size(); z ++)
									    {
									        String s = "An error occurred trying to read an email.  Error #" +
									                (z + 1) + ": " +
									                BaseException.getStringFromThrowable((Throwable)errors.get(z));
									        es.append(s);
									        es.append("\n\n");
									    }
									    throw new DataResourceException(es.toString());    
									}
									// UIDs are rebuilt so requested skips are honoured; every
									// other message, including those just read, is flagged
									// deleted.
									if (deleteMessages)
									{
									   for (int messageNumber = 0;
									   messageNumber < messages.length; messageNumber ++)
									   {
											message = messages[messageNumber];
											String uid = null;
			                                    try
										        {
											        if (folder instanceof POP3Folder)
											        {
												        POP3Folder p3 = (POP3Folder)folder;
											            uid = p3.getUID(message);
											        }
											        else if (folder instanceof IMAPFolder)
											        {
												        IMAPFolder p3 = (IMAPFolder)folder;
											            uid = String.valueOf(p3.getUID(message));										
											        }
								                    java.util.Date rd = message.getSentDate();
									                if (rd != null)
									                {
										                uid = uid + "-" + String.valueOf(rd.getTime());
									                }
					                            }
												catch (IllegalStateException ex)
												{
													//the folder may have been closed, e.g. when
													//messages disappear from an imap server
													String m = ex.getMessage();
													if (m == null || m.toLowerCase().indexOf("folder is not open") < 0)
													{
														throw ex;
													}
													continue;
												}
											   if (!skips.containsKey(uid))
											   {
											       message = messages[messageNumber];
											       message.setFlag(Flags.Flag.DELETED, true);
											   }
									   }
									}
			                		try
			                		{
			                		    // close(true) expunges flagged messages; folder is nulled
			                		    // afterwards so the finally block does not close it again.
			                		    folder.close(true);
			                		}
			                		catch (IllegalStateException ex)
			                		{
			                			//the folder may already be closed
			                		    String m = ex.getMessage();
			                		    if (m == null || m.toLowerCase().indexOf("folder is not open") < 0)
			                		     throw ex;
			                		}
									folder = null;
						          }
								  finally
								  {
									   // Reached on an exception; the folder is still closed with
									   // expunge.
									   if (folder != null)
									   {
			                    		   try
			                    		   {
			                    		       folder.close(true);
			                    		   }
			                    		   catch (IllegalStateException ex)
			                    		   {
			                    			   //the folder may already be closed
			                    		       String m = ex.getMessage();
			                    		       if (m == null || m.toLowerCase().indexOf("folder is not open") < 0)
			                    		        throw ex;
			                    		   }
										   folder = null;
									   }
								  }
					          }
			        	  }
			          }
		          }
		          finally
		          {
		        	  // Reading is marked done before the store is closed, so the watchdog exits
		        	  // even if closing fails.
		        	  doneReading.setValue(true);
		        	  store.close();
		          }
		      }
		      catch (javax.mail.AuthenticationFailedException e)
		      {
		    	  // Authentication errors name the server of the protocol in use.
		    	  if (imap)
		    	  {
				      throw new DataResourceException ("Authentication failed when trying to read " +
				    			  "emails from '" + this.getIMAPServerName() + "': " + e.getMessage(), e);		    		  
		    	  }
		    	  else
		    	  {
				      throw new DataResourceException ("Authentication failed when trying to read " +
			    			  "emails from '" + this.getPOPServerName() + "': " + e.getMessage(), e);		    		  
		    	  }
		      }
		      catch (javax.mail.FolderClosedException e)
		      {
		    	  throw new DataResourceException (e.getMessage(), e);
		      }
		      catch (javax.mail.FolderNotFoundException e)
		      {
		    	  throw new DataResourceException (e.getMessage(), e);
		      }
		      catch (javax.mail.NoSuchProviderException e)
		      {
		    	  throw new DataResourceException (e.getMessage(), e);
		      }
		      catch (javax.mail.ReadOnlyFolderException e)
		      {
		    	  throw new DataResourceException (e.getMessage(), e);
		      }
		      catch (javax.mail.StoreClosedException e)
		      {
		    	  throw new DataResourceException (e.getMessage(), e);
		      }
			  catch (Exception e)
		      {
		    	  throw new DataResourceException ("An unknown exception occurred while reading mail: " + e.getMessage(), e);
		      }
			  // Emails from all folders, in folder order and then message order.
			  return (Email[])al.toArray(new Email[0]);
		  }
		}

		/**
		 *  This method returns all of the parts including those nested within a multipart.
		 * @param part
		 * @return
		 * @throws DataResourceException 
		 */
		public static javax.mail.Part[] flattenMultipart(Multipart part)
		throws DataResourceException
		{
		   ArrayList al = new ArrayList();
		   flattenMultipart(part, al);
		   return (Part[])al.toArray(new Part[0]);
		}

		private static Part[] flattenMultipart(Multipart part, ArrayList al)
		throws DataResourceException
		{
		    // Results accumulate in al; the return value here is always null and the public
		    // overload ignores it.
		    try
		    {
			   if (part != null)
			   {
				   for (int i = 0; i < part.getCount(); i++)
				   {
					   javax.mail.BodyPart bodyPart = part.getBodyPart(i);
					   // isMimeType matches any multipart subtype, so nested alternative and
					   // related parts are expanded rather than kept as parts.
					   if (bodyPart.isMimeType("multipart/*"))
					   {
						   flattenMultipart((Multipart)bodyPart.getContent(), al);
					   }
					   else
					   {
						  al.add(bodyPart);
					   }
				   }
			   }
		    }
		    catch (MessagingException me)
		    {
		            throw new DataResourceException (me.getMessage(), me);
		    }
		    catch (IOException ioe)
		    {
		            throw new DataResourceException (ioe.getMessage(), ioe);
		    }
		    return null;
		}

		public String getLicenseName()
		{
			// Constant name; main registers an automatic license under the same text.
			return "Email Engine";
		}



		public static void main (String[] args)
		{
	        // Command-line check: args[0] names the engine's XML file. Logging goes first to
	        // main.log under the XML directory's logs folder and then to a log named after the
	        // engine, and mail is read once without deletion and printed with a separator line.
	        // Any error, including a missing argument, is printed as a stack trace.
	        getStaticInitializerString();
			try
			{
	   			com.brivolor.security.LicenseEngine.mp = "ee";
				LicenseEngine.addAutoLicense("Email Engine");
	   			
				// The XML directory is derived from the engine file's path and must be set before
				// the log paths are built from it.
				String np = XMLEngine.getEngineXMLFullPathName(args[0]);
  	            XMLEngine.setXMLDirectory(np);
	            String lftmp = XMLEngine.getXMLDirectory() + File.separator +  "logs" +
	            	    File.separator + "main" + ".log";
	            Log.initialize(lftmp);
	    		SkinLookAndFeelObject.init();
				// Once constructed, the engine's own name selects the second log file.
				EmailEngine ne = new EmailEngine(args[0]);
	            String lf = XMLEngine.getXMLDirectory() + File.separator +  "logs" + File.separator + ne.getName() + ".log";
	            com.brivolor.io.Log.initialize(lf);
			    Email[] ems = ne.readMail();
			    if (ems != null)
			    {
				    if (ems.length > 0)
				    {
				    	for (int i = 0; i < ems.length; i ++)
				    	{
				    		if (ems[i] != null)
				    		{
								System.out.println(ems[i]);
								System.out.println("-----------------");
				    		}
				    	}
				    }
			    }
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

	public static String getVersion()
	{
		// Returns a constant string.
		return "1.1.3";
	}
}
