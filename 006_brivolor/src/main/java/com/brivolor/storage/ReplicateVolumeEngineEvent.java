/*
 * Runs replication on a volume engine whose name is kept in the event's XML settings, and reports
 * how many files were handled. updateSettingsBeforeSave decodes the settings and requires a
 * non-empty engine name. execute decodes them again and resolves the name through expansion and
 * tag replacement. It then takes the engine from EngineRegistry, or starts one from XML when
 * nothing is registered, calls replicate and builds a summary sentence. An InitializeException
 * raised while getting or starting the engine is rethrown as a DataResourceException.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.xml.XMLUtility;

import java.sql.Timestamp;

public class ReplicateVolumeEngineEvent extends Event{
	private static Object TIME_CRITICAL_SECTION = new Object();

	/**
	 * Encodes a default entity, so the template has no engine name, and updateSettingsBeforeSave
	 * rejects it until one is filled in.
	 */
	public String getEmptySettings() throws DataResourceException
	{
		ReplicateVolumeEngineEventEntity ee = new ReplicateVolumeEngineEventEntity();

		return(XMLUtility.encode(ee));
	}

	public boolean isSupported(StorageEngine se, Object source)
	{
		return(true);
	}

	/**
	 * Only validates: the caller's settings string is returned exactly as given, not re-encoded
	 * from the decoded entity.
	 */
	public String updateSettingsBeforeSave(StorageEngine se, String settings) throws DataResourceException
	{
		Object o = XMLUtility.decode(settings);
		if((o instanceof ReplicateVolumeEngineEventEntity) == false)
			throw(new DataResourceException("The save remote object event save failed because the supplied settings was not an ReplicateVolumeEngineEventEntity object.")); //$NON-NLS-1$
		ReplicateVolumeEngineEventEntity ee = (ReplicateVolumeEngineEventEntity)o;
		if (ee.getVolumeEngineName()==null || ee.getVolumeEngineName().length()<=0)
			throw(new DataResourceException("The replicate volume engine event save failed because a volume engine name was not provided.")); //$NON-NLS-1$
		return(settings);
	}

	public Object execute(StorageEngine se, String action, String event, boolean before, Object source, Object oldSource, Object[] previousResults) throws DataResourceException, FriendlyException, VetoException
	{
		String settings = this.getSettings();
		if(settings == null)
			throw(new DataResourceException("The replicate volume engine event has no settings.")); //$NON-NLS-1$

		Object o = XMLUtility.decode(settings);
		if((o instanceof ReplicateVolumeEngineEventEntity) == false)
			throw(new DataResourceException("The replicate volume engine event failed because the supplied settings was not an ReplicateVolumeEngineEntity object.")); //$NON-NLS-1$
		ReplicateVolumeEngineEventEntity ee = (ReplicateVolumeEngineEventEntity)o;

		String rsn = ee.getVolumeEngineName();
		if(rsn == null || rsn.length() <= 0)
			throw(new DataResourceException("The replicate volume engine event failed because a volume engine name was not provided.")); //$NON-NLS-1$

		// The name is trimmed, then expanded with the engine's date and timestamp formats, and
		// only then has its tags replaced, so the name looked up can differ from the saved text.
		rsn = StringValue.expandString(rsn.trim(), true, se.getDateFormat(), se.getTimestampFormat());
		rsn = this.replaceTags(se, action, event, before, source, previousResults, rsn);

		try
		{
			Engine e = EngineRegistry.getEngine(rsn);
			VolumeEngine rse = null;
			// A registered engine of any other type is an error. The name is handed to
			// XMLEngine.startEngineFromXML only when nothing is registered under it.
			if(e instanceof VolumeEngine)
				rse = (VolumeEngine)e;
			else if(e != null)
				throw(new DataResourceException("The replicate volume engine event failed because the volume engine name provided isn't a Volume Engine.")); //$NON-NLS-1$
			else
			{
				e = XMLEngine.startEngineFromXML(rsn);
				if(!(e instanceof VolumeEngine))
					throw(new DataResourceException("The replicate volume engine event failed because the volume engine name provided isn't a Volume Engine.")); //$NON-NLS-1$
				rse = (VolumeEngine)e;
			}
			try
			{
					String res = rse.replicate();
					// A null or empty result from replicate is reported as zero files, e.g. ""
					// produces "for 0 file(s).", while "12" produces "for 12 file(s).".
					String files = "0";
					if(res!=null && res.length()>0)
						files=res;
					// The completion time is read after replicate returns, so it marks the end of
					// the run.
					String lastSynchronizationTime = (new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()))).toString();
					return("Replication of volume engine '"+rsn+"' completed at '"+lastSynchronizationTime+"' for "+files+" file(s)."); //$NON-NLS-1$
			}
			finally
			{
			}
		}
		catch(InitializeException ioe)
		{
			// The original exception is passed as the cause, so the InitializeException stays on
			// the chain.
			throw(new DataResourceException(ioe.getMessage(), ioe));
		}
	}
}
