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
    }//end method

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public FTPVolumeEngineInitializer(String engineName)
    {
        super(engineName);
    }//end method

    /**
     * @return the FTP engine that reaches the server
     */
    public String getFTPEngineName()
    {
        return ftpEngineName;
    }//end method

    /**
     * @param value the FTP engine that reaches the server
     */
    public void setFTPEngineName(String value)
    {
        ftpEngineName = value;
    }//end method
}//end class
