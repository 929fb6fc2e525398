package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * Settings for an InternalDatabaseManagementEngine: the folder that holds its table files.
 */
public class InternalDatabaseManagementEngineInitializer extends DistributedEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String databaseDirectory = null;        //the folder of the table and index files

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public InternalDatabaseManagementEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public InternalDatabaseManagementEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the folder of the table and index files
     */
    public String getDatabaseDirectory()
    {
        return databaseDirectory;
    }

    /**
     * @param value the folder of the table and index files
     */
    public void setDatabaseDirectory(String value)
    {
        databaseDirectory = value;
    }
}
