package com.brivolor.gui.swing;

import javax.swing.JTextArea;

/**
 * AccessibleLabel is a label of a settings screen whose text is also its accessible name, so that
 * a screen reader reads the field it stands before. Each line of its text shows on a line of its
 * own.
 */
public class AccessibleLabel extends JTextArea
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs a label.
     *
     * @param text the text of the label
     */
    public AccessibleLabel(String text)
    {
        super(text);
        setEditable(false);
        getAccessibleContext().setAccessibleName(text);
    }
}
