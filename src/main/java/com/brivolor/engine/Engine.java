package com.brivolor.engine;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * Engine is the parent of every engine. An engine has a name and its settings (an
 * EngineInitializer). Built with a name only, it reads its settings from the file name.xml of the
 * XML directory (see XMLEngine), or takes its own defaults (getDefaultEngineInitializer) when there
 * is no such file. Once built it is registered under its name in the EngineRegistry.
 */
public class Engine
{
    private String name = null;                         //the common name of the engine
    private EngineInitializer properties = null;        //the settings of the engine
    private volatile boolean available = false;         //true from initialization to shut down

    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public Engine()
    {
    }

    /**
     * Constructs and initializes an engine from the XML file of its name, or from its defaults.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the engine cannot be initialized
     */
    public Engine(String name) throws InitializeException
    {
        this.name = name;
        EngineInitializer ei = null;
        try
        {
            ei = XMLEngine.getEngineInitializerFromXML(name);
        }
        catch (DataResourceException dre)
        {
            throw new InitializeException(dre.getMessage(), dre);
        }
        initialize(ei);
    }

    /**
     * Constructs and initializes an engine from an XML configuration.
     *
     * @param name the common name of the engine
     * @param xmlString the XML of the settings; null or empty for the defaults
     * @throws InitializeException if the XML cannot be read or the engine initialized
     */
    public Engine(String name, String xmlString) throws InitializeException
    {
        this.name = name;
        EngineInitializer ei = null;
        if (xmlString != null && xmlString.trim().length() > 0)
        {
            try
            {
                ei = (EngineInitializer) XMLUtility.decode(xmlString);
            }
            catch (DataResourceException dre)
            {
                throw new InitializeException(dre.getMessage(), dre);
            }
        }
        initialize(ei);
    }

    /**
     * Constructs and initializes an engine with the given settings.
     *
     * @param name the common name of the engine
     * @param ei the settings; null for the defaults
     * @throws InitializeException if the engine cannot be initialized
     */
    public Engine(String name, EngineInitializer ei) throws InitializeException
    {
        this.name = name;
        initialize(ei);
    }

    /**
     * Takes the settings (or the defaults when there are none), registers the engine and lets the
     * subclass initialize its parts.
     */
    private void initialize(EngineInitializer ei) throws InitializeException
    {
        if (ei == null)
        {
            ei = getDefaultEngineInitializer(name);
        }
        if (ei.getEngineName() == null)
        {
            ei.setEngineName(name);
        }
        properties = ei;
        checkLicense();
        EngineRegistry.addEngine(this);
        boolean initialized = false;
        try
        {
            initializeCallback();
            initialized = true;
        }
        finally
        {
            if (!initialized)
            {
                EngineRegistry.removeEngine(this);
            }
        }
        available = true;
    }

    /**
     * Checks that the engine may start. The base engine needs no licence.
     *
     * @throws InitializeException if the engine may not start
     */
    protected void checkLicense() throws InitializeException
    {
    }

    /**
     * Shuts the engine down, then reads its settings again (from its XML file when it has one)
     * and initializes it again.
     *
     * @throws DataResourceException if the engine cannot be shut down or started again
     */
    public void restart() throws DataResourceException
    {
        shutDown();
        try
        {
            EngineInitializer ei = XMLEngine.getEngineInitializerFromXML(name);
            initialize(ei != null ? ei : properties);
        }
        catch (InitializeException ie)
        {
            throw new DataResourceException(ie.getMessage(), ie);
        }
    }

    /**
     * Returns the default settings of an engine of this class.
     *
     * @param name the common name of the engine
     * @return the default settings
     * @throws InitializeException if they cannot be made
     */
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        return new EngineInitializer(name);
    }

    /**
     * Returns the default settings of an engine of this class, under the engine's name.
     *
     * @return the default settings
     * @throws InitializeException if they cannot be made
     */
    public EngineInitializer getDefaultEngineInitializer() throws InitializeException
    {
        return getDefaultEngineInitializer(name);
    }

    /**
     * Lets the subclass initialize its parts once the settings are taken.
     *
     * @throws InitializeException if a part cannot be initialized
     */
    protected void initializeCallback() throws InitializeException
    {
    }

    /**
     * Lets the subclass react to new settings that replaced old ones.
     *
     * @param oldInitializer the settings that were replaced
     * @throws DataResourceException if the engine cannot take the new settings
     */
    protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException
    {
    }

    /**
     * Lets the subclass release its parts when the engine shuts down.
     *
     * @throws DataResourceException if a part cannot be released
     */
    protected void shutDownCallback() throws DataResourceException
    {
    }

    /**
     * Shuts the engine down and removes it from the registry.
     *
     * @throws DataResourceException if a part cannot be released
     */
    public void shutDown() throws DataResourceException
    {
        available = false;
        try
        {
            shutDownCallback();
        }
        finally
        {
            EngineRegistry.removeEngine(this);
        }
    }

    /**
     * @return true from the engine's initialization until it shuts down
     */
    public boolean isAvailable()
    {
        return available;
    }

    /**
     * @return the levels the engine writes to its log (see log(Object, String))
     */
    public String[] getLogLevels()
    {
        return properties.getLogLevels();
    }

    /**
     * @param values the levels the engine writes to its log
     */
    public void setLogLevels(String[] values)
    {
        properties.setLogLevels(values);
    }

    /**
     * @return the common name of the engine
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param qualified true to put the engine's class before its name
     * @return the name of the engine
     */
    public String getName(boolean qualified)
    {
        return qualified ? getClass().getName() + ":" + name : name;
    }

    /**
     * @return the settings of the engine
     */
    public EngineInitializer getProperties()
    {
        return properties;
    }

    /**
     * Replaces the settings of the engine.
     *
     * @param value the new settings
     * @throws DataResourceException if the engine cannot take them
     */
    public void setProperties(EngineInitializer value) throws DataResourceException
    {
        EngineInitializer old = properties;
        properties = value;
        if (old != null && old != value)
        {
            reinitializePropertiesCallback(old);
        }
    }

    /**
     * Writes the settings of the engine to its XML file in the XML directory.
     *
     * @throws DataResourceException if the file cannot be written
     */
    public void saveProperties() throws DataResourceException
    {
        XMLEngine.writeEngineInitializer(name, properties);
    }

    /**
     * @param value true if the engine shows its settings screen before it works
     */
    public void setShowGUI(boolean value)
    {
        properties.setShowGUI(value);
    }

    /**
     * @return the working directory of the engine: the XML directory (the current directory if
     *         that cannot be found)
     */
    public String getWorkingDirectory()
    {
        try
        {
            return XMLEngine.getXMLDirectory();
        }
        catch (IOException ioe)
        {
            return new java.io.File(".").getAbsolutePath();
        }
    }

    /**
     * Writes a message or a throwable to the log, marked with a level ("error", "warning",
     * "info") and the engine's name.
     *
     * @param value the message or throwable
     * @param logLevel the level
     */
    public void log(Object value, String logLevel)
    {
        log(value, logLevel, null);
    }

    /**
     * Writes a message or a throwable to the log, marked with a level, the engine's name and
     * where it happened, if the level is one of the engine's log levels.
     *
     * @param value the message or throwable
     * @param logLevel the level
     * @param context where it happened, or null
     */
    public void log(Object value, String logLevel, String context)
    {
        String[] levels = properties != null ? properties.getLogLevels() : null;
        boolean wanted = levels == null;
        for (int i = 0; levels != null && i < levels.length && !wanted; i++)
        {
            wanted = logLevel == null || logLevel.equalsIgnoreCase(levels[i]);
        }
        if (!wanted)
        {
            return;
        }
        String where = name + (context != null ? " " + context : "");
        if (value instanceof Throwable)
        {
            Log.put("[" + logLevel + "] " + where + ":");
            Log.put(value);
        }
        else
        {
            Log.put("[" + logLevel + "] " + where + ": " + value);
        }
    }

    /**
     * Writes a throwable to the log, marked as an error or as a warning.
     *
     * @param t the throwable
     * @param error true for an error, false for a warning
     */
    public void log(Throwable t, boolean error)
    {
        log(t, error ? "error" : "warning");
    }

    /**
     * Writes a throwable (with its stack trace) to the log.
     *
     * @param t the throwable
     */
    public static void log(Throwable t)
    {
        Log.put(t);
    }

    /**
     * Writes a message to the log.
     *
     * @param message the message
     */
    public static void log(String message)
    {
        Log.put(message);
    }

    /**
     * @return the current date and time as text
     */
    public static String getTimeString()
    {
        return new Timestamp(System.currentTimeMillis()).toString();
    }
}
