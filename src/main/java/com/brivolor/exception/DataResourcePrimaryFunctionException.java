package com.brivolor.exception;

/**
 * Thrown when the primary function of an engine fails, after which the engine cannot go on with the job.
 */
public class DataResourcePrimaryFunctionException extends DataResourceException
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public DataResourcePrimaryFunctionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
