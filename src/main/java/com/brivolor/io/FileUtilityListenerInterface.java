package com.brivolor.io;

/**
 * Implemented by a class that follows, pauses or stops a long file operation (shredding,
 * cleaning free space, encrypting).
 */
public interface FileUtilityListenerInterface
{
    /**
     * @return true while the operation should wait
     */
    public boolean isPaused();

    /**
     * @return true if the operation should stop
     */
    public boolean isStopped();

    /**
     * Tells the listener how far the operation has got.
     *
     * @param progress the bytes done so far
     */
    public void setProgress(long progress);
}
