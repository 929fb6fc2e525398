package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * ProtocolEnginePanel is the parent of the protocol engines' settings screens (FTP, HTTP, SOAP):
 * rows of a label and its field, shown in an OK/CANCEL dialog.
 */
public abstract class ProtocolEnginePanel extends EnginePanel
{
    protected EngineInitializer initializer = null;    //the settings shown
    private final String protocol;                     //the protocol, in the dialog's title and messages

    /**
     * Creates an empty panel laid out by position.
     *
     * @param protocol the protocol, in the dialog's title and messages
     * @param height the height of the panel
     */
    protected ProtocolEnginePanel(String protocol, int height)
    {
        this.protocol = protocol;
        setLayout(null);
        setPreferredSize(new Dimension(500, height));
    }

    /**
     * Adds a label and its field on one row.
     */
    protected void addRow(String label, JTextField field, int y)
    {
        JLabel l = new JLabel(label);
        add(l);
        l.setBounds(20, y, 140, 16);
        add(field);
        field.setBounds(170, y, 310, 20);
    }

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
        if (!GUIUtility.showOKCancelDialog(parent, this, "ES " + protocol + " Settings"))
        {
            throw new VetoException("The " + protocol + " settings were cancelled.");
        }
        getInitializer();
    }
}
