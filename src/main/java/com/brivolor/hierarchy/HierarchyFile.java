package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * HierarchyFile is a file the storage service keeps (a JavaBean).
 */
public class HierarchyFile extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    private String path = null;             //the remote path of the folder that holds the file
    private HierarchyObject parent = null;  //the folder that holds the file
    private String createTime = null;       //when the file was stored, as timestamp text
    private String lastUpdateTime = null;   //when the file was last changed, as timestamp text

    /**
     * Constructs a file with no id (used by the XML decoder).
     */
    public HierarchyFile()
    {
    }

    /**
     * @param id the id of the file
     */
    public HierarchyFile(Id id)
    {
        super(id);
    }

    /**
     * @return the remote path of the folder that holds the file ("/A/B")
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @param value the remote path of the folder that holds the file
     */
    public void setPath(String value)
    {
        path = value;
    }

    /**
     * @return the folder that holds the file
     */
    public HierarchyObject getParent()
    {
        return parent;
    }

    /**
     * @param value the folder that holds the file
     */
    public void setParent(HierarchyObject value)
    {
        parent = value;
    }

    /**
     * @return when the file was stored, as timestamp text
     */
    public String getCreateTime()
    {
        return createTime;
    }

    /**
     * @param value when the file was stored, as timestamp text
     */
    public void setCreateTime(String value)
    {
        createTime = value;
    }

    /**
     * @return when the file was last changed, as timestamp text
     */
    public String getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    /**
     * @param value when the file was last changed, as timestamp text
     */
    public void setLastUpdateTime(String value)
    {
        lastUpdateTime = value;
    }

    // The bytes of the file and how the storage server saves them (set by the storage events).
    private byte[] bytes = null;                 //the bytes of the file, when they are loaded
    private String encryptionPassword = null;    //the password the bytes are saved with
    private boolean passwordModeDecrypt = false; //true to save the bytes decrypted with the password

    /**
     * @return the bytes of the file, or null when they are not loaded
     */
    public byte[] getBytes()
    {
        return bytes;
    }

    /**
     * @param value the bytes of the file
     */
    public void setBytes(byte[] value)
    {
        bytes = value;
    }

    /**
     * @return the password the bytes are saved with (encrypted, or decrypted in decrypt mode)
     */
    public String getEncryptionPassword()
    {
        return encryptionPassword;
    }

    /**
     * @param value the password the bytes are saved with
     */
    public void setEncryptionPassword(String value)
    {
        encryptionPassword = value;
    }

    /**
     * @return true to save the bytes decrypted with the password, false to encrypt them with it
     */
    public boolean getPasswordModeDecrypt()
    {
        return passwordModeDecrypt;
    }

    /**
     * @param value true to save the bytes decrypted with the password, false to encrypt them with it
     */
    public void setPasswordModeDecrypt(boolean value)
    {
        passwordModeDecrypt = value;
    }
}
