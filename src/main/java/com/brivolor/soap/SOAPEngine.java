package com.brivolor.soap;

import com.brivolor.distributed.ProtocolEngine;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;

import java.io.File;

/**
 * SOAPEngine sends files to a SOAP web service (the printer driver sends the printed files this
 * way): for each file it calls the web method of its settings with the parameters "fileName" (the
 * file's name) and "fileBytes" (its bytes in Base64), in the envelope SOAPRequestBuilder builds.
 */
public class SOAPEngine extends ProtocolEngine
{
    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public SOAPEngine()
    {
        super();
    }

    /**
     * Constructs and initializes an engine from the XML file of its name, or from its defaults.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the engine cannot be initialized
     */
    public SOAPEngine(String name) throws InitializeException
    {
        super(name);
    }

    /**
     * Constructs and initializes an engine with the given settings.
     *
     * @param name the common name of the engine
     * @param sei the settings
     * @throws InitializeException if the engine cannot be initialized
     */
    public SOAPEngine(String name, SOAPEngineInitializer sei) throws InitializeException
    {
        super(name, sei);
    }

    /**
     * @return the default settings, with this engine's settings screen
     */
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        SOAPEngineInitializer sei = new SOAPEngineInitializer(name);
        sei.setGUIClassName(SOAPEnginePanel.class.getName());
        return sei;
    }

    /**
     * @return the default settings of a SOAP engine, or null when they cannot be made
     */
    public static EngineInitializer getStaticInitializer()
    {
        try
        {
            return new SOAPEngine().getDefaultEngineInitializer();
        }
        catch (BaseException be)
        {
            return null;
        }
    }

    /**
     * Sends each file with one call of the web method. Files sent before a failing one stay sent.
     *
     * @param files the paths of the files; null sends nothing
     * @throws DataResourceException if a file cannot be read or the web service fails
     */
    public void sendFiles(String[] files) throws DataResourceException
    {
        if (files == null)
        {
            return;
        }
        SOAPEngineInitializer sei = (SOAPEngineInitializer) getProperties();
        String host = sei.getHost();
        if (host == null || host.trim().length() == 0)
        {
            throw new DataResourceException("A valid host must be set for '" + getName() + "'.");
        }
        host = host.trim();
        int port = 80;
        int idx = host.indexOf(':');
        if (idx > 0)
        {
            String portString = host.substring(idx + 1).replaceAll("/", "");
            try
            {
                port = Integer.parseInt(portString);
            }
            catch (NumberFormatException nfe)
            {
                throw new DataResourceException("Error trying to convert the port '" + portString + "' to an integer.");
            }
            host = host.substring(0, idx);
        }
        for (int i = 0; i < files.length; i++)
        {
            byte[] bytes = null;
            try
            {
                bytes = FileUtility.read(files[i]);
            }
            catch (Exception e)
            {
                throw new DataResourceException("The file named '" + files[i] + "' could not be read.", e);
            }
            SOAPRequestBuilder s = new SOAPRequestBuilder();
            s.Server = host;
            s.Port = port;
            s.WebServicePath = sei.getWebServicePath();
            s.SoapAction = sei.getSoapAction();
            s.MethodName = sei.getMethodName();
            s.XmlNamespace = sei.getXmlNamespace();
            s.AddParameter("fileName", new File(files[i]).getName());
            s.AddParameter("fileBytes", Base64Utility.encode(bytes));
            String response = s.sendRequest(true);
            log("Sent '" + files[i] + "' to '" + host + ":" + port + sei.getWebServicePath() + "': " + response, "info");
        }
    }
}
