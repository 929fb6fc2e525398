package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.EncryptionUtility;

/**
 * RemoteStorageEngineInitializer holds the settings of a RemoteStorageEngine: where the storage
 * service is and how to log in to it (a JavaBean).
 */
public class RemoteStorageEngineInitializer extends DistributedEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String host = null;                    //host:port of the service (SSL when the port ends in 443)
    private String webServicePath = "/axis/services/StorageWebService";  //the service's path
    private String captureQueue = null;            //the capture queue imported files go to
    private String folderType = null;              //the folder type of new folders
    private String loginId = null;                 //the login of the storage service
    private String password = null;                //the password of the storage service (stored encrypted)

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public RemoteStorageEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public RemoteStorageEngineInitializer(String engineName)
    {
        super(engineName);
    }
    /**
     * @return where the storage service is, as host:port (SSL when the port ends in 443)
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @param value where the storage service is, as host:port (SSL when the port ends in 443)
     */
    public void setHost(String value)
    {
        host = value;
    }

    /**
     * @return the path of the storage web service on the host
     */
    public String getWebServicePath()
    {
        return webServicePath;
    }

    /**
     * @param value the path of the storage web service on the host
     */
    public void setWebServicePath(String value)
    {
        webServicePath = value;
    }

    /**
     * @return the capture queue imported files go to
     */
    public String getCaptureQueue()
    {
        return captureQueue;
    }

    /**
     * @param value the capture queue imported files go to
     */
    public void setCaptureQueue(String value)
    {
        captureQueue = value;
    }

    /**
     * @return the folder type of new folders
     */
    public String getFolderType()
    {
        return folderType;
    }

    /**
     * @param value the folder type of new folders
     */
    public void setFolderType(String value)
    {
        folderType = value;
    }

    /**
     * @return the login of the storage service
     */
    public String getLoginId()
    {
        return loginId;
    }

    /**
     * @param value the login of the storage service
     */
    public void setLoginId(String value)
    {
        loginId = value;
    }

    /**
     * @return the password of the storage service (stored encrypted)
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param value the password of the storage service (stored encrypted)
     */
    public void setPassword(String value)
    {
        password = value;
    }

    /**
     * @return the password of the storage service, decrypted (as it is when it was never stored
     *         encrypted)
     */
    public String getDecryptedPassword()
    {
        try
        {
            return password == null ? null : EncryptionUtility.decryptString(password, RemoteStorageEngine.encryptionPassword);
        }
        catch (Exception e)
        {
            return password;
        }
    }

    /**
     * Stores the password encrypted (the engine does so on its first run): a password that is not
     * encrypted yet is taken as an MD5 sum when it has 32 characters, else it is summed first.
     *
     * @throws DataResourceException if the password cannot be encrypted
     */
    public void encryptPassword() throws DataResourceException
    {
        if (password == null)
        {
            return;
        }
        try
        {
            EncryptionUtility.decryptString(password, RemoteStorageEngine.encryptionPassword);
        }
        catch (Exception notEncrypted)
        {
            try
            {
                String p = password.length() != 32 ? com.brivolor.data.MD5SumUtility.getSum(password.getBytes()) : password;
                password = EncryptionUtility.encryptString(p, RemoteStorageEngine.encryptionPassword);
            }
            catch (Exception e)
            {
                throw new DataResourceException(e.getMessage(), e);
            }
        }
    }
}
