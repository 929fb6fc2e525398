package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * HyperTextTransferProtocolEnginePanel is the settings screen of a HyperTextTransferProtocolEngine
 * (the HTTP tab of the printer driver settings): the URL posted to and the login.
 */
public class HyperTextTransferProtocolEnginePanel extends ProtocolEnginePanel
{
    private JTextField urlTextField = new JTextField();
    private JTextField loginIdTextField = new JTextField();
    private JPasswordField passwordTextField = new JPasswordField();

    /**
     * Creates the HTTP settings panel.
     */
    public HyperTextTransferProtocolEnginePanel()
    {
        super("HTTP", 120);
        addRow("URL:", urlTextField, 20);
        addRow("Login Id:", loginIdTextField, 50);
        addRow("Password:", passwordTextField, 80);
    }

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
    }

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
    }
}
