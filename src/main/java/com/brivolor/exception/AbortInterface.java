package com.brivolor.exception;

/**
 * Implemented by a class that can tell a long running worker thread to stop.
 */
public interface AbortInterface
{
    /**
     * Tells whether the work done by the given thread should stop.
     *
     * @param thread the thread that asks (its implementer, PictureFinderPanel, takes any object)
     * @return true if the thread should stop its work
     */
    public boolean abort(Object thread);
}
