package com.brivolor.storage;

import com.brivolor.data.EmptyId;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.xml.XMLUtility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Event is the parent of the storage events, which the storage server (StorageEngine, through its
 * EventMonitorEngine) runs on its actions. An event's settings are its entity bean as XML: text
 * (getSettings), or the same XML as bytes for the events that take byte[] settings
 * (getSettingsFromObject, getObjectFromSettings).
 * <p>
 * The events come in two forms, and both stand on this class: the form EventInterface describes
 * (String getEmptySettings, updateSettingsBeforeSave with text, execute with 7 arguments) and the
 * form with byte[] settings (byte[] getEmptySettings, updateSettingsBeforeSave with bytes, execute
 * with the action event and the events run before, 9 arguments). Each execute runs the other, so
 * the host may call either on any event. Event itself cannot implement EventInterface, whose
 * String getEmptySettings the byte[] form cannot have.
 */
public abstract class Event
{
    private String settings = null;         //the settings, the entity bean as XML

    /**
     * @return the settings, the entity bean as XML
     */
    public String getSettings()
    {
        return settings;
    }

    /**
     * @param value the settings, the entity bean as XML
     */
    public void setSettings(String value)
    {
        settings = value;
    }

    /**
     * @return the settings of a new event of this kind (XML text or XML bytes)
     * @throws DataResourceException if they cannot be made
     */
    public abstract Object getEmptySettings() throws DataResourceException;

    /**
     * @param se the storage engine
     * @param source the object (or the action name) the event would run on
     * @return true if the event can run on the source
     */
    public abstract boolean isSupported(StorageEngine se, Object source);

    /**
     * Checks (and completes) byte[] settings before they are saved. The events of the text form
     * check theirs in updateSettingsBeforeSave(StorageEngine, String).
     *
     * @return the settings to save
     * @throws DataResourceException if the settings cannot be saved
     */
    public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings) throws DataResourceException
    {
        return settings;
    }

    /**
     * Runs the event, as execute(se, action, event, before, source, oldSource, previousResults)
     * does; the events of the byte[] form override this.
     *
     * @param act the action event being run, or null
     * @param previousEvents the events run before this one for the action
     * @return the result of the event
     */
    public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before,
        Object source, Object oldSource, Object[] previousResults, ArrayList previousEvents)
        throws DataResourceException, FriendlyException, VetoException
    {
        return execute(se, action, event, before, source, oldSource, previousResults);
    }

    /**
     * Runs the event, as the 9-argument execute does with no action event; the events of the
     * text form (EventInterface) override this.
     *
     * @param se the storage engine
     * @param action the action that runs the event
     * @param event the name of the event
     * @param before true before the action, false after it
     * @param source the object the action is on
     * @param oldSource the object before the action, or null
     * @param previousResults the results of the events run before this one, or null
     * @return the result of the event
     */
    public Object execute(StorageEngine se, String action, String event, boolean before, Object source,
        Object oldSource, Object[] previousResults) throws DataResourceException, FriendlyException, VetoException
    {
        return execute(se, null, action, event, before, source, oldSource, previousResults, new ArrayList());
    }

    /**
     * @return the entity bean of byte[] settings
     */
    public static Object getObjectFromSettings(byte[] settings) throws DataResourceException
    {
        return XMLUtility.decode(settings);
    }

    /**
     * @return the entity bean of text settings
     */
    public static Object getObjectFromSettings(String settings) throws DataResourceException
    {
        return XMLUtility.decode(settings);
    }

    /**
     * @return an entity bean as byte[] settings
     */
    public static byte[] getSettingsFromObject(Object entity) throws DataResourceException
    {
        return XMLUtility.encode(entity).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return true if the source is an object that is not stored yet (it has no id, or an EmptyId)
     */
    public static boolean isNewObject(Object source)
    {
        return source instanceof HierarchyObject
            && (((HierarchyObject) source).getId() == null || ((HierarchyObject) source).getId() instanceof EmptyId);
    }

    /**
     * Expands the tags of a text that name the action and its source (see
     * StorageEngine.expandString); a tag that names nothing is kept.
     */
    public String replaceTags(StorageEngine se, String action, String event, boolean before, Object source,
        Object[] previousResults, String value) throws DataResourceException
    {
        return replaceTags(se, action, event, before, source, previousResults, value, true);
    }

    /**
     * Expands the tags of a text that name the action and its source (see
     * StorageEngine.expandString).
     *
     * @param keepTagOnFailure true to keep a tag that names nothing, false to remove it
     */
    protected String replaceTags(StorageEngine se, String action, String event, boolean before, Object source,
        Object[] previousResults, String value, boolean keepTagOnFailure) throws DataResourceException
    {
        return se.expandString(action, before, source, value, keepTagOnFailure, null);
    }
}
