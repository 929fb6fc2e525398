package com.brivolor.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the dialogs a program opens while a test runs (under Xvfb): every 100 ms it records the
 * title and texts of each visible dialog, then presses the button with the chosen text (or closes
 * the dialog when there is none). Also finds the dialogs and components a test works with itself.
 */
public class Dialogs implements AutoCloseable
{
    private final List<String> seen = new ArrayList<String>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile String button;
    private final Map<String, String> typing = new HashMap<String, String>();
    private final Map<Window, Long> shownAt = new WeakHashMap<Window, Long>();

    /**
     * Starts answering dialogs by pressing the button with the given text (e.g. "OK", or several
     * comma separated: the first the dialog shows), or closing them when null.
     */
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
                        // Nothing is sent to the event thread while no dialog shows, so a program
                        // whose windows are all gone still ends by itself.
                        if (showing())
                        {
                            SwingUtilities.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    answer();
                                }
                            });
                        }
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

    /**
     * Runs a main with its dialogs answered, as a user would, and prints the dialogs seen when the
     * program ends. Arguments: the button(s) to press, what to type ("from=to" pairs, comma
     * separated, or ""), the main class and its arguments.
     */
    public static void main(String[] args) throws Exception
    {
        final Dialogs d = new Dialogs(args[0]);
        for (String pair : args[1].split(","))
        {
            if (pair.contains("="))
            {
                d.type(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(d.seen())));
        Class.forName(args[2]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 3, args.length));
    }

    /** Sets the text of the button pressed from now on. */
    public void setButton(String value)
    {
        button = value;
    }

    /**
     * From now on, before the button is pressed, an editable text field that shows from gets to
     * typed in instead, and a choice that shows from gets to chosen.
     */
    public void type(String from, String to)
    {
        synchronized (typing)
        {
            typing.put(from, to);
        }
    }

    private void type(Container c)
    {
        synchronized (typing)
        {
            for (JTextComponent field : all(c, JTextComponent.class))
            {
                String to = typing.get(field.getText());
                if (to != null && field.isEditable())
                {
                    field.setText(to);
                }
            }
            for (JComboBox<?> choice : all(c, JComboBox.class))
            {
                String to = typing.get(String.valueOf(choice.getSelectedItem()));
                if (to != null)
                {
                    choice.setSelectedItem(to);
                }
            }
        }
    }

    private static boolean showing()
    {
        for (Window w : Window.getWindows())
        {
            if (w instanceof JDialog && w.isShowing())
            {
                return true;
            }
        }
        return false;
    }

    private void answer()
    {
        for (Window w : Window.getWindows())
        {
            if (w instanceof JDialog && w.isShowing())
            {
                // A JOptionPane resets its value when told that its dialog shows, which comes
                // later: a dialog is answered only once it has shown for 300 ms.
                shownAt.putIfAbsent(w, System.currentTimeMillis());
                if (System.currentTimeMillis() - shownAt.get(w) < 300)
                {
                    continue;
                }
                JDialog d = (JDialog) w;
                StringBuilder sb = new StringBuilder(d.getTitle()).append(": ");
                for (Component child : all(d.getContentPane(), Component.class))
                {
                    if (child instanceof JTextComponent)
                    {
                        sb.append(((JTextComponent) child).getText()).append(' ');
                    }
                    else if (child instanceof JLabel)
                    {
                        sb.append(((JLabel) child).getText()).append(' ');
                    }
                }
                synchronized (seen)
                {
                    seen.add(sb.toString());
                }
                type(d.getContentPane());
                AbstractButton b = null;
                for (String text : button == null ? new String[0] : button.split(","))
                {
                    for (AbstractButton a : all(d.getContentPane(), AbstractButton.class))
                    {
                        b = b == null && a.isShowing() && text.equalsIgnoreCase(a.getText()) ? a : b;
                    }
                }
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

    /** @return the showing dialog with the title, waited for up to 10 s */
    public static JDialog waitFor(String title) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog '" + title + "'");
    }

    /** @return every component of the type inside c, in the order they are laid out */
    public static <T> List<T> all(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(type.cast(child));
            }
            if (child instanceof Container)
            {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /** @return the first component of the type inside c that shows the text (a button's or a field's; any when null), or null */
    public static <T> T find(Container c, Class<T> type, String text)
    {
        for (T t : all(c, type))
        {
            String shows = t instanceof AbstractButton ? ((AbstractButton) t).getText() : t instanceof JTextComponent ? ((JTextComponent) t).getText() : null;
            if (text == null || text.equalsIgnoreCase(shows))
            {
                return t;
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
