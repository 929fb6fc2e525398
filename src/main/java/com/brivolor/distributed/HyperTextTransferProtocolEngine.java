package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.security.EncryptionUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HyperTextTransferProtocolEngine posts form parameters to the URL its settings name and hands
 * back the reply (the printer driver posts the printed files this way, and the HTTP volume engine
 * the operations of its remote file system), and reads files under that URL. It uses the JDK's
 * HTTP client. A login id in the settings is sent as basic authentication; a password written
 * there as plain text is stored encrypted when the engine starts.
 */
public class HyperTextTransferProtocolEngine extends ProtocolEngine
{
    private static final String encryptionPassword = "eshttpprotocolengine";

    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public HyperTextTransferProtocolEngine()
    {
        super();
    }

    /**
     * Constructs and initializes an engine from the XML file of its name, or from its defaults.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the engine cannot be initialized
     */
    public HyperTextTransferProtocolEngine(String name) throws InitializeException
    {
        super(name);
    }

    /**
     * Constructs and initializes an engine with the given settings.
     *
     * @param name the common name of the engine
     * @param hei the settings
     * @throws InitializeException if the engine cannot be initialized
     */
    public HyperTextTransferProtocolEngine(String name, HyperTextTransferProtocolEngineInitializer hei)
        throws InitializeException
    {
        super(name, hei);
    }

    /**
     * Stores a password that was written as plain text encrypted.
     */
    protected void initializeCallback() throws InitializeException
    {
        String pass = getSettings().getPassword();
        if (pass == null || pass.length() == 0)
        {
            return;
        }
        try
        {
            EncryptionUtility.decryptString(pass, encryptionPassword);
        }
        catch (DataResourceException plain)
        {
            try
            {
                getSettings().setPassword(EncryptionUtility.encryptString(pass, encryptionPassword));
                saveProperties();
            }
            catch (DataResourceException dre)
            {
                log(dre, "warning");
            }
        }
    }

    /**
     * @return the default settings, with this engine's settings screen
     */
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        HyperTextTransferProtocolEngineInitializer hei = new HyperTextTransferProtocolEngineInitializer(name);
        hei.setGUIClassName(HyperTextTransferProtocolEnginePanel.class.getName());
        return hei;
    }

    /**
     * @return the default settings of an HTTP engine, or null when they cannot be made
     */
    public static EngineInitializer getStaticInitializer()
    {
        try
        {
            return new HyperTextTransferProtocolEngine().getDefaultEngineInitializer();
        }
        catch (BaseException be)
        {
            return null;
        }
    }

    private HyperTextTransferProtocolEngineInitializer getSettings()
    {
        return (HyperTextTransferProtocolEngineInitializer) getProperties();
    }

    /**
     * @return the URL posted to
     */
    public String getURL()
    {
        return getSettings().getURL();
    }

    /**
     * @return the login id of the settings
     */
    public String getLoginId()
    {
        return getSettings().getLoginId();
    }

    /**
     * @return the password of the settings decrypted, or as it is stored when it is not encrypted
     */
    public String getDecryptedPassword()
    {
        String pass = getSettings().getPassword();
        try
        {
            return pass == null ? null : EncryptionUtility.decryptString(pass, encryptionPassword);
        }
        catch (DataResourceException plain)
        {
            return pass;
        }
    }

    /**
     * Posts parameters, with the login of the settings.
     *
     * @param names the parameter names
     * @param values the parameter values, in the order of the names
     * @return the reply
     * @throws DataResourceException if the post fails or the server answers with an error
     */
    public byte[] doPost(String[] names, String[] values) throws DataResourceException
    {
        return doPost(getLoginId(), getDecryptedPassword(), names, values);
    }

    /**
     * Posts parameters with a login.
     *
     * @param loginId the login id sent as basic authentication; none when null or empty
     * @param password the password of the login id
     * @param names the parameter names
     * @param values the parameter values, in the order of the names
     * @return the reply
     * @throws DataResourceException if the post fails or the server answers with an error
     */
    public byte[] doPost(String loginId, String password, String[] names, String[] values) throws DataResourceException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copy(post(loginId, password, names, values), bos, 0);
        return bos.toByteArray();
    }

    /**
     * Posts parameters, with the login of the settings.
     *
     * @param names the parameter names
     * @param values the parameter values
     * @return the reply as a stream, to be closed by the caller
     * @throws DataResourceException if the post fails or the server answers with an error
     */
    public InputStream doPostAsInputStream(String[] names, String[] values) throws DataResourceException
    {
        try
        {
            return post(getLoginId(), getDecryptedPassword(), names, values).getInputStream();
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Posts parameters, with the login of the settings, and writes the reply to a stream.
     *
     * @param names the parameter names
     * @param values the parameter values
     * @param os the stream the reply is written to
     * @throws DataResourceException if the post fails or the server answers with an error
     */
    public void doPostOutputStream(String[] names, String[] values, OutputStream os) throws DataResourceException
    {
        copy(post(getLoginId(), getDecryptedPassword(), names, values), os, 0);
    }

    /**
     * Reads a file under the URL.
     *
     * @param fileName the path of the file under the URL
     * @param maxBytesToRead the most bytes to read, 0 for all
     * @return the bytes read
     * @throws DataResourceException if the file cannot be read ("404 - Not Found" when it is missing)
     */
    public byte[] getFile(String fileName, int maxBytesToRead) throws DataResourceException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        getFile(fileName, maxBytesToRead, bos);
        return bos.toByteArray();
    }

    /**
     * Reads a file under the URL into a stream.
     *
     * @param fileName the path of the file under the URL
     * @param maxBytesToRead the most bytes to read, 0 for all
     * @param os the stream the bytes are written to
     * @return null: the bytes are in the stream
     * @throws DataResourceException if the file cannot be read ("404 - Not Found" when it is missing)
     */
    public byte[] getFile(String fileName, int maxBytesToRead, OutputStream os) throws DataResourceException
    {
        copy(open("GET", fileName), os, maxBytesToRead);
        return null;
    }

    /**
     * @param fileName the path of a file under the URL
     * @return the time the file was last modified (milliseconds since 1970), 0 when not told
     * @throws DataResourceException if the file cannot be reached ("404 - Not Found" when it is missing)
     */
    public long getFileDate(String fileName) throws DataResourceException
    {
        HttpURLConnection c = open("HEAD", fileName);
        c.disconnect();
        return c.getLastModified();
    }

    /**
     * @param fileName the path of a file under the URL
     * @return the length of the file in bytes, -1 when not told
     * @throws DataResourceException if the file cannot be reached ("404 - Not Found" when it is missing)
     */
    public long getFileLength(String fileName) throws DataResourceException
    {
        HttpURLConnection c = open("HEAD", fileName);
        c.disconnect();
        return c.getContentLengthLong();
    }

    /**
     * Posts the parameters form-encoded (UTF-8) to the URL.
     */
    private HttpURLConnection post(String loginId, String password, String[] names, String[] values)
        throws DataResourceException
    {
        byte[] body = HyperTextTransferProtocol.encodeForm(names, values);
        String url = getURL();
        try
        {
            HttpURLConnection c = connect("POST", url, loginId, password);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            return check(c, url);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("An error occurred while posting to '" + url + "': " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Sends a request without a body for a file under the URL, with the login of the settings.
     */
    private HttpURLConnection open(String method, String fileName) throws DataResourceException
    {
        String base = getURL() == null ? "" : getURL();
        StringBuilder sb = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        for (String part : fileName.replace('\\', '/').split("/"))
        {
            if (part.length() > 0)
            {
                sb.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        String url = sb.toString();
        try
        {
            return check(connect(method, url, getLoginId(), getDecryptedPassword()), url);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("An error occurred while reading '" + url + "': " + ioe.getMessage(), ioe);
        }
    }

    private HttpURLConnection connect(String method, String url, String loginId, String password) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        if (loginId != null && loginId.length() > 0)
        {
            String lidpw = loginId + ":" + (password == null ? "" : password);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(lidpw.getBytes(StandardCharsets.UTF_8)));
        }
        return c;
    }

    /**
     * Throws the server's error, as "code - message", when the reply is not a success.
     */
    private HttpURLConnection check(HttpURLConnection c, String url) throws IOException, DataResourceException
    {
        int code = c.getResponseCode();
        if (code >= 200 && code < 300)
        {
            return c;
        }
        String reply = "";
        InputStream es = c.getErrorStream();
        if (es != null)
        {
            reply = new String(ArrayUtility.inputStreamToByteArray(es), StandardCharsets.UTF_8);
        }
        c.disconnect();
        throw new DataResourceException(code + " - " + c.getResponseMessage() + " from '" + url + "'" + (reply.length() > 0 ? ": " + reply : "."));
    }

    /**
     * Copies the reply into a stream and closes the connection.
     */
    private void copy(HttpURLConnection c, OutputStream os, int maxBytesToRead) throws DataResourceException
    {
        try (InputStream is = c.getInputStream())
        {
            ArrayUtility.copyInputStream(is, os, null, maxBytesToRead);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("An error occurred while reading from '" + c.getURL() + "': " + ioe.getMessage(), ioe);
        }
    }
}
