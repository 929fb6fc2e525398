package com.brivolor.storage;

/**
 * Settings of ReplicateVolumeEngineEvent, stored as XML: the volume engine to replicate.
 */
public class ReplicateVolumeEngineEventEntity implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private String volumeEngineName = null; //the name of the volume engine to replicate

    /**
     * @return the name of the volume engine to replicate
     */
    public String getVolumeEngineName()
    {
        return volumeEngineName;
    }

    /**
     * @param value the name of the volume engine to replicate
     */
    public void setVolumeEngineName(String value)
    {
        volumeEngineName = value;
    }
}
