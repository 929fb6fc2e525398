package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;

/**
 *
 * ImportEngine is an abstract class is the parent for all import external data engines.
 *
 */

public abstract class ImportEngine extends DistributedEngine
{
    /**
     * Null until the first listener is added or an array is set. The methods below read and write
     * it only while holding this engine's lock.
     */
    ImportListener[] importListeners = null;

    /**
     * Default constructor for ImportEngine
     *
     */
    public ImportEngine()
    {
        super();
    }

    /**
     * Constructor for ImportEngine
     *
     */
    public ImportEngine(String name)
    throws InitializeException
    {
        super(name);
    }

    /**
     * Constructor for ImportEngine which initializes an engine using an XML configuration.
     *
     * @param name The common name of the engine
     * @param xmlString The XML configuration used to initialize the engine.
     *
     **/
    public ImportEngine(String name, String xmlString)
    throws InitializeException
    {
        super(name, xmlString);
    }

    /**
     * Constructor for ImportEngine which initializes an engine using an engine initializer.
     *
     * @param name The common name of the engine
     * @param dei The engine initialization object used to initialize the engine.
     *
     **/
    public ImportEngine(String name, DistributedEngineInitializer dei)
    throws InitializeException
    {
        super(name, dei);
    }

    /**
     * Initialize Engine Initialization Class
     *
     **/
    @Override
    protected EngineInitializer getDefaultEngineInitializer(String name)
	    throws InitializeException
	{
	    // Returns a new ImportEngineInitializer for the given name on each call. Subclasses that
	    // need a different initializer type override this.
	    ImportEngineInitializer nei = new ImportEngineInitializer(name);
	    return nei;
	}

    /**
     * Allows the engine initializer to make calls to initialize external data objects.<br>
     * This method can be overridden by its children.
     *
     **/
    @Override
    protected void initializeCallback()
        throws InitializeException
    {
    }

    /**
     * getImportListeners gets a reference to an array of ImportListeners
     *
     *
     * @see ImportListener
     */
    public ImportListener[] getImportListeners()
    {
        synchronized (this)
        {
            // The live array is returned, not a copy. Changes a caller makes to its slots are seen
            // by the engine and by the duplicate check in addImportListener.
            return importListeners;
        }

    }

    /**
     * setImportListeners attaches an array of import listeners to this engine class.
     *
     * @param values
     *
     * @see ImportListener
     */
    public void setImportListeners(ImportListener[] values)
    {
        synchronized (this)
        {
            // The array is kept as given, with no null or duplicate filtering. It may hold null
            // slots, which addImportListener skips.
            this.importListeners = values;
        }
    }

    /**
     * addImportListener attaches an import listener to this engine class.
     *
     * @param value
     *
     * @see ImportListener
     */
    public void addImportListener(ImportListener value)
    {
        synchronized (this)
        {
            // A null listener is ignored rather than stored.
            if (value == null)
            {
                return;
            }

            if (importListeners != null)
            {
                // Duplicates are found with equals, so two distinct listeners that compare equal
                // count as one. Null slots are skipped.
                for (int i = 0; i < this.importListeners.length; i++)
                {
                    if (importListeners[i] != null)
                    {
                        if (importListeners[i].equals(value))
                        {
                            return;             //if the listener already exists, just return.
                        }
                    }
                }

                // The new listener is written to the last slot, so the grown array must be one
                // longer with that slot free. An array of 3 becomes 4 and the value lands at index
                // 3.
                importListeners = (ImportListener[]) ArrayUtility.incrementArraySize(importListeners);
            }
            else
            {
                importListeners = new ImportListener[1]; //if this is the first listener, allocate one from null
            }

            importListeners[importListeners.length-1] = value;
        }

    }

    /**
     * Obtains the version of an engine
     *
     * @return A string representation of the version of a class
     **/
    public static String getVersion()
    {
        return "1.0.1";
    }

}
