package com.brivolor.io;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * ConsoleProcessPanel shows what a console program (run by a ConsoleProcessExecutor) writes, and
 * tells its caller what was written so far and whether the program has ended.
 */
public class ConsoleProcessPanel extends JPanel
{
    static final long serialVersionUID = 1L;

    private final ConsoleProcessExecutor executor;
    private final StringBuffer text = new StringBuffer();
    private final JTextArea textArea = new JTextArea(20, 60);
    private volatile boolean finished = false;

    /**
     * Constructs the panel of a program; hand it to the executor with addConsoleProcessListener.
     *
     * @param executor the executor that runs the program
     */
    public ConsoleProcessPanel(ConsoleProcessExecutor executor)
    {
        this.executor = executor;
        setLayout(new BorderLayout());
        textArea.setEditable(false);
        add("Center", new JScrollPane(textArea));
    }//end method

    /**
     * Receives what the program wrote.
     *
     * @param value the text the program wrote
     */
    void output(final String value)
    {
        text.append(value);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                textArea.append(value);
            }
        });
    }//end method

    /**
     * Is told that the program has ended.
     */
    void finished()
    {
        finished = true;
    }//end method

    /**
     * @return all that the program wrote so far
     */
    public String getText()
    {
        return text.toString();
    }//end method

    /**
     * @return true once the program has ended
     */
    public boolean isFinished()
    {
        return finished;
    }//end method

    /**
     * @return the program's process, or null before it starts
     */
    public Process getProcess()
    {
        return executor.getProcess();
    }//end method
}//end class
