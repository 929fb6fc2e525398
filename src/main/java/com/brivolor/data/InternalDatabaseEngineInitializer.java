package com.brivolor.data;

/**
 * Settings for an InternalDatabaseEngine: the database settings, how often the engine makes a
 * checkpoint and local backup, and the volume engine the database files are copied to after one.
 */
public class InternalDatabaseEngineInitializer extends DatabaseEngineInitializer
{
    static final long serialVersionUID = 1L;

    private long checkPointInterval = 0;            //milliseconds between checkpoints, 0 for none
    private boolean replicateOnCheckPoint = false;  //copy the database files after each checkpoint
    private String replicateVolumeEngine = null;    //the volume engine the files are copied to

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public InternalDatabaseEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public InternalDatabaseEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the milliseconds between checkpoints, 0 or less for none
     */
    public long getCheckPointInterval()
    {
        return checkPointInterval;
    }

    /**
     * @param value the milliseconds between checkpoints, 0 or less for none
     */
    public void setCheckPointInterval(long value)
    {
        checkPointInterval = value;
    }

    /**
     * @return true to copy the database files to the replicate volume engine after each checkpoint
     */
    public boolean getReplicateOnCheckPoint()
    {
        return replicateOnCheckPoint;
    }

    /**
     * @param value true to copy the database files to the replicate volume engine after each
     *        checkpoint
     */
    public void setReplicateOnCheckPoint(boolean value)
    {
        replicateOnCheckPoint = value;
    }

    /**
     * @return the name of the volume engine the database files are copied to
     */
    public String getReplicateVolumeEngine()
    {
        return replicateVolumeEngine;
    }

    /**
     * @param value the name of the volume engine the database files are copied to
     */
    public void setReplicateVolumeEngine(String value)
    {
        replicateVolumeEngine = value;
    }
}
