/*
 * Runs a record synchronization between a local storage engine and a remote storage engine named
 * in this event's serialized settings. The execute method decodes the settings, resolves the
 * engine name, picks a table list from the type of the source object, and then either pushes
 * through a remote method call or pulls through the local engine. After a successful run it writes
 * the run's start time back into the settings as lastTime, so the next run uses it as its lower
 * bound. The updateSettingsBeforeSave method applies the same entity-type and name checks at save
 * time.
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

public class SynchronizeRecordsEvent extends Event {

    private static Object TIME_CRITICAL_SECTION = new Object();

    /*
     * (non-Javadoc)
     * 
     * @see com.brivolor.storage.Event#getEmptySettings()
     */
    public byte[] getEmptySettings() throws DataResourceException {
        // Empty settings are an unfilled entity, serialized the same way that execute later
        // decodes it.
        SynchronizeRecordsEventEntity ee = new SynchronizeRecordsEventEntity();
        return Event.getSettingsFromObject(ee);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivolor.storage.Event#isSupported(com.brivolor.storage.StorageEngine,
     *      java.lang.Object)
     */
    public boolean isSupported(StorageEngine se, Object source) {
        // Returns true for every engine and every source, so this event is never filtered out by
        // support checks.
        return true;
    }

    public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings)
            throws DataResourceException {

        // Settings that do not decode to the entity are rejected here, so bad settings fail when
        // they are saved rather than when the event first runs.
        Object o = Event.getObjectFromSettings(settings);
        if (!(o instanceof SynchronizeRecordsEventEntity)) {
            throw new DataResourceException(
                    "The synchronize records event save failed because the supplied settings was not an SynchronizeRecordsEventEntity object.");
        }
        SynchronizeRecordsEventEntity ee = (SynchronizeRecordsEventEntity) o;

        // Only the presence of a name is checked. Expansion and tag replacement happen only in
        // execute, so the name is not resolved against the registry at save time.
        String rsn = ee.getRemoteStorageEngineName();
        if (rsn == null || rsn.length() <= 0) {
            throw new DataResourceException(
                    "The synchronize records event save failed because a remote storage engine name was not provided.");
        }

        // Valid settings are returned unchanged.
        return settings;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivolor.storage.Event#execute(com.brivolor.storage.StorageEngine,
     *      java.lang.String, java.lang.String, boolean, java.lang.Object,
     *      java.lang.Object, java.lang.Object[], java.util.ArrayList)
     */
    public Object execute(StorageEngine se, String action, String event,
            boolean before, Object source, Object oldSource,
            Object[] previousResults, ArrayList previousEvents)
            throws DataResourceException, FriendlyException, VetoException {

        // Settings are decoded again on every call, so this run sees the lastTime that the
        // previous run stored.
        Object o = Event.getObjectFromSettings(getSettings());
        if (!(o instanceof SynchronizeRecordsEventEntity)) {
            throw new DataResourceException(
                    "The synchronize records event failed because the supplied settings was not an SynchronizeRecordsEntity object.");
        }
        SynchronizeRecordsEventEntity ee = (SynchronizeRecordsEventEntity) o;

        String rsn = ee.getRemoteStorageEngineName();
        if (rsn == null || rsn.length() <= 0) {
            throw new DataResourceException(
                    "The synchronize records event failed because a remote storage engine name was not provided.");
        }
        // The name is trimmed and expanded with the engine's date and timestamp formats, and then
        // its tags are replaced from the triggering action, event and source. One saved event can
        // therefore target different engines on different calls.
        rsn = StringValue.expandString(rsn.trim(), true, se.getDateFormat(),
                se.getTimestampFormat());
        rsn = replaceTags(se, action, event, before, source, previousResults,
                rsn);
        try {
            // A registered engine is reused only if it is a RemoteStorageEngine. For any other
            // result, including null because instanceof is false on null, a new
            // RemoteStorageEngine is built from the resolved name.
            Engine e = EngineRegistry.getEngine(rsn);
            RemoteStorageEngine rse = null;
            if (e instanceof RemoteStorageEngine) {
                rse = (RemoteStorageEngine) e;
            } else {
                rse = new RemoteStorageEngine(rsn);
            }
            try {

                // The list always starts with es_objectSecurity, and the checks below run in
                // order, so only the first matching type adds tables. For example, a
                // HierarchyVolume source gives "es_objectSecurity;es_volume", and a source of an
                // unlisted type synchronizes only es_objectSecurity.
                String tables = "es_objectSecurity";
                if (source instanceof HierarchyFile) {
                    tables += ";es_file;es_version;es_keywordValue;es_imageMarkup";
                } else if (source instanceof HierarchyFolder) {
                    tables += ";es_folder;es_keywordValue;es_workflowItem;es_historyLink;es_historyTransaction";
                } else if (source instanceof HierarchyFolderIndex) {
                    tables += ";es_folderIndex;es_documentIndexLink";
                } else if (source instanceof HierarchyDocumentIndex) {
                    tables += ";es_documentIndex;es_documentIndexLink";
                } else if (source instanceof HierarchyFolderType) {
                    tables += ";es_folderType;es_folderTypeDynamicName;es_keywordLinkType";
                } else if (source instanceof HierarchyKeywordType) {
                    tables += ";es_keywordType;es_keywordLinkType;es_keywordValue";
                } else if (source instanceof HierarchyDynamicName) {
                    tables += ";es_dynamicName;es_folderTypeDynamicName";
                } else if (source instanceof HierarchyActionEvent) {
                    tables += ";es_actionEvent;es_actionEventCheck;es_actionEventCheckParameter;es_actionEventTransaction";
                } else if (source instanceof HierarchyScheduleEvent) {
                    tables += ";es_scheduleEvent;es_scheduleEventCheck;es_scheduleEventCheckParameter;es_scheduleEventTransaction";
                } else if (source instanceof HierarchyActionEventTransaction) {
                    tables += ";es_actionEventTransaction";
                } else if (source instanceof HierarchyEvent) {
                    tables += ";es_event;es_scheduleEvent;es_actionEvent";
                } else if (source instanceof HierarchyMimeType) {
                    tables += ";es_mimeType";
                } else if (source instanceof HierarchySchedule) {
                    tables += ";es_schedule;es_scheduleEvent";
                } else if (source instanceof HierarchySecurityUser) {
                    tables += ";es_user;es_userInternal;es_userGroup;es_userProfileData";
                } else if (source instanceof HierarchySecurityGroup) {
                    tables += ";es_group;es_groupInternal;es_userGroup";
                } else if (source instanceof HierarchyUserProfileData) {
                    tables += ";es_userProfileData";
                } else if (source instanceof HierarchyVolume) {
                    tables += ";es_volume";
                }
                String lastTime = null;
                lastTime = ee.getLastTime();

                // A stored text of "null" in any letter case, or an empty value, counts as no
                // previous run. The parameter then becomes an empty string rather than null.
                if (lastTime != null
                        && (lastTime.equalsIgnoreCase("null") || lastTime
                                .length() <= 0)) {
                    lastTime = null;
                }
                if (lastTime == null)
                    lastTime = "";
                
                // When object context is requested, the type-based list is discarded and "all" is
                // sent instead.
                if ( ee.getUseObjectContext() )
					tables = "all";
                String[] additionalParms = new String[] { tables, lastTime };
                // The time is captured before the transfer starts, so records changed while it
                // runs still fall after the stored lower bound on the next run.
                String lastSynchronizationTime = new TimestampValue(
                        new Timestamp(System.currentTimeMillis())).toString();
                if (ee.getPush()) {
                    String result = rse.callMethod(
                            "synchronizeRecordsIncrementallyForTablesWithTime",
                            additionalParms);
                    // A push counts as successful only when the reply is "true" in any letter
                    // case. Any other reply, including null, is returned to the caller as it is,
                    // and lastTime stays unchanged, so the next push starts again from the old
                    // time.
                    if (result != null && result.equalsIgnoreCase("true")) {
                   	 	ee.setLastTime(lastSynchronizationTime);
                   	 	setSettings(Event.getSettingsFromObject(ee));
                   	 	// The reported time is the completion time, while the stored lastTime is
                   	 	// the earlier start time.
                   	 	lastSynchronizationTime = new TimestampValue(
                               new Timestamp(System.currentTimeMillis()))
                               .toString();
                       return "Successfully completed push synchronization with '"
                               + rsn
                               + "' at '"
                               + lastSynchronizationTime
                               + "' for tables: " + tables;
                    }
                    return result;
               } else {
                   // A pull is driven by the local engine against the remote one. Any exception it
                   // throws skips the lastTime update below.
                   se.synchronizeRecordsIncrementallyForTablesSecurely(
                           lastTime, tables, rse);
               }


                // Re-serializing the entity into this event's settings is what carries lastTime
                // forward to the next execute call.
                ee.setLastTime(lastSynchronizationTime);
                setSettings(Event.getSettingsFromObject(ee));

                lastSynchronizationTime = new TimestampValue(
                        new Timestamp(System.currentTimeMillis())).toString();
                return "Successfully completed pull synchronization with '"
                        + rsn + "' at '" + lastSynchronizationTime
                        + "' for tables: " + tables;
            } finally {
            }
        } catch (InitializeException ioe) {
            // An InitializeException from the engine lookup or construction is rethrown as a
            // DataResourceException with the same message and the original as its cause.
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Returns the text before the first backslash only when that backslash is not the first
     * character. For example, "CORP\jdoe" gives "CORP", while "jdoe" or "\jdoe" gives
     * StorageWebService.ES_ENGINE, and null gives null.
     */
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
