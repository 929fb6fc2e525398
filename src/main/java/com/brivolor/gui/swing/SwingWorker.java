package com.brivolor.gui.swing;

/**
 * SwingWorker runs construct() on a thread of its own (start).
 */
public abstract class SwingWorker
{
    /**
     * The work: start runs it on the worker's thread; a caller may also call it on its own thread
     * (PictureFinderPanel calls it on the event thread).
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
