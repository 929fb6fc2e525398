package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.data.StringId;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;

import java.io.InputStream;
import java.util.HashMap;

/**
 * VolumeEngine is the parent of the engines that store objects (bytes named by a path and an id)
 * on a volume: a mount (folder, table...) named by mountName. A volume may have replicated
 * volumes: other volume engines, by name, that the subclasses write to after themselves and read
 * from when their own copy cannot be read, and that replicate() copies all of its objects to.
 */
public abstract class VolumeEngine extends DistributedEngine
{
    /**
     * The replications running now, by "saveReplicatedBytes" + path + id + engine name + "thread" +
     * thread id (see isCurrentReplicationMethodCall). Synchronize on it to test and start one.
     */
    protected static final HashMap currentReplicationMethodCalls = new HashMap();

    /**
     * The XML engine that runs this engine, or null when it runs standalone (the subclasses then
     * take their default mount from the working directory).
     */
    protected transient XMLEngine xmlEngine;

    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public VolumeEngine()
    {
    }

    /**
     * Constructs an engine from the XML file of its name, or from its defaults.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the engine cannot be initialized
     */
    public VolumeEngine(String name) throws InitializeException
    {
        super(name);
    }

    /**
     * Constructs an engine from an XML configuration.
     *
     * @param name the common name of the engine
     * @param xmlString the XML of the settings
     * @throws InitializeException if the engine cannot be initialized
     */
    public VolumeEngine(String name, String xmlString) throws InitializeException
    {
        super(name, xmlString);
    }

    /**
     * Constructs an engine with the given settings (a VolumeEngineInitializer).
     *
     * @param name the common name of the engine
     * @param nei the settings
     * @throws InitializeException if the engine cannot be initialized
     */
    public VolumeEngine(String name, NetworkEngineInitializer nei) throws InitializeException
    {
        super(name, nei);
    }

    /**
     * Saves an object's bytes.
     *
     * @return the number of bytes saved
     */
    public abstract long saveBytes(String path, Id id, byte[] bytes) throws DataResourceException;

    /**
     * Reads an object's bytes (all of them when maxBytesToRead is 0 or less).
     */
    public abstract byte[] getBytes(String path, Id id, long maxBytesToRead) throws DataResourceException;

    /**
     * Opens a stream on an object's bytes.
     */
    public abstract InputStream getInputStream(String path, Id id, boolean checkReplicatedVolumes)
        throws DataResourceException;

    /**
     * @return the size of an object in bytes
     */
    public abstract long getByteSize(String path, Id id) throws DataResourceException;

    /**
     * @return when an object was last changed
     */
    public abstract TimestampValue getLastModifiedDate(String path, Id id) throws DataResourceException;

    /**
     * Moves an object to another path.
     */
    public abstract void moveBytes(String oldPath, String newPath, Id id) throws DataResourceException;

    /**
     * Deletes an object.
     *
     * @return what was deleted
     */
    public abstract String deleteBytes(String path, Id id, boolean removeEmptyParent, boolean shred)
        throws DataResourceException;

    /**
     * @return the paths (path and id, separated by '/') of all objects of the volume, or null
     */
    public abstract String[] getPathNames() throws DataResourceException;

    private VolumeEngineInitializer settings()
    {
        return (VolumeEngineInitializer) getProperties();
    }

    public String getMountName()
    {
        return settings().getMountName();
    }

    public void setMountName(String value)
    {
        settings().setMountName(value);
    }

    /**
     * @return the mount name with its %name% tags expanded (see StringValue.expandString)
     */
    public String getExpandedMountName()
    {
        return StringValue.expandString(getMountName());
    }

    public boolean getIgnoreDeletes()
    {
        return settings().getIgnoreDeletes();
    }

    /**
     * @return true to replicate saved bytes in the background
     */
    public boolean getAsynchronousReplication()
    {
        return settings().getAsynchronousReplication();
    }

    public boolean getAbortReplicationOnSaveBytesFailure()
    {
        return settings().getAbortReplicationOnSaveBytesFailure();
    }

    public boolean getAbortReplicationOnMoveBytesFailure()
    {
        return settings().getAbortReplicationOnMoveBytesFailure();
    }

    public boolean getAbortReplicationOnDeleteBytesFailure()
    {
        return settings().getAbortReplicationOnDeleteBytesFailure();
    }

    /**
     * @return the number of replicated volumes
     */
    public int getReplicatedVolumeEngineCount()
    {
        String[] names = settings().getReplicatedVolumeEngines();
        return names == null ? 0 : names.length;
    }

    /**
     * Returns the running replicated volume engines, starting those that do not run yet from their
     * XML files.
     */
    private VolumeEngine[] getReplicatedVolumeEngines() throws DataResourceException
    {
        String[] names = settings().getReplicatedVolumeEngines();
        VolumeEngine[] ves = new VolumeEngine[names == null ? 0 : names.length];
        for (int i = 0; i < ves.length; i++)
        {
            Engine e = EngineRegistry.getEngine(names[i]);
            try
            {
                if (e == null)
                {
                    e = XMLEngine.startEngineFromXML(names[i]);
                }
            }
            catch (InitializeException ie)
            {
                throw new DataResourceException(ie.getMessage(), ie);
            }
            if (!(e instanceof VolumeEngine))
            {
                throw new DataResourceException("'" + names[i] + "' is not a volume engine.");
            }
            ves[i] = (VolumeEngine) e;
        }
        return ves;
    }

    /**
     * Saves an object's bytes on every replicated volume, in the background when the settings ask
     * for asynchronous replication. (The volume engines let a FriendlyException from the replicas
     * pass.)
     *
     * @return the replicated volumes that took the bytes (none yet when replicating in the
     *         background)
     */
    public VolumeEngine[] saveReplicatedBytes(String path, Id id, byte[] bytes) throws DataResourceException, FriendlyException
    {
        return saveReplicatedBytes(path, id, bytes, false);
    }

    /**
     * Saves an object's bytes on every replicated volume.
     *
     * @param synchronous true to replicate now even when the settings ask for the background
     * @return the replicated volumes that took the bytes (none yet when replicating in the
     *         background)
     */
    public VolumeEngine[] saveReplicatedBytes(final String path, final Id id, final byte[] bytes, boolean synchronous)
        throws DataResourceException, FriendlyException
    {
        if (!synchronous && bytes != null && getAsynchronousReplication())
        {
            Thread t = new Thread("Replication of '" + id + "' for '" + getName() + "'")
            {
                public void run()
                {
                    try
                    {
                        saveReplicatedBytes(path, id, bytes, true);
                    }
                    catch (Throwable failure)
                    {
                        log(failure, "error");
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            return new VolumeEngine[0];
        }
        String key = "saveReplicatedBytes" + path + id + getName(false) + "thread" + Thread.currentThread().getId();
        synchronized (currentReplicationMethodCalls)
        {
            currentReplicationMethodCalls.put(key, key);
        }
        try
        {
            VolumeEngine[] ves = getReplicatedVolumeEngines();
            for (int i = 0; i < ves.length; i++)
            {
                try
                {
                    ves[i].saveBytes(path, id, bytes);
                }
                catch (DataResourceException dre)
                {
                    if (getAbortReplicationOnSaveBytesFailure())
                    {
                        throw dre;
                    }
                    log(dre, "error");
                }
            }
            return ves;
        }
        finally
        {
            synchronized (currentReplicationMethodCalls)
            {
                currentReplicationMethodCalls.remove(key);
            }
        }
    }

    /**
     * @param key "saveReplicatedBytes" + path + id + engine name + "thread" + thread id
     * @return true while that replication runs
     */
    public boolean isCurrentReplicationMethodCall(String key)
    {
        synchronized (currentReplicationMethodCalls)
        {
            return currentReplicationMethodCalls.containsKey(key);
        }
    }

    /**
     * Logs a delete that failed, to be tried again (the engine has left a ".deleted" stub beside
     * the object).
     */
    public static void addToDeleteQueue(VolumeEngine ve, String path, Id id)
    {
        ve.log("The delete of '" + id + "' in '" + path + "' is queued to be tried again.", "warning");
    }

    /**
     * Copies every object of this volume (its stubs ".writing", ".deleted", ".lock", ".tmp" and the
     * buffer.map of a buffer volume aside) to its replicated volumes.
     *
     * @return the number of objects copied, as text
     * @throws DataResourceException if an object cannot be read or copied
     */
    public String replicate() throws DataResourceException
    {
        String[] names = getPathNames();
        int count = 0;
        for (int i = 0; names != null && i < names.length; i++)
        {
            String name = names[i].replace('\\', '/');
            if (name.length() == 0 || name.endsWith(".writing") || name.endsWith(".deleted") || name.endsWith(".lock")
                || name.endsWith(".tmp") || name.equals("buffer.map"))
            {
                continue;
            }
            String path = name.lastIndexOf('/') < 0 ? "" : name.substring(0, name.lastIndexOf('/'));
            Id id = new StringId(name.substring(name.lastIndexOf('/') + 1));
            try
            {
                saveReplicatedBytes(path, id, getBytes(path, id, 0), true);
            }
            catch (FriendlyException fe)
            {
                throw new DataResourceException(fe.getMessage(), fe);
            }
            count++;
        }
        return String.valueOf(count);
    }

    /**
     * Moves an object on every replicated volume.
     */
    public void moveReplicatedBytes(String oldPath, String newPath, Id id)
        throws DataResourceException, FriendlyException
    {
        VolumeEngine[] ves = getReplicatedVolumeEngines();
        for (int i = 0; i < ves.length; i++)
        {
            try
            {
                ves[i].moveBytes(oldPath, newPath, id);
            }
            catch (DataResourceException dre)
            {
                if (getAbortReplicationOnMoveBytesFailure())
                {
                    throw dre;
                }
                log(dre, "error");
            }
        }
    }

    /**
     * Deletes an object on every replicated volume.
     */
    public void deleteReplicatedBytes(String path, Id id, boolean removeEmptyParent, boolean shred)
        throws DataResourceException, FriendlyException
    {
        VolumeEngine[] ves = getReplicatedVolumeEngines();
        for (int i = 0; i < ves.length; i++)
        {
            try
            {
                ves[i].deleteBytes(path, id, removeEmptyParent, shred);
            }
            catch (DataResourceException dre)
            {
                if (getAbortReplicationOnDeleteBytesFailure())
                {
                    throw dre;
                }
                log(dre, "error");
            }
        }
    }

    /**
     * Reads an object's bytes from the first replicated volume that has them.
     */
    public byte[] getReplicatedBytes(String path, Id id, long maxBytesToRead) throws DataResourceException
    {
        return (byte[]) fromReplica(0, path, id, maxBytesToRead);
    }

    /**
     * Opens a stream on an object from the first replicated volume that has it.
     */
    public InputStream getReplicatedInputStream(String path, Id id) throws DataResourceException
    {
        return (InputStream) fromReplica(1, path, id, 0);
    }

    /**
     * Reads an object's size from the first replicated volume that has it.
     */
    public long getReplicatedByteSize(String path, Id id) throws DataResourceException
    {
        return ((Long) fromReplica(2, path, id, 0)).longValue();
    }

    /**
     * Reads when an object was last changed from the first replicated volume that has it.
     */
    public TimestampValue getReplicatedLastModifiedDate(String path, Id id) throws DataResourceException
    {
        return (TimestampValue) fromReplica(3, path, id, 0);
    }

    /**
     * Asks the replicated volumes in turn (0 bytes, 1 stream, 2 size, 3 date) until one answers;
     * when none does, the last error is thrown.
     */
    private Object fromReplica(int what, String path, Id id, long maxBytesToRead) throws DataResourceException
    {
        VolumeEngine[] ves = getReplicatedVolumeEngines();
        DataResourceException last = new DataResourceException("'" + getName() + "' has no replicated volumes.");
        for (int i = 0; i < ves.length; i++)
        {
            try
            {
                switch (what)
                {
                    case 0: return ves[i].getBytes(path, id, maxBytesToRead);
                    case 1: return ves[i].getInputStream(path, id, false);
                    case 2: return Long.valueOf(ves[i].getByteSize(path, id));
                    default: return ves[i].getLastModifiedDate(path, id);
                }
            }
            catch (DataResourceException dre)
            {
                last = dre;
            }
        }
        throw last;
    }
}
