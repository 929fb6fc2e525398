package com.brivolor.exception;

/**
 * Thrown when a database statement or connection fails.
 */
public class DataResourceSQLException extends DataResourceException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message.
     *
     * @param message the message of the exception
     */
    public DataResourceSQLException(String message)
    {
        super(message);
    }

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public DataResourceSQLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
