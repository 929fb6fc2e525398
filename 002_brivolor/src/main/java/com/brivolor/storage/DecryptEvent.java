/*
 * Implements an Event that decrypts a HierarchyFile using a password kept in its settings.
 * updateSettingsBeforeSave stores the password and the verify password encrypted with a fixed key,
 * and execute decrypts the stored password again before using it. For a new file, or before a
 * saveFile action, execute only sets the password on the file object. Otherwise it decrypts a
 * stored file that is still encrypted through the StorageEngine. Each outcome is returned as a
 * message string.
 */
package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.security.EncryptionUtility;

import java.util.ArrayList;

public class DecryptEvent
	extends Event
{
	/**
	 * This key is used both to encrypt the passwords at save time and to decrypt them at execute
	 * time, so the two uses must match.
	 */
	private static final transient String ESPWD = "esdecryptevent";

	public byte[] getEmptySettings()
		throws DataResourceException
	{
		DecryptEventEntity ee = new DecryptEventEntity();
		// An empty entity gives the initial settings that a user fills in.
		return Event.getSettingsFromObject(ee);
	}
	
	public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings)
		throws DataResourceException
	{
		Object o = Event.getObjectFromSettings(settings);
		
		if (!(o instanceof DecryptEventEntity))
		{
			throw new DataResourceException("The Decrypt event save failed because " +
					"the supplied settings was not an DecryptEventEntity object.");
		}

		DecryptEventEntity ee = (DecryptEventEntity)o;
		
		String pwd = ee.getPassword();
		// If the password already decrypts with ESPWD, it is taken as encrypted and the settings
		// are returned unchanged, so saving twice does not encrypt twice; that path also skips the
		// match check below.
		try
		{
			EncryptionUtility.decryptString(pwd, ESPWD);
			return settings;
		}
		catch (java.lang.Throwable t)
		{
			pwd = EncryptionUtility.encryptString(pwd, ESPWD);
		}
		
		String ver = ee.getVerifiedPassword();
		// The verify password is encrypted with the same key, so the check below compares the two
		// encrypted values.
		ver = EncryptionUtility.encryptString(ver, ESPWD);
		
		ee.setPassword(pwd);
		ee.setVerifiedPassword(ver);
		
		if (pwd != null &&
				ver != null &&
				!pwd.equals(ver))
		{
			throw new DataResourceException("The Decrypt event save failed because " +
					"the password and verify password doesn't match.");
		}
		
		// The entity is serialized again so that the encrypted values are what gets saved.
		settings = Event.getSettingsFromObject(ee);
		
		return settings;
	}
	
	public boolean isSupported(StorageEngine se, Object source)
	{
		// Any HierarchyFile is supported, plus the listed action names in any letter case.
		if (source instanceof HierarchyFile) return true;
		
		if (source instanceof String)
		{
			String s = (String)source;
			if (s.equalsIgnoreCase("eventFired") ||
					s.equalsIgnoreCase("saveFile") ||
					s.equalsIgnoreCase("getFile") ||
					s.equalsIgnoreCase("deleteFile") ||
					s.equalsIgnoreCase("searchEvent") ||
					s.equalsIgnoreCase("checkIn") ||
					s.equalsIgnoreCase("checkOut") ||
					s.equalsIgnoreCase("ocrEvent"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before, Object source, Object oldSource, Object[] previousResults, ArrayList previousEvents)
		throws DataResourceException,
			FriendlyException, VetoException
	{	
		Object o = Event.getObjectFromSettings(getSettings());
		
		if (!(o instanceof DecryptEventEntity))
		{
			throw new DataResourceException("The Decrypt event failed because " +
					"the supplied settings was not an DecryptEntity object.");
		}
		
		DecryptEventEntity ee = (DecryptEventEntity)o;
	

		String pwd = ee.getPassword();
		String ver = ee.getVerifiedPassword();
	
			// Both values were stored encrypted, so this compares the encrypted forms.
			if ( pwd != null && ver != null && !pwd.equals(ver))
			{
			throw new DataResourceException("The Decrypt event failed because the " +
						"password and verify password doesn't match.");
			}
	
		try 
		{
			// The stored password must decrypt with ESPWD; if it does not, for example because the
			// settings were never saved through updateSettingsBeforeSave, execute fails here.
			pwd = EncryptionUtility.decryptString(pwd,ESPWD);
		} 
		catch (java.lang.Throwable ioe) 
		{
			
			throw new DataResourceException("Error decoding the password: "
					+ ioe.getMessage() , ioe);
		}
	
		if (source instanceof HierarchyFile)
		{
			HierarchyFile hf = (HierarchyFile)source;
	
			// For a new file, or before a saveFile, only the password is set on the object; the
			// decryption itself takes place during the save.
			if (isNewObject(source) || (before && action.equalsIgnoreCase("saveFile")))
			{
				// A password that is already set is left as it is and only reported.
				if (hf.getEncryptionPassword() == null ||
						hf.getEncryptionPassword().length() <= 0)
				{
					hf.setPasswordModeDecrypt(true);
					hf.setEncryptionPassword(pwd);
					
					if (action.equalsIgnoreCase("saveFile")) 
					{
						if (hf.getName() == null)
						{
							return "File with id '" + hf.getId() + "' will be decrypted on save.";
						}
						else
						{
							return "'" + hf.getName() + "' will be decrypted on save.";
						}						
					}
					else
					{
						// A new object under any action other than saveFile cannot be handled, so
						// the event fails.
						throw new DataResourceException("The decrypt event failed " +
							"because the source is a new object.  Decryption can " +
							"only be done on a 'saveFile' action for new objects.");
					}
				}
				else
				{
					if (hf.getName() == null)
					{
						return "File with id '" + hf.getId() + "' already had a decryption password set.";
					}
					else
					{
						return "'" + hf.getName() + "' already had an decryption password set.";
					}
				}
			}
			else
			{
				// A file that the store reports as not encrypted is left alone.
				if (!se.isEncrypted(hf.getId()))
				{
					if (hf.getName() == null)
					{
						return "File with id '" + hf.getId() + "' was already decrypted.";
					}
					else
					{
						return "'" + hf.getName() + "' was already decrypted.";
					}
				}
				
				// The file is reloaded from the store, and its bytes are fetched only when the
				// loaded object lacks them.
				hf = se.getFile(hf.getId());
				
				if (hf.getBytes() == null) hf.setBytes(se.getFileBytes(hf.getId().toString()));
				
				hf.setPasswordModeDecrypt(true);
				hf.setEncryptionPassword(pwd);
				
				// The StorageEngine performs the actual decryption of the stored file.
				se.decryptFile(hf.getId().toString(), pwd);
				
				if (hf.getName() == null)
				{
					return "File with id '" + hf.getId() + "' decrypted.";
				}
				else
				{
					return "'" + hf.getName() + "' decrypted.";
				}
			}
		}
		else
		{
			throw new DataResourceException("The decrypt event failed because " +
						"the source was not a HierarchyFile object.");
		}
	
	}
}
