package com.brivolor.storage;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyActionType;
import com.brivolor.hierarchy.HierarchyEvent;
import com.brivolor.hierarchy.HierarchyObject;

import java.util.ArrayList;

/**
 * EventMonitorEngine runs the storage events of a storage engine: it keeps the events (name, Event
 * class, settings) and the action events that set them on actions, in its settings (an
 * EventMonitorEngineInitializer read from its XML file), and runs the events set on an action,
 * each with the results of those run before it.
 */
public class EventMonitorEngine extends Engine
{
    private StorageEngine storageEngine;            //the storage engine the events run for

    /**
     * Constructs the event monitor of a storage engine from the XML file of its name, or with
     * no events.
     *
     * @param name the common name of the engine
     * @param se the storage engine the events run for
     * @throws InitializeException if the settings cannot be read
     */
    public EventMonitorEngine(String name, StorageEngine se) throws InitializeException
    {
        super(name);
        storageEngine = se;
    }

    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        return new EventMonitorEngineInitializer(name);
    }

    private HierarchyEvent[] events()
    {
        HierarchyEvent[] es = ((EventMonitorEngineInitializer) getProperties()).getEvents();
        return es == null ? new HierarchyEvent[0] : es;
    }

    private HierarchyActionEvent[] actionEvents()
    {
        HierarchyActionEvent[] aes = ((EventMonitorEngineInitializer) getProperties()).getActionEvents();
        return aes == null ? new HierarchyActionEvent[0] : aes;
    }

    /**
     * @param name the name of an event
     * @param transaction the transaction of the lookup (the events are in memory: none is needed)
     * @param ignoreCase true to match the name ignoring case
     * @return the event, or null
     */
    public HierarchyEvent getEventByName(String name, Object transaction, boolean ignoreCase)
    {
        HierarchyEvent[] es = events();
        for (int i = 0; name != null && i < es.length; i++)
        {
            if (ignoreCase ? name.equalsIgnoreCase(es[i].getName()) : name.equals(es[i].getName()))
            {
                return es[i];
            }
        }
        return null;
    }

    /**
     * @return the action type of that name that events are set on, or null
     */
    public HierarchyActionType getActionTypeByName(String name)
    {
        HierarchyActionEvent[] aes = actionEvents();
        for (int i = 0; i < aes.length; i++)
        {
            if (aes[i].getActionTypeName() != null && aes[i].getActionTypeName().equals(name))
            {
                HierarchyActionType hat = new HierarchyActionType();
                hat.setName(name);
                return hat;
            }
        }
        return null;
    }

    /**
     * @return the action events set on an action, before or after it
     */
    private HierarchyActionEvent[] getActionEventsForAction(String actionType, boolean before)
    {
        ArrayList found = new ArrayList();
        HierarchyActionEvent[] aes = actionEvents();
        for (int i = 0; i < aes.length; i++)
        {
            if (aes[i].getBefore() == before && actionType != null && actionType.equals(aes[i].getActionTypeName()))
            {
                found.add(aes[i]);
            }
        }
        return (HierarchyActionEvent[]) found.toArray(new HierarchyActionEvent[0]);
    }

    /**
     * @return the events set on an action, before or after it
     */
    public HierarchyEvent[] getEventsForAction(String actionType, boolean before)
    {
        ArrayList found = new ArrayList();
        HierarchyActionEvent[] aes = getActionEventsForAction(actionType, before);
        for (int i = 0; i < aes.length; i++)
        {
            HierarchyEvent he = getEventByName(aes[i].getEventName(), null, false);
            if (he != null)
            {
                found.add(he);
            }
        }
        return (HierarchyEvent[]) found.toArray(new HierarchyEvent[0]);
    }

    /**
     * Returns the action events that set the given events on an action (before or after it).
     * Unless setOnly, an event that is not set on the action gets an action event that sets it
     * there for this run.
     */
    public HierarchyActionEvent[] getActionEventsForEventsAndAction(HierarchyEvent[] events, String actionType,
        boolean before, boolean setOnly)
    {
        ArrayList found = new ArrayList();
        HierarchyActionEvent[] aes = getActionEventsForAction(actionType, before);
        for (int e = 0; events != null && e < events.length; e++)
        {
            boolean set = false;
            for (int i = 0; i < aes.length; i++)
            {
                if (events[e].getName() != null && events[e].getName().equals(aes[i].getEventName()))
                {
                    found.add(aes[i]);
                    set = true;
                }
            }
            if (!set && !setOnly)
            {
                HierarchyActionEvent act = new HierarchyActionEvent();
                act.setActionTypeName(actionType);
                act.setEventName(events[e].getName());
                act.setBefore(before);
                found.add(act);
            }
        }
        return (HierarchyActionEvent[]) found.toArray(new HierarchyActionEvent[0]);
    }

    /**
     * Runs the events set after an action on an object, and logs their results.
     */
    public void afterAction(String actionType, HierarchyObject source, HierarchyObject oldSource, String action, String event)
        throws DataResourceException, FriendlyException, VetoException
    {
        ArrayList results = new ArrayList();
        actionInternal(actionType, source, oldSource, false, action, event, null, results, new ArrayList(),
            getActionEventsForAction(actionType, false));
        for (int i = 0; i < results.size(); i++)
        {
            log(results.get(i), "info", actionType);
        }
    }

    /**
     * Runs the events of the given action events, in turn, on the source that supports them:
     * each gets the results of the events run before it, then its result and its event are added
     * to previousResults and previousEvents. Settings an event changes are saved with the others.
     *
     * @param actionType the action the events run for
     * @param transaction the transaction of the run (the events here need none)
     * @throws DataResourceException if an event is missing or fails
     * @throws VetoException if an event vetoes the action
     */
    public void actionInternal(String actionType, Object source, Object oldSource, boolean before, String action,
        String event, Object transaction, ArrayList previousResults, ArrayList previousEvents, HierarchyActionEvent[] acts)
        throws DataResourceException, FriendlyException, VetoException
    {
        for (int i = 0; acts != null && i < acts.length; i++)
        {
            HierarchyEvent he = getEventByName(acts[i].getEventName(), transaction, false);
            if (he == null)
            {
                throw new DataResourceException("There is no event with the name of '" + acts[i].getEventName() + "' for '" + actionType + "'.");
            }
            Event ev;
            try
            {
                ev = (Event) Class.forName(he.getClassName()).getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new DataResourceException("The event '" + he.getName() + "' could not be made from its class '" + he.getClassName() + "': " + e, e);
            }
            ev.setSettings(he.getSettings());
            if (ev.isSupported(storageEngine, source))
            {
                previousResults.add(ev.execute(storageEngine, acts[i], action, event, before, source, oldSource,
                    previousResults.toArray(), previousEvents));
                previousEvents.add(he);
                if (ev.getSettings() != null && !ev.getSettings().equals(he.getSettings()))
                {
                    // The event changed its settings (the synchronize records event's last time):
                    // they are kept, and saved, for its next run.
                    he.setSettings(ev.getSettings());
                    saveProperties();
                }
            }
        }
    }
}
