package com.brivolor.io;

import com.brivolor.exception.DataResourceException;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * ConsoleProcessEngine runs a console program with a ConsoleProcessExecutor. It can show what the
 * program writes in a window (closing the window only hides it, see FrameCloseListener) and
 * wait for the program to end. It declares no anonymous classes, whose class files would clash
 * with the classes named ConsoleProcessEngine$1 and $2.
 */
public class ConsoleProcessEngine
{
    /**
     * Runs a console program.
     *
     * @param program the program
     * @param parameters its parameters, or null
     * @param showFrame true to show what the program writes in a window (on the console when there
     *        is no display)
     * @param waitFor true to wait until the program ends
     * @return the panel that holds what the program writes
     * @throws DataResourceException if the program cannot be started or the wait is interrupted
     */
    public ConsoleProcessPanel executeProgram(String program, String[] parameters, boolean showFrame, boolean waitFor) throws DataResourceException
    {
        ConsoleProcessExecutor executor = new ConsoleProcessExecutor(program, parameters);
        ConsoleProcessPanel panel = new ConsoleProcessPanel(executor);
        executor.addConsoleProcessListener(panel);
        if (showFrame && GraphicsEnvironment.isHeadless())
        {
            executor.setWriteToStandardStream(true);
        }
        else if (showFrame)
        {
            JFrame frame = new JFrame(program);
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new FrameCloseListener(this, frame));
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        }
        try
        {
            executor.start();
            if (waitFor)
            {
                executor.getProcess().waitFor();
            }
        }
        catch (Exception e)
        {
            throw new DataResourceException("The console program '" + program + "' could not be run: " + e.getMessage(), e);
        }
        return panel;
    }
}
