package com.brivolor.storage;

/**
 * Settings for an FTPHTTPVolumeEngine: the HTTP engine that reads (see HTTPVolumeEngineInitializer)
 * and the FileTransferProtocolEngine, by name, that writes. HTTPVolumeEngine takes these as its
 * default settings too.
 */
public class FTPHTTPVolumeEngineInitializer extends HTTPVolumeEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String ftpEngineName = null;                  //the FTP engine that writes

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public FTPHTTPVolumeEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public FTPHTTPVolumeEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the FTP engine that writes
     */
    public String getFTPEngineName()
    {
        return ftpEngineName;
    }

    /**
     * @param value the FTP engine that writes
     */
    public void setFTPEngineName(String value)
    {
        ftpEngineName = value;
    }
}
