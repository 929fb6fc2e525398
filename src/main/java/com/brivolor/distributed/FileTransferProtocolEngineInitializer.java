package com.brivolor.distributed;

/**
 * FileTransferProtocolEngineInitializer holds the settings of a FileTransferProtocolEngine: the
 * FTP or SFTP server, the login, the remote directory and how the sent files are named.
 */
public class FileTransferProtocolEngineInitializer extends ProtocolEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String remoteHostName = "";                    //the host name (or address) of the FTP or SFTP server
    private short remotePort = 21;                         //the port of the server
    private String remoteDirectory = "";                   //the remote directory the files are sent to and read from
    private String remoteFileName = "";                    //the remote file name used instead of the local one (numbered per file)
    private boolean useRemoteFileName = false;             //true to name the sent files after remoteFileName
    private boolean useSFTP = false;                       //true to use SFTP (over SSH) instead of FTP
    private boolean detectExistingRemoteFileNames = false; //true to number the remote file name on until no file has it
    private String loginId = "";                           //the login id on the server
    private String password = null;                        //the password of the login id, kept encrypted
    private String localNetworkEngineName = null;          //the network engine of this host

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public FileTransferProtocolEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public FileTransferProtocolEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the host name (or address) of the FTP or SFTP server
     */
    public String getRemoteHostName()
    {
        return remoteHostName;
    }

    /**
     * @param value the host name (or address) of the FTP or SFTP server
     */
    public void setRemoteHostName(String value)
    {
        remoteHostName = value;
    }

    /**
     * @return the port of the server
     */
    public short getRemotePort()
    {
        return remotePort;
    }

    /**
     * @param value the port of the server
     */
    public void setRemotePort(short value)
    {
        remotePort = value;
    }

    /**
     * @return the remote directory the files are sent to and read from
     */
    public String getRemoteDirectory()
    {
        return remoteDirectory;
    }

    /**
     * @param value the remote directory the files are sent to and read from
     */
    public void setRemoteDirectory(String value)
    {
        remoteDirectory = value;
    }

    /**
     * @return the remote file name used instead of the local one (numbered per file)
     */
    public String getRemoteFileName()
    {
        return remoteFileName;
    }

    /**
     * @param value the remote file name used instead of the local one (numbered per file)
     */
    public void setRemoteFileName(String value)
    {
        remoteFileName = value;
    }

    /**
     * @return true to name the sent files after remoteFileName
     */
    public boolean getUseRemoteFileName()
    {
        return useRemoteFileName;
    }

    /**
     * @param value true to name the sent files after remoteFileName
     */
    public void setUseRemoteFileName(boolean value)
    {
        useRemoteFileName = value;
    }

    /**
     * @return true to use SFTP (over SSH) instead of FTP
     */
    public boolean getUseSFTP()
    {
        return useSFTP;
    }

    /**
     * @param value true to use SFTP (over SSH) instead of FTP
     */
    public void setUseSFTP(boolean value)
    {
        useSFTP = value;
    }

    /**
     * @return true to number the remote file name on until no file has it
     */
    public boolean getDetectExistingRemoteFileNames()
    {
        return detectExistingRemoteFileNames;
    }

    /**
     * @param value true to number the remote file name on until no file has it
     */
    public void setDetectExistingRemoteFileNames(boolean value)
    {
        detectExistingRemoteFileNames = value;
    }

    /**
     * @return the login id on the server
     */
    public String getLoginId()
    {
        return loginId;
    }

    /**
     * @param value the login id on the server
     */
    public void setLoginId(String value)
    {
        loginId = value;
    }

    /**
     * @return the password of the login id, kept encrypted
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param value the password of the login id, kept encrypted
     */
    public void setPassword(String value)
    {
        password = value;
    }

    /**
     * @return the network engine of this host
     */
    public String getLocalNetworkEngineName()
    {
        return localNetworkEngineName;
    }

    /**
     * @param value the network engine of this host
     */
    public void setLocalNetworkEngineName(String value)
    {
        localNetworkEngineName = value;
    }
}
