package com.brivolor.exception;

/**
 * Thrown when a native library cannot be loaded or a native call fails.
 */
public class NativeException extends BaseException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message.
     *
     * @param message the message of the exception
     */
    public NativeException(String message)
    {
        super(message);
    }

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public NativeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
