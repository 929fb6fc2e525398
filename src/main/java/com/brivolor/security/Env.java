package com.brivolor.security;

import java.io.Serializable;

/**
 * Env is one environment variable of the process: its name and its value.
 */
public class Env implements Serializable
{
    static final long serialVersionUID = 1L;

    private String name = null;
    private String value = null;

    /**
     * Constructs an empty variable (used by the XML decoder).
     */
    public Env()
    {
    }

    /**
     * Constructs a variable.
     *
     * @param name the name of the variable
     * @param value the value of the variable
     */
    public Env(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name of the variable
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param value the name of the variable
     */
    public void setName(String value)
    {
        name = value;
    }

    /**
     * @return the value of the variable
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the value of the variable
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
