package com.brivolor.soap;

import com.brivolor.distributed.ProtocolEnginePanel;
import com.brivolor.engine.EngineInitializer;

import javax.swing.JTextField;

/**
 * SOAPEnginePanel is the settings screen of a SOAPEngine (the SOAP tab of the printer driver
 * settings): the web service and the web method the files are sent with.
 */
public class SOAPEnginePanel extends ProtocolEnginePanel
{
    private JTextField hostTextField = new JTextField();
    private JTextField webServicePathTextField = new JTextField();
    private JTextField methodNameTextField = new JTextField();
    private JTextField xmlNamespaceTextField = new JTextField();
    private JTextField soapActionTextField = new JTextField();
    private JTextField httpEngineNameTextField = new JTextField();

    /**
     * Creates the SOAP settings panel.
     */
    public SOAPEnginePanel()
    {
        super("SOAP", 210);
        addRow("Host:", hostTextField, 20);
        addRow("Web Service Path:", webServicePathTextField, 50);
        addRow("Method Name:", methodNameTextField, 80);
        addRow("XML Namespace:", xmlNamespaceTextField, 110);
        addRow("SOAP Action:", soapActionTextField, 140);
        addRow("HTTP Engine Name:", httpEngineNameTextField, 170);
    }

    /**
     * @return the settings with the values entered in the panel
     */
    public EngineInitializer getInitializer()
    {
        if (!(initializer instanceof SOAPEngineInitializer))
        {
            initializer = SOAPEngine.getStaticInitializer();
        }
        SOAPEngineInitializer ie = (SOAPEngineInitializer) initializer;
        ie.setHost(hostTextField.getText().trim());
        ie.setWebServicePath(webServicePathTextField.getText().trim());
        ie.setMethodName(methodNameTextField.getText().trim());
        ie.setXmlNamespace(xmlNamespaceTextField.getText().trim());
        ie.setSoapAction(soapActionTextField.getText().trim());
        ie.setHTTPEngineName(httpEngineNameTextField.getText().trim());
        return ie;
    }

    /**
     * Shows settings in the panel.
     *
     * @param value the settings; the defaults when they are not SOAP settings
     */
    public void setInitializer(EngineInitializer value)
    {
        if (!(value instanceof SOAPEngineInitializer))
        {
            value = SOAPEngine.getStaticInitializer();
        }
        SOAPEngineInitializer ie = (SOAPEngineInitializer) value;
        hostTextField.setText(ie.getHost());
        webServicePathTextField.setText(ie.getWebServicePath());
        methodNameTextField.setText(ie.getMethodName());
        xmlNamespaceTextField.setText(ie.getXmlNamespace());
        soapActionTextField.setText(ie.getSoapAction());
        httpEngineNameTextField.setText(ie.getHTTPEngineName());
        initializer = ie;
    }
}
