package com.brivolor.storage;

/**
 * Settings of ReEncryptEvent, stored as XML: the password the files are encrypted with now, the
 * new password typed twice (all kept obfuscated once the event is saved).
 */
public class ReEncryptEventEntity implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private String oldPassword = null; //the password the files are encrypted with now
    private String password = null; //the new password
    private String verifiedPassword = null; //the new password typed again

    /**
     * @return the password the files are encrypted with now
     */
    public String getOldPassword()
    {
        return oldPassword;
    }

    /**
     * @param value the password the files are encrypted with now
     */
    public void setOldPassword(String value)
    {
        oldPassword = value;
    }

    /**
     * @return the new password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param value the new password
     */
    public void setPassword(String value)
    {
        password = value;
    }

    /**
     * @return the new password typed again
     */
    public String getVerifiedPassword()
    {
        return verifiedPassword;
    }

    /**
     * @param value the new password typed again
     */
    public void setVerifiedPassword(String value)
    {
        verifiedPassword = value;
    }
}
