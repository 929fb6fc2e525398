package com.brivolor.distributed;

/**
 * NetworkEngineInitializer holds the settings of the network engine, the engine other engines
 * name (NetworkEngineName) to talk through.
 */
public class NetworkEngineInitializer extends DistributedEngineInitializer
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the settings of an unnamed network engine.
     */
    public NetworkEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public NetworkEngineInitializer(String engineName)
    {
        super(engineName);
    }
}
