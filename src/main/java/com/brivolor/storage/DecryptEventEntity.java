package com.brivolor.storage;

/**
 * Settings of DecryptEvent, stored as XML: the password the files are decrypted with, typed twice
 * (both kept obfuscated once the event is saved).
 */
public class DecryptEventEntity implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private String password = null; //the password the files are decrypted with
    private String verifiedPassword = null; //the password typed again

    /**
     * @return the password the files are decrypted with
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param value the password the files are decrypted with
     */
    public void setPassword(String value)
    {
        password = value;
    }

    /**
     * @return the password typed again
     */
    public String getVerifiedPassword()
    {
        return verifiedPassword;
    }

    /**
     * @param value the password typed again
     */
    public void setVerifiedPassword(String value)
    {
        verifiedPassword = value;
    }
}
