package com.brivolor.hierarchy;

/**
 * HierarchyEvent is a configured storage event: its name, the Event class that runs it and that
 * class's settings as XML (a JavaBean).
 */
public class HierarchyEvent extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    private String className = null;       //the Event class that runs the event
    private String settings = null;         //the settings of the event, as XML

    /**
     * @return the Event class that runs the event
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * @param value the Event class that runs the event
     */
    public void setClassName(String value)
    {
        className = value;
    }

    /**
     * @return the settings of the event, as XML
     */
    public String getSettings()
    {
        return settings;
    }

    /**
     * @param value the settings of the event, as XML
     */
    public void setSettings(String value)
    {
        settings = value;
    }
}
