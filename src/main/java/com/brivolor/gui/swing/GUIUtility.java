package com.brivolor.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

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
    }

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
    }

    /**
     * Shows a panel in a dialog with OK and CANCEL, kept above the other windows, and waits until
     * it is closed.
     *
     * @param parent the window the dialog belongs to, or null
     * @param panel what the dialog shows
     * @param title the title of the dialog
     * @return true if OK was pressed
     */
    public static boolean showOKCancelDialog(Component parent, Object panel, String title)
    {
        Object[] options = { "OK", "CANCEL" };
        JOptionPane jpz = new JOptionPane(panel);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);
        JDialog jd = jpz.createDialog(parent, title);
        setAlwaysOnTop(jd, true);
        jd.setVisible(true);
        jd.dispose();
        return options[0].equals(jpz.getValue());
    }

    /**
     * Centres a window on the screen.
     *
     * @param window the window
     */
    public static void center(Window window)
    {
        window.setLocationRelativeTo(null);
    }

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
    }

    /**
     * Brings a frame to the front and gives it the focus.
     *
     * @param frame the frame
     */
    public static void setFocus(JFrame frame)
    {
        frame.toFront();
        frame.requestFocus();
    }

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
    }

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
    }
}
