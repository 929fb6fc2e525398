package com.brivolor.security;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.SerialUtility;

import java.io.IOException;
import java.io.Serializable;

/**
 * Holds bytes that EncryptionUtility.encrypt scrambled with its weak scrambler, and unscrambles
 * them when asked (the same call scrambles and unscrambles).
 */
public class SelfDecrypter implements Serializable
{
    static final long serialVersionUID = 1L;

    private byte[] data;

    /**
     * Constructs a holder of scrambled bytes.
     *
     * @param data the scrambled bytes
     */
    public SelfDecrypter(byte[] data)
    {
        this.data = data;
    }

    /**
     * @return the unscrambled bytes
     * @throws DataResourceException if they cannot be unscrambled
     */
    public byte[] decryptSelf() throws DataResourceException
    {
        return EncryptionUtility.encryptDataWeak(data);
    }

    /**
     * @return the object whose serialized bytes were scrambled
     * @throws DataResourceException if it cannot be rebuilt
     */
    public Object decryptSelfAsObject() throws DataResourceException
    {
        try
        {
            return SerialUtility.deserialize(decryptSelf());
        }
        catch (IOException e)
        {
            throw new DataResourceException(e.getMessage(), e);
        }
        catch (ClassNotFoundException e)
        {
            throw new DataResourceException(e.getMessage(), e);
        }
    }
}
