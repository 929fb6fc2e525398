package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;

/**
 * This interface should be implemented by storage engine events.
 */
public interface EventInterface
{
	
	
	/* getSettings */
	public String getSettings();
	
		
	/* getEmptySettings */
	public String getEmptySettings()
	throws DataResourceException;
	
	
	/* updateSettingsBeforeSave */
	public String updateSettingsBeforeSave
	(StorageEngine se, String settings)
	throws DataResourceException;
	
	
	
	/* setSettings */ 
	public void setSettings(String value)
	throws DataResourceException;
	
	
	/* isSupported */
	public boolean isSupported(StorageEngine se, Object source);
	
	
	/* execute */
	public Object execute(StorageEngine se, String action, String event, boolean before, 
	Object source, Object oldSource, Object[] previousResults)
	throws DataResourceException, FriendlyException, VetoException;
	
	
}
