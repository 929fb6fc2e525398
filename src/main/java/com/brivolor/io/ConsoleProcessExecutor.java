package com.brivolor.io;

import com.brivolor.engine.Engine;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ConsoleProcessExecutor runs a console program with its parameters as a process of its own, and
 * reads what it writes (to standard output and standard error) until it ends.
 */
public class ConsoleProcessExecutor
{
    private final String program;
    private final String[] parameters;
    private Process process = null;
    private boolean writeToStandardStream = false;
    private final List<ConsoleProcessPanel> listeners = new ArrayList<ConsoleProcessPanel>();

    /**
     * Constructs an executor for a program.
     *
     * @param program the program
     * @param parameters its parameters, or null
     */
    public ConsoleProcessExecutor(String program, String[] parameters)
    {
        this.program = program;
        this.parameters = parameters == null ? new String[0] : parameters;
    }

    /**
     * @param value true to copy what the program writes to this program's standard output
     */
    public void setWriteToStandardStream(boolean value)
    {
        writeToStandardStream = value;
    }

    /**
     * @return the running (or ended) process, or null before start
     */
    public Process getProcess()
    {
        return process;
    }

    /**
     * Starts the program, and a thread that reads what it writes until it ends.
     *
     * @throws IOException if the program cannot be started
     */
    public void start() throws IOException
    {
        String[] command = new String[parameters.length + 1];
        command[0] = program;
        System.arraycopy(parameters, 0, command, 1, parameters.length);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        process = pb.start();
        final InputStream is = process.getInputStream();
        final OutputStream os = process.getOutputStream();
        Thread reader = new Thread(new Runnable()
        {
            public void run()
            {
                final InputStreamReader in = new InputStreamReader(is);
                char[] buffer = new char[4096];
                int read;
                try
                {
                    while ((read = in.read(buffer)) != -1)
                    {
                        output(new String(buffer, 0, read));
                    }
                }
                catch (IOException ioe)
                {
                    Engine.log(ioe);
                }
                finally
                {
                    closeStream(in);
                    closeStream(os);
                }
                ended();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Receives what the program wrote.
     *
     * @param text the text the program wrote
     */
    protected void output(String text)
    {
        if (writeToStandardStream)
        {
            System.out.print(text);
        }
        for (ConsoleProcessPanel listener : getConsoleProcessListeners())
        {
            listener.appendText(text);
        }
    }

    /**
     * Adds a panel that is shown what the program writes, and told when it ends.
     *
     * @param listener the panel
     */
    public void addConsoleProcessListener(ConsoleProcessPanel listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    private static void closeStream(Closeable stream)
    {
        try
        {
            stream.close();
        }
        catch (IOException ioe)
        {
            Engine.log(ioe);
        }
    }

    private ConsoleProcessPanel[] getConsoleProcessListeners()
    {
        synchronized (listeners)
        {
            return listeners.toArray(new ConsoleProcessPanel[0]);
        }
    }

    /**
     * Called when the program has ended and all it wrote was read.
     */
    protected void ended()
    {
        if (process != null)
        {
            try
            {
                process.waitFor();
            }
            catch (InterruptedException ie)
            {
                Engine.log(ie);
            }
        }
        for (ConsoleProcessPanel listener : getConsoleProcessListeners())
        {
            listener.setFinished();
        }
    }

    /**
     * Runs a program and waits for it to end.
     *
     * @param program the program
     * @param parameters its parameters, or null
     * @throws IOException if the program cannot be started or ends with an error code
     */
    public static void executeProgram(String program, String[] parameters) throws IOException
    {
        ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, parameters);
        cpe.start();
        try
        {
            int code = cpe.getProcess().waitFor();
            if (code != 0)
            {
                throw new IOException("'" + program + "' ended with the code " + code + ".");
            }
        }
        catch (InterruptedException ie)
        {
            cpe.getProcess().destroy();
            throw new IOException("'" + program + "' was interrupted.");
        }
    }
}
