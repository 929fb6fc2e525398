package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A file engine is a class that makes use of the mime types and file mounts
 * set in it's initializer.<br>
 * <br>
 * This engine makes use of the static method 'findFiles'. findFiles will 
 * search each directory specified in the 'directories' array. During the
 * search, of each directory, if another directory is located, its contents
 * will also be searched too if 'recursive' is true.<br>
 * <br>
 * findFiles returns an array of full pathed files ( directory + '\' + file )
 * for each file that matches one of the mime types specified in the
 * 'fileMimeTypes' array.<br>
 */
public abstract class FileEngine extends DistributedEngine
{

    /**
     * Any custom file listeners will be registered.
     */
    FileListener[] fileListeners = null;

    /**
     * A default constructor.
     */
    public FileEngine()
    {

    }

    /**
     * @param   name The engine name.
     */
    public FileEngine(String name)
        throws InitializeException
    {
        super(name);
    }

    
    /**
     * @param name The engine name.
     * @param xmlString The engine configuration as XML.
     */
    public FileEngine(String name, String xmlString)
        throws InitializeException
    {
        super(name, xmlString);
    }

    /**
     * @param   name The engine name.
     * @param   initializer A custom initializer.
     */
    public FileEngine(String name, DistributedEngineInitializer initializer)
        throws InitializeException
    {
        // The initializer given here is what getProperties returns, so the mime type and mount
        // accessors below cast it to FileEngineInitializer; any other initializer type makes them
        // throw ClassCastException.
        super(name, initializer);
    }

    /**
     * Sets the list of mime types, any files of this type that are
     * located during the process of 'findFiles' will be returned.
     * @param   value An array of mime type strings ( i.e. image/pjpeg,
     *          application/pdf, ... ).
     */
    public void setFileMimeTypes(String[] value)
    {
        ((FileEngineInitializer)this.getProperties()).setFileMimeTypes(value);
    }

    /**
     * @return  The list of mime types determined by calling
     *          'setFileMimeTypes', of the various file types
     *          of interest.
     */
    public String[] getFileMimeTypes()
    {
        return((FileEngineInitializer)this.getProperties()).getFileMimeTypes();
    }

    /**
     * Sets the physical locations of interest, these are the directories
     * that will be explored to find any of the types of files in the mime
     * types list determined by calling 'getFileMimeTypes'.
     * @param   value A list of path names to root directories.
     */
    public void setFileMounts(String[] value)
    {
        ((FileEngineInitializer)this.getProperties()).setFileMounts(value);
    }

    /**
     * @return  The list of directories that the file engine will be focused
     *          on.
     */
    public String[] getFileMounts()
    {
        return((FileEngineInitializer)this.getProperties()).getFileMounts();
    }

    /**
     * @param   engineName The engine name to associate the return value
     *          with.
     * @return  A default file engine initializer.
     */
    protected EngineInitializer getDefaultEngineInitializer(String engineName)
        throws InitializeException
    {
        // Supplying a FileEngineInitializer here is what lets getFileMimeTypes, getFileMounts and
        // their setters cast getProperties without failing.
        FileEngineInitializer fei = new FileEngineInitializer(engineName);
        return fei;
    }

    /**
     * A callback that can be overriden for any custom initialization needs.
     */
    protected void initializeCallback()
        throws InitializeException
    {

    }

    /**
     * A FileEngine will find and return all files matching the
     * mime types specified by 'getFileMimeTypes' and it will
     * explore ALL of the directories specified in 'getFileMounts'
     * including any nested directories.
     * @return  An array of full pathed file names ( directory + '\' + file ).
     */
    public String[] findFiles()
        throws DataResourceException
    {
        String[] fileMounts = this.getFileMounts();
        String[] mimeTypes = this.getFileMimeTypes();
        String[] dirsToIgnore = null;
        // Uses the configured mounts and types with the default size, recursion and depth of the
        // overloads below, ignores no directories, and passes the current listener array as it
        // stands.
        return FileEngine.findFiles(fileMounts,
            mimeTypes, this.fileListeners, dirsToIgnore);
    }

    /**
     * Searches for files matching the mime types supplied, from the
     * locations supplied.
     * @return  An array of full pathed file names ( directory + '\' + file ).
     */
    public static String[] findFiles(String[] fileMounts, String[] mimeTypes,
        FileListener[] fileListeners, String[] dirsToIgnore)
        throws DataResourceException
    {
        // 256 bytes is the default minimum; smaller files are skipped before their header is read.
        return FileEngine.findFiles(fileMounts, mimeTypes, 
            fileListeners, dirsToIgnore, 256);
    }

    /**
     * Searches for files matching the mime types supplied, from the
     * locations supplied.
     * @param   minimumFileSize The files found must be AT LEAST this number of bytes
     *          in order to be considered a valid file.
     * @return  An array of full pathed file names ( directory + '\' + file ).
     */
    public static String[] findFiles(String[] fileMounts, String[] mimeTypes,
        FileListener[] fileListeners, String[] dirsToIgnore, int minimumFileSize)
        throws DataResourceException
    {
        // By default nested directories are searched.
        return FileEngine.findFiles(fileMounts, mimeTypes, fileListeners,
            dirsToIgnore, minimumFileSize, true);
    }

    /**
     * Searches for files matching the mime types supplied, from the
     * locations supplied.
     * @param   minimumFileSize The files found must be AT LEAST this number of bytes
     *          in order to be considered a valid file.
     * @param   recursive If <code>true</code>, then any directories within
     *          directories will be searched.
     * @return  An array of full pathed file names ( directory + '\' + file ).
     */
    public static String[] findFiles(String[] fileMounts, String[] mimeTypes,
        FileListener[] fileListeners, String[] dirsToIgnore, int minimumFileSize,
        boolean recursive)
        throws DataResourceException
    {
        // 30 is the default depth limit. Mounts count as level 1, so a directory 29 levels below a
        // mount is the deepest one searched.
        return FileEngine.findFiles(fileMounts, mimeTypes, fileListeners,
            dirsToIgnore, minimumFileSize, recursive, 30);    
    }
    
    
    /**
     * Marks the find operation to be cancelled.
     */
    public static void cancelFind()
    {
        // The flag is static, so this stops every search running in the process. Each running loop
        // checks it and returns what it has found so far.
        cancelled = true;
    }
    
    private static volatile boolean cancelled = false;
    
    /**
     * Searches for files matching the mime types supplied, from the
     * locations supplied.
     * @param   minimumFileSize The files found must be AT LEAST this number of bytes
     *          in order to be considered a valid file.
     * @param   recursive If <code>true</code>, then any directories within
     *          directories will be searched.
     * @param   maxLevel Returns <code>null</code> if nesting goes beyond this
     *          level.
     * @return  An array of full pathed file names ( directory + '\' + file ), OR
     *          <code>null</code> if the maxLevel is exceeded.
     */
    public static String[] findFiles(String[] fileMounts, String[] mimeTypes,
        FileListener[] fileListeners, String[] dirsToIgnore, int minimumFileSize,
        boolean recursive, int maxLevel)
        throws DataResourceException
    {
        // Clears any earlier cancel so a new search can run. A cancelFind issued before this line
        // has no effect on this search.
        cancelled = false;
        return FileEngine.findFiles(fileMounts, mimeTypes, fileListeners, 
            dirsToIgnore, minimumFileSize, recursive, maxLevel, 1, false);
    }
    
    /**
     * Searches for files matching the mime types supplied, from the
     * locations supplied.
     * @param   minimumFileSize The files found must be AT LEAST this number of bytes
     *          in order to be considered a valid file.
     * @param   recursive If <code>true</code>, then any directories within
     *          directories will be searched.
     * @param   maxLevel Returns <code>null</code> if nesting goes beyond this
     *          level.
     * @param   level The current level.
     * @return  An array of full pathed file names ( directory + '\' + file ), OR
     *          <code>null</code> if the maxLevel is exceeded.
     */
    private static String[] findFiles(String[] fileMounts, String[] mimeTypes,
        FileListener[] fileListeners, String[] dirsToIgnore, int minimumFileSize,
        boolean recursive, int maxLevel, int level, boolean logFiles)
        throws DataResourceException
    {
        // Mime types become map keys, stored lowercased; only key presence is used later. Null
        // input leaves the map empty, so no file passes the header check.
        HashMap fileMimeTypes = new HashMap();
        if(mimeTypes != null)
        {
            int length = mimeTypes.length;
            for(int i = 0; i < length; i++)
            {
                fileMimeTypes.put(mimeTypes[i].toLowerCase(), mimeTypes);
            }
        }
        // Both maps are shared by every nested call of one search. filesAlreadyAdded holds each
        // path already handled, and uniqueFlags holds the flag names of directories whose search
        // is still open.
        HashMap filesAlreadyAdded = new HashMap();
        HashMap uniqueFlags = new HashMap();
        return FileEngine.findFiles(fileMounts, fileMimeTypes, fileListeners, dirsToIgnore,
            minimumFileSize, recursive, maxLevel, level, logFiles, filesAlreadyAdded, uniqueFlags);
    }
    
    /**
     * Searches the supplied directories, marking each visited directory with
     * a temporary flag file so that a directory already being searched is not
     * entered again.
     * @return A valid array, of size 0 if no files were found that matched
     *         the mime type, OR <code>null</code> if the maxLevel is exceeded
     *         or no directories were supplied.
     */
    private static String[] findFiles(String[] fileMounts, HashMap fileMimeTypes,
        FileListener[] fileListeners, String[] dirsToIgnore, int minimumFileSize,
        boolean recursive, int maxLevel, int level, boolean logFiles,
        HashMap filesAlreadyAdded, HashMap uniqueFlags)
        throws DataResourceException
    {
        // The caller treats null the same as no results, so directories past the limit are skipped
        // without error.
        if(level > maxLevel)
        {
            return null;
        }
        ArrayList foundFiles = new ArrayList();
        if(fileMounts != null && fileMounts.length > 0)
        {
            HashMap ignoredDirMap = null;
            int length = 0;
            File directory = null;
            // Negative sizes are treated as 0, so every file's header gets checked.
            if(minimumFileSize < 0)
            {
                minimumFileSize = 0;
            }
            ArrayList tmpFiles = new ArrayList();
            ArrayList flags = new ArrayList();
            String tmpfile = null;
            String flag = null;
            String[] guids = null;
            try
            {
                length = fileMounts.length;
                for(int i = 0; i < length; i++)
                {
                    // Cancel is checked before each mount, each directory entry and each result,
                    // so it takes effect quickly. The partial list is returned and the finally
                    // block still removes flag files.
                    if(cancelled)
                    {
                        return (String[])foundFiles.toArray(new String[0]);
                    }
                    if(fileMounts[i] != null)
                    {
                        directory = new File(fileMounts[i]);
                        if(directory.exists())
                        {
                            // Drops a one-byte flag file, named by a fresh GUID, into the
                            // directory. A nested directory that already holds a flag of this
                            // search is being searched already, for example when reached again
                            // through a link back to an ancestor, so it is not entered again; this
                            // stops endless loops.
                            flag = GUIDUtility.generateGUIDString();
                            tmpfile = directory + File.separator + flag + ".estmp";
                            byte[] zeroByte = new byte[1];
                            zeroByte[0] = 0;
                            // If the flag cannot be written, for example in a read-only directory,
                            // the directory is still searched, only without loop protection.
                            // ThreadDeath is rethrown so the thread can still be stopped.
                            try
                            {
                                FileUtility.write(tmpfile, zeroByte);
                                tmpFiles.add(tmpfile);
                                flags.add(flag);
                                uniqueFlags.put(flag, flag);    
                            }
                            catch (ThreadDeath tdd) {
                                throw tdd;
                            }
                            catch (Throwable t)
                            {
                            }
                            Engine.log("Searching directory " + directory);
                            File[] files = null;
                            ArrayList potentials = null;
                            // This check comes after the flag attempt. The exception ends the
                            // whole search, and the finally block still deletes any flags already
                            // written.
                            if(!directory.isDirectory())
                            {
                                throw new DataResourceException("The supplied directories must be directories and not files.");
                            }
                            else
                            {
                                files = directory.listFiles();
                                potentials = new ArrayList();
                                // listFiles returns null when the directory cannot be read; such a
                                // directory contributes nothing.
                                if(files != null)
                                {
                                    int orgLength = files.length;
                                    for(int w = 0; w < orgLength; w++)
                                    {
                                        if(cancelled)
                                        {
                                            return (String[])foundFiles.toArray(new String[0]);
                                        }
                                        if(files[w].isDirectory())
                                        {
                                            // Built at most once per call, on the first
                                            // subdirectory seen. Names are compared lowercased
                                            // against the subdirectory's own name, not its path,
                                            // so an entry temp skips every directory called Temp
                                            // or TEMP at any depth.
                                            if(dirsToIgnore != null && dirsToIgnore.length > 0
                                                && ignoredDirMap == null)
                                            {
                                                ignoredDirMap = new HashMap();
                                                for(int y = 0; y < dirsToIgnore.length; y++)
                                                {
                                                    if(dirsToIgnore[y] != null)
                                                    {
                                                        ignoredDirMap.put(dirsToIgnore[y].toLowerCase(),
                                                            dirsToIgnore[y]);
                                                    }
                                                }
                                            }
                                            if(recursive)
                                            {
                                                boolean already = false;
                                                File[] subFiles = files[w].listFiles();
                                                // An empty directory cannot hold a flag file, so the
                                                // scan of active flags is skipped for it.
                                                if(subFiles != null && subFiles.length > 0)
                                                {
                                                    // a flag file of an active search means the directory is already being searched
                                                    guids = (String[])uniqueFlags.keySet().toArray(new String[0]);
                                                    if(guids != null)
                                                    {
                                                        for(int k = 0; k < guids.length; k++)
                                                        {
                                                            if(new File(files[w] + File.separator + guids[k] + ".estmp").exists())
                                                            {
                                                                already = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if(!already)
                                                {
                                                    if(ignoredDirMap == null ||
                                                        ! ignoredDirMap.containsKey(files[w].getName().toLowerCase()))
                                                    {
                                                        try
                                                        {
                                                            String[] parentDirs = new String[1];
                                                            // Recurses one directory at a time, by canonical
                                                            // path, at the next level.
                                                            parentDirs[0] = files[w].getCanonicalPath().toString();
                                                            String[] newFiles = FileEngine.findFiles(parentDirs, fileMimeTypes, fileListeners,
                                                                dirsToIgnore, minimumFileSize, recursive, maxLevel, level + 1, logFiles,
                                                                filesAlreadyAdded, uniqueFlags);
                                                            if(newFiles != null && newFiles.length > 0)
                                                            {
                                                                // Nested results go through the header check again
                                                                // and then through the same filesAlreadyAdded test,
                                                                // which the nested call shares.
                                                                String[] nfiles = FileEngine.getValidFileNames(newFiles, fileMimeTypes, true, minimumFileSize);
                                                                if(nfiles != null)
                                                                {
                                                                    for(int j = 0; j < nfiles.length; j++)
                                                                    {
                                                                        if(cancelled)
                                                                        {
                                                                            return (String[])foundFiles.toArray(new String[0]);
                                                                        }
                                                                        // filesAlreadyAdded is keyed by canonical path, so a
                                                                        // file reached through two routes is passed to
                                                                        // listeners and logged at most once per search.
                                                                        if(! filesAlreadyAdded.containsKey(nfiles[j]))
                                                                        {
                                                                            filesAlreadyAdded.put(nfiles[j], nfiles[j]);
                                                                            if(fileListeners != null)
                                                                            {
                                                                                for(int x = 0; x < fileListeners.length; x++)
                                                                                {
                                                                                    if(fileListeners[x] != null)
                                                                                    {
                                                                                        try
                                                                                        {
                                                                                            File f = new File(nfiles[j]);
                                                                                            String parent = f.getParent();
                                                                                            // Listeners receive the parent directory and the
                                                                                            // full canonical path.
                                                                                            fileListeners[x].fileFound(parent, nfiles[j]);
                                                                                        }
                                                                                        catch(VetoException ve)
                                                                                        {
                                                                                            // A VetoException from any listener aborts the whole
                                                                                            // search. Later listeners in the array are not
                                                                                            // called for this file, and the finally block still
                                                                                            // removes flags.
                                                                                            throw new DataResourceException(ve.getMessage(), ve);    
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            if(logFiles)
                                                                            {
                                                                                Engine.log(nfiles[j]);
                                                                            }
                                                                            foundFiles.add(nfiles[j]);
                                                                        }
                                                                        else
                                                                        {
                                                                            foundFiles.add(nfiles[j]);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        catch(IOException ioe)
                                                        {
                                                            // An I/O failure, such as resolving the canonical
                                                            // path, skips only that subdirectory.
                                                            Engine.log(ioe);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else // adds and filters actual files, regardless of type ( not directories ).
                                        {
                                            potentials.add(files[w]);
                                        }
                                    }
                                    File[] potentialFiles = (File[])potentials.toArray(new File[0]);
                                    if(potentialFiles != null && potentialFiles.length > 0)
                                    {
                                        // Files in this directory are checked in one batch;
                                        // unreadable or short files are dropped because errors are
                                        // ignored.
                                        String[] nfiles = FileEngine.getValidFileNames(potentialFiles, fileMimeTypes, true, minimumFileSize);
                                        if(nfiles != null)
                                        {
                                            for(int j = 0; j < nfiles.length; j++)
                                            {
                                                if(cancelled)
                                                {
                                                    return (String[])foundFiles.toArray(new String[0]);
                                                }
                                                if(! filesAlreadyAdded.containsKey(nfiles[j]))
                                                {
                                                    filesAlreadyAdded.put(nfiles[j], nfiles[j]);
                                                    if(fileListeners != null)
                                                    {
                                                        for(int x = 0; x < fileListeners.length; x++)
                                                        {
                                                            if(fileListeners[x] != null)
                                                            {
                                                                try
                                                                {
                                                                    File f = new File(nfiles[j]);
                                                                    String parent = f.getParent();
                                                                    fileListeners[x].fileFound(parent, nfiles[j]);
                                                                }
                                                                catch(VetoException ve)
                                                                {
                                                                    throw new DataResourceException(ve.getMessage(), ve);    
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if(logFiles)
                                                    {
                                                        Engine.log(nfiles[j]);
                                                    }
                                                    foundFiles.add(nfiles[j]);
                                                }
                                            }
                                        }
                                    }
                                }
                            } // end else if is directory
                        }
                    }
                }
            }
            finally
            {
                // Runs on every exit, including cancel, veto and errors: flag names leave
                // uniqueFlags and flag files are deleted. tmpFiles and flags are filled together,
                // so index i matches in both. Delete failures are ignored.
                if(tmpFiles != null && flags != null)
                {
                    String f = null;
                    for(int i = 0; i < tmpFiles.size(); i++)
                    {
                        f = (String) flags.get(i);
                        uniqueFlags.remove(f);
                        try
                        {
                            FileUtility.delete((String)tmpFiles.get(i));
                        }
                        catch (ThreadDeath tdd) {
                            throw tdd;
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            }
            return (String[])foundFiles.toArray(new String[0]);
        }
        // if no file mounts are specified, return null.
        return null;
    }


    /**
     * Fast check, just checking the stream headers.
     */
    private static String[] getValidFileNames(String[] fileNames, HashMap fileMimeTypes,
        boolean ignoreError, int minimumFileSize)
        throws DataResourceException
    {
        // fileNames must not be null; unlike the File[] overload, this form does not return null
        // for null input.
        int length = fileNames.length;
        File[] files = new File[length];
        for(int i = 0; i < length; i++)
        {
            files[i] = new File(fileNames[i]);
        }
        return FileEngine.getValidFileNames(files, fileMimeTypes,
            ignoreError, minimumFileSize);
    }
    
    /**
     * Fast check, just checking the stream headers.
     */
    private static String[] getValidFileNames(File file, HashMap fileMimeTypes,
        boolean ignoreError, int minimumFileSize)
        throws DataResourceException
    {
        // Single-file form of the header check.
        File[] f = new File[1];
        f[0] = file;
        return FileEngine.getValidFileNames(f, fileMimeTypes,
            ignoreError, minimumFileSize);
    }

    /**
     * Fast check, just checking the stream headers.
     */
    private static String[] getValidFileNames(File[] files, HashMap fileMimeTypes,
        boolean ignoreError, int minimumFileSize)
        throws DataResourceException
    {
        // Null input gives null; otherwise the result is always an array, possibly empty, of
        // canonical paths.
        if(files == null)
        {
            return null;
        }
        ArrayList validNames = new ArrayList();
        // One buffer is reused for every file and zeroed before each read, so bytes left from a
        // previous file cannot match a signature.
        byte[] byteBuffer = new byte[15];
        for(int i = 0; i < files.length; i++)
        {
            // Null entries and files shorter than minimumFileSize are skipped without being read;
            // a missing file has length 0.
            if(files[i] != null && files[i].length() >= minimumFileSize)
            {
                for(int z = 0; z < byteBuffer.length; z++)
                {
                    byteBuffer[z] = 0;
                }
                try
                {
                    byte[] buffer = FileUtility.read(files[i], byteBuffer);
                    // If 8 or fewer bytes come back, no signature is tested.
                    if(buffer != null && buffer.length > 8)
                    {
                        boolean good = false;
                        // The branches form one else-if chain tested in this order, and a file is
                        // judged only by the first signature it matches. A file matching the TIFF
                        // test is never tested as JPEG, even if TIFF was not requested. A match
                        // counts only when that format's mime type is in the map.
                        if(buffer[0] == (byte)0x89 && buffer[1] == 0x50 && buffer[2] == 0x4e && buffer[3] == 0x47)
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.PNG.getMimeType()))
                            {    
                                good = true;
                            }
                        }
                        // this file starts as a TIF
                        else if( (buffer[0] == 0x49 && buffer[1] == 0x49) // little endian
                            || (buffer[0] == 0x4D && buffer[1] == 0x4D) ) // big endian
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.TIFF.getMimeType()))
                            {    
                                good = true;
                            }
                        }
                        else if( (buffer[6] == 0x4A && buffer[7] == 0x46
                            && buffer[8] == 0x49 && buffer[9] == 0x46) // jpeg
                            || (buffer[12] == 0x4D && buffer[13] == 0x4D) ) // jpeg
                            
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.JPEG.getMimeType()))
                            {    
                                good = true;
                            }
                        }
                        else if( (buffer[4] == 0x6A && buffer[5] == 0x50) // jpeg 2000
                            || (buffer[0] == (byte)0xFF && buffer[1] == 0x4F
                                && buffer[2] == (byte)0xFF && buffer[3] == 0x51) ) // jpeg 2000
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.JPEG2000.getMimeType()))
                            {    
                                good = true;
                            }
                        }
                        else if(buffer[0] == 0x42 && buffer[1] == 0x4D)
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.BMP.getMimeType()))
                            {    
                                good = true;
                            }
                        }
                        else if(buffer[0] == 0x47 && buffer[1] == 0x49 && buffer[2] == 0x46)
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.GIF.getMimeType()))
                            {    
                                good = true;
                            }
                        }
                        else if(buffer[0] == (byte)0xD0 && buffer[1] == (byte)0xCF
                            && buffer[2] == (byte)0x11 && buffer[3] == (byte)0xE0)
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.FPX.getMimeType()))
                            {    
                                good = true;
                            }
                        }
                        else if(buffer[1] == 0x50 && buffer[2] == 0x44
                            && buffer[3] == 0x46 )
                        {
                            if(fileMimeTypes.containsKey(ImageFormat.PDF.getMimeType()))
                            {
                                good = true;
                            }
                        }
                        if(good)
                        {
                            // Canonical paths keep results comparable for deduplication.
                            validNames.add(files[i].getCanonicalPath());
                        }
                    }
                }
                catch(Throwable t)
                {
                    // With ignoreError set, any failure on one file just skips that file;
                    // otherwise it ends the check with a DataResourceException.
                    if(! ignoreError)
                    {
                        throw new DataResourceException(t.getMessage(), t);
                    }
                }
            }
        }
        return (String[])validNames.toArray(new String[0]);
    }

    public FileListener[] getFileListeners()
    {
        synchronized(this)
        {
            // Returns the live array, not a copy, so changes made through it are seen by later
            // searches.
            return this.fileListeners;
        }
    }

    public void setFileListeners(FileListener[] values)
    {
        synchronized(this)
        {
            // Replaces the whole listener list; null removes all listeners.
            this.fileListeners = values;
        }
    }

    /**
     * Adds a file listener if not already added.
     */
    public void addFileListener(FileListener value)
    {
        synchronized(this)
        {
            // Null is ignored, and a listener already present by equals is not added twice.
            // Otherwise the array grows and the new listener goes in the last slot.
            if(value == null)
            {
                return;
            }
            if(this.fileListeners != null)
            {
                for(int i = 0; i < this.fileListeners.length; i++)
                {
                    if(this.fileListeners[i] != null
                        && this.fileListeners[i].equals(value))
                    {
                        return;
                    }
                }
                this.fileListeners = (FileListener[])
                    ArrayUtility.incrementArraySize(this.fileListeners);
            }
            else
            {
                this.fileListeners = new FileListener[1];
            }
            this.fileListeners[this.fileListeners.length - 1] = value;
        }
    }
    
    /**
     * Main Method.
     */
    public static void main(String[] args)
    {
        String[] dirs = new String[2];
        dirs[0] = "c:\\printedFiles";
        dirs[1] = "c:\\";
        String[] types = new String[2];
        types[0] = "application/pdf";
        types[1] = "image/tiff";
        try
        {
            // Searches two directories for PDF and TIFF files, using the default size, recursion
            // and depth, and logs each result.
            String[] res = FileEngine.findFiles(dirs, types, null, null);
            if(res != null)
            {
                for(int i = 0; i < res.length; i++)
                {
                    Engine.log(res[i]);
                }
            }
        }
        catch(Throwable t)
        {
            Engine.log(t);
        }
    }

    public static String getVersion()
    {
        return "1.0.0";
    }
}
