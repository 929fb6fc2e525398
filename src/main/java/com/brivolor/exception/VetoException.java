package com.brivolor.exception;

/**
 * Thrown when the user (or a listener) cancels an operation.
 */
public class VetoException extends BaseException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with no message.
     */
    public VetoException()
    {
        super();
    }

    /**
     * Constructs the exception with a message.
     *
     * @param message the message of the exception
     */
    public VetoException(String message)
    {
        super(message);
    }

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public VetoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
