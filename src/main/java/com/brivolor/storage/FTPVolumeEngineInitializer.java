package com.brivolor.storage;

/**
 * Settings for an FTPVolumeEngine: the FileTransferProtocolEngine, by name, that reaches the FTP
 * server holding the mount.
 */
public class FTPVolumeEngineInitializer extends VolumeEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String ftpEngineName = null;                  //the FTP engine that reaches the server

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public FTPVolumeEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public FTPVolumeEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the FTP engine that reaches the server
     */
    public String getFTPEngineName()
    {
        return ftpEngineName;
    }

    /**
     * @param value the FTP engine that reaches the server
     */
    public void setFTPEngineName(String value)
    {
        ftpEngineName = value;
    }
}
