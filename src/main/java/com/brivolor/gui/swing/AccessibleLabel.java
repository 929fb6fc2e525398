package com.brivolor.gui.swing;

import javax.swing.JLabel;

/**
 * AccessibleLabel is a label of a settings screen whose text is also its accessible name, so that
 * a screen reader reads the field it stands before.
 */
public class AccessibleLabel extends JLabel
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
        getAccessibleContext().setAccessibleName(text);
    }
}
