/*
 * Implements an Event whose result is its configured value with its tags expanded. execute reads
 * the value from the settings, returns "NULL" when there is none, and otherwise expands it through
 * replaceTags. The replaceTags override also accepts an ArrayList source: the first element is the
 * real source for the normal tags, and an optional second element is a list of strings that fills
 * %parameter[n]% tags.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;

import java.util.ArrayList;

/**
 * Defines an event that expands the tags in its configured value and 
 * returns the result.
 */
public class EvaluateEvent
	extends Event
{
	public byte[] getEmptySettings()
		throws DataResourceException
	{
		EvaluateEventEntity ee = new EvaluateEventEntity();
		return Event.getSettingsFromObject(ee);
	}
	
	public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings)
		throws DataResourceException
	{
		Object o = Event.getObjectFromSettings(settings);
		
		// Only the type is checked; the settings are saved unchanged.
		if (!(o instanceof EvaluateEventEntity))
		{
			throw new DataResourceException("The evaluate event save failed because " +
					"the supplied settings was not an EvaluateEventEntity object.");
		}

		EvaluateEventEntity ee = (EvaluateEventEntity)o;
		
		return settings;
	}
	
	public boolean isSupported(StorageEngine se, Object source)
	{
		// The event accepts any source.
		return true;
	}
	
	public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before, Object source, Object oldSource, Object[] previousResults, ArrayList previousEvents)
		throws DataResourceException,
			FriendlyException, VetoException
	{	
		Object o = Event.getObjectFromSettings(getSettings());
		
		if (!(o instanceof EvaluateEventEntity))
		{
			throw new DataResourceException("The evaluate event failed because " +
					"the supplied settings was not an EvaluateEventEntity object.");
		}
		
		EvaluateEventEntity ee = (EvaluateEventEntity)o;
		
		String val = ee.getValue();
		// A missing value yields the text "NULL", not null.
		if (val == null) return "NULL";
		String returnValue = replaceTags(se, action, event, before, source, previousResults, val, true);
		return returnValue.toString();
	}	

	
	protected String replaceTags(StorageEngine se,
			String action,
			String event,
			boolean before,
			Object source,
			Object[] previousResults,
			String value,
			boolean keepTagOnFailure)
		throws DataResourceException
	{
		if (source instanceof java.util.ArrayList)
		{
			ArrayList al = (ArrayList)source;
			// An empty list leaves the value unchanged.
			if (al.size() > 0)
			{
				Object realSource = al.get(0);
				
				// Expand all the normal events.
				value = super.replaceTags(se, action, event, before, realSource, previousResults, value, true);
				
				// Expand the params special tag.
				if (al.size() > 1)
				{
					ArrayList parms = (ArrayList)al.get(1);
					// Numbering is 1-based; for parms ["a", null], %parameter[1]% becomes "a" and
					// %parameter[2]% becomes "NULL".
					for (int x=1; x <= parms.size(); x++)
					{
						String val = (String)parms.get(x-1);
						if (val == null) val = "NULL";
						value = StringValue.replaceAll(value, "%parameter[" + x + "]%", val);
					}
				}
			}
		}
		else
		{		
			// Other sources pass keepTagOnFailure through, while the list form always passes true.
			value = super.replaceTags(se, action, event, before, source, previousResults, value, keepTagOnFailure);
		}		

		return value;
	}
}
