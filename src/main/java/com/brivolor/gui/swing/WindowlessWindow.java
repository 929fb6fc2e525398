package com.brivolor.gui.swing;

import javax.swing.JFrame;

/**
 * WindowlessWindow is an invisible frame that owns the program's dialogs when there is no main
 * window, so that each dialog has an entry with the given title in the task bar.
 */
public class WindowlessWindow extends JFrame
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the owner frame (it is never shown).
     *
     * @param title the title of the task bar entry
     */
    public WindowlessWindow(String title)
    {
        super(title);
        setUndecorated(true);
        setLocationRelativeTo(null);
    }//end method
}//end class
