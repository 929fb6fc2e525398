package com.brivolor.engine;

import java.io.Serializable;

/**
 * EngineMapping gives an engine a name a user chooses it by: a launcher shows the mappings' names
 * and hands its work to the engine (by its engine name) of the mapping chosen.
 */
public class EngineMapping implements Serializable
{
    static final long serialVersionUID = 1L;

    private String name = null;         //the name the user sees
    private String engineName = null;   //the name of the engine (its XML file without .xml)

    /**
     * Constructs an empty mapping (used by the XML decoder).
     */
    public EngineMapping()
    {
    }

    /**
     * Constructs a mapping.
     *
     * @param name the name the user sees
     * @param engineName the name of the engine
     */
    public EngineMapping(String name, String engineName)
    {
        this.name = name;
        this.engineName = engineName;
    }

    /**
     * @return the name the user sees
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param value the name the user sees
     */
    public void setName(String value)
    {
        name = value;
    }

    /**
     * @return the name of the engine
     */
    public String getEngineName()
    {
        return engineName;
    }

    /**
     * @param value the name of the engine
     */
    public void setEngineName(String value)
    {
        engineName = value;
    }

    /**
     * @return the name the user sees (the engine name when there is none), as a list shows it
     */
    public String toString()
    {
        return name != null ? name : engineName;
    }
}
