package com.brivolor.gui.swing;

/**
 * SwingWorker runs construct() on a thread of its own (start).
 */
public abstract class SwingWorker
{
    /**
     * The work, run on the worker's thread.
     *
     * @return the value of the work
     */
    public abstract Object construct();

    /**
     * Starts the work on a new thread.
     */
    public void start()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                construct();
            }
        }).start();
    }
}
