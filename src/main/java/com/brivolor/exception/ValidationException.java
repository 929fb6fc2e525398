package com.brivolor.exception;

/**
 * Thrown when a value entered by the user is not valid.
 */
public class ValidationException extends BaseException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with no message.
     */
    public ValidationException()
    {
        super();
    }

    /**
     * Constructs the exception with a message.
     *
     * @param message the message of the exception
     */
    public ValidationException(String message)
    {
        super(message);
    }
}
