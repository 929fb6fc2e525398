package com.brivolor.gui.swing;

import javax.swing.JTabbedPane;

/**
 * BaseTabbedPane holds the tabs of a settings screen made of several engines' panels (such as the
 * printer driver settings), one tab per panel, added with add(title, panel).
 */
public class BaseTabbedPane extends JTabbedPane
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs a tabbed pane with its tabs at the top.
     */
    public BaseTabbedPane()
    {
        super();
    }
}
