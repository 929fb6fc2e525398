package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HyperTextTransferProtocol is a small HTTP client for one address: the engines read their update
 * version file and installer with it.
 */
public class HyperTextTransferProtocol
{
    private String url = null;      //the address

    /**
     * Constructs a client for an address.
     *
     * @param name what the address is for, or null
     * @param url the address
     */
    public HyperTextTransferProtocol(String name, String url)
    {
        this.url = url;
    }//end method

    /**
     * Reads what the address holds.
     *
     * @return the bytes of the answer
     * @throws DataResourceException if the address cannot be read (the message names the HTTP code)
     */
    public byte[] doGet() throws DataResourceException
    {
        HttpURLConnection con = open(url, "GET");
        try
        {
            InputStream is = con.getInputStream();
            try
            {
                return ArrayUtility.inputStreamToByteArray(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("'" + url + "' could not be read: " + ioe.getMessage(), ioe);
        }
        finally
        {
            con.disconnect();
        }
    }//end method

    /**
     * Asks for the length of what an address holds, without reading it.
     *
     * @param address the address
     * @param loginId not used: the address needs no login
     * @param password not used: the address needs no login
     * @return the length, or -1 when the server does not tell it
     * @throws DataResourceException if the address cannot be reached or answers with an error (the
     *         message names the HTTP code, e.g. 404)
     */
    public int getContentLength(String address, Object loginId, Object password) throws DataResourceException
    {
        HttpURLConnection con = open(address, "HEAD");
        try
        {
            int code = con.getResponseCode();
            if (code >= 400)
            {
                throw new DataResourceException("'" + address + "' answered " + code + ".");
            }
            return con.getContentLength();
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("'" + address + "' could not be reached: " + ioe.getMessage(), ioe);
        }
        finally
        {
            con.disconnect();
        }
    }//end method

    /**
     * Opens a connection to an address.
     */
    private static HttpURLConnection open(String address, String method) throws DataResourceException
    {
        try
        {
            HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            return con;
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("'" + address + "' could not be opened: " + ioe.getMessage(), ioe);
        }
    }//end method
}//end class
