package com.brivolor.exception;

/**
 * Thrown when a data resource (a file, a database, a server, a stream) cannot be read, written or reached.
 */
public class DataResourceException extends BaseException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message.
     *
     * @param message the message of the exception
     */
    public DataResourceException(String message)
    {
        super(message);
    }

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public DataResourceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
