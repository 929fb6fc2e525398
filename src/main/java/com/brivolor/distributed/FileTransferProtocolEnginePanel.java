package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * FileTransferProtocolEnginePanel is the settings screen of a FileTransferProtocolEngine (the FTP
 * tab of the printer driver settings): server, port, login, remote directory and file naming.
 */
public class FileTransferProtocolEnginePanel extends ProtocolEnginePanel
{
    private JTextField hostTextField = new JTextField();
    private JTextField portTextField = new JTextField();
    private JTextField loginIdTextField = new JTextField();
    private JPasswordField passwordTextField = new JPasswordField();
    private JTextField remoteDirectoryTextField = new JTextField();
    private JTextField remoteFileNameTextField = new JTextField();
    private JCheckBox useRemoteFileNameCheckBox = new JCheckBox("Use Remote File Name");
    private JCheckBox detectExistingCheckBox = new JCheckBox("Number Remote File Names Already Taken");
    private JCheckBox useSFTPCheckBox = new JCheckBox("Use SFTP");

    /**
     * Creates the FTP settings panel.
     */
    public FileTransferProtocolEnginePanel()
    {
        super("FTP", 300);
        addRow("FTP Server:", hostTextField, 20);
        addRow("Port:", portTextField, 50);
        addRow("Login Id:", loginIdTextField, 80);
        addRow("Password:", passwordTextField, 110);
        addRow("Remote Directory:", remoteDirectoryTextField, 140);
        addRow("Remote File Name:", remoteFileNameTextField, 170);
        add(useRemoteFileNameCheckBox);
        useRemoteFileNameCheckBox.setBounds(20, 200, 460, 24);
        add(detectExistingCheckBox);
        detectExistingCheckBox.setBounds(20, 230, 460, 24);
        add(useSFTPCheckBox);
        useSFTPCheckBox.setBounds(20, 260, 460, 24);
    }

    /**
     * @return the settings with the values entered in the panel
     */
    public EngineInitializer getInitializer()
    {
        if (!(initializer instanceof FileTransferProtocolEngineInitializer))
        {
            initializer = FileTransferProtocolEngine.getStaticInitializer();
        }
        FileTransferProtocolEngineInitializer ie = (FileTransferProtocolEngineInitializer) initializer;
        ie.setRemoteHostName(hostTextField.getText().trim());
        try
        {
            ie.setRemotePort(Short.parseShort(portTextField.getText().trim()));
        }
        catch (NumberFormatException nfe)
        {
            //not a port: the port stays as it was
        }
        ie.setLoginId(loginIdTextField.getText());
        ie.setPassword(new String(passwordTextField.getPassword()));
        ie.setRemoteDirectory(remoteDirectoryTextField.getText().trim());
        ie.setRemoteFileName(remoteFileNameTextField.getText().trim());
        ie.setUseRemoteFileName(useRemoteFileNameCheckBox.isSelected());
        ie.setDetectExistingRemoteFileNames(detectExistingCheckBox.isSelected());
        ie.setUseSFTP(useSFTPCheckBox.isSelected());
        return ie;
    }

    /**
     * Shows settings in the panel.
     *
     * @param value the settings; the defaults when they are not FTP settings
     */
    public void setInitializer(EngineInitializer value)
    {
        if (!(value instanceof FileTransferProtocolEngineInitializer))
        {
            value = FileTransferProtocolEngine.getStaticInitializer();
        }
        FileTransferProtocolEngineInitializer ie = (FileTransferProtocolEngineInitializer) value;
        hostTextField.setText(ie.getRemoteHostName());
        portTextField.setText(String.valueOf(ie.getRemotePort()));
        loginIdTextField.setText(ie.getLoginId());
        passwordTextField.setText(ie.getPassword());
        remoteDirectoryTextField.setText(ie.getRemoteDirectory());
        remoteFileNameTextField.setText(ie.getRemoteFileName());
        useRemoteFileNameCheckBox.setSelected(ie.getUseRemoteFileName());
        detectExistingCheckBox.setSelected(ie.getDetectExistingRemoteFileNames());
        useSFTPCheckBox.setSelected(ie.getUseSFTP());
        initializer = ie;
    }
}
