package com.brivolor.engine;

import java.io.Serializable;

/**
 * EngineInitializer is the settings bean of an engine. An engine named N keeps its initializer in
 * the file N.xml of the XML directory (see XMLEngine), written and read as a JavaBean, so each
 * property has a get/set pair. Subclasses add the settings of their engine.
 */
public class EngineInitializer implements Serializable
{
    static final long serialVersionUID = 1L;

    private String engineName = null;       //the name of the engine these settings belong to
    private boolean showGUI = false;        //show the settings screen before the engine works
    private String[] logLevels = { "Error", "Warning", "Info" };   //the levels the engine writes to its log

    /**
     * Constructs an initializer with no engine name (used by the XML decoder).
     */
    public EngineInitializer()
    {
    }

    /**
     * Constructs the initializer of the named engine.
     *
     * @param engineName the name of the engine
     */
    public EngineInitializer(String engineName)
    {
        this.engineName = engineName;
    }

    /**
     * @return the name of the engine these settings belong to
     */
    public String getEngineName()
    {
        return engineName;
    }

    /**
     * @param value the name of the engine these settings belong to
     */
    public void setEngineName(String value)
    {
        engineName = value;
    }

    /**
     * @return true if the engine shows its settings screen before it works
     */
    public boolean getShowGUI()
    {
        return showGUI;
    }

    /**
     * @param value true if the engine shows its settings screen before it works
     */
    public void setShowGUI(boolean value)
    {
        showGUI = value;
    }

    /**
     * @return the levels (such as "Error", "Warning", "Info", "Debug") the engine writes to its log
     */
    public String[] getLogLevels()
    {
        return logLevels;
    }

    /**
     * @param values the levels the engine writes to its log
     */
    public void setLogLevels(String[] values)
    {
        logLevels = values;
    }

    /**
     * Writes these settings to the XML file of their engine in the XML directory.
     *
     * @throws com.brivolor.exception.DataResourceException if the file cannot be written
     */
    public void save() throws com.brivolor.exception.DataResourceException
    {
        XMLEngine.writeEngineInitializer(getEngineName(), this);
    }
}
