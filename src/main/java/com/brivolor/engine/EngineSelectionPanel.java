package com.brivolor.engine;

import com.brivolor.data.BooleanValue;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIUtility;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * EngineSelectionPanel shows a SelectionEngineInitializer: one check box per engine, ticked when
 * the engine is used.
 */
public class EngineSelectionPanel extends EnginePanel
{
    static final long serialVersionUID = 1L;

    private SelectionEngineInitializer initializer = null;
    private JCheckBox[] checkBoxes = new JCheckBox[0];

    /**
     * Creates the panel; it shows no engines until it is given a selection.
     */
    public EngineSelectionPanel()
    {
        setLayout(null);
        setPreferredSize(new Dimension(500, 240));
        JLabel l = new JLabel("Send the printed files with:");
        add(l);
        l.setBounds(20, 15, 400, 16);
    }

    /**
     * Takes the ticks into the held selection and returns it.
     *
     * @return the selection, or null when the panel was given none
     */
    public EngineInitializer getInitializer()
    {
        if (initializer != null && initializer.getEngines() != null)
        {
            BooleanValue[] bs = initializer.getEngines();
            for (int i = 0; i < bs.length && i < checkBoxes.length; i++)
            {
                if (bs[i] != null)
                {
                    bs[i].setValue(checkBoxes[i].isSelected());
                }
            }
        }
        return initializer;
    }

    /**
     * Shows one check box per engine of a selection.
     *
     * @param value the selection; anything else shows no engines
     */
    public void setInitializer(EngineInitializer value)
    {
        for (int i = 0; i < checkBoxes.length; i++)
        {
            remove(checkBoxes[i]);
        }
        initializer = value instanceof SelectionEngineInitializer ? (SelectionEngineInitializer) value : null;
        BooleanValue[] bs = initializer != null ? initializer.getEngines() : null;
        checkBoxes = new JCheckBox[bs != null ? bs.length : 0];
        for (int i = 0; i < checkBoxes.length; i++)
        {
            checkBoxes[i] = new JCheckBox(bs[i] != null ? bs[i].getName() : "", bs[i] != null && bs[i].getValue());
            checkBoxes[i].setEnabled(bs[i] != null);
            add(checkBoxes[i]);
            checkBoxes[i].setBounds(20, 40 + i * 28, 400, 22);
        }
        revalidate();
        repaint();
    }

    /**
     * Shows the panel in a dialog; OK takes the ticks.
     *
     * @param parent the frame the dialog belongs to, or null
     * @param modal ignored: the dialog always waits until it is closed
     * @throws VetoException if the user cancels
     */
    public void showGUI(JFrame parent, boolean modal) throws VetoException
    {
        if (!GUIUtility.showOKCancelDialog(parent, this, "ES Engine Selection"))
        {
            throw new VetoException("The engine selection was cancelled.");
        }
        getInitializer();
    }
}
