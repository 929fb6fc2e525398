package com.brivolor.gui.swing;

import javax.swing.JFrame;

/**
 * A frame that is never shown itself: it owns the program's dialogs and gives them its title, so
 * that a dialog of a program without a main window still belongs to a named window.
 */
public class WindowlessWindow extends JFrame
{
    /**
     * Constructs the frame.
     *
     * @param title the title of the program's dialogs
     */
    public WindowlessWindow(String title)
    {
        super(title);
        setUndecorated(true);
        setSize(0, 0);
        setLocationRelativeTo(null);
    }
}
