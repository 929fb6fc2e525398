package com.brivolor.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * EngineRegistry is where running engines find each other by name, and where the threads that
 * serve a request (ActiveThread) are recorded so that the code they call can reach the request's
 * streams.
 */
public class EngineRegistry
{
    private static final Map<String, Engine> engines = new HashMap<String, Engine>();
    private static final Map<Thread, ActiveThread> activeThreads = new HashMap<Thread, ActiveThread>();

    /**
     * Returns the running engine with the given name.
     *
     * @param name the engine name
     * @return the engine, or null if none of that name runs
     */
    public static Engine getEngine(String name)
    {
        synchronized (engines)
        {
            return engines.get(name);
        }
    }

    /**
     * Records a running engine under its name, replacing one of the same name.
     *
     * @param engine the engine
     */
    static void addEngine(Engine engine)
    {
        synchronized (engines)
        {
            engines.put(engine.getName(), engine);
        }
    }

    /**
     * Forgets a running engine, if it is the one recorded under its name.
     *
     * @param engine the engine
     */
    static void removeEngine(Engine engine)
    {
        synchronized (engines)
        {
            if (engines.get(engine.getName()) == engine)
            {
                engines.remove(engine.getName());
            }
        }
    }

    /**
     * Records the thread that serves a request for an engine.
     *
     * @param engineName the engine the thread works for
     * @param activeThread the thread's record
     * @param replace true to replace a record already kept for the same thread
     */
    public static void addActiveThread(String engineName, ActiveThread activeThread, boolean replace)
    {
        synchronized (activeThreads)
        {
            if (replace || !activeThreads.containsKey(activeThread.getThread()))
            {
                activeThreads.put(activeThread.getThread(), activeThread);
            }
        }
    }

    /**
     * Forgets the record of a thread that served a request.
     *
     * @param engineName the engine the thread worked for
     * @param activeThread the thread's record
     */
    public static void removeActiveThread(String engineName, ActiveThread activeThread)
    {
        synchronized (activeThreads)
        {
            if (activeThreads.get(activeThread.getThread()) == activeThread)
            {
                activeThreads.remove(activeThread.getThread());
            }
        }
    }

    /**
     * @return the record of the current thread, or null if it serves no request
     */
    public static ActiveThread getActiveThread()
    {
        synchronized (activeThreads)
        {
            return activeThreads.get(Thread.currentThread());
        }
    }
}
