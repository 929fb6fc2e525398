package com.brivolor.soap;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * SOAPEnginePanel is the settings screen of a SOAPEngine (the SOAP tab of the printer driver
 * settings): the web service and the web method the files are sent with.
 */
public class SOAPEnginePanel extends EnginePanel
{
    private EngineInitializer initializer = null;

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
        setLayout(null);
        setPreferredSize(new Dimension(500, 210));
        addRow("Host:", hostTextField, 20);
        addRow("Web Service Path:", webServicePathTextField, 50);
        addRow("Method Name:", methodNameTextField, 80);
        addRow("XML Namespace:", xmlNamespaceTextField, 110);
        addRow("SOAP Action:", soapActionTextField, 140);
        addRow("HTTP Engine Name:", httpEngineNameTextField, 170);
    }//end method

    /**
     * Adds a label and its field on one row.
     */
    private void addRow(String label, JTextField field, int y)
    {
        JLabel l = new JLabel(label);
        add(l);
        l.setBounds(20, y, 140, 16);
        add(field);
        field.setBounds(170, y, 310, 20);
    }//end method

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
    }//end method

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
    }//end method

    /**
     * Shows the panel in a dialog; OK takes the values entered.
     *
     * @param parent the frame the dialog belongs to, or null
     * @param modal ignored: the dialog always waits until it is closed
     * @throws VetoException if the user cancels
     */
    public void showGUI(JFrame parent, boolean modal) throws VetoException
    {
        setInitializer(initializer);
        Object[] options = { "OK", "CANCEL" };
        JOptionPane jpz = new JOptionPane(this);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);
        JDialog jd = jpz.createDialog(parent, "ES SOAP Settings");
        GUIUtility.setAlwaysOnTop(jd, true);
        jd.setVisible(true);
        if (!options[0].equals(jpz.getValue()))
        {
            throw new VetoException("The SOAP settings were cancelled.");
        }
        getInitializer();
    }//end method
}//end class
