package com.brivolor.storage;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyEvent;

/**
 * Settings for an EventMonitorEngine: the storage events (name, Event class, settings) and the
 * action events that set them on the storage server's actions.
 */
public class EventMonitorEngineInitializer extends EngineInitializer
{
    static final long serialVersionUID = 1L;

    private HierarchyEvent[] events = null;               //the storage events
    private HierarchyActionEvent[] actionEvents = null;   //the events set on actions

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public EventMonitorEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public EventMonitorEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the storage events
     */
    public HierarchyEvent[] getEvents()
    {
        return events;
    }

    /**
     * @param values the storage events
     */
    public void setEvents(HierarchyEvent[] values)
    {
        events = values;
    }

    /**
     * @return the events set on actions
     */
    public HierarchyActionEvent[] getActionEvents()
    {
        return actionEvents;
    }

    /**
     * @param values the events set on actions
     */
    public void setActionEvents(HierarchyActionEvent[] values)
    {
        actionEvents = values;
    }
}
