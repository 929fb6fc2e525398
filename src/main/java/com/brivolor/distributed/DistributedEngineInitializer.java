package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;

/**
 * DistributedEngineInitializer holds the settings every DistributedEngine has: the settings
 * screen (GUIClassName, shown before the work when ShowGUI is on), the network engine it talks
 * through, and how often its settings are read again.
 */
public class DistributedEngineInitializer extends EngineInitializer
{
    static final long serialVersionUID = 1L;

    private String GUIClassName = null;                         //the class of the settings screen
    private String networkEngineName = "Network Engine";        //the engine the engine talks through
    private long initializerReloadInterval = 0;                 //milliseconds between reloads, 0 for none

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public DistributedEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public DistributedEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the class of the engine's settings screen (an EnginePanel), or null for none
     */
    public String getGUIClassName()
    {
        return GUIClassName;
    }

    /**
     * @param value the class of the engine's settings screen, or null for none
     */
    public void setGUIClassName(String value)
    {
        GUIClassName = value;
    }

    /**
     * @return the name of the engine this engine talks through
     */
    public String getNetworkEngineName()
    {
        return networkEngineName;
    }

    /**
     * @param value the name of the engine this engine talks through
     */
    public void setNetworkEngineName(String value)
    {
        networkEngineName = value;
    }

    /**
     * @return the milliseconds between reloads of the settings, 0 for none
     */
    public long getInitializerReloadInterval()
    {
        return initializerReloadInterval;
    }

    /**
     * @param value the milliseconds between reloads of the settings, 0 for none
     */
    public void setInitializerReloadInterval(long value)
    {
        initializerReloadInterval = value;
    }
}
