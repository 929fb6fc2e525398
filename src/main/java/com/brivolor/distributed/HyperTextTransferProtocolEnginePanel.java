package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * HyperTextTransferProtocolEnginePanel is the settings screen of a HyperTextTransferProtocolEngine
 * (the HTTP tab of the printer driver settings): the URL posted to and the login.
 */
public class HyperTextTransferProtocolEnginePanel extends EnginePanel
{
    private EngineInitializer initializer = null;

    private JTextField urlTextField = new JTextField();
    private JTextField loginIdTextField = new JTextField();
    private JPasswordField passwordTextField = new JPasswordField();

    /**
     * Creates the HTTP settings panel.
     */
    public HyperTextTransferProtocolEnginePanel()
    {
        setLayout(null);
        setPreferredSize(new Dimension(500, 120));
        addRow("URL:", urlTextField, 20);
        addRow("Login Id:", loginIdTextField, 50);
        addRow("Password:", passwordTextField, 80);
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
        if (!(initializer instanceof HyperTextTransferProtocolEngineInitializer))
        {
            initializer = HyperTextTransferProtocolEngine.getStaticInitializer();
        }
        HyperTextTransferProtocolEngineInitializer ie = (HyperTextTransferProtocolEngineInitializer) initializer;
        ie.setURL(urlTextField.getText().trim());
        ie.setLoginId(loginIdTextField.getText());
        ie.setPassword(new String(passwordTextField.getPassword()));
        return ie;
    }//end method

    /**
     * Shows settings in the panel.
     *
     * @param value the settings; the defaults when they are not HTTP settings
     */
    public void setInitializer(EngineInitializer value)
    {
        if (!(value instanceof HyperTextTransferProtocolEngineInitializer))
        {
            value = HyperTextTransferProtocolEngine.getStaticInitializer();
        }
        HyperTextTransferProtocolEngineInitializer ie = (HyperTextTransferProtocolEngineInitializer) value;
        urlTextField.setText(ie.getURL());
        loginIdTextField.setText(ie.getLoginId());
        passwordTextField.setText(ie.getPassword());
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
        JDialog jd = jpz.createDialog(parent, "ES HTTP Settings");
        GUIUtility.setAlwaysOnTop(jd, true);
        jd.setVisible(true);
        if (!options[0].equals(jpz.getValue()))
        {
            throw new VetoException("The HTTP settings were cancelled.");
        }
        getInitializer();
    }//end method
}//end class
