/*
 * Settings object that ImportEngine creates from the engine name as its default initializer,
 * adding a GUI panel class name to the distributed initializer's settings.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class ImportEngineInitializer extends DistributedEngineInitializer
{
    /**
     * A fixed serialVersionUID lets Java deserialization accept saved instances after the class is
     * recompiled.
     */
    static final long serialVersionUID = -7551089707913893380L;

    protected String guiClassName = "com.brivolor.storage.ImageDirectoryImportEnginePanel";    //name of the gui class

    public ImportEngineInitializer()
    {
        super();
    }

    public ImportEngineInitializer(String engineName)
    {
        super(engineName);
    }

}
