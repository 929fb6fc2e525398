package com.brivolor.exception;

/**
 * Thrown when an engine or one of its parts cannot be initialized.
 */
public class InitializeException extends BaseException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public InitializeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
