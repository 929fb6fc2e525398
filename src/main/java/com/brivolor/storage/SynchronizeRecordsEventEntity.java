package com.brivolor.storage;

/**
 * Settings of SynchronizeRecordsEvent, stored as XML: the remote storage engine to synchronize
 * records with, the direction, whether every table is pulled, and the time of the last
 * synchronization (kept by the event itself).
 */
public class SynchronizeRecordsEventEntity implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private String remoteStorageEngineName = null; //the remote storage engine (its settings name; may hold tags)
    private boolean push = false;                   //true to push records to it, false to pull them from it
    private boolean useObjectContext = false;       //true to pull the records of every table
    private String lastTime = null;                 //the time of the last synchronization, or null

    /**
     * @return the name of the remote storage engine (its settings name; may hold tags)
     */
    public String getRemoteStorageEngineName()
    {
        return remoteStorageEngineName;
    }

    /**
     * @param value the name of the remote storage engine (its settings name; may hold tags)
     */
    public void setRemoteStorageEngineName(String value)
    {
        remoteStorageEngineName = value;
    }

    /**
     * @return true to push records to the remote storage engine, false to pull them from it
     */
    public boolean getPush()
    {
        return push;
    }

    /**
     * @param value true to push records to the remote storage engine, false to pull them from it
     */
    public void setPush(boolean value)
    {
        push = value;
    }

    /**
     * @return true to pull the records of every table, not only those of the source's kind
     */
    public boolean getUseObjectContext()
    {
        return useObjectContext;
    }

    /**
     * @param value true to pull the records of every table, not only those of the source's kind
     */
    public void setUseObjectContext(boolean value)
    {
        useObjectContext = value;
    }

    /**
     * @return the time of the last synchronization ("yyyy-mm-dd hh:mm:ss.f"), or null for none
     */
    public String getLastTime()
    {
        return lastTime;
    }

    /**
     * @param value the time of the last synchronization ("yyyy-mm-dd hh:mm:ss.f"), or null for none
     */
    public void setLastTime(String value)
    {
        lastTime = value;
    }
}
