package com.brivolor.gui.swing;

import javax.swing.JLabel;

/**
 * BaseLabel is the label the engines' own windows show text in (such as the printer driver's
 * progress dialog).
 */
public class BaseLabel extends JLabel
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs an empty label.
     */
    public BaseLabel()
    {
        super();
    }
}
