package com.brivolor.storage;

import com.brivolor.distributed.NetworkEngineInitializer;

/**
 * Settings for a VolumeEngine: its mount, whether deletes are ignored, and the replicated volumes
 * (volume engines by name) with whether a failure on them aborts the operation.
 */
public class VolumeEngineInitializer extends NetworkEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String mountName = null;                      //the mount (folder, table...) of the volume
    private boolean ignoreDeletes = false;                //true to keep objects that are deleted
    private String[] replicatedVolumeEngines = null;      //the names of the replicated volume engines
    private boolean abortReplicationOnSaveBytesFailure = false; //true to fail a save when a replica fails
    private boolean abortReplicationOnMoveBytesFailure = false; //true to fail a move when a replica fails
    private boolean abortReplicationOnDeleteBytesFailure = false; //true to fail a delete when a replica fails
    private boolean asynchronousReplication = false;      //true to replicate saved bytes in the background

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public VolumeEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public VolumeEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the mount (folder, table...) of the volume
     */
    public String getMountName()
    {
        return mountName;
    }

    /**
     * @param value the mount (folder, table...) of the volume
     */
    public void setMountName(String value)
    {
        mountName = value;
    }

    /**
     * @return true to keep objects that are deleted
     */
    public boolean getIgnoreDeletes()
    {
        return ignoreDeletes;
    }

    /**
     * @param value true to keep objects that are deleted
     */
    public void setIgnoreDeletes(boolean value)
    {
        ignoreDeletes = value;
    }

    /**
     * @return the names of the replicated volume engines
     */
    public String[] getReplicatedVolumeEngines()
    {
        return replicatedVolumeEngines;
    }

    /**
     * @param values the names of the replicated volume engines
     */
    public void setReplicatedVolumeEngines(String[] values)
    {
        replicatedVolumeEngines = values;
    }

    /**
     * @return true to fail a save when a replica fails
     */
    public boolean getAbortReplicationOnSaveBytesFailure()
    {
        return abortReplicationOnSaveBytesFailure;
    }

    /**
     * @param value true to fail a save when a replica fails
     */
    public void setAbortReplicationOnSaveBytesFailure(boolean value)
    {
        abortReplicationOnSaveBytesFailure = value;
    }

    /**
     * @return true to fail a move when a replica fails
     */
    public boolean getAbortReplicationOnMoveBytesFailure()
    {
        return abortReplicationOnMoveBytesFailure;
    }

    /**
     * @param value true to fail a move when a replica fails
     */
    public void setAbortReplicationOnMoveBytesFailure(boolean value)
    {
        abortReplicationOnMoveBytesFailure = value;
    }

    /**
     * @return true to fail a delete when a replica fails
     */
    public boolean getAbortReplicationOnDeleteBytesFailure()
    {
        return abortReplicationOnDeleteBytesFailure;
    }

    /**
     * @param value true to fail a delete when a replica fails
     */
    public void setAbortReplicationOnDeleteBytesFailure(boolean value)
    {
        abortReplicationOnDeleteBytesFailure = value;
    }

    /**
     * @return true to replicate saved bytes in the background
     */
    public boolean getAsynchronousReplication()
    {
        return asynchronousReplication;
    }

    /**
     * @param value true to replicate saved bytes in the background
     */
    public void setAsynchronousReplication(boolean value)
    {
        asynchronousReplication = value;
    }
}
