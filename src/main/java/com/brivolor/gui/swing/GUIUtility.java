package com.brivolor.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Static helpers for the program's windows.
 */
public class GUIUtility
{
    /**
     * @return true if there is no display (java.awt.headless, or no X server)
     */
    public static boolean isHeadless()
    {
        return GraphicsEnvironment.isHeadless();
    }//end method

    /**
     * Keeps a window above the others, or not.
     *
     * @param window the window
     * @param value true to keep it above
     */
    public static void setAlwaysOnTop(Window window, boolean value)
    {
        try
        {
            window.setAlwaysOnTop(value);
        }
        catch (SecurityException se)
        {
            // The window keeps its place.
        }
    }//end method

    /**
     * Centres a window on the screen.
     *
     * @param window the window
     */
    public static void center(Window window)
    {
        window.setLocationRelativeTo(null);
    }//end method

    /**
     * Makes a frame fill the screen.
     *
     * @param frame the frame
     */
    public static void maximizeFrame(JFrame frame)
    {
        // The size is set too, so the frame has it at once, also where no window manager maximizes.
        frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
        frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
    }//end method

    /**
     * Brings a frame to the front and gives it the focus.
     *
     * @param frame the frame
     */
    public static void setFocus(JFrame frame)
    {
        frame.toFront();
        frame.requestFocus();
    }//end method

    /**
     * Closes every frame the program has open.
     */
    public static void disposeAllFrames()
    {
        if (isHeadless())
        {
            return;
        }
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
            frames[i].dispose();
        }
    }//end method

    /**
     * Finds the button with the given text (ignoring case) in a window.
     *
     * @param container the window or panel to look in
     * @param text the text of the button
     * @return the button, or null if there is none
     */
    public static JButton findButtonWithText(Container container, String text)
    {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof JButton && text.equalsIgnoreCase(((AbstractButton) children[i]).getText()))
            {
                return (JButton) children[i];
            }
            if (children[i] instanceof Container)
            {
                JButton b = findButtonWithText((Container) children[i], text);
                if (b != null)
                {
                    return b;
                }
            }
        }
        return null;
    }//end method
}//end class
