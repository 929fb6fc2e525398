package com.brivolor.gui.swing;

import javax.swing.SwingUtilities;

/**
 * SwingWorker runs construct() on a thread of its own (start), then finished() on the Swing event
 * thread; get() waits for and returns construct()'s value.
 */
public abstract class SwingWorker
{
    private Thread thread = null;
    private Object value = null;

    /**
     * The work, run on the worker's thread.
     *
     * @return the value of the work
     */
    public abstract Object construct();

    /**
     * Runs on the Swing event thread once construct() is done. Does nothing unless overridden.
     */
    public void finished()
    {
    }//end method

    /**
     * Starts the work on a new thread.
     */
    public void start()
    {
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    value = construct();
                }
                finally
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            finished();
                        }
                    });
                }
            }
        });
        thread.start();
    }//end method

    /**
     * Waits for the work to end.
     *
     * @return the value of construct(), or null if the wait was interrupted
     */
    public Object get()
    {
        Thread t = thread;
        if (t != null)
        {
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }//end method

    /**
     * Interrupts the worker's thread.
     */
    public void interrupt()
    {
        Thread t = thread;
        if (t != null)
        {
            t.interrupt();
        }
    }//end method
}//end class
