package com.brivolor.storage;

/**
 * Settings for a BufferStorageVolumeEngine: the most bytes its mount folder keeps (the buffer
 * quota); the objects it cannot keep are read from its replicated volumes.
 */
public class BufferStorageVolumeEngineInitializer extends VolumeEngineInitializer
{
    static final long serialVersionUID = 1L;

    private long bufferQuota = 1073741824L;               //the most bytes the buffer keeps (1 GiB)

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public BufferStorageVolumeEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public BufferStorageVolumeEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the most bytes the buffer keeps
     */
    public long getBufferQuota()
    {
        return bufferQuota;
    }

    /**
     * @param value the most bytes the buffer keeps
     */
    public void setBufferQuota(long value)
    {
        bufferQuota = value;
    }
}
