package com.brivolor.email;

import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.imaging.JAIDecoderUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import com.sun.mail.pop3.POP3Folder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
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
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * An engine to send a specific email to one or more people.
 *
 */

public class EmailEngine extends DistributedEngine {

	private static Class emailEnginePanelClass;
	
	/**
	 * Constructor
	 */

	public EmailEngine() {
		super();
	}
	
	/**
	 * Constructor with name.
	 * 
	 * @param name The name of the EmailEngine
	 * @exception InitializeException There was an error initializing the EmailEngine
	 */
	
	public EmailEngine(String name) throws InitializeException {
		super(name);
	}

	/**
	 * Constructor with name and xml defaults
	 * 
	 * @param name The name of the EmailEngine
	 * @param xmlString The xml version of the name and values to load into defaults
	 * @exception InitializeException There was an error initializing the EmailEngine
	 */
	
	public EmailEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	/**
	 * Constructor with name and initializer
	 * 
	 * @param name The name of the EmailEngine
	 * @param ni The EngineInitializer
	 * @exception InitializeException There was an error initializing the EmailEngine
	 */
	
	public EmailEngine(String name, DistributedEngineInitializer ni) throws InitializeException {
		super(name, ni);
	}
	
	/**
	 * Initializes any engine specific properties or cleanups.
	 * 
	 * @exception InitializeException There was an error initializing the EmailEngine
	 */
	
	protected void initializeCallback() throws InitializeException {

		EmailEngineInitializer ei = (EmailEngineInitializer) getProperties();
		
		// scramble or decrypt the password
		
		boolean save = false;

		String enc = ei.getEncryptedSMTPAuthenticationPassword();
		String enc2 = ei.getSMTPAuthenticationPassword();
		
		// Equal values from the encrypted and plain getters are treated as a password not yet
		// converted. It is passed back through the setter, and save marks that the properties must
		// be written.
		if (enc != null && enc.equals(enc2)) { // save decrypted version
			try {
				ei.setSMTPAuthenticationPassword(enc);
				save = true;
			} catch (DataResourceException dre) {
				throw new InitializeException(dre.getMessage(), dre);
			}
		}
		
		enc = ei.getEncryptedPOPAuthenticationPassword();
		enc2 = ei.getPOPAuthenticationPassword();
		
		if (enc != null && enc.equals(enc2)) { // save decrypted version
			try {
				ei.setPOPAuthenticationPassword(enc);
				save = true;
			} catch (DataResourceException dre) {
				throw new InitializeException(dre.getMessage(), dre);
			}
		}
		
		// One write covers both passwords, and a failure stops initialisation. The write keeps the
		// conversion from being repeated on the next start.
		if (save) {
			try {
				// Make sure we save the converted value back to the file
				// so that it isn't re-processed again.
				
				this.saveProperties();
			} catch (DataResourceException dre) {
				throw new InitializeException(dre.getMessage(), dre);
			}
		}
	}
		
	/**
	 * Gets the default EngineInitializer for this subclass.
	 * 
	 * @param name The Engine name.
	 * @return An EngineInitializer with the default values set for this subclass.
	 * @exception InitializeException There was a problem getting the names.
	 */
	
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
    	
    	EmailEngineInitializer nei = new EmailEngineInitializer(name);

    	nei.setNetworkEngineName("Network Engine");
    	
        // The panel class is looked up once and cached in the static field. The stored GUI name is
        // that Class object's toString() form.
        nei.setGUIClassName(
				(emailEnginePanelClass != null ? emailEnginePanelClass : (emailEnginePanelClass = classForName("com.brivolor.email.EmailEnginePanel"))).toString()
                );
        
        return nei;
    }
    
	/**
	 * Setting method for the SMTP server
	 * 
	 * @param value The SMTP server to set.
	 */
	
	public void setSMTPServerName(String value) {
		((EmailEngineInitializer) this.getProperties()).setSMTPServerName(value);
	}
		
	/**
	 * Getting method for the SMTP server
	 * 
	 * @return The SMTP server.
	 */
	
	public String getSMTPServerName() {
		return ((EmailEngineInitializer) this.getProperties()).getSMTPServerName();
	}

	/**
	 * Setting method for the POP server
	 * 
	 * @param value The POP server to set.
	 */
	
	public void setPOPServerName(String value) {
		((EmailEngineInitializer) this.getProperties()).setPOPServerName(value);
	}
		
	/**
	 * Getting method for the POP server
	 * 
	 * @return The POP server.
	 */
	
	public String getPOPServerName() {
		return ((EmailEngineInitializer) this.getProperties()).getPOPServerName();
	}
	
	/**
	 * Gets the default email send to addresses for this EmailEngine.
	 * 
	 * @return An array of the default email send to addresses for this EmailEngine.
	 */
	
	public String[] getDefaultSendTo() {
		return ((EmailEngineInitializer) this.getProperties()).getDefaultSendTo();
	}
	
	/**  
	 * Sets the default email send to addresses for this EmailEngine.  Any variables in this
	 * String will be passed through the StringValue.expandString() method before sending.
	 * 
	 * @param values An array of the default email send to addresses for this EmailEngine.
	 */
	
	public void setDefaultSendTo(String[] values) {
		((EmailEngineInitializer) this.getProperties()).setDefaultSendTo(values);
	}
	
	/**
	 * Gets the default email message body for this EmailEngine.
	 * 
	 * @return The default email message body for this EmailEngine.
	 */
	
	public String getDefaultMessageBody() {
		return ((EmailEngineInitializer) this.getProperties()).getDefaultMessageBody();
	}
	
	/**
	 * Sets the default email message body for this EmailEngine.  Any variables in this
	 * String will be passed through the StringValue.expandString() method before sending.
	 * 
	 * @param value The default email message body for this EmailEngine.
	 */
	
	public void setDefaultMessageBody(String value) {
		((EmailEngineInitializer) this.getProperties()).setDefaultMessageBody(value);
	}
	
	/**
	 * Gets the default email subject for this EmailEngine.
	 * 
	 * @return The default email subject for this EmailEngine.
	 */
	
	public String getDefaultSubject() {
		return ((EmailEngineInitializer) this.getProperties()).getDefaultSubject();
	}
	
	/**
	 * Sets the default email subject for this EmailEngine.  Any variables in this
	 * String will be passed through the StringValue.expandString() method before sending.
	 * 
	 * @param value The default email subject for this EmailEngine.
	 */
	
	public void setDefaultSubject(String value) {
		((EmailEngineInitializer) this.getProperties()).setDefaultSubject(value);
	}

	/**
	 * Gets the default email send from address for this EmailEngine.
	 * 
	 * @return The default email send from address for this EmailEngine.
	 */
	
	public String getDefaultSentFrom() {
		return ((EmailEngineInitializer) this.getProperties()).getDefaultSentFrom();
	}
	
	/**
	 * Sets the default email send from address for this EmailEngine.  Any variables in this
	 * String will be passed through the StringValue.expandString() method before sending.
	 * 
	 * @param value The default email send from address for this EmailEngine.
	 */
	
	public void setDefaultSentFrom(String value) {
		((EmailEngineInitializer) this.getProperties()).setDefaultSentFrom(value);
	}

	/**
	 * Gets the default email attachment file names for this EmailEngine.
	 * 
	 * @return The default email attachments file names for this EmailEngine.
	 */
	
	public String[] getDefaultAttachments() {
		return ((EmailEngineInitializer) this.getProperties()).getDefaultAttachments();
	}
	
	/**
	 * Sets the default email attachment file names for this EmailEngine.
	 * 
	 * @param value The default email attachment file names for this EmailEngine.
	 */
	
	public void setDefaultAttachments(String[] value) {
		((EmailEngineInitializer) this.getProperties()).setDefaultAttachments(value);
	}
	
	/**
	 * Gets the smtp authenticationflag.
	 * 
	 * @return The smpt authentication flag
	 */
	
	public boolean getSMTPAuthentication() {
		return ((EmailEngineInitializer) this.getProperties()).getSMTPAuthentication();
	}

	/**
	 * Sets the smpt authentication flag.
	 * 
	 * @param value True or false.
	 */
	
	public void setSMTPAuthentication(boolean value) {
		((EmailEngineInitializer) this.getProperties()).setSMTPAuthentication(value);
	}
	
	/**
	 * Getting method for the SMTPAuthentication User Name.
	 * 
	 * @return The starting SMTPAuthentication User Name for this EMailEngine.
	 */
	
	public String getSMTPAuthenticationUserName() {
		return ((EmailEngineInitializer) this.getProperties()).getSMTPAuthenticationUserName();
	}
		
	/**
	 * Setting method for the SMTPAuthentication User Name for this EmailEngine.
	 * 
	 * @param value The new SMTPAuthentication User Name for this EmailEngine.
	 */
	
	public void setSMTPAuthenticationUserName(String value) {
		((EmailEngineInitializer) this.getProperties()).setSMTPAuthenticationUserName(value);
	}
	
	/**
	 * Getting method for the SMTPAuthentication Password.
	 * 
	 * @return The SMTPAuthentication Password for this EMailEngine.
	 */
	
	public String getSMTPAuthenticationPassword() {
		String enc = ((EmailEngineInitializer) this.getProperties()).getSMTPAuthenticationPassword();
		
		return enc;
		
	}
		
	/**
	 * Setting method for the SMTPAuthentication Password for this EmailEngine.
	 * 
	 * @param value The new SMTPAuthentication Password for this EmailEngine.
	 */
	
	public void setSMTPAuthenticationPassword(String value) {
		// Setter failures are only logged; the caller sees no error.
		try {
			((EmailEngineInitializer) this.getProperties()).setSMTPAuthenticationPassword(value);
		} catch (Throwable t) {
			Engine.log(t);
		}
	}
	
	/**
	 * Getting method for the POPAuthentication User Name.
	 * 
	 * @return The starting POPAuthentication User Name for this EMailEngine.
	 */
	
	public String getPOPAuthenticationUserName() {
		return ((EmailEngineInitializer) this.getProperties()).getPOPAuthenticationUserName();
	}
		
	/**
	 * Setting method for the POPAuthentication User Name for this EmailEngine.
	 * 
	 * @param value The new POPAuthentication User Name for this EmailEngine.
	 */
	
	public void setPOPAuthenticationUserName(String value) {
		((EmailEngineInitializer) this.getProperties()).setPOPAuthenticationUserName(value);
	}
	
	/**
	 * Getting method for the POPAuthentication Password.
	 * 
	 * @return The POPAuthentication Password for this EMailEngine.
	 */
	
	public String getPOPAuthenticationPassword() {
		String enc = ((EmailEngineInitializer) this.getProperties()).getPOPAuthenticationPassword();
		
		return enc;
		
	}
		
	/**
	 * Setting method for the POPAuthentication Password for this EmailEngine.
	 * 
	 * @param value The new POPAuthentication Password for this EmailEngine.
	 */
	
	public void setPOPAuthenticationPassword(String value) {
		try {
			((EmailEngineInitializer) this.getProperties()).setPOPAuthenticationPassword(value);
		} catch (Throwable t) {
			Engine.log(t);
		}
	}
	
	/**
	 * Gets  whether the UseTLS flag is true or false.
	 * 
	 * @return Whether the UseTLS flag is true or false.
	 */
	
	public boolean getUseTLS() {
		return ((EmailEngineInitializer) this.getProperties()).getUseTLS();
	}

	/**
	 * Sets whether the UseTLS flag is true or false.
	 * 
	 * @param value True or false.
	 */
	
	public void setUseTLS(boolean value) {
		((EmailEngineInitializer) this.getProperties()).setUseTLS(value);
	}	
	
	/**
	 * Gets the SMTP server port #.
	 * 
	 * @return The SMTP server port for this EmailEngine.
	 */
	
	public int getSMTPPort() {
		return ((EmailEngineInitializer) this.getProperties()).getSMTPPort();
	}

	/**
	 * Sets the SMTP server port #.
	 * 
	 * @param value The new SMTP server port for this EmailEngine.
	 */
	
	public void setSMTPPort(int value) {
		((EmailEngineInitializer) this.getProperties()).setSMTPPort(value);
	}	
	
	/**
	 * Gets whether to notify the user after sending email.
	 * 
	 * @return Whether to notify the user after sending email.
	 */
	
	public boolean getNotifyAfterSend() {
		return ((EmailEngineInitializer) this.getProperties()).getNotifyAfterSend();
	}

	/**
	 * Sets whether to notify the user after sending email.
	 * 
	 * @param value The notify flag.
	 */
	
	public void setNotifyAfterSend(boolean value) {
		((EmailEngineInitializer) this.getProperties()).setNotifyAfterSend(value);
	}	
	
	/**
	 * Sets the list of POP folders to read.
	 * 
	 * @param value The list of POP folders to read.
	 */
	
	public void setPOPFolders(String[] value) {
		((EmailEngineInitializer) this.getProperties()).setPOPFolders(value);
	}	
	
	/**
	 * Gets list of POP folders to read.
	 * 
	 * @return The list of POP folders to read.
	 */
	
	public String[] getPOPFolders() {
		return ((EmailEngineInitializer) this.getProperties()).getPOPFolders();
	}	
	
	/**
	 * Gets whether to use POP with TLS to read emails.
	 * 
	 * @return Gets whether to use POP with TLS to read emails.
	 */
	
	public boolean getUsePOPTLS() {
		return ((EmailEngineInitializer) this.getProperties()).getPOPUseTLS();
	}

	/**
	 * Sets whether to use POP with TLS to read emails.
	 * 
	 * @param value Whether to use POP with TLS to read emails.
	 */
	
	public void setUsePOPTLS(boolean value) {
		((EmailEngineInitializer) this.getProperties()).setPOPUseTLS(value);
	}	

	/**
	 * Gets the POP port # to read emails.
	 * 
	 * @return The POP port # to read emails.
	 */
	
	public int getPOPPort() {
		return ((EmailEngineInitializer) this.getProperties()).getPOPPort();
	}

	/**
	 * Sets the POP port # to read emails.
	 * 
	 * @param value The POP port # to read emails.
	 */
	
	public void setPOPPort(int value) {
		((EmailEngineInitializer) this.getProperties()).setPOPPort(value);
	}	

	/**
	 * Gets whether to attach a raw copy of the email to the attachments
	 * when reading POP email.
	 * 
	 * @return Whether to attach a raw copy of the email to the attachments
	 * when reading POP email.
	 */
	
	public boolean getAttachRawEmail() {
		return ((EmailEngineInitializer) this.getProperties()).getAttachRawEmail();
	}

	/**
	 * Sets whether to attach a raw copy of the email to the attachments
	 * when reading POP email.
	 * 
	 * @param value Whether to attach a raw copy of the email to the attachments
	 * when reading POP email.
	 */
	
	public void setAttachRawEmail(boolean value) {
		((EmailEngineInitializer) this.getProperties()).setAttachRawEmail(value);
	}	

	/**
	 * Gets whether to use debug mode when sending email.
	 * 
	 * @return Whether to use debug mode when sending email.
	 */
	
	public boolean getDebugMode() {
		return ((EmailEngineInitializer) this.getProperties()).getDebugMode();
	}

	/**
	 * Sets whether to use debug mode when sending email.
	 * 
	 * @param value Whether to use debug mode when sending email.
	 */
	
	public void setDebugMode(boolean value) {
		((EmailEngineInitializer) this.getProperties()).setDebugMode(value);
	}	

	/**
	 * Gets the string definition of the getDefaultEngineInitializer().
	 * 
	 * @return The string definition of the getDefaultEngineInitializer().
	 */
	
    public static String getStaticInitializerString() {
        
        // This builds a throwaway engine with the no-arg constructor. Any BaseException returns
        // null instead of the XML.
        try {
        	EngineInitializer ei = null;
        	
        	ei = new EmailEngine().getDefaultEngineInitializer();
        	
        	return XMLUtility.encode(ei);
        
        } catch (BaseException ie) {
            // Return null
        }
        
        return null;
    }
    
    /**
     * Gets the mail server count for this email address.
     * 
     * @param sender The email address to get the mail server count for
     * @return The mail server count for this email address.
     */
    
	private static int getMailServerCountFromEmailAddress(String sender) throws DataResourceException {
	
		int serverCount = 0;
		
		try {
	
			String hostName = null;
			
			if (sender != null) {
				StringBuffer sb = new StringBuffer();
				int idx = sender.indexOf("@");
				
				if (idx > 0) {
					// user@example.com => example.com
					
					String sub = sender.substring(idx + 1);
					sb.append(sub);
				}
				hostName = sb.toString();
			}
		
			if (hostName != null && hostName.length() > 0) {
				serverCount = getMailServerCount(hostName);
			}
		} catch (DataResourceException dre) {
			String m = dre.getMessage();
			// The exception message decides the outcome. "dns name not found" leaves the count at
			// 0, so the sender is later marked "<INVALID FROM>". DNS server failure, "Receive
			// timed out" and "DNS error" are logged as warnings and count as 1 server. Any other
			// message, or a null message, is rethrown. All matching ignores case.
			if ( (m == null) || (m.toLowerCase().indexOf("dns name not found") < 0) ) {
				if (m != null) {
					
					if ( (m.toLowerCase().indexOf("DNS server failure".toLowerCase()) >= 0) ||
						(m.toLowerCase().indexOf("Receive timed out".toLowerCase()) >= 0) ||
						(m.toLowerCase().indexOf("DNS error".toLowerCase()) >= 0) ) {
	
						DataResourceException newr = new DataResourceException("Warning: Could not obtain the mail server count for '" + sender + "'.  Continuing...  Detailed error message: " + dre.getMessage(), dre);
	
						Engine.log(newr);
						serverCount = 1;
					} else {
						throw dre;
					}
				} else {
					throw dre;
				}
			}
		}
	
		return serverCount;
	  }

  	
  	private static int getMailServerCount(String domainName) throws DataResourceException {
        try {
        
       	 InitialDirContext iDirC = new InitialDirContext();
       	 // This queries the MX records of the domain through the JNDI DNS provider. A domain with
       	 // no MX attribute counts as 1 server rather than 0.
       	 Attributes attributes = iDirC.getAttributes("dns:/" + domainName, new String[] { "MX" });
       	 Attribute attributeMX = attributes.get("MX");
       	 if (attributeMX == null) {
       		 return 1;
       	 }
       	 String[][] pvhn = new String[attributeMX.size()][2];
       	 for (int i = 0; i < attributeMX.size(); i++) {
       		 // Each MX value has the form "<preference> <host>", e.g. "10 mail.example.com."
       		 // splits into ["10", "mail.example.com."].
       		 pvhn[i] = ("" + attributeMX.get(i)).split("\\s+");
       	 }
       	 java.util.Arrays.sort(pvhn, new java.util.Comparator() {
       		 public int compare(Object o1, Object o2) {
       			 String[] os1 = (String[]) o1;
       			 String[] os2 = (String[]) o2;
       			 // Records are ordered by ascending preference. MX preferences are 16-bit, so the
       			 // subtraction cannot overflow.
       			 return (Integer.parseInt(os1[0]) - Integer.parseInt(os2[0]));
       		 }
       	 });
       	 String[] sortedHostNames = new String[pvhn.length];
       	 for (int i = 0; i < pvhn.length; i++) {
       		 // The trailing root dot is dropped, e.g. "mail.example.com." becomes
       		 // "mail.example.com".
       		 sortedHostNames[i] = pvhn[i][1].endsWith(".") ? pvhn[i][1].substring(0, pvhn[i][1].length() - 1) : pvhn[i][1];
       	 }
       	 
       	 // The result is the number of MX records, e.g. two records give 2.
       	 return sortedHostNames.length;
       	 
        } catch (NamingException ne) {
        	// The naming error's message is kept as is, because getMailServerCountFromEmailAddress
        	// classifies failures by matching text in it.
        	throw new DataResourceException(ne.getMessage(), ne);
        }
    }
  	    
	/**
	 * Sends the contents of default variables or files to the default sendTo addresses.
	 * 
	 * @exception DataResourceException Thrown if there is an error in the Email send.
	 */
	
    public void sendEmail() throws DataResourceException {

    	// Default attachments are read from disk by their configured paths. Any read failure
    	// aborts before sending, and an empty list sends a plain text message.
    	Email email = new Email();

    	email.setMessageBody(this.getDefaultMessageBody());
    	email.setSendTo(this.getDefaultSendTo());
    	email.setSentFrom(this.getDefaultSentFrom());
    	email.setSubject(this.getDefaultSubject());
    	
    	EmailAttachment[] ats = null;
    	
    	String as[] = this.getDefaultAttachments();
    	
    	if (as != null && as.length > 0) {
    		ats = new EmailAttachment[as.length];
    		
    		for (int i = 0; i < as.length; i++) {
    			ats[i] = new EmailAttachment();
    			ats[i].setName(as[i]);
    			
    			try {
	    			byte[] bytes = FileUtility.read(as[i]);
    				
	    			ats[i].setBytes(bytes);
	    			
    			} catch (IOException ioe) {
    				
    				throw new DataResourceException(
    						"An error occurred while trying to add email attachments: " + ioe.getMessage(),
    						ioe);
    			}
    		}
    	}
    	
    	email.setAttachments(ats);
    	
    	this.sendEmail(email);
    	
    }

    public void sendEmail(Email email) throws DataResourceException {
    	this.sendEmail(email, this.getSMTPServerName(), this.getSMTPPort());
    }

    /**
     * Suffix checks ignore case and take precedence over the library map, e.g. "REPORT.HTM" gives
     * "text/html". Other names fall back to MimetypesFileTypeMap. A null name returns null.
     */
    public static String getMimeTypeFromFileName(String fileName) {
    	if (fileName != null) {
    		String fl = fileName.toLowerCase();
    		
    		if (fl.endsWith(".html") || fl.endsWith(".htm")) {
    			return "text/html";
    		} 
    		if (fl.endsWith(".txt")) {
    			return "text/plain";
    		}
    		if (fl.endsWith(".esenc")) {
    			return "application/es-encrypted";
    		}
    		if (fl.endsWith(".esimaging")) {
    			return "application/es-esimaging";
    		}
    		if (fl.endsWith(".eml")) {
    			return "email/eml";
    		}
    		if (fl.endsWith(".css")) {
    			return "text/css";
    		}
    		if (fl.endsWith(".js")) {
    			return "application/x-javascript";
    		}

    		MimetypesFileTypeMap ftm = new MimetypesFileTypeMap();
    		String mt = ftm.getContentType(fileName);
    		
    		return mt;
    	}
    	
    	return null;
    }
    
    public void sendEmail(Email email, String smtp) throws DataResourceException {
    	
    	// This overload always uses port 25, whatever port is configured.
    	this.sendEmail(email, smtp, 25);
    }
    
	/**
	 * Sends the contents of an email to the list of addresses.
	 * 
	 * @param email The email to send.
	 * @param smtp The SMTP server to send the mail through.
	 * @param port The port to send to.
	 * @exception DataResourceException Thrown if there is an error in the SendEmail.
	 */
	
    public void sendEmail(Email email, String smtp, int port) throws DataResourceException {
    	
    	if (email == null) {
    		throw new DataResourceException("Please supply a valid email.");
    	}

    	String[] to = email.getSendTo();
    	String subject = email.getSubject();
    	String messageText = email.getMessageBody();
    	EmailAttachment[] attachments = email.getAttachments();
    	String from = email.getSentFrom();
    	
        if (smtp == null) {
            throw new DataResourceException("Please supply a valid smtp server.");
        }
        
        // Only the first recipient is checked for '@', and before variable expansion. Later
        // entries are checked when InternetAddress parses them, and an AddressException becomes a
        // DataResourceException.
        if (to == null || to.length <= 0 || to[0] == null || to[0].indexOf('@') < 0) {
            throw new DataResourceException
            	("Please supply at least one valid email addreess to send to.");
        }
        
        if (from == null || from.length() <= 0 || from.indexOf('@') < 0) {
            throw new DataResourceException("Please supply a valid from email address.");
        }
 
        if (subject != null) {
        	subject = StringValue.expandString(subject);
        }
        
        if (messageText != null) {
        	messageText = StringValue.expandString(messageText);
        }
        
        // parse out the variables (if any) for these strings
        
        from = StringValue.expandString(from);
    	        
        if (to != null) {
        	for (int x = 0; x < to.length; x++) {
        		if (to[x] != null) {
        			to[x] = StringValue.expandString(to[x]);
        		}
        	}
        }
        
        try {
        	Session mailSession = null;
        	
			Properties mailProps = new Properties();
			
			mailProps.put("mail.smtp.host", smtp);
			
			// The port is set only when it is positive and not 25. Otherwise the library's default
			// SMTP port applies.
			if (port != 25 && port > 0) {
				mailProps.put("mail.smtp.port", String.valueOf(port));
			}
			
			String rpw = null;
			
			if (this.getSMTPAuthentication()) {
				mailProps.put("mail.smtp.auth", "true");

				if (this.getUseTLS()) {
					mailProps.put("mail.smtp.starttls.enable","true");
				}

				rpw = this.getSMTPAuthenticationPassword();
				
				mailSession = Session.getInstance(mailProps, new MailAuthenticator(this.getSMTPAuthenticationUserName(),
						rpw));
			} else {
				mailSession = Session.getInstance(mailProps, null);
			}
			
			if (this.getDebugMode()) {
				mailSession.setDebug(true);
			}
			
			int toCount = to.length;
			
			InternetAddress[] toAddrs = new InternetAddress[toCount];
			
			for (int i = 0; i < toCount; i++ ) {
				toAddrs[i] = new InternetAddress(to[i]);
			}
			
			InternetAddress fromAddr = new InternetAddress(from);
			
			Message message = new MimeMessage(mailSession);

            message.setSentDate(new Date());
            message.setFrom(fromAddr);

            message.setRecipients(Message.RecipientType.TO, toAddrs);

            message.setSubject(subject);
                        
            java.util.ArrayList filesToDelete = new java.util.ArrayList();
            java.util.ArrayList onlyFileNames = new java.util.ArrayList();
            
		    if (messageText != null) {
		        
		        message.setContent(messageText.toString(), "text/plain");
		    } else {
		        throw new DataResourceException
		        	("A valid message body must be supplied for the email.");
		    }
			
		    // Sends on this engine are serialised. Attachments are written to the temp directory
		    // under their bare file names prefixed with their position, and every file written is removed in the finally below,
		    // even when sending fails.
		    synchronized (this) { // for temporary attachment files
		    	
        	try {
        	
        		if (attachments != null) {
        			
		            MimeBodyPart mbp1 = new MimeBodyPart();
		            
		            // The multipart replaces the text/plain content set earlier, so the body is
		            // repeated as its first part.
		            mbp1.setText(messageText.toString());
		
		            MimeMultipart mp = new MimeMultipart();
		            mp.addBodyPart(mbp1);
		            
		            for (int i = 0; i < attachments.length; i++) {
		                
		                EmailAttachment eao = attachments[i];
		                
		                InternetHeaders ih = new InternetHeaders();
		                ih.addHeader("Content-Transfer-Encoding", "BASE64");
		
		                MimeBodyPart mbpAt = 
		                	new MimeBodyPart(ih, eao.getBytes());
		                
		                String filename = eao.getName();
		                
		                // A generic name "attachment" is numbered by position, e.g. the third
		                // attachment becomes "attachment3".
		                if (filename.equalsIgnoreCase("attachment")) {
		                	filename = filename + String.valueOf(i + 1);
		                }
		                
		                mbpAt.setDisposition(Part.ATTACHMENT);
		                
		                // Only the last path segment is used, both for the temp file (after a
		                // position prefix) and for the name recipients see.
		                String onlyFile = FileUtility.getFileName(filename);
		                onlyFileNames.add(onlyFile);
		                
		                String tmpFile = FileUtility.getTempDirectory() + 
		                	File.separator + i + "_" + onlyFile;

		                try {
		                	FileUtility.write(tmpFile, eao.getBytes());
		                } catch (IOException ioe) {
		                	throw new DataResourceException(ioe.getMessage(), ioe);
		                }
		                
		                FileDataSource fds = new FileDataSource(tmpFile);
		                
		                MimetypesFileTypeMap ftm = new MimetypesFileTypeMap();
		                
		                // A caller-supplied MIME type is added to this attachment's own type map
		                // in mime.types form, e.g. "application/pdf pdf". Without one, the type
		                // comes from the default map by file extension.
		                if (eao.getMimeType() != null) {
		                	ftm.addMimeTypes(eao.getMimeType());
		                }
		                
		                fds.setFileTypeMap(ftm);
		                
		                mbpAt.setDataHandler(new DataHandler(fds));
		                mbpAt.setFileName(onlyFile);
		                
		                File file = new File(tmpFile);
		                
		                filesToDelete.add(file); // add to delete list
		
		                mp.addBodyPart(mbpAt);
		            }
		
		            message.setContent(mp);
		        }
		
		        if (this.getSMTPAuthentication()) {
		        	
		            Transport transport = mailSession.getTransport("smtp");

		            // With authentication, the connection passes the user name and password
		            // explicitly. Port 25 uses the overload without a port.
		            if (port != 25) {
			            transport.connect(smtp, port, this
			                .getSMTPAuthenticationUserName(), rpw);
		            } else {
			            transport.connect(smtp, this
				                .getSMTPAuthenticationUserName(), rpw);
		            }
		            
                    try {
                    	transport.sendMessage(message, toAddrs);
                    } finally {
	                    transport.close();
                    }
            } else {
            	
                Transport transport = mailSession.getTransport("smtp");

                // Without authentication, connect() takes the host and port from the session
                // properties set above.
                transport.connect();
                try {
	                transport.sendMessage(message, toAddrs);
                } finally {
	                transport.close();
                }
            }
                
            // The notice lists only base file names, comma-separated, e.g. "a.pdf,b.txt". It is
            // empty when there are no attachments. It is shown only after a successful send,
            // because any exception skips it.
            boolean notify = this.getNotifyAfterSend();
            
            if (notify) {

            	StringBuffer at = new StringBuffer();
            	for (int i = 0; i < onlyFileNames.size(); i++) {
            		at.append(onlyFileNames.get(i));
            		if (i < (onlyFileNames.size() - 1)) {
            			at.append(",");
            		}
            	}
            	GUIEngine.showMessageDialog("Email sent with attachment(s): " + at.toString(), "Email Sent");
            }
            
            } finally {
            	for (int i = 0; i < filesToDelete.size(); i++) {
            		File file = (File) filesToDelete.get(i);
            		file.delete();
            	}
            }
		    }
        } catch (AuthenticationFailedException ex) {
            throw new DataResourceException
            	("SMTP authentication failed: " + ex.getMessage(), ex);
        } catch (AddressException ex) {
            throw new DataResourceException
            	(ex.getMessage(), ex);
        } catch (MessagingException mex) {
            throw new DataResourceException
            	(mex.getMessage(), mex);
        }
    }
    
    public void sendEmail(Message message) throws DataResourceException {
    	this.sendEmail(message, this.getSMTPServerName(), this.getSMTPPort());
    }
    
    public void sendEmail(Message message, String smtp) throws DataResourceException {
    	this.sendEmail(message, smtp, this.getSMTPPort());
    }
    
    public void sendEmail(Message message, String smtp, int port) throws DataResourceException {
    	    	
		if (smtp == null) {
			throw new DataResourceException("Please supply a valid smtp server.");
		}

		if (message == null) {
			throw new DataResourceException("Please supply a valid Message to email.");
		}
     
        try {
        	Session mailSession = null;
        	
			Properties mailProps = new Properties();
			
			mailProps.put("mail.smtp.host", smtp);

			mailProps.put("mail.host", smtp);
			
			if (port != 25 && port > 0) {
				mailProps.put("mail.smtp.port", String.valueOf(port));
			}
			
			String rpw = null;
			
			if (this.getSMTPAuthentication()) {
				mailProps.put("mail.smtp.auth", "true");

				if (this.getUseTLS()) {
					mailProps.put("mail.smtp.starttls.enable","true");
				}

				rpw = this.getSMTPAuthenticationPassword();
				
				mailSession = Session.getInstance(mailProps, new MailAuthenticator(this.getSMTPAuthenticationUserName(),
						rpw));
			} else {
				mailSession = Session.getInstance(mailProps, null);
			}
			
			if (this.getDebugMode()) {
				mailSession.setDebug(true);
			}
			                
		    synchronized (this) {
		    			
        		if (this.getSMTPAuthentication()) {
		        	
		            Transport transport = mailSession.getTransport("smtp");

		            if (port != 25) {
			            transport.connect(smtp, port, this
			                .getSMTPAuthenticationUserName(), rpw);
		            } else {
			            transport.connect(smtp, this
				                .getSMTPAuthenticationUserName(), rpw);
		            }
		            
                    try {
                    	// Recipients come from the message's own TO, CC and BCC headers. The
                    	// Email-based validation and variable expansion are not applied here.
                    	Address[] toAddrs = message.getAllRecipients();
                    	transport.sendMessage(message, toAddrs);
                    } finally {
	                    transport.close();
                    }
            } else {
            	
                Transport transport = mailSession.getTransport("smtp");
                Address[] toAddrs = message.getAllRecipients();

                transport.connect();
                try {
	                transport.sendMessage(message, toAddrs);
                } finally {
	                transport.close();
                }
            }
		    }
        } catch (AuthenticationFailedException ex) {
            throw new DataResourceException
            	("SMTP authentication failed: " + ex.getMessage(), ex);
        } catch (AddressException ex) {
            throw new DataResourceException
            	(ex.getMessage(), ex);
        } catch (MessagingException mex) {
            throw new DataResourceException
            	(mex.getMessage(), mex);
        }       
    }
    
	/**
	 * Gets the default EngineInitializer for this class.
	 * 
	 * @return The default EngineInitializer, or null if it could not be created.
	 */
    
    public static EngineInitializer getStaticInitializer() {
        
        // Any BaseException while building the throwaway engine returns null.
        try {
        	EngineInitializer ei = null;
        	
        	ei = new EmailEngine().getDefaultEngineInitializer();

        	return ei;
        
        } catch (BaseException ie) {
            // Return null
        }
        
        return null;
    }

	/**
	 * Shows the initializer GUI properties
	 */
	
	public void showPropertiesDialog() {
	    	
		EmailEnginePanel ip = new EmailEnginePanel();
		
		ip.setInitializer(this.getProperties());
		
		ip.showGUI(null, true);
		
		EngineInitializer ie = ip.getInitializer();
		
		// A null initializer from the panel leaves the current properties unchanged.
		if (ie != null) {
			// we have new values, set them back in the engine
			
			this.setProperties(ie);
		}
		
	}

	/**
	 * Deletes the specified list of Email messages from the POP server.
	 * 
	 * @param emails The list of Email messages to delete.
	 * @exception DataResourceException Thrown if there is an error in deleting the Email messages.
	 */
	
   public void deleteMail(Email[] emails) throws DataResourceException {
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
 	  
 	  java.util.ArrayList al = new java.util.ArrayList();
 	  	  
 	try {
 	    
 	    // These settings are written into the JVM-wide system properties. They stay set for every
 	    // later Session built from System.getProperties(), including the POP port and socket
 	    // factory used by other engines.
 	    Properties props = System.getProperties();
 	    
 	    int port = this.getPOPPort();
 	    
 		if (port > 0) {
 			props.setProperty("mail.pop3.port",  String.valueOf(port));
 		}
 	    
 		if (this.getUsePOPTLS()) {
 			String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

 			props.setProperty("mail.pop3.socketFactory.port",  String.valueOf(port));
 			props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
 			props.setProperty("mail.pop3.socketFactory.fallback", "false");
 		}
 		
 	   session = Session.getInstance(props, null);
 	   
 	   String[] folders = this.getPOPFolders();
 	   
 	   // A null or empty folder list becomes "*", which lists every folder under the store's
 	   // default folder.
 	   if (folders == null || folders.length <= 0) {
 		  // read all
 		  
 		   folders = new String[1];
 		   folders[0] = "*";
 	   }
 	   
 	   store = session.getStore("pop3");
 	   
 	   store.connect(this.getPOPServerName(), this.getPOPAuthenticationUserName(), this.getPOPAuthenticationPassword());
 	   
 	   try { // loop over folders
 	   
 	      for (int x = 0; x < folders.length; x++) {
 		      if (folders[x] != null) {
 		  	   
 		  	   folder = store.getDefaultFolder();
 		  	   
 		  	   Folder[] realFolders = null;
 		  	   
 		  	   if (folders[0].toString().equalsIgnoreCase("*")) {
 		  		   realFolders = folder.list();
 		  	   } else {
 		  		   folder = folder.getFolder(folders[x]);  
 		  		   realFolders = new Folder[1];
 		  		   realFolders[0] = folder;
 		  	   }
 		  	   
 		  	   for (int y = 0; y < realFolders.length; y++) {
 		  		   
 	 		  	   folder = realFolders[y];

 	 		  	   folder.open(Folder.READ_WRITE);
 	 		  	   
 	 		  	   // getUID exists only on the POP3 folder type. The cast holds because the store
 	 		  	   // was opened with the "pop3" protocol.
 	 		  	   POP3Folder p3 = (POP3Folder) folder;
 	 		  	   
 					// This prefetches every message's UID in one exchange, so the p3.getUID calls
 					// below need no extra round trip each.
 					FetchProfile profile = new FetchProfile();
 					profile.add(UIDFolder.FetchProfileItem.UID);
 					
 					try {

	 		  	   messages = folder.getMessages();
	 		  	   
		 			folder.fetch(messages, profile);
		 			
		 			for (int messageNumber = 0; messageNumber < messages.length; messageNumber++) {
		 				
		 				message = messages[messageNumber];
	                    
	                    String uid = p3.getUID(message);
	                    
	 					// Server messages are matched to the given emails by POP UID only. A null
	 					// emails array or a null entry fails here and surfaces as the "unknown
	 					// exception" DataResourceException.
	 					for (int z = 0; z < emails.length; z++) {// see if one of the emails to delete is this message

	 						String euid = emails[z].getUID();
	 						
		 					if (euid != null && uid != null && euid.equals(uid)) {
		 						// delete this email
		 						
		 						message.setFlag(Flags.Flag.DELETED, true);
		 						
		 						break;
		 					}
	 					}
		 			}
		 			
 					} finally {
	 		  	   if (folder != null) {
	 		  		   // For POP3, messages flagged DELETED are removed only when the folder is
	 		  		   // closed with expunge true. This close in the finally is what actually
	 		  		   // deletes them.
	 		  		   folder.close(true);
	 		  		   folder = null;
	 		  	   }
 					}
 		  	   }
		      }
 	      }
 	      
 	   } finally {
 	   	store.close();
 	   }
 	   
 	} catch (AuthenticationFailedException e) {
 	    throw new DataResourceException
 	    	("Authentication failed when trying to read emails from '" + this.getPOPServerName() + "': " 
 	    		+ e.getMessage(), e);
 	} catch (javax.mail.FolderClosedException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.FolderNotFoundException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.NoSuchProviderException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.ReadOnlyFolderException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.StoreClosedException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (Exception e) {
 		throw new DataResourceException
 			("An unknown exception occurred while reading POP mail: " + e.getMessage(), e);
 	}
   }
   
   	/**
   	 * Gets the Email message from an email file.
   	 * 
   	 * @param email The byte array of the email file to read.
   	 * @param raw Whether to return a raw copy of the email as an attachment.
   	 * @return The Email message.
   	 * @exception DataResourceException Thrown if there is an email error.
   	 */
   
   public static Email readStaticMailFile(byte[] email, boolean raw) throws DataResourceException {
   
  	  /*
  	   * Check all parameters.
  	   */
  	  if (email == null || email.length <= 0) {
  		  throw new DataResourceException("A valid email file must be supplied.");
  	  }
  	  
  	  Properties props = System.getProperties();
  	    
  	  Session session = null;
  	  
	  // Lenient address parsing lets headers with malformed addresses still be read. This also
	  // changes the JVM-wide system properties.
	  props.setProperty("mail.mime.address.strict",  "false");
	  props.put("mail.transport.protocol", "smtp");
	  props.put("mail.host", "smtp.mailhost.example");

	  session = Session.getInstance(props,
         null);
	  
	  ByteArrayInputStream source = new ByteArrayInputStream(email);
        
	  BufferedInputStream bis = new BufferedInputStream(source);

      Email result = null;

  	  try {
  		  
  		  MimeMessage message = new MimeMessage(session, bis);
  		  
  		  // The UID is the MD5 sum of the file bytes, so identical files get identical UIDs. The
  		  // folder is recorded as "file".
  		  String uid = MD5SumUtility.getSum(email);
  		  
  		  result = readMailMessage(message, "file", uid, raw);
  		      	
      } catch (ThreadDeath tdd) {
		  throw tdd;
  	  } catch (Throwable me) {
	    throw new DataResourceException(me.getMessage(), me);
  	  } finally {
  		  try {
  			bis.close();
  		  } catch (Exception e) {
  		  }
  		  try {
  			  source.close();
  		  } catch (Exception e) {
  		  }
  	  }
  	  
        return result;
   }
   
	/**
	 * Forwards the Email message from an email file.
	 * 
	 * @param email The byte array of the email file to read.
	 * @param newTo The forward to address.
	 * @return The Email message from the raw file.
	 * @exception DataResourceException Thrown if there is an email error.
	 */
   
	public Email forwardMailFile(byte[] email, String newTo) throws DataResourceException {
		
		// The returned Email describes the forward message, not the original. Its UID is the MD5
		// sum of the original bytes, and the forward goes through the configured SMTP server and
		// port.
		Message m = getForwardStaticMailFile(email, newTo);
		
		String uid = null;
		
		try {
			uid = MD5SumUtility.getSum(email);
		} catch (Exception ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		
		Email result = readMailMessage(m, "file", uid, true);

		this.sendEmail(m);
        
        return result;    
	}
   
	/**
	 * Gets the Email message to forward from a raw email file.
	 * 
	 * @param email The byte array of the email file to forward.
	 * @param newTo The forward to address.
	 * @return The forward Email message.
	 * @exception DataResourceException Thrown if there is an email forward error.
	 */
	
   public static Message getForwardStaticMailFile(byte[] email, String newTo) throws DataResourceException {
   
	  /*
	   * Check all parameters.
	   */
	  if (email == null || email.length <= 0) {
		  throw new DataResourceException("A valid email file must be supplied.");
	  }
	  
	  Properties props = System.getProperties();
	    
	  Session session = null;
	  
      props.setProperty("mail.mime.address.strict",  "false");
      props.put("mail.transport.protocol", "smtp");

      session = Session.getInstance(props,
         null);
      
	  ByteArrayInputStream source = new ByteArrayInputStream(email);
	    
	  BufferedInputStream bis = new BufferedInputStream(source);
      
  	  try {
  		  
  		  MimeMessage message = new MimeMessage(session, bis);
  		  
  		  String uid = MD5SumUtility.getSum(email);
  		  
  		  // InternetAddress.toString returns null for a null or empty address array, which the
  		  // null checks below rely on.
  		  String from = InternetAddress.toString(message.getFrom());
  		  
  		  String replyToAddr = InternetAddress.toString(message.getReplyTo());
  		  
  		  String to = InternetAddress.toString(
  				  message.getRecipients(Message.RecipientType.TO));

  		  String subject = message.getSubject();
  		  
  		  Date sentDateObj = message.getSentDate();
  		  
  		  Message forward =
  		      new MimeMessage(session);

  		  // The forward goes to the original sender unless newTo is non-empty, in which case newTo
  		  // replaces that recipient.
  		  if (from != null) {
  		    forward.setRecipients(Message.RecipientType.TO,
    		          InternetAddress.parse(from));
  		  }

  		  if (newTo != null && newTo.length() > 0) {
  			forward.setRecipients(Message.RecipientType.TO,
  				InternetAddress.parse(newTo));
    	  }
  		  
  		  forward.setSubject(message.getSubject());

  		  if (to != null) {
    		  forward.setFrom(InternetAddress.parse(to, false)[0]);
  		  }
  		  
  		  MimeBodyPart messageBodyPart =
  		      new MimeBodyPart();

  		  Multipart multipart = new MimeMultipart();
          
          // The whole original is embedded unchanged as a message/rfc822 part.
          messageBodyPart.setContent(message, "message/rfc822");
          multipart.addBodyPart(messageBodyPart);
          
  		  // Put parts in message
  		  forward.setContent(multipart);
  		  
  		  // saveChanges updates the derived headers before the message is returned for sending.
  		  forward.saveChanges();

  		  return forward; // the forward message
  		    	        
      } catch (ThreadDeath tdd) {
  		  throw tdd;
  	  } catch (Throwable me) {
  	    throw new DataResourceException(me.getMessage(), me);
  	  } finally {
  		  try {
  			  bis.close();
  		  } catch (Exception e) {
  		  }
  		  try {
  			  source.close();
  		  } catch (Exception e) {
  		  }
  	  }
   }
   
   	/**
   	 * Gets the Email message from an email file.
   	 * 
   	 * @param email The byte array of the email file to read.
   	 * @return The Email message from the raw file.
   	 * @exception DataResourceException Thrown if there is an email error.
   	 */
   
   public Email readMailFile(byte[] email) throws DataResourceException {
	   boolean raw = this.getAttachRawEmail();
	 	 
	   return readStaticMailFile(email, raw);
   }

   /**
   * Reads an email message from a byte array and returns it as text.
   * 
   * @param email The byte array of the email message to read.
   * @return The text form of the Email read.
   */
public static String displayMailMessage(byte[] email) throws DataResourceException {
   
	Email em = readStaticMailFile(email, true);
	
	return em.toString();
}

	public static Email readMailMessage(Message message, String folderFullName, 
			String uid, boolean raw) throws DataResourceException {

	Object messagecontentObject = null;
	String sender = null;
	String subject = null;
	Multipart multipart = null;
	Part part = null;
	String contentType = null;
		
	try {
		
	    Email em = new Email();
	    
	    em.setFolder(folderFullName);
	    em.setUID(uid);
	    
	    Address[] reps = message.getRecipients(Message.RecipientType.TO);
	    
	    if (reps != null && reps.length > 0) {
		    String[] to = new String[reps.length];
		    
		    for (int i = 0; i < to.length; i++) {
		    	to[i] = reps[i].toString();
		    }
		    
		    em.setSendTo(to);
	    }
	    
		reps = message.getRecipients(Message.RecipientType.CC);
	    
	    if (reps != null && reps.length > 0) {
		    String[] to = new String[reps.length];
		    
		    for (int i = 0; i < to.length; i++) {
		    	to[i] = reps[i].toString();
		    }
		    
		    em.setCC(to);
	    }

		  Date dt = message.getSentDate();
		  
		  if (dt != null) {
				em.setDateSent(new TimestampValue(new Timestamp(dt.getTime())));
		  }

		  dt = message.getReceivedDate();
		  
		  if (dt != null) {
				em.setDateReceived(new TimestampValue(new Timestamp(dt.getTime())));
		  }
			
			// The first body is content.toString(). For a multipart message that is the object's
			// default string containing the class name, e.g.
			// "javax.mail.internet.MimeMultipart@1b6d3586". It is detected and cleared so the text
			// parts below can fill the body. An unknown charset puts a marker text in the body
			// instead of failing.
			Object content = null;
			
			try {
				content = message.getContent();
			} catch (UnsupportedEncodingException e) {
				content = "UNSUPPORTED ENCODING: " + e.getMessage(); 
			}
			
			if (content != null) {

				String cs = content.toString(); 
					
				em.setMessageBody(cs);
					
				if (cs != null && cs.indexOf("javax.mail.internet.MimeMultipart") >= 0) {
					
					em.setMessageBody(null);
				}
			}
	
	    // Content is fetched a second time. If its charset is unsupported, messagecontentObject
	    // stays null and the message goes to the single-part branch.
	    try {
	      messagecontentObject =
	          message.getContent();
	          
	    } catch (UnsupportedEncodingException e) {
	    }
	      
		ArrayList attachments = null;
				
	    if (messagecontentObject instanceof Multipart) {
		  Address[] from = message.getFrom();
		  
		  if (from != null && from.length > 0) {
		      sender =
		          ((InternetAddress) message.getFrom()[0]).
		          getPersonal();
		      
		      int mailServer = 0;
		      
		      String senderemail = ((InternetAddress) message.getFrom() [0]).getAddress();
		      
		      if (sender == null || senderemail == null || senderemail.length() <= 0) {
		    	  sender = senderemail;
		      } else {
		    	  if (!(sender.equals(senderemail))) {
			    	  sender = sender + " (" + senderemail + ")";
		    	  }
		      }
		          
		      if (senderemail != null) {
		    	  try {
			    	  mailServer =
			    	  getMailServerCountFromEmailAddress(
			    		  senderemail);
		    	  } catch (DataResourceException dre) {
		    		  String msg = dre.getMessage();
		    		  if ( (msg != null) && (msg.toLowerCase().indexOf("DNS server failure".toLowerCase()) >= 0) ) {

		      			DataResourceException newr = new DataResourceException("Warning: Could not obtain the mail server count for '" + senderemail + "'.  Continuing...  Detailed error message: " + dre.getMessage(), dre);
	
		      			Engine.log(newr);
		      			mailServer = 1;
		      		} 
		    	  }
		      }
		      
		      if (mailServer <= 0) {
			      em.setSentFrom("<INVALID FROM> " + 
			          sender);
		      } else {
			      em.setSentFrom(sender);
		      }
		      
		  }
		  
		  subject = message.getSubject();
		  
		  em.setSubject(subject);
		  
		  multipart =
		      (Multipart) message.getContent();
		 
	     Part[] parts = flattenMultipart(multipart);
	     
	     attachments = new ArrayList();
	     
	     // When raw is set, the complete original message is the first attachment, "raw.eml" with
	     // type "email/eml". Because of that, the body.txt fallback further down never runs.
	     if (raw) {

	    	 // Extract the raw BLOB of the message received and attach it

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
	     
	     for (int i = 0; i < parts.length; i++) {
	        part = parts[i];
	        
	        contentType = part.getContentType();
	        
	        // text/plain parts are appended to the body, separated by "\n", and are not kept as
	        // attachments. text/html fills the body only when no text has been set yet, but it is
	        // always kept as an attachment, named "body.html" when it has no file name.
	        if (contentType.startsWith(
	            "text/plain")) {
	          
	          Object con2 = part.getContent();
	          
	          if (con2 != null) {
	        	  
	        	  String mb = em.getMessageBody();
	        	  
	        	  if (mb == null) {
	        		  em.setMessageBody(con2.toString());
	        	  } else {
	        		  em.setMessageBody(mb + "\n" + con2.toString());
	        	  }
	          }
	          
	        } else if (contentType.startsWith("text/html")) {
	        	
	        	// Only set the contents of the text/html if there was no text/plain (which should
	        	// come first).
	        	
	          if (em.getMessageBody() == null) {
		          Object con2 = part.getContent();
		          
		          if (con2 != null) {
	        	  
	        	  String mb = em.getMessageBody();
	        	  
	        	  if (mb == null) {
	        		  em.setMessageBody(con2.toString());
	        	  } else {
	        		  em.setMessageBody(mb + "\n" + con2.toString());
	        	  }
	        	  

	          }
	        }
	          
  			// Add these as attachments
  			
  			EmailAttachment et = new EmailAttachment();
  			
  			String fileName = part.getFileName();
  				
  			if (fileName == null) {
  				fileName = "body.html";
  			}
  			
  			et.setName(fileName);
			et.setMimeType(contentType);     	

			try {
				et.setInputStream(part.getInputStream());
			} catch (IOException ioe) {
				
				// Fall back to the raw stream on an unknown encoding.
				 
				String mzg = ioe.getMessage();
				 
				// An "unknown encoding" failure falls back to the raw, still-encoded stream of the
				// part. Any other I/O error propagates and fails the whole message.
				if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0 && part instanceof MimeBodyPart) { 
					 MimeBodyPart mb = (MimeBodyPart) part;
					 et.setInputStream(mb.getRawInputStream());
				} else {
					throw ioe;
				}
			}
    		   
    		attachments.add(et);
    		   
    		
	        } else if (contentType.startsWith("multipart/alternative;")) {				
	        	
	        	// Add as an attachment
	        	// Only set the contents of the multipart/alternative if there was no 
	        	// text/plain or text/html (which should come first).
	        	
	      			EmailAttachment et = new EmailAttachment();
	      			
	      			String fileName = part.getFileName();
	      				
	      			if (fileName == null) {
	      				fileName = "body.txt";
	      			}
	      			
	      			et.setName(fileName);
				et.setMimeType(contentType);     	
	
				attachments.add(et);
				
				// and set the contents of the message to the multipart alternative version
				
				if (em.getMessageBody() == null) {
					
					String tok = "boundary=";
					int bnd = contentType.indexOf(tok);
					
					if (bnd > 0) {
						// The boundary value runs from after "boundary=" to the next newline or
						// the end of the type. The body becomes the text between its first two
						// occurrences in the decoded part, e.g. with find "XYZ" and sv
						// "--XYZ\nhi\n--XYZ--": start = 2 + 3 = 5, end = 11, body = "\nhi\n--". If
						// there is no second occurrence, the whole part is used.
						int bend = contentType.indexOf("\n", bnd + tok.length() + 1);
						
						if (bend < 0) {
							bend = contentType.length();
						}
						
						String find = contentType.substring(bnd + tok.length(), bend);
						
						InputStream is = null;
						
						try {
							is = part.getInputStream();
						} catch (IOException ioe) {
							
							// Fall back to the raw stream on an unknown encoding.
							 
							String mzg = ioe.getMessage();
							 
							if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0 && part instanceof MimeBodyPart) { 
								 MimeBodyPart mb = (MimeBodyPart) part;
								 is = mb.getRawInputStream();
							} else {
								throw ioe;
							}
						}
						byte[] bs = ArrayUtility.inputStreamToByteArray(is);
						
						et.setBytes(bs);

						String sv = new String(bs);
						
						int start = sv.indexOf(find) + find.length();
						int end = sv.indexOf(find, start + 1);
						
						if (end > start) {
							String parsed = sv.substring(start, end);
							em.setMessageBody(parsed);
						} else {
							em.setMessageBody(sv);
						}
					} 
				} 
				
				// If the bytes were not read above (the body was already set or no boundary was
				// found), the attachment keeps the open stream instead.
				if (et.getBytes() == null) {
		
					InputStream is = null;
					
					try {
						is = part.getInputStream();
					} catch (IOException ioe) {
						
						// Fall back to the raw stream on an unknown encoding.
						 
						String mzg = ioe.getMessage();
						 
						if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0 && part instanceof MimeBodyPart) { 
							 MimeBodyPart mb = (MimeBodyPart) part;
							 is = mb.getRawInputStream();
						} else {
							throw ioe;
						}
					}	
					et.setInputStream(is);
				}
				
	        } else {
	          
	          // Add these as attachments
	          
	          EmailAttachment et = new EmailAttachment();
	          
	          String fileName = part.getFileName();
	          
	          if (fileName == null) {
	            fileName = "attachment";
	          }
	          
	          et.setName(fileName);
	          et.setMimeType(contentType);          
	          
              InputStream is = null;
              try {
              	  is = part.getInputStream();
              } catch (IOException ioe) {
              	
              	// Fall back to the raw stream on an unknown encoding.
              	
          		String mzg = ioe.getMessage();
          		
          		if (mzg != null && mzg.toLowerCase().indexOf("unknown encoding") >= 0 && part instanceof MimeBodyPart) { 
          			MimeBodyPart mb = (MimeBodyPart) part;
          			is = mb.getRawInputStream();
          		} else {
          			throw ioe;
          		}
              }
              
	        	et.setInputStream(is);
	          
	          attachments.add(et);
	          
	        }
	      }
	      
	      // add the content as an attachment
	      
	      if (attachments.size() <= 0 && em.getMessageBody() != null) {
        	EmailAttachment et = new EmailAttachment();
        	
        	String fileName = "body.txt";
        	
        	et.setName(fileName);
        	
			et.setBytes(em.getMessageBody().getBytes());
			
			et.setMimeType("text/plain");
			
	    	attachments.add(et);
	      }
	      
	      // Attachments are set only when there is at least one, so an Email without any keeps its
	      // own default.
	      if (attachments.size() > 0) {
	    	  em.setAttachments((EmailAttachment[]) attachments.toArray(new EmailAttachment[0]));
	      }
	      
	    } else {
	    	
		    if (message.getFrom() != null && message.getFrom().length > 0) {
			      sender =
			          ((InternetAddress) message.getFrom()[0]).
			          getPersonal();
			      
			      String senderemail = ((InternetAddress) message.getFrom()[0]).getAddress();

			      if (sender == null || senderemail == null || senderemail.length() <= 0) {
			    	  sender = senderemail;
			      } else {
			    	  if (!(sender.equals(senderemail))) {
				    	  sender = sender + " (" + senderemail + ")";
			    	  }
			      }

			      int mailServer = 0;
			      
			      // Unlike the multipart branch, a DNS lookup error here is not caught and aborts
			      // reading the whole message.
			      if (senderemail != null) {
			    	  mailServer =
			    	  getMailServerCountFromEmailAddress(
			    		  senderemail);
			    	  
			      }
			      
			      if (mailServer <= 0) {
				      em.setSentFrom("<INVALID FROM> " + 
				          sender);
			      } else {
				      em.setSentFrom(sender);
			      }
			      
			  }
			  
			  subject = message.getSubject();
			  
			  em.setSubject(subject);
			  
			  attachments = new ArrayList();
		     
		     if (raw) {

		 		// Extract the raw BLOB of the message received:
		 		
		 		// attach the raw file
		 		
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
		    
			// add the content as an attachment

			if (em.getMessageBody() != null) {
            
            	// For an ordinary string body, contentType stays null, so the body is attached as
            	// body.txt with text/plain.
            	if (messagecontentObject instanceof Part) {
            		part = (Part) messagecontentObject;
            		
            		contentType = part.getContentType();
            	}
            	
            	if (contentType == null) {
            		
            		// Text file!
            		
                	EmailAttachment et = new EmailAttachment();
                	
                	String fileName = "body.txt";
                	
                	et.setName(fileName);
                	
        			// String.getBytes() here uses the platform default charset.
        			et.setBytes(em.getMessageBody().getBytes());
        			
        			et.setMimeType("text/plain");
        			
        	    	attachments.add(et);
            		
            	} else if (contentType.startsWith("text/plain")) {
                	EmailAttachment et = new EmailAttachment();
                	
                	String fileName = "body.txt";
                	
                	et.setName(fileName);
                	
        			et.setBytes(em.getMessageBody().getBytes());
        			
        			et.setMimeType("text/plain");
        			
        	    	attachments.add(et);
            		
            	} else if (contentType.startsWith("text/html")) {
                	EmailAttachment et = new EmailAttachment();
                	
                	String fileName = "body.html";
                	
                	et.setName(fileName);
                	
        			et.setBytes(em.getMessageBody().getBytes());
        			
        			et.setMimeType("text/html");
        			
        	    	attachments.add(et);
            		
            	} else {
            		
                	EmailAttachment et = new EmailAttachment();
                	
                	String fileName = "body.txt";
                	
                	byte[] bytes = em.getMessageBody().getBytes();
                	
        			try {
						// If the body bytes are recognised as an image, the attachment name takes
						// the image's file extension, e.g. "body.png". An ImageException keeps
						// "body.txt".
						ImageFormat im = JAIDecoderUtility.getImageFormat(bytes);
						if (im != null) {
							String ext = im.getFileExtension();
							
							fileName = "body." + ext;
							et.setMimeType(im.getMimeType());
						}
        			} catch (ImageException t) {
				}
                	
                	et.setName(fileName);
                	
        			et.setBytes(bytes);

        			et.setMimeType(contentType);
        			
        	    	attachments.add(et);
            		
            	}
            }
		      
		      if (attachments.size() > 0) {
		    	  em.setAttachments((EmailAttachment[]) attachments.toArray(new EmailAttachment[0]));
		      }
	    	
	    }
	   
      return em;
  	} catch (ThreadDeath tdd) {
	  throw tdd;
	} catch (Throwable me) {
      throw new DataResourceException(me.getMessage(), me);
  	}
   }

	/**
	 * Reads the messages from the POP account.  Subclasses
	 * should extract the values they are interested on from
	 * each Email Object.
	 * 
	 * @return An array of read Email objects.
	 * @exception DataResourceException Thrown if there is an email error.
	 */
	
   public Email[] readMail() throws DataResourceException {
	 return readMail(false);
   }

	/**
	 * Reads the messages from the POP account.  Subclasses
	 * should extract the values they are interested on from
	 * each Email Object.
	 * 
	 * @param deleteMessages Whether to delete the messages from the server after they are read.
	 * @return An array of read Email objects.
	 * @exception DataResourceException Thrown if there is an email error.
	 */
   
   public Email[] readMail(boolean deleteMessages) throws DataResourceException {
	   
	 return readMail(deleteMessages, null);
   }
   
	/**
	 * Reads the messages from the POP account.  Subclasses
	 * should extract the values they are interested on from
	 * each Email Object.
	 * 
	 * @param deleteMessages Whether to delete the messages from the server after they are read.
	 * @param uidsOfEmailsToSkip The UIDs of the messages not to read or delete.
	 * @return An array of read Email objects.
	 * @exception DataResourceException Thrown if there is an email error.
	 */
   
   public Email[] readMail(boolean deleteMessages, String[] uidsOfEmailsToSkip) throws DataResourceException {

	  final java.util.List ems = java.util.Collections.synchronizedList(new java.util.ArrayList());
	  final java.util.List errors = java.util.Collections.synchronizedList(new java.util.ArrayList());
	  
	  final Thread me = Thread.currentThread();
	  
	  final String mn = this.getName(); 
	 
	  // Reading runs in its own thread, registered as an active thread under the engine name, so
	  // the monitor inside the private readMail can stop it without stopping the caller. It is
	  // always unregistered in the finally.
	  Thread td = new Thread() {
			public void run() {
				try {
					// create an active thread object
					  Thread td = null;
					  String name = mn + " " + this.getName();
					  String sname = mn;
					  String sysLogin = "SYSTEM";
					  com.brivolor.engine.ActiveThread at = null;
					  try{
					  
						td = Thread.currentThread();
						at = new com.brivolor.engine.ActiveThread(sysLogin, null, // sessionKey 
								"127.0.0.1", // host  
								td, sname, null, // login
								name, "readMail", null, true);
						
						com.brivolor.engine.EngineRegistry.addActiveThread(sname, at, true);
					  
						Email[] emails = readMail(deleteMessages, uidsOfEmailsToSkip, me);
						
						if (emails != null) {
							ems.add(emails);
						} else {
							ems.add(new Email[0]);
						}
					  
					  } finally {
							if (at != null) {
								com.brivolor.engine.EngineRegistry.removeActiveThread(sname, at);
							}
					  }
				} catch (Throwable t) {
					errors.add(t);
				}
			}
		};
		
		td.start();
		
		// The caller polls every 10 ms for the worker's outcome. The first error wins: a
		// DataResourceException is rethrown as is, and any other Throwable is wrapped. The worker
		// adds exactly one entry to ems or errors, because its outer catch takes every Throwable.
		while (td.isAlive()) {
			
			if (errors.size() > 0) {
				Throwable t = (Throwable) errors.get(0);
				if (t instanceof DataResourceException) {
					throw(DataResourceException) t;
				} else {
					throw new DataResourceException(t.getMessage(), t);
				}
			}
			
			if (ems.size() > 0) {
				Email[] emails = (Email[]) ems.get(0);
				
				return emails;
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				Engine.log(ie);
				return null;
			}
		}
		
		// These checks run again after the worker has died, so a result or error posted just
		// before it ended is not lost.
		if (errors.size() > 0) {
			Throwable t = (Throwable) errors.get(0);
			if (t instanceof DataResourceException) {
				throw(DataResourceException) t;
			} else {
				throw new DataResourceException(t.getMessage(), t);
			}
		}
		
		if (ems.size() > 0) {
			Email[] emails = (Email[]) ems.get(0);
			
			return emails;
		}
		   
	   return null;
   }

   private Email[] readMail(boolean deleteMessages, String[] uidsOfEmailsToSkip, Thread parentThread) throws DataResourceException {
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
 	  
 	  java.util.ArrayList al = new java.util.ArrayList();
 	  	  
 	try {
 	    
 	    Properties props = System.getProperties();
 	    
 	    int port = this.getPOPPort();
 	    
 		if (port > 0) {
 			props.setProperty("mail.pop3.port",  String.valueOf(port));
 		}
 	    
 		boolean raw = getAttachRawEmail();
 		
 		if (this.getUsePOPTLS()) {
 			String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

 			props.setProperty("mail.pop3.socketFactory.port",  String.valueOf(port));
 			props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
 			props.setProperty("mail.pop3.socketFactory.fallback", "false");
 		}
 		
 		props.setProperty("mail.mime.address.strict",  "false");
 		
 	   session = Session.getInstance(props, null);
 	   
 	   String[] folders = this.getPOPFolders();
 	   
 	   if (folders == null || folders.length <= 0) {
 		  // read all
 		  
 		   folders = new String[1];
 		   folders[0] = "*";
 	   }
 	   
 	   store = session.getStore("pop3");
 	   
 	   // A missing POP server name is rejected before the watcher thread starts and before any
 	   // connection.
 	   if (this.getPOPServerName() == null) {
 		  throw new DataResourceException("A valid POP Server Name must be provided.");
 	   }
 	   
 	   	final Thread me = Thread.currentThread();
 	   	
 	   	final String en = this.getName(false);
 	   	
 	   	final String popn = this.getPOPServerName();
 	   	
 	   	// This is the dead thread monitor.
 		
 		Thread monitor = new Thread() {
 			public void run() {
 				
 				final long start = System.currentTimeMillis();
 				
 				// create an active thread object
 				
 				  Thread td = null;
 				  String mn = "threadmonitor";
 				  String name = mn + " " + this.getName();
 				  String sname = mn;
 				  String sysLogin = "SYSTEM";
 				  com.brivolor.engine.ActiveThread at = null;
 				  try{
 				
 					td = Thread.currentThread();
 					at = new com.brivolor.engine.ActiveThread(sysLogin, null, // sessionKey 
 							"127.0.0.1", // host  
 							td, sname, null, // login
 							name, "readMail.run()", null, true);
 				 
 					com.brivolor.engine.EngineRegistry.addActiveThread(sname, at, true);
 				 
 				 
 				while (true) {
 					
 					try {
 						Thread.sleep(1000);
 					} catch (ThreadDeath tdd) {
 						throw tdd;
 					} catch (Throwable t) {
 						break;
 					}
 					
 					if (!me.isAlive()) {
 						break;
 					}
 					
 					long now = System.currentTimeMillis();
 					
 					// 1000 * 60 * 15 = 900000 ms, so a reading thread still alive 15 minutes after
 					// the monitor started is stopped. The ThreadDeath raised in it is caught by
 					// the worker in readMail(boolean, String[]) and reaches the caller as a
 					// DataResourceException.
 					if (now >= (start + (1000 * 60 * 15))) {
 						Engine.log("'" + en + "' has discovered a deadlock when trying to read mail from '" + popn + "'.  An attempt will be made to stop the thread.");
 						
 						try {
 							me.stop();
 							Engine.log("'" + en + "' has discovered a deadlock when trying to read mail from '" + popn + "'.  The thread was stopped.");
 						} catch (ThreadDeath tdd) {
 							throw tdd;
 						} catch (Throwable tdd) {
 							Engine.log(tdd);
 						}
 						
 						break;
 					}
 					
 				}
 				} finally {
					if (at != null) {
						com.brivolor.engine.EngineRegistry.removeActiveThread(sname, at);
					}
 				}
 			}
 		};
 		
 		monitor.start();
 		
 	   store.connect(this.getPOPServerName(), this.getPOPAuthenticationUserName(), this.getPOPAuthenticationPassword());
 	   
 	   try { // loop over folders
 	   
 	      for (int x = 0; x < folders.length; x++) {
 		      if (folders[x] != null) {
 		  	   
 		  	   folder = store.getDefaultFolder();
 		  	   
 		  	   Folder[] realFolders = null;
 		  	   
 		  	   if (folders[0].toString().equalsIgnoreCase("*")) {
 		  		   realFolders = folder.list();
 		  	   } else {
 		  		   folder = folder.getFolder(folders[x]);  
 		  		   realFolders = new Folder[1];
 		  		   realFolders[0] = folder;
 		  	   }
 		  	   
 		  	   for (int y = 0; y < realFolders.length; y++) {
 		  		   
 	 		  	   folder = realFolders[y];

 	 		  	   folder.open(Folder.READ_WRITE);
 	 		  	   
 	 		  	   POP3Folder p3 = (POP3Folder) folder;
 	 		  	   
 	 		  	   // The skip map is per folder. Skipped UIDs are neither read nor flagged for
 	 		  	   // deletion.
 	 		  	   HashMap skips = new HashMap();
 	 		  	   
 	 		  	   try {

 	 		  	   messages = folder.getMessages();
 	 		  	   
		 			for (int messageNumber = 0; messageNumber < messages.length; messageNumber++) {
		 				message = messages[messageNumber];
	                    
	                    String uid = p3.getUID(message);
	                    
	                    boolean skip = false;
	                    
		 				if (uidsOfEmailsToSkip != null) {
		 					for (int z = 0; z < uidsOfEmailsToSkip.length; z++) {// see if this message should be skipped
		 						
		 						String euid = uidsOfEmailsToSkip[z];
		 						
		 						if (euid != null && uid != null && euid.equals(uid)) {
			 						skip = true;
			 						skips.put(uid, uid);
			 						
			 						break;
			 					}
		 					}
		 				}
			 				
		 					if (!skip) {
		 						Email em = readMailMessage(message, folder.getFullName(), uid, raw);
		 						
		 						if (em != null) {
		 							al.add(em);
		 						}
		 					}
		 			}

		 			// Delete all the messages that were processed (other than the ones we skipped)
		 			
		 			if (deleteMessages) {
			 			// Delete flags are set only after every message in the folder has been
			 			// parsed. If readMailMessage throws for any message, the finally closes
			 			// the folder with no flags set in it, so nothing in that folder is
			 			// deleted. Folders already finished have been expunged.
			 			for (int messageNumber = 0; messageNumber < messages.length; messageNumber++) {
			 				message = messages[messageNumber];
			 				
			 				String uid = p3.getUID(message);
			 				
			 				// Only UIDs listed in uidsOfEmailsToSkip are kept on the server. A
			 				// message whose UID is null is never matched as a skip, so it is read
			 				// and, when deleteMessages is set, deleted.
			 				if (!skips.containsKey(uid)) {
			 					message.setFlag(Flags.Flag.DELETED, true);
			 				}
			 			}
		 			}
		 			
		 			// Close and expunge the deleted messages
		 			
		 			folder.close(
		 					true);
		 			
		 			// Set to null so the finally below does not close the folder a second time.
		 			folder = null;
		 			
 	 		  	   } finally {
		 		  	   if (folder != null) {
		 		  		   folder.close(true);
		 		  		   folder = null;
		 		  	   }
 	 		  	   }
 		  		   
 		  	   }
		      }
 	      }
 	      
 	   } finally {
 	   	store.close();
 	   }
 	   
 	} catch (AuthenticationFailedException e) {
 	    throw new DataResourceException
 	    	("Authentication failed when trying to read emails from '" + this.getPOPServerName() + "': " 
 	    		+ e.getMessage(), e);
 	} catch (javax.mail.FolderClosedException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.FolderNotFoundException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.NoSuchProviderException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.ReadOnlyFolderException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (javax.mail.StoreClosedException e) {
 		throw new DataResourceException(e.getMessage(), e);
 	} catch (Exception e) {
 		throw new DataResourceException
 			("An unknown exception occurred while reading POP mail: " + e.getMessage(), e);
 	}
 	
    // Emails from all folders are returned together in folder order, then server order.
    Email[] emails = (Email[])
	        al.toArray(new Email[0]);
  
    return emails;
   }
   
  /**
   * Flattens a multipart object into individual objects.
   * 
   * @param part The part to fractionate.
   * @return An array of the fractionated Parts objects.
   * @exception DataResourceException Thrown if there is an email error.
   */
  
  public static Part[] flattenMultipart(Multipart part) throws DataResourceException {
    
    java.util.ArrayList al = new java.util.ArrayList();   
    
    flattenMultipart(part, al);
    
    return (Part[]) al.toArray(new Part[0]);
  }
  
  /**
   * Flattens a multipart object into individual objects.
   * 
   * @param part The part to fractionate.
   * @param al The array list that receives the fractionated Parts objects.
   * @return Always null; the parts are added to al.
   * @exception DataResourceException Thrown if there is an email error.
   */
  
  private static Part[] flattenMultipart(Multipart part, java.util.ArrayList al) 
  	throws DataResourceException {

  	  try {

		  if (part != null) {
		      for (int i = 0; i < part.getCount(); i++)
		      {
		          BodyPart     bodyPart = part.getBodyPart(i);
		          if (bodyPart.isMimeType("multipart/*")) {
		          	flattenMultipart((Multipart) bodyPart.getContent(), al);
		          } else {
		        	  al.add(bodyPart);
		          }
		      }
		  }

      } catch (MessagingException me) {
    	  throw new DataResourceException(me.getMessage(), me);
      } catch (IOException ioe) {
    	  throw new DataResourceException(ioe.getMessage(), ioe);
      }

      // Results go into al; the return value is always null.
      return null;
  }
  
  /**
   * Gets the license name of this engine.
   * 
   * @return The license name of this engine.
   */
  
  public String getLicenseName() {

      return "Email Engine";
  }
  
  /**
   * Prints the mail server count for a sample email address.
   * 
   * @param args
   */
  
  public static void main(String[] args) {
	  
	  try {
		  
		int mailServerCount = getMailServerCountFromEmailAddress("someone@sample-domain.example");

		System.out.println(mailServerCount);
		  
	  } catch (Throwable t) {
		  t.printStackTrace();
	  }
  }

  
  
	public static String getVersion() {
		return "1.1.1";
	}
  
    
      /**
       * A missing class becomes an unchecked NoClassDefFoundError that keeps the original
       * exception as its cause.
       */
      static Class classForName(String className) {
        try {
          return Class.forName(className);
        } catch (ClassNotFoundException e) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
      }

}
