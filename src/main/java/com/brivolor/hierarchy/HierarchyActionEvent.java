package com.brivolor.hierarchy;

/**
 * HierarchyActionEvent sets an event, by name, on an action type, to run before or after the
 * action (a JavaBean).
 */
public class HierarchyActionEvent extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    private String actionTypeName = null;   //the action the event is set on
    private String eventName = null;        //the event that runs
    private boolean before = false;         //true to run before the action, false after it

    /**
     * @return the action the event is set on
     */
    public String getActionTypeName()
    {
        return actionTypeName;
    }

    /**
     * @param value the action the event is set on
     */
    public void setActionTypeName(String value)
    {
        actionTypeName = value;
    }

    /**
     * @return the event that runs
     */
    public String getEventName()
    {
        return eventName;
    }

    /**
     * @param value the event that runs
     */
    public void setEventName(String value)
    {
        eventName = value;
    }

    /**
     * @return true to run before the action, false after it
     */
    public boolean getBefore()
    {
        return before;
    }

    /**
     * @param value true to run before the action, false after it
     */
    public void setBefore(boolean value)
    {
        before = value;
    }
}
