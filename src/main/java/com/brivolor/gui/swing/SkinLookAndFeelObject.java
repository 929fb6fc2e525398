package com.brivolor.gui.swing;

import java.awt.GraphicsEnvironment;

import javax.swing.UIManager;

/**
 * SkinLookAndFeelObject sets the look of the program's screens before the first one opens.
 */
public class SkinLookAndFeelObject
{
    /**
     * Gives the screens the desktop's own look; does nothing without a display.
     */
    public static void init()
    {
        setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }

    /**
     * Gives the screens of the secure products (ES Encrypt) the cross-platform look, the same on
     * every desktop.
     */
    public static void setSecureBrivolorSoftwareLookAndFeel()
    {
        setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }

    private static void setLookAndFeel(String className)
    {
        if (GraphicsEnvironment.isHeadless())
        {
            return;
        }
        try
        {
            UIManager.setLookAndFeel(className);
        }
        catch (Exception e)
        {
            // The default look stays.
        }
    }
}
