package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * OperatingSystemVolumeEngine keeps its objects as files of the operating system: the object id
 * in the folder path under the mount folder (mount/path/id). It writes to its replicated volumes
 * after itself and reads from them when its own file is missing.
 */
public class OperatingSystemVolumeEngine extends VolumeEngine
{
    /**
     * Constructs an engine that is not initialized (used to reach the default settings).
     */
    public OperatingSystemVolumeEngine()
    {
    }

    /**
     * Constructs an engine from the XML file of its name, or from its defaults.
     *
     * @param name the common name of the engine
     * @throws InitializeException if the engine cannot be initialized
     */
    public OperatingSystemVolumeEngine(String name) throws InitializeException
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
    public OperatingSystemVolumeEngine(String name, String xmlString) throws InitializeException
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
    public OperatingSystemVolumeEngine(String name, NetworkEngineInitializer nei) throws InitializeException
    {
        super(name, nei);
    }

    /**
     * Makes the mount folder when it is missing.
     */
    protected void initializeCallback() throws InitializeException
    {
        super.initializeCallback();
        String mount = getExpandedMountName();
        if (mount == null)
        {
            throw new InitializeException("A mount name must be set in '" + getName() + "'.", null);
        }
        new File(mount).mkdirs();
    }

    /**
     * The default mount is the folder "files" in a folder of the engine's name in the XML
     * directory.
     */
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        VolumeEngineInitializer vei = new OperatingSystemVolumeEngineInitializer(name);
        try
        {
            vei.setMountName(XMLEngine.getXMLDirectory() + File.separator + new File(name).getName() + File.separator + "files");
        }
        catch (IOException ioe)
        {
            throw new InitializeException(ioe.getMessage(), ioe);
        }
        return vei;
    }

    /**
     * @param path the path of a folder under the mount (none for the mount)
     * @return the full path of the folder
     */
    public String getFullPath(String path) throws DataResourceException
    {
        String mount = getExpandedMountName();
        if (mount == null)
        {
            throw new DataResourceException("A mount name must be set in '" + getName() + "'.");
        }
        return path == null || path.length() == 0 ? mount : mount + File.separator + path;
    }

    /**
     * @return the full path of the file that holds an object
     */
    public String getFullPath(String path, Id id) throws DataResourceException
    {
        if (id == null)
        {
            throw new DataResourceException("A valid id must be supplied.");
        }
        return getFullPath(path) + File.separator + id;
    }

    /**
     * Writes an object's file (from the active thread's input stream when bytes is null), then
     * saves it on the replicated volumes.
     */
    public long saveBytes(String path, Id id, byte[] bytes) throws DataResourceException
    {
        String fp = getFullPath(path, id);
        long size;
        try
        {
            if (bytes == null)
            {
                ActiveThread at = EngineRegistry.getActiveThread();
                InputStream is = at == null ? null : at.getInputStream();
                if (is == null)
                {
                    throw new DataResourceException("There are no bytes to save for '" + fp + "'.");
                }
                FileUtility.write(fp, is);
                size = new File(fp).length();
            }
            else
            {
                FileUtility.write(fp, bytes);
                size = bytes.length;
            }
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("'" + getName() + "' could not write '" + fp + "': " + ioe.getMessage(), ioe);
        }
        try
        {
            saveReplicatedBytes(path, id, bytes);
        }
        catch (Throwable t)
        {
            replicaFailed("saveBytes", t, getAbortReplicationOnSaveBytesFailure());
        }
        return size;
    }

    /**
     * Reads an object's bytes (all of them when maxBytesToRead is 0 or less), from the replicated
     * volumes when its file is missing.
     */
    public byte[] getBytes(String path, Id id, long maxBytesToRead) throws DataResourceException
    {
        File f = existing(path, id);
        if (f == null)
        {
            return getReplicatedBytes(path, id, maxBytesToRead);
        }
        try
        {
            return maxBytesToRead > 0 ? FileUtility.read(f, maxBytesToRead) : FileUtility.read(f);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    public InputStream getInputStream(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException
    {
        File f = checkReplicatedVolumes ? existing(path, id) : mustExist(path, id);
        if (f == null)
        {
            return getReplicatedInputStream(path, id);
        }
        try
        {
            return new FileInputStream(f);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    public long getByteSize(String path, Id id) throws DataResourceException
    {
        return getByteSize(path, id, true);
    }

    public long getByteSize(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException
    {
        File f = checkReplicatedVolumes ? existing(path, id) : mustExist(path, id);
        return f == null ? getReplicatedByteSize(path, id) : f.length();
    }

    public TimestampValue getLastModifiedDate(String path, Id id) throws DataResourceException
    {
        return getLastModifiedDate(path, id, true);
    }

    public TimestampValue getLastModifiedDate(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException
    {
        File f = checkReplicatedVolumes ? existing(path, id) : mustExist(path, id);
        return f == null ? getReplicatedLastModifiedDate(path, id) : new TimestampValue(new Timestamp(f.lastModified()));
    }

    /**
     * Moves an object's file to another folder path (replacing a file already there), then moves
     * it on the replicated volumes (there alone when this volume no longer holds it).
     */
    public void moveBytes(String oldPath, String newPath, Id id) throws DataResourceException
    {
        File from = existing(oldPath, id);
        if (from == null)
        {
            moveReplicatedBytes(oldPath, newPath, id);
            return;
        }
        File to = new File(getFullPath(newPath, id));
        to.getParentFile().mkdirs();
        if ((to.exists() && !to.delete()) || !from.renameTo(to))
        {
            throw new DataResourceException("'" + getName() + "' could not move '" + from + "' to '" + to + "'.");
        }
        try
        {
            moveReplicatedBytes(oldPath, newPath, id);
        }
        catch (Throwable t)
        {
            replicaFailed("moveBytes", t, getAbortReplicationOnMoveBytesFailure());
        }
    }

    public String deleteBytes(String path, Id id, boolean removeEmptyParent) throws DataResourceException
    {
        return delete(path, id, removeEmptyParent, false);
    }

    /**
     * Deletes an object, or shreds it; a delete that does not shred goes through
     * deleteBytes(path, id, removeEmptyParent), which a subclass may extend.
     */
    public String deleteBytes(String path, Id id, boolean removeEmptyParent, boolean shred) throws DataResourceException
    {
        return shred ? delete(path, id, removeEmptyParent, true) : deleteBytes(path, id, removeEmptyParent);
    }

    /**
     * Deletes (or shreds) an object's file, and its folder when that is left empty and
     * removeEmptyParent is set, then deletes it on the replicated volumes (there alone when this
     * volume no longer holds it). Nothing is deleted when the settings ignore deletes.
     *
     * @return the full path of the file
     */
    private String delete(String path, Id id, boolean removeEmptyParent, boolean shred) throws DataResourceException
    {
        String fp = getFullPath(path, id);
        if (getIgnoreDeletes())
        {
            return fp;
        }
        File f = existing(path, id);
        if (f == null)
        {
            deleteReplicatedBytes(path, id, removeEmptyParent, shred);
            return fp;
        }
        try
        {
            if (shred)
            {
                FileUtility.shred(f);
            }
            else
            {
                FileUtility.delete(f);
            }
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("'" + getName() + "' could not delete '" + fp + "': " + ioe.getMessage(), ioe);
        }
        File parent = f.getParentFile();
        String[] left = parent.list();
        if (removeEmptyParent && left != null && left.length == 0 && !parent.equals(new File(getFullPath(null))))
        {
            parent.delete();
        }
        try
        {
            deleteReplicatedBytes(path, id, removeEmptyParent, shred);
        }
        catch (Throwable t)
        {
            replicaFailed("deleteBytes", t, getAbortReplicationOnDeleteBytesFailure());
        }
        return fp;
    }

    /**
     * @return the paths (path and id, separated by '/') of all files under the mount, or null
     */
    public String[] getPathNames() throws DataResourceException
    {
        ArrayList names = new ArrayList();
        list(new File(getFullPath(null)), "", names, false);
        return names.isEmpty() ? null : (String[]) names.toArray(new String[0]);
    }

    /**
     * @param parentDirectory a folder path under the mount
     * @return the names of the folders in it, or null
     */
    public String[] getDirectoryNames(String parentDirectory) throws DataResourceException
    {
        ArrayList names = new ArrayList();
        list(new File(getFullPath(parentDirectory)), "", names, true);
        return names.isEmpty() ? null : (String[]) names.toArray(new String[0]);
    }

    /**
     * Adds to names the files under a folder (with their folder paths), or its folders only.
     */
    private void list(File dir, String prefix, ArrayList names, boolean folders)
    {
        File[] fs = dir.listFiles();
        for (int i = 0; fs != null && i < fs.length; i++)
        {
            if (fs[i].isDirectory() == folders)
            {
                names.add(prefix + fs[i].getName());
            }
            if (fs[i].isDirectory() && !folders)
            {
                list(fs[i], prefix + fs[i].getName() + "/", names, false);
            }
        }
    }

    /**
     * @return an object's file, or null when it is missing and there are replicated volumes to
     *         read it from
     * @throws DataResourceException when it is missing and there are none
     */
    private File existing(String path, Id id) throws DataResourceException
    {
        File f = new File(getFullPath(path, id));
        if (!f.isFile() && getReplicatedVolumeEngineCount() > 0)
        {
            return null;
        }
        return mustExist(path, id);
    }

    /**
     * @return an object's file
     * @throws DataResourceException when it is missing
     */
    private File mustExist(String path, Id id) throws DataResourceException
    {
        File f = new File(getFullPath(path, id));
        if (!f.isFile())
        {
            throw new DataResourceException("The file with id '" + id + "' and path '" + path + "' does not exist in '" + getName() + "'.");
        }
        return f;
    }

    /**
     * A replicated volume failed after this volume succeeded: that fails the operation when the
     * settings say so, else it is logged.
     */
    private void replicaFailed(String operation, Throwable t, boolean abort) throws DataResourceException
    {
        if (t instanceof FriendlyException)
        {
            return;
        }
        DataResourceException dre = new DataResourceException(operation + " succeeded for volume engine '" + getName()
            + "' but failed for some or all of the replicated volume engines. Replicated volume engine error: " + t.getMessage(), t);
        if (abort)
        {
            throw dre;
        }
        log(dre, "warning");
    }
}
