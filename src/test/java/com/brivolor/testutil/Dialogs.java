package com.brivolor.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the dialogs a program opens while a test runs (under Xvfb): every 100 ms it records the
 * title and texts of each visible dialog, then presses the button with the chosen text (or closes
 * the dialog when there is none).
 */
public class Dialogs implements AutoCloseable
{
    private final List<String> seen = new ArrayList<String>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile String button;
    private final Map<String, String> typing = new HashMap<String, String>();

    /** Starts answering dialogs by pressing the button with the given text (e.g. "OK"), or closing them when null. */
    public Dialogs(String button)
    {
        this.button = button;
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                while (running)
                {
                    try
                    {
                        Thread.sleep(100);
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                answer();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // try again
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Sets the text of the button pressed from now on. */
    public void setButton(String value)
    {
        button = value;
    }

    /** From now on, before the button is pressed, a text field that shows from gets to typed in instead. */
    public void type(String from, String to)
    {
        synchronized (typing)
        {
            typing.put(from, to);
        }
    }

    private void type(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof JTextComponent)
            {
                synchronized (typing)
                {
                    String to = typing.get(((JTextComponent) child).getText());
                    if (to != null)
                    {
                        ((JTextComponent) child).setText(to);
                    }
                }
            }
            else if (child instanceof Container)
            {
                type((Container) child);
            }
        }
    }

    private void answer()
    {
        for (Window w : Window.getWindows())
        {
            if (w instanceof JDialog && w.isShowing())
            {
                JDialog d = (JDialog) w;
                StringBuilder sb = new StringBuilder(d.getTitle()).append(": ");
                texts(d.getContentPane(), sb);
                synchronized (seen)
                {
                    seen.add(sb.toString());
                }
                type(d.getContentPane());
                AbstractButton b = button == null ? null : find(d.getContentPane(), button);
                if (b != null)
                {
                    b.doClick();
                }
                else
                {
                    d.dispose();
                }
            }
        }
    }

    private static void texts(Container c, StringBuilder sb)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof JTextComponent)
            {
                sb.append(((JTextComponent) child).getText()).append(' ');
            }
            else if (child instanceof javax.swing.JLabel)
            {
                sb.append(((javax.swing.JLabel) child).getText()).append(' ');
            }
            if (child instanceof Container)
            {
                texts((Container) child, sb);
            }
        }
    }

    private static AbstractButton find(Container c, String text)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof AbstractButton && text.equalsIgnoreCase(((AbstractButton) child).getText()))
            {
                return (AbstractButton) child;
            }
            if (child instanceof Container)
            {
                AbstractButton b = find((Container) child, text);
                if (b != null)
                {
                    return b;
                }
            }
        }
        return null;
    }

    /** @return the title and texts of every dialog answered so far */
    public List<String> seen()
    {
        synchronized (seen)
        {
            return new ArrayList<String>(seen);
        }
    }

    /** Stops answering; returns once the last answer is given, so no later test's dialog gets one. */
    public void close()
    {
        running = false;
        try
        {
            thread.join(2000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
