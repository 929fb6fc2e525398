package com.brivolor.exception;

/**
 * A DataResourceException whose message is meant to be shown to the user as it is.
 */
public class FriendlyException extends DataResourceException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public FriendlyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
