package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP client for one URL: reads it (GET), posts a form to it (POST), or asks for the length
 * of a file (HEAD). The JDK's proxy settings (http.proxyHost, http.proxyPort) apply.
 */
public class HyperTextTransferProtocol
{
    private final String name;      //the name used in messages, or null for the URL
    private final String url;       //the URL

    /**
     * Constructs the client.
     *
     * @param name the name used in messages, or null for the URL
     * @param url the URL
     */
    public HyperTextTransferProtocol(String name, String url)
    {
        this.name = name == null ? url : name;
        this.url = url;
    }

    /**
     * Reads the URL.
     *
     * @return the body of the answer
     * @throws DataResourceException if it cannot be read (a missing file gives a FileNotFoundException cause)
     */
    public byte[] doGet() throws DataResourceException
    {
        return read(open(url, "GET"));
    }

    /**
     * Posts a form (application/x-www-form-urlencoded) to the URL.
     *
     * @param names the names of the fields
     * @param values the values of the fields
     * @return the body of the answer
     * @throws DataResourceException if the post fails
     */
    public byte[] doPost(String[] names, String[] values) throws DataResourceException
    {
        HttpURLConnection con = open(url, "POST");
        try
        {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = con.getOutputStream();
            try
            {
                os.write(encodeForm(names, values));
            }
            finally
            {
                os.close();
            }
        }
        catch (IOException ioe)
        {
            con.disconnect();
            throw new DataResourceException("Could not post to '" + name + "': " + ioe.getMessage(), ioe);
        }
        return read(con);
    }

    /**
     * Asks for the length of a file (HEAD).
     *
     * @param fileUrl the URL of the file
     * @param names unused field names (may be null)
     * @param values unused field values (may be null)
     * @return the length the server gives, or -1 if it gives none
     * @throws DataResourceException if the server answers with an error (its status code is in the message)
     */
    public int getContentLength(String fileUrl, String[] names, String[] values) throws DataResourceException
    {
        HttpURLConnection con = open(fileUrl, "HEAD");
        try
        {
            int code = con.getResponseCode();
            if (code >= 400)
            {
                throw new DataResourceException("HTTP " + code + " for '" + fileUrl + "'.");
            }
            return con.getContentLength();
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("Could not reach '" + fileUrl + "': " + ioe.getMessage(), ioe);
        }
        finally
        {
            con.disconnect();
        }
    }

    /**
     * Encodes fields as a form (application/x-www-form-urlencoded, UTF-8); a missing value is empty.
     *
     * @param names the names of the fields
     * @param values the values of the fields, in the order of the names
     * @return the body of the form
     */
    static byte[] encodeForm(String[] names, String[] values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; names != null && i < names.length; i++)
        {
            String v = values != null && i < values.length && values[i] != null ? values[i] : "";
            sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(names[i] == null ? "" : names[i], StandardCharsets.UTF_8));
            sb.append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private HttpURLConnection open(String address, String method) throws DataResourceException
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
            throw new DataResourceException("Could not reach '" + address + "': " + ioe.getMessage(), ioe);
        }
    }

    private byte[] read(HttpURLConnection con) throws DataResourceException
    {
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
            throw new DataResourceException("Could not read '" + name + "': " + ioe, ioe);
        }
        finally
        {
            con.disconnect();
        }
    }
}
