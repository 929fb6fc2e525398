package com.brivolor.soap;

import com.brivolor.distributed.ProtocolEngineInitializer;

/**
 * SOAPEngineInitializer holds the settings of a SOAPEngine: the web service the files are sent to
 * and the web method called for each file.
 */
public class SOAPEngineInitializer extends ProtocolEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String host = "";
    private String webServicePath = "";
    private String methodName = "sendFile";
    private String xmlNamespace = "";
    private String soapAction = "";
    private String HTTPEngineName = "Hyper Text Transfer Protocol Engine";

    /**
     * Constructs the settings of an unnamed engine (used by the XML decoder).
     */
    public SOAPEngineInitializer()
    {
    }

    /**
     * Constructs the settings of the named engine.
     *
     * @param engineName the name of the engine
     */
    public SOAPEngineInitializer(String engineName)
    {
        super(engineName);
    }

    /**
     * @return the host of the web service, as host:port (SSL when the port ends in 443)
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @param value the host of the web service, as host:port (SSL when the port ends in 443)
     */
    public void setHost(String value)
    {
        host = value;
    }

    /**
     * @return the path of the web service on the host
     */
    public String getWebServicePath()
    {
        return webServicePath;
    }

    /**
     * @param value the path of the web service on the host
     */
    public void setWebServicePath(String value)
    {
        webServicePath = value;
    }

    /**
     * @return the web method called once per file
     */
    public String getMethodName()
    {
        return methodName;
    }

    /**
     * @param value the web method called once per file
     */
    public void setMethodName(String value)
    {
        methodName = value;
    }

    /**
     * @return the XML namespace of the web method
     */
    public String getXmlNamespace()
    {
        return xmlNamespace;
    }

    /**
     * @param value the XML namespace of the web method
     */
    public void setXmlNamespace(String value)
    {
        xmlNamespace = value;
    }

    /**
     * @return the SOAPAction header of the calls
     */
    public String getSoapAction()
    {
        return soapAction;
    }

    /**
     * @param value the SOAPAction header of the calls
     */
    public void setSoapAction(String value)
    {
        soapAction = value;
    }

    /**
     * @return the HTTP engine set up beside this engine; the printer driver sends by SOAP only when it is set
     */
    public String getHTTPEngineName()
    {
        return HTTPEngineName;
    }

    /**
     * @param value the HTTP engine set up beside this engine; the printer driver sends by SOAP only when it is set
     */
    public void setHTTPEngineName(String value)
    {
        HTTPEngineName = value;
    }
}
