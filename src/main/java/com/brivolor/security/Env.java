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
    }//end method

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
    }//end method

    /**
     * @return the name of the variable
     */
    public String getName()
    {
        return name;
    }//end method

    /**
     * @param value the name of the variable
     */
    public void setName(String value)
    {
        name = value;
    }//end method

    /**
     * @return the value of the variable
     */
    public String getValue()
    {
        return value;
    }//end method

    /**
     * @param value the value of the variable
     */
    public void setValue(String value)
    {
        this.value = value;
    }//end method
}//end class
