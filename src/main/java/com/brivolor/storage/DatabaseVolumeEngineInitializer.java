package com.brivolor.storage;

/**
 * Settings for a DatabaseVolumeEngine: the DatabaseEngine, by name, whose table holds the objects.
 */
public class DatabaseVolumeEngineInitializer extends VolumeEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String databaseEngineName = null;             //the database engine that holds the table

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public DatabaseVolumeEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public DatabaseVolumeEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the database engine that holds the table
     */
    public String getDatabaseEngineName()
    {
        return databaseEngineName;
    }

    /**
     * @param value the database engine that holds the table
     */
    public void setDatabaseEngineName(String value)
    {
        databaseEngineName = value;
    }
}
