package com.brivolor.gui.swing;

import com.brivolor.exception.BaseException;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * GUIEngine shows the program's messages and errors in dialogs. Without a display (see
 * GUIUtility.isHeadless) the same text goes to standard output (messages) or standard error
 * (errors) instead.
 */
public class GUIEngine
{
    /**
     * Shows a message.
     *
     * @param message the message
     */
    public static void showMessageDialog(String message)
    {
        showMessageDialog(message, "Message");
    }

    /**
     * Shows a message with a title.
     *
     * @param message the message
     * @param title the title of the dialog
     */
    public static void showMessageDialog(String message, String title)
    {
        showMessageDialog(message, title, null, 300, 100, true);
    }

    /**
     * Shows a message in a dialog of the given size.
     *
     * @param message the message
     * @param title the title of the dialog
     * @param width the width of the text
     * @param height the height of the text
     */
    public static void showMessageDialog(String message, String title, int width, int height)
    {
        showMessageDialog(message, title, null, width, height, true);
    }

    /**
     * Shows a message in a dialog of the given size.
     *
     * @param message the message
     * @param title the title of the dialog
     * @param parent the window the dialog belongs to, or null
     * @param width the width of the text
     * @param height the height of the text
     * @param modal true to wait until the dialog is closed
     */
    public static void showMessageDialog(String message, String title, Component parent, int width, int height, boolean modal)
    {
        if (GUIUtility.isHeadless())
        {
            System.out.println(title + ": " + message);
            return;
        }
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setBorder(null);
        scroll.setPreferredSize(new Dimension(width, height));
        JOptionPane pane = new JOptionPane(scroll, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setModal(modal);
        GUIUtility.setAlwaysOnTop(dialog, true);
        dialog.setVisible(true);
        if (modal)
        {
            dialog.dispose();
        }
    }

    /**
     * Shows a message.
     *
     * @param message the message
     */
    public static void showMessage(String message)
    {
        showMessageDialog(message);
    }

    /**
     * Shows a message with a title.
     *
     * @param message the message
     * @param title the title of the dialog
     */
    public static void showMessage(String message, String title)
    {
        showMessageDialog(message, title);
    }

    /**
     * Shows bytes (a server's answer, for example) as text.
     *
     * @param message the bytes
     * @param title the title of the dialog
     */
    public static void showMessage(byte[] message, String title)
    {
        showMessageDialog(message == null ? "" : new String(message), title);
    }

    /**
     * Shows an error.
     *
     * @param message the error
     * @param title the title of the dialog
     * @param parent the window the dialog belongs to, or null
     */
    public static void showErrorDialog(String message, String title, Component parent)
    {
        if (GUIUtility.isHeadless())
        {
            System.err.println(title + ": " + message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a throwable's message as an error.
     *
     * @param t the throwable
     */
    public static void showErrorDialog(Throwable t)
    {
        showErrorDialog(t, null);
    }

    /**
     * Shows a throwable's message as an error.
     *
     * @param t the throwable
     * @param parent the window the dialog belongs to, or null
     */
    public static void showErrorDialog(Throwable t, Component parent)
    {
        showErrorDialog(String.valueOf(t.getMessage()), "Error", parent);
    }

    /**
     * Shows an error in words a user understands: where it happened and what it says, with the
     * details for the curious.
     *
     * @param t the throwable
     * @param where the part of the program it happened in, for example "the ES Printer Driver Engine"
     */
    public static void showFriendlyErrorDialog(Throwable t, String where)
    {
        String message = "An error occurred in " + where + ": " + t.getMessage();
        if (GUIUtility.isHeadless())
        {
            System.err.println(message);
            return;
        }
        showMessageDialog(message + "\n\nDetails:\n" + BaseException.getStringFromThrowable(t), "Error", null, 500, 200, true);
    }
}
