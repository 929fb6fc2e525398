package com.brivolor.engine;

import com.brivolor.exception.VetoException;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * EnginePanel is the parent of the engines' settings screens. A panel shows the settings it is
 * given (setInitializer) and hands back what was entered (getInitializer).
 */
public abstract class EnginePanel extends JPanel
{
    /**
     * @return the settings with the values entered in the panel
     */
    public abstract EngineInitializer getInitializer();

    /**
     * Shows settings in the panel.
     *
     * @param value the settings
     */
    public abstract void setInitializer(EngineInitializer value);

    /**
     * Shows the panel in a dialog; OK takes the values entered into the panel's settings.
     *
     * @param parent the frame the dialog belongs to, or null
     * @param modal true to wait until the dialog is closed
     * @throws VetoException if the user cancels
     */
    public abstract void showGUI(JFrame parent, boolean modal) throws VetoException;
}
