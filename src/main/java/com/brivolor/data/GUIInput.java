package com.brivolor.data;

import java.io.Serializable;

/**
 * GUIInput is one answer a user gave on a screen: the question (or field) and the value given.
 */
public class GUIInput implements Serializable
{
    static final long serialVersionUID = 1L;

    private String name = null;
    private String value = null;

    /**
     * Constructs an empty input (used by the XML decoder).
     */
    public GUIInput()
    {
    }

    /**
     * Constructs an input.
     *
     * @param name the question or field
     * @param value the value given
     */
    public GUIInput(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the question or field
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param value the question or field
     */
    public void setName(String value)
    {
        name = value;
    }

    /**
     * @return the value given
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the value given
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
