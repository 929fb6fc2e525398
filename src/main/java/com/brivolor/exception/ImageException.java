package com.brivolor.exception;

/**
 * Thrown when an image cannot be decoded, encoded or converted.
 */
public class ImageException extends BaseException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message.
     *
     * @param message the message of the exception
     */
    public ImageException(String message)
    {
        super(message);
    }

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public ImageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
