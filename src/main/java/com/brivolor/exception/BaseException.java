package com.brivolor.exception;

import com.brivolor.imaging.ImagingServerSettingsPanel;

/**
 * BaseException is the parent of the engines' own checked exceptions. It also turns any throwable
 * into the text that the logs and error dialogs show.
 */
public class BaseException extends Exception
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs a BaseException with no message.
     */
    public BaseException()
    {
        super();
    }

    /**
     * Constructs a BaseException with a message.
     *
     * @param message the message of the exception
     */
    public BaseException(String message)
    {
        super(message);
    }

    /**
     * Constructs a BaseException with a message and the throwable that caused it.
     *
     * @param message the message of the exception
     * @param cause the cause of the exception
     */
    public BaseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Returns the class, message and stack trace of a throwable and of each of its causes as text,
     * as ImagingServerSettingsPanel.getStringFromThrowable writes them.
     *
     * @param t the throwable to describe
     * @return the text of the throwable, or null for null
     */
    public static String getStringFromThrowable(Throwable t)
    {
        return ImagingServerSettingsPanel.getStringFromThrowable(t);
    }

}
