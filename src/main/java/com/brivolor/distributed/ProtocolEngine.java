package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.exception.InitializeException;

/**
 * ProtocolEngine is the parent of the engines that move files and data to other hosts over a
 * protocol (FTP/SFTP, HTTP, SOAP). Its settings are a ProtocolEngineInitializer.
 */
public class ProtocolEngine extends Engine
{
    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public ProtocolEngine()
    {
        super();
    }

    /**
     * Constructs and initializes an engine from the XML file of its name, or from its defaults.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the engine cannot be initialized
     */
    public ProtocolEngine(String name) throws InitializeException
    {
        super(name);
    }

    /**
     * Constructs and initializes an engine from an XML configuration.
     *
     * @param name the common name of the engine
     * @param xmlString the XML of the settings
     * @throws InitializeException if the engine cannot be initialized
     */
    public ProtocolEngine(String name, String xmlString) throws InitializeException
    {
        super(name, xmlString);
    }

    /**
     * Constructs and initializes an engine with the given settings.
     *
     * @param name the common name of the engine
     * @param pei the settings
     * @throws InitializeException if the engine cannot be initialized
     */
    public ProtocolEngine(String name, ProtocolEngineInitializer pei) throws InitializeException
    {
        super(name, pei);
    }
}
