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
    }//end method

    /**
     * @param value the action the event is set on
     */
    public void setActionTypeName(String value)
    {
        actionTypeName = value;
    }//end method

    /**
     * @return the event that runs
     */
    public String getEventName()
    {
        return eventName;
    }//end method

    /**
     * @param value the event that runs
     */
    public void setEventName(String value)
    {
        eventName = value;
    }//end method

    /**
     * @return true to run before the action, false after it
     */
    public boolean getBefore()
    {
        return before;
    }//end method

    /**
     * @param value true to run before the action, false after it
     */
    public void setBefore(boolean value)
    {
        before = value;
    }//end method
}//end class
