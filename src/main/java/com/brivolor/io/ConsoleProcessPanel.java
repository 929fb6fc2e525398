package com.brivolor.io;

import com.brivolor.exception.DataResourceException;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * ConsoleProcessPanel shows what a console program writes while it runs. It listens to the
 * ConsoleProcessExecutor that runs the program (addConsoleProcessListener) and keeps all the text
 * the program wrote.
 */
public class ConsoleProcessPanel extends JPanel
{
    private final ConsoleProcessExecutor executor;
    private final StringBuffer text = new StringBuffer();
    private final JTextArea textArea = new JTextArea(20, 80);
    private volatile boolean finished = false;

    /**
     * Constructs a panel for the program an executor runs.
     *
     * @param executor the executor
     */
    public ConsoleProcessPanel(ConsoleProcessExecutor executor)
    {
        this.executor = executor;
        setLayout(new BorderLayout());
        textArea.setEditable(false);
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    /**
     * Adds text the program wrote.
     *
     * @param value the text
     */
    public void appendText(final String value)
    {
        text.append(value);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                textArea.append(value);
            }
        });
    }

    /**
     * Marks the program as ended.
     */
    public void setFinished()
    {
        finished = true;
    }

    /**
     * @return true once the program has ended and all it wrote was read
     */
    public boolean isFinished()
    {
        return finished;
    }

    /**
     * @return all the text the program wrote so far
     */
    public String getText()
    {
        return text.toString();
    }

    /**
     * @return the program's process, or null before it starts
     */
    public Process getProcess()
    {
        return executor.getProcess();
    }

    /**
     * Runs a console program, showing what it writes in a window of its own when asked (on the
     * console when there is no display).
     *
     * @param program the program
     * @param parameters its parameters, or null
     * @param showFrame true to show what the program writes
     * @param waitFor true to wait until the program ends
     * @throws DataResourceException if the program cannot be started
     */
    public static void executeProgram(String program, String[] parameters, boolean showFrame, boolean waitFor) throws DataResourceException
    {
        new ConsoleProcessEngine().executeProgram(program, parameters, showFrame, waitFor);
    }
}
