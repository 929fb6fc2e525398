/*
 * Synchronizes database records with a remote storage engine named in the event's XML settings,
 * either by asking the remote side to push or by pulling into the local engine. execute decodes
 * the settings, resolves the engine name and builds a semicolon-separated table list from the
 * class of the source object. It passes that list on with the last synchronization time kept in
 * the settings. After a pull, or a push the remote side reports as successful, the time read
 * before the call is stored back into the settings, so the next run starts from it. An
 * InitializeException is rethrown as a DataResourceException.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyActionEventTransaction;
import com.brivolor.hierarchy.HierarchyDocumentIndex;
import com.brivolor.hierarchy.HierarchyDynamicName;
import com.brivolor.hierarchy.HierarchyEvent;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderIndex;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyKeywordType;
import com.brivolor.hierarchy.HierarchyMimeType;
import com.brivolor.hierarchy.HierarchySchedule;
import com.brivolor.hierarchy.HierarchyScheduleEvent;
import com.brivolor.hierarchy.HierarchySecurityGroup;
import com.brivolor.hierarchy.HierarchySecurityUser;
import com.brivolor.hierarchy.HierarchyUserProfileData;
import com.brivolor.hierarchy.HierarchyVolume;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.webservice.storage.StorageWebService;

import java.sql.Timestamp;

public class SynchronizeRecordsEvent extends Event
{
	private static Object TIME_CRITICAL_SECTION = new Object();

	public String getEmptySettings() throws DataResourceException
	{
		SynchronizeRecordsEventEntity ee = new SynchronizeRecordsEventEntity();

		return(XMLUtility.encode(ee));
	}

	public boolean isSupported(StorageEngine se, Object source)
	{
		return(true);
	}

	/**
	 * Only validates: the caller's settings string is returned exactly as given, not re-encoded.
	 */
	public String updateSettingsBeforeSave(StorageEngine se, String settings) throws DataResourceException
	{
		Object o = XMLUtility.decode(settings);
		if((o instanceof SynchronizeRecordsEventEntity) == false)
			throw(new DataResourceException("The synchronize records event save failed because the supplied settings was not an SynchronizeRecordsEventEntity object.")); //$NON-NLS-1$
		SynchronizeRecordsEventEntity ee = (SynchronizeRecordsEventEntity)o;
		if (ee.getRemoteStorageEngineName()==null || ee.getRemoteStorageEngineName().length()<=0)
			throw(new DataResourceException("The synchronize records event save failed because a remote storage engine name was not provided.")); //$NON-NLS-1$
		return(settings);
	}

	public Object execute(StorageEngine se, String action, String event, boolean before, Object source, Object oldSource, Object[] previousResults) throws DataResourceException, FriendlyException, VetoException
	{
		String settings = this.getSettings();
		if(settings == null)
			throw(new DataResourceException("The synchronize records event has no settings.")); //$NON-NLS-1$

		Object o = XMLUtility.decode(settings);
		if((o instanceof SynchronizeRecordsEventEntity) == false)
			throw(new DataResourceException("The synchronize records event failed because the supplied settings was not an SynchronizeRecordsEntity object.")); //$NON-NLS-1$
		SynchronizeRecordsEventEntity ee = (SynchronizeRecordsEventEntity)o;

		String rsn = ee.getRemoteStorageEngineName();
		if(rsn == null || rsn.length() <= 0)
			throw(new DataResourceException("The synchronize records event failed because a remote storage engine name was not provided.")); //$NON-NLS-1$

		// The name is trimmed and expanded with the engine's date and timestamp formats, then tags
		// are replaced, so the engine used can differ from the saved text.
		rsn = StringValue.expandString(rsn.trim(), true, se.getDateFormat(), se.getTimestampFormat());
		rsn = this.replaceTags(se, action, event, before, source, previousResults, rsn);

		try
		{
			Engine e = EngineRegistry.getEngine(rsn);
			RemoteStorageEngine rse = null;
			// Unlike the volume event, no name is rejected here: an engine of another type and a
			// missing one both lead to a new RemoteStorageEngine built from the name.
			if(e instanceof RemoteStorageEngine)
				rse = (RemoteStorageEngine)e;
			else
				rse = new RemoteStorageEngine(rsn);
			try
			{
				// es_objectSecurity goes with every source, and the branches below add one kind's
				// tables. A HierarchyFile gives
				// "es_objectSecurity;es_file;es_version;es_keywordValue;es_imageMarkup", and a
				// source matching no branch syncs es_objectSecurity alone.
				String tables = "es_objectSecurity";
				
				// Only the first matching instanceof adds tables, so a subclass has to be tested
				// before its parent class.
				if (source instanceof HierarchyFile) {
					tables+=";es_file;es_version;es_keywordValue;es_imageMarkup";
				}
				else if (source instanceof HierarchyFolder) {
					tables+=";es_folder;es_keywordValue;es_workflowItem;es_historyLink;es_historyTransaction";
				}
				else if (source instanceof HierarchyFolderIndex) {
					tables+=";es_folderIndex;es_documentIndexLink";
				}
				else if (source instanceof HierarchyDocumentIndex) {
					tables+=";es_documentIndex;es_documentIndexLink";
				}
				else if (source instanceof HierarchyFolderType) {
					tables+=";es_folderType;es_folderTypeDynamicName;es_keywordLinkType";
				}
				else if (source instanceof HierarchyKeywordType) {
					tables+=";es_keywordType;es_keywordLinkType;es_keywordValue";
				}
				else if (source instanceof HierarchyDynamicName) {
					tables+=";es_dynamicName;es_folderTypeDynamicName";
				}
				else if (source instanceof HierarchyActionEvent) {
					tables+=";es_actionEvent;es_actionEventCheck;es_actionEventCheckParameter;es_actionEventTransaction";
				}
				else if (source instanceof HierarchyScheduleEvent) {
					tables+=";es_scheduleEvent;es_scheduleEventCheck;es_scheduleEventCheckParameter;es_scheduleEventTransaction";
				}
				else if (source instanceof HierarchyActionEventTransaction) {
					tables+=";es_actionEventTransaction";
				}
				else if (source instanceof HierarchyEvent) {
					tables+=";es_event;es_scheduleEvent;es_actionEvent";
				}
				else if (source instanceof HierarchyMimeType) {
					tables+=";es_mimeType";
				}
				else if (source instanceof HierarchySchedule) {
					tables+=";es_schedule;es_scheduleEvent";
				}
				else if (source instanceof HierarchySecurityUser) {
					tables+=";es_user;es_userInternal;es_userGroup;es_userProfileData";
				}
				else if (source instanceof HierarchySecurityGroup) {
					tables+=";es_group;es_groupInternal;es_userGroup";
				}
				else if (source instanceof HierarchyUserProfileData) {
					tables+=";es_userProfileData";
				}
				else if (source instanceof HierarchyVolume) {
					tables+=";es_volume";
				}
				
				String lastTime = null;
				lastTime = ee.getLastTime();
				// A stored "null" in any letter case, or an empty value, is treated like a missing
				// one and sent as an empty string.
				if (lastTime != null && (lastTime.equalsIgnoreCase("null") || lastTime.length()<=0))
					lastTime = null;
				if (lastTime==null)
					lastTime="";
				
				// useObjectContext replaces the per-kind list with "all", and that word also
				// appears in the success message.
				if (ee.getUseObjectContext())
					tables="all";
				String[] additionalParms = new String[] {tables, lastTime};
				// Read before synchronizing. This earlier time, not the one read after the call,
				// is saved as the last time.
				String lastSynchronizationTime = (new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()))).toString();

				if (ee.getPush()) {
					// Push succeeds only when the remote reply is the text "true" in any case. Any
					// other reply, including null, is returned unchanged and leaves the stored
					// last time as it was.
					String result = rse.callMethod("synchronizeRecordsIncrementallyForTablesWithTime", additionalParms);
					if(result != null && result.equalsIgnoreCase("true")) {
						ee.setLastTime(lastSynchronizationTime);
						// setSettings keeps the new last time on this event. The timestamp read
						// next only goes into the message.
						this.setSettings(XMLUtility.encode(ee));
						lastSynchronizationTime = (new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()))).toString();
						return("Successfully completed push synchronization with '"+rsn+"' at '"+lastSynchronizationTime+"' for tables: "+tables); //$NON-NLS-1$
					}
					return result;
				}
				else {
					// The last time is updated only after this pull returns, so if it throws, the
					// stored time is unchanged.
					se.synchronizeRecordsIncrementallyForTablesSecurely(lastTime, tables, rse);
					ee.setLastTime(lastSynchronizationTime);
					this.setSettings(XMLUtility.encode(ee));
					lastSynchronizationTime = (new TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()))).toString();
					return("Successfully completed pull synchronization with '"+rsn+"' at '"+lastSynchronizationTime+"' for tables: "+tables); //$NON-NLS-1$
				}
			}
			finally
			{
			}
		}
		catch(InitializeException ioe)
		{
			throw(new DataResourceException(ioe.getMessage(), ioe));
		}
	}
	
	private String getDomainName(String loginId) 
	{
		if (loginId==null)
			return null;
		
		int idx = loginId.indexOf("\\");
		if (idx>0) {
			String domain = loginId.substring(0,idx);
			return domain;
		}
	
		return StorageWebService.ES_ENGINE;
	}
}
