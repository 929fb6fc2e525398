package com.brivolor.distributed;

/**
 * ProtocolEngineInitializer is the parent of the settings of the protocol engines (FTP, HTTP,
 * SOAP): the settings every engine has, with the class of its settings screen.
 */
public class ProtocolEngineInitializer extends DistributedEngineInitializer
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the settings of an unnamed protocol engine (used by the XML decoder).
     */
    public ProtocolEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named protocol engine.
     *
     * @param engineName the name of the engine
     */
    public ProtocolEngineInitializer(String engineName)
    {
        super(engineName);
    }
}
