package com.brivolor.storage;

/**
 * Settings of EvaluateEvent, stored as XML: the text whose tags the event expands.
 */
public class EvaluateEventEntity implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private String value = null;    //the text whose tags are expanded

    /**
     * @return the text whose tags are expanded
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the text whose tags are expanded
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
