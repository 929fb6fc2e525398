package com.brivolor.engine;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * ActiveThread describes a thread that serves a request for an engine: who asked, from where,
 * and the streams the request's data comes in on and goes out on (the other details the callers
 * give are not kept: nothing reads them).
 */
public class ActiveThread
{
    private final String loginId;
    private final String remoteIPAddress;
    private final Thread thread;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Constructs the record of a request's thread.
     *
     * @param loginId the login that made the request
     * @param sessionKey the session of the request, or null
     * @param remoteIPAddress the address the request came from
     * @param thread the thread that serves it
     * @param engineName the engine that serves it
     * @param login the login object, or null
     * @param name the name of the requester
     * @param methodName the method that is served
     * @param parameters the method's parameters, or null
     * @param system true for a request the system makes itself
     */
    public ActiveThread(String loginId, Object sessionKey, String remoteIPAddress, Thread thread, String engineName,
                        Object login, String name, String methodName, Object parameters, boolean system)
    {
        this.loginId = loginId;
        this.remoteIPAddress = remoteIPAddress;
        this.thread = thread;
    }

    /**
     * Constructs the record of a request's thread that a user made.
     *
     * @see #ActiveThread(String, Object, String, Thread, String, Object, String, String, Object, boolean)
     */
    public ActiveThread(String loginId, Object sessionKey, String remoteIPAddress, Thread thread, String engineName,
                        Object login, String name, String methodName, Object parameters)
    {
        this(loginId, sessionKey, remoteIPAddress, thread, engineName, login, name, methodName, parameters, false);
    }

    /** @return the thread that serves the request */
    public Thread getThread()
    {
        return thread;
    }

    /** @return the login that made the request */
    public String getLoginId()
    {
        return loginId;
    }

    /** @return the address the request came from */
    public String getRemoteIPAddress()
    {
        return remoteIPAddress;
    }

    /** @return the stream the request's data comes in on, or null */
    public InputStream getInputStream()
    {
        return inputStream;
    }

    /** @param value the stream the request's data comes in on */
    public void setInputStream(InputStream value)
    {
        inputStream = value;
    }

    /** @return the stream the answer goes out on, or null */
    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    /** @param value the stream the answer goes out on */
    public void setOutputStream(OutputStream value)
    {
        outputStream = value;
    }
}
