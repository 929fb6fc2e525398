package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.xml.XMLUtility;

import java.util.ArrayList;


/**
 * The EvaluateEvent handles dynamic string evaluation of its
 * configured value.
 * 
 * Note that this class simply sends the source parameter to the
 * superclass for processing, except in the case where the source
 * is an ArrayList. 
 */
public class EvaluateEvent 
extends Event 
{
	
	
	/* getEmptySettings */
	public String getEmptySettings()
	throws DataResourceException
	{

		/* create a empty evaluate event entity for xml encoding */
		EvaluateEventEntity ee = new EvaluateEventEntity();
		return XMLUtility.encode(ee);


	}

	/* updateSettingsBeforeSave */
	public String updateSettingsBeforeSave
	(StorageEngine se, String settings)
	throws DataResourceException
	{

		/* cast the settings as an evaluate event entity if possible */
		Object o = XMLUtility.decode(settings);
		if(!(o instanceof EvaluateEventEntity))
		{
			String em = "The evaluate event save failed because the supplied settings ";
			em = em + "was not an EvaluateEventEntity object.";
			throw new DataResourceException(em);
		}
		EvaluateEventEntity ee = (EvaluateEventEntity)o;
		
		/* return the settings unchanged */
		return settings;


	}

	
	/* isSupported */
	public boolean isSupported(StorageEngine se, Object source)
	{
		return true;
	}
	
	
	/* execute */
	public Object execute
	(StorageEngine se, String action, String event, boolean before,
	Object source, Object oldSource, Object[] previousResults)
	throws DataResourceException, FriendlyException, VetoException
	{

		/* validate settings */
		String settings = super.getSettings();
		if(settings == null)
		{
			String em = "The evaluate event failed because ";
			em = em + "no settings were specified.";
			throw new DataResourceException(em);
		}

		/* cast the settings as an evaluate event entity if possible */
		Object o = XMLUtility.decode(settings);
		if(!(o instanceof EvaluateEventEntity))
		{
			String em = "The evaluate event failed because the supplied settings ";
			em = em + "was not an EvaluateEventEntity object.";
			throw new DataResourceException(em);
		}
		EvaluateEventEntity ee = (EvaluateEventEntity)o;
		
		
		/* get the value */
		String val = ee.getValue();
		if(val == null){ return "NULL"; } // nothing to do
		
		
		/* perform tag substitution */
		String returnValue = replaceTags
		(se, action, event, before, source, previousResults, val, true);

		
		/* return the value */
		return returnValue.toString();
		
		
	}

	
	/* replaceTags */
	protected String replaceTags
	(StorageEngine se, String action, String event, boolean before,
	Object source, Object[] previousResults, String value, boolean keepTagOnFailure)
	throws DataResourceException
	{
		
		
		/* the source may be an ArrayList of parameters */
		if(source instanceof ArrayList)
		{
			
			/* get the main source from the arraylist */
			ArrayList al = (ArrayList)source;
			if(al.size() > 0)
			{
				
				/* substitute allowable values */
				Object realSource = al.get(0);
				value = 
				super.replaceTags
				(se, action, event, before, realSource, previousResults, value, true);
				
				
				/* substitute parameters */
				if(al.size() > 1)
				{
					ArrayList parms = (ArrayList)al.get(1);
					for(int x = 1; x <= parms.size(); x++)
					{
						String val = (String)parms.get(x - 1);
						if(val == null){ val = "NULL"; }
						String key = "%parameter[" + x + "]%";
						value = StringValue.replaceAll(value, key, val);
					}
				}
				
				
			}
			
			
		}
		else
		{
			value = 
			super.replaceTags
			(se, action, event, before, source, previousResults, value, keepTagOnFailure);
		}
		
		
		/* return result */
		return value;
		
	}
	
	
	
}
