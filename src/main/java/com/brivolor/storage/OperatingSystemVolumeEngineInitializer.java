package com.brivolor.storage;

/**
 * Settings for an OperatingSystemVolumeEngine (its mount folder and replicated volumes, see
 * VolumeEngineInitializer). The class names the engine that XMLEngine starts from the settings.
 */
public class OperatingSystemVolumeEngineInitializer extends VolumeEngineInitializer
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public OperatingSystemVolumeEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public OperatingSystemVolumeEngineInitializer(String engineName)
    {
        super(engineName);
    }
}
