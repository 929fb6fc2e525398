package com.brivolor.distributed;

/**
 * HyperTextTransferProtocolEngineInitializer holds the settings of a
 * HyperTextTransferProtocolEngine: the URL it posts to (and reads files under) and its login.
 */
public class HyperTextTransferProtocolEngineInitializer extends ProtocolEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String URL = "";            //the URL posted to; files are read under it
    private String loginId = "";        //the login id sent with the posts (basic authentication)
    private String password = null;     //the password of the login id, kept encrypted

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public HyperTextTransferProtocolEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public HyperTextTransferProtocolEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the URL posted to; files are read under it
     */
    public String getURL()
    {
        return URL;
    }

    /**
     * @param value the URL posted to; files are read under it
     */
    public void setURL(String value)
    {
        URL = value;
    }

    /**
     * @return the login id sent with the posts
     */
    public String getLoginId()
    {
        return loginId;
    }

    /**
     * @param value the login id sent with the posts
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
     * @param value the password of the login id
     */
    public void setPassword(String value)
    {
        password = value;
    }
}
