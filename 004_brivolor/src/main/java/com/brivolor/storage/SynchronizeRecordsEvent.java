/*
 * Runs a record synchronization between a storage engine and a named remote storage engine. Each
 * run covers the tables that belong to the type of the source object, limited to changes since the
 * time recorded in the event's settings. The settings are a serialized
 * SynchronizeRecordsEventEntity. updateSettingsBeforeSave checks them when they are saved, and
 * execute checks them again at run time. The remote engine name is expanded and its tags replaced
 * before it is looked up. A push calls a method on the remote engine, and a pull asks the local
 * engine to fetch. Only a successful run stores a new last-sync time back into the settings.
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
import com.brivolor.webservice.storage.StorageWebService;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * This event synchronizes records with a remote storage engine.
 */
public class SynchronizeRecordsEvent extends Event {

	/**
	 * Static lock shared by every instance of this event, so only one synchronization from this
	 * class runs at a time, including the read and update of the last-sync time.
	 */
	private static Object TIME_CRITICAL_SECTION = new Object ();

    /**
     * This returns the empty settings to be used to initialize this event.
     */
    public byte  [] getEmptySettings() throws DataResourceException {

    	// Serializes a default entity, which gives new events a settings blob of the expected
    	// type.
    	SynchronizeRecordsEventEntity ee = new SynchronizeRecordsEventEntity();

    	return Event.getSettingsFromObject(ee);
    }

    /**
     * Asks the event if this event supports the supplied parameters.
     */
    public boolean isSupported(StorageEngine se, Object source) {

        // Accepts every engine and source; the source type only changes which tables are
        // synchronized.
        return true;
    }

    /**
     * Validates the specified settings and accounts for any changes that need
     * to be saved before executing.
     */
    public byte  [] updateSettingsBeforeSave(StorageEngine se, byte [] settings) throws DataResourceException {

        Object o = Event.getObjectFromSettings(settings);

        if (!(o instanceof SynchronizeRecordsEventEntity)) {

            throw new DataResourceException("The synchronize records event save failed because the " +
                "supplied settings was not an SynchronizeRecordsEventEntity object.");
        }

        SynchronizeRecordsEventEntity ee = (SynchronizeRecordsEventEntity) o;

        // Rejects a null or empty name so that a save never stores settings that execute would
        // refuse later.
        if (ee.getRemoteStorageEngineName() == null || ee.getRemoteStorageEngineName().length() <= 0) {
        	throw new DataResourceException("The synchronize records event save failed because" +
            		" a remote storage engine name was not provided.");
        }

        // When valid, the same settings array is returned unchanged.
        return settings;
    }

	public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before, Object source, Object oldSource, Object [] previousResults, ArrayList previousEvents) throws DataResourceException, FriendlyException, VetoException  {

		Object o = Event.getObjectFromSettings(this.getSettings());

        if (!(o instanceof SynchronizeRecordsEventEntity)) {

            throw new DataResourceException("The synchronize records event failed because the " +
                "supplied settings was not an SynchronizeRecordsEntity object.");
        }

        SynchronizeRecordsEventEntity ee = (SynchronizeRecordsEventEntity) o;

		String rsn = ee.getRemoteStorageEngineName();

		if (rsn == null || rsn.length() <= 0) {
			throw new DataResourceException("The synchronize records event failed because a remote storage engine name was not provided.");
		}

		// Expansion runs first and tag replacement second, so tags can use the current action,
		// event and source. For example, a name containing a tag resolves to a different engine
		// for each source.
		rsn = StringValue.expandString(rsn.trim(), true, se.getDateFormat(), se.getTimestampFormat());

		rsn = this.replaceTags(se, action, event, before, source, previousResults, rsn);

	    try {

			// Uses a registered remote storage engine when one exists under that name; any other
			// result falls through to building a new engine.
			Engine e = EngineRegistry.getEngine(rsn);
			RemoteStorageEngine rse = null;

			if (e instanceof RemoteStorageEngine) {
				rse = (RemoteStorageEngine) e;
			}
			else {
				// Creating the engine can throw InitializeException, which the outer catch turns
				// into DataResourceException.
				rse = new RemoteStorageEngine(rsn);
			}

			synchronized (TIME_CRITICAL_SECTION) {

				try {

					// Object security rows are always included. The first type that matches adds
					// its own tables; for example, a HierarchyFile gives
					// "es_objectSecurity;es_file;es_version;es_keywordValue;es_imageMarkup". A
					// source that matches none of the types, or a null source, syncs
					// es_objectSecurity only.
					String tables = "es_objectSecurity";

					if (source instanceof HierarchyFile) {
						tables = tables + ";es_file;es_version;es_keywordValue;es_imageMarkup";
					}
					else if (source instanceof HierarchyFolder) {
						tables = tables + ";es_folder;es_keywordValue;es_workflowItem;es_historyLink;es_historyTransaction";
					}
					else if (source instanceof HierarchyFolderIndex) {
						tables = tables + ";es_folderIndex;es_documentIndexLink";
					}
					else if (source instanceof HierarchyDocumentIndex) {
						tables = tables + ";es_documentIndex;es_documentIndexLink";
					}

					else if (source instanceof HierarchyFolderType) {
						tables = tables + ";es_folderType;es_folderTypeDynamicName;es_keywordLinkType";
					}

					else if (source instanceof HierarchyKeywordType) {
						tables = tables + ";es_keywordType;es_keywordLinkType;es_keywordValue";
					}

					else if (source instanceof HierarchyDynamicName) {
						tables = tables + ";es_dynamicName;es_folderTypeDynamicName";
					}
					else if (source instanceof HierarchyActionEvent) {
						tables = tables + ";es_actionEvent;es_actionEventCheck;es_actionEventCheckParameter;es_actionEventTransaction";
					}
					else if (source instanceof HierarchyScheduleEvent) {
						tables = tables + ";es_scheduleEvent;es_scheduleEventCheck;es_scheduleEventCheckParameter;es_scheduleEventTransaction";
					}
					else if (source instanceof HierarchyActionEventTransaction) {
						tables = tables + ";es_actionEventTransaction";
					}
					else if (source instanceof HierarchyEvent) {
						tables = tables + ";es_event;es_scheduleEvent;es_actionEvent";
					}

					else if (source instanceof HierarchyMimeType) {
						tables = tables + ";es_mimeType";
					}
					else if (source instanceof HierarchySchedule) {
						tables = tables + ";es_schedule;es_scheduleEvent";
					}
					else if (source instanceof HierarchySecurityUser) {
						tables = tables + ";es_user;es_userInternal;es_userGroup;es_userProfileData";
					}
					else if (source instanceof HierarchySecurityGroup) {
						tables = tables + ";es_group;es_groupInternal;es_userGroup";
					}
					else if (source instanceof HierarchyUserProfileData) {
						tables = tables + ";es_userProfileData";
					}
					else if (source instanceof HierarchyVolume) {
						tables = tables + ";es_volume";
					}

					String lastTime = null;
					lastTime = ee.getLastTime();

					// The text "null" in any case and the empty string are both treated as
					// missing, and every missing value ends up as "".
					if (lastTime != null && (lastTime.equalsIgnoreCase("null") || lastTime.length() <= 0)) {
						lastTime = null;
					}

					if (lastTime == null) {
						lastTime = "";
					}

					// Object-context mode replaces the type-based list with "all".
					if (ee.getUseObjectContext()) {
						tables = "all";
					}

					String [] additionalParms = { tables, lastTime };

					// Taken before the transfer starts, so the stored mark is no later than the
					// start of this run.
					String lastSynchronizationTime = new TimestampValue(new Timestamp(System.currentTimeMillis())).toString();

					if (ee.getPush()) {

						String result = rse.callMethod("synchronizeRecordsIncrementallyForTablesWithTime", additionalParms);

						// Any reply other than "true" (ignoring case), including null, is returned
						// as is and leaves the last time unchanged, so the next run starts from
						// the same point.
						if (result == null || !result.equalsIgnoreCase("true")) {
							return result;
						}

						ee.setLastTime(lastSynchronizationTime);
						// Writes the new mark back into this event's settings so the next execute
						// reads it.
						this.setSettings(Event.getSettingsFromObject(ee));

						// A second timestamp is taken for the message only, showing when the run
						// finished.
						lastSynchronizationTime = new TimestampValue(new Timestamp(System.currentTimeMillis())).toString();

						return "Successfully completed push synchronization with '" + rsn + "' at '" + lastSynchronizationTime + "' for tables: " + tables;

					}
					else {

						// If this call throws, the last time is not updated.
						se.synchronizeRecordsIncrementallyForTablesSecurely(lastTime, tables, rse);

						ee.setLastTime(lastSynchronizationTime);
						this.setSettings(Event.getSettingsFromObject(ee));

						lastSynchronizationTime = new TimestampValue(new Timestamp(System.currentTimeMillis())).toString();


				    	return "Successfully completed pull synchronization with '" + rsn + "' at '" + lastSynchronizationTime + "' for tables: " + tables;
					}
				}
				finally {
				}
			}
		}
		catch (InitializeException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}

	private String getDomainName(String loginId) {

		if (loginId == null) {
			return null;
		}

		int idx = loginId.indexOf("\\");

		if (idx > 0) {
			String domain = loginId.substring(0, idx);
			return domain;
		}

		return StorageWebService.ES_ENGINE;
	}

}
