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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base class for all file-based engines.
 */
public abstract class FileEngine extends DistributedEngine
{
    /**
     * Null means no listeners; each one is told about every newly found file, and a veto aborts
     * the search.
     */
    FileListener[] fileListeners = null;

    public FileEngine() { }

    /**
     * Constructs a new <code>FileEngine</code> from the supplied
     * configuration file.
     * @param propertiesFileName The file from which the underlying
     * engine initializer will be deserialized.
     * @throws InitializeException 
     */
    public FileEngine(String propertiesFileName) throws InitializeException 
    { 
        super(propertiesFileName); 
    }

    /**
     * Constructs a new <code>FileEngine</code> from the supplied
     * configuration.
     * @param engineName The name of the new engine (the name to be
     * associated with the supplied configuration).
     * @param xmlInitializerString The XML representation of a 
     * <code>DistributedEngineInitializer</code> that will be used to
     * configure the engine.
     * @throws InitializeException 
     */
    public FileEngine(String engineName, String xmlInitializerString) throws InitializeException
    {
        super(engineName, xmlInitializerString);
    }

    /**
     * Constructs a new <code>FileEngine</code> from the supplied
     * configuration initializer.
     * @param engineName The name of the new engine (the name to be
     * associated with the supplied configuration).
     * @param initializer The configuration initializer that will be used to
     * configure the engine.
     * @throws InitializeException 
     */
    public FileEngine(String engineName, DistributedEngineInitializer initializer) throws InitializeException
    {
        super(engineName, initializer);
    }

    /**
     * Sets the list of file mime types to find during {@link #findFiles()},
     * for example, 'application/pdf' for PDF (Portable Document Format) files.
     * @param value A list of mime types.
     * @see #getFileMimeTypes
     * @see #findFiles()
     */
    public void setFileMimeTypes(String[] value)
    {
        ((FileEngineInitializer)this.getProperties()).setFileMimeTypes(value);
    }

    /**
     * Gets the list of file mime types to find during {@link #findFiles()},
     * for example, 'application/pdf' for PDF (Portable Document Format) files.
     * @return A list of mime types.
     * @see #setFileMimeTypes
     * @see #findFiles()
     */
    public String[] getFileMimeTypes()
    {
        return ((FileEngineInitializer)this.getProperties()).getFileMimeTypes();
    }

    /**
     * Sets a list of file directories that will be checked for supported
     * files during {@link #findFiles()}.
     * @param value A list of directories.
     * @see #getFileMounts
     * @see #findFiles()
     */
    public void setFileMounts(String[] value)
    {
        ((FileEngineInitializer)this.getProperties()).setFileMounts(value);
    }

    /**
     * Gets a list of file directories that will be checked for supported
     * files during {@link #findFiles()}.
     * @return A list of directories.
     * @see #setFileMounts
     * @see #findFiles()
     */
    public String[] getFileMounts()
    {
        return ((FileEngineInitializer)this.getProperties()).getFileMounts();
    }

    /**
     * Gets the default initializer.  This is per this specific engine type.
     * @param engineName the name to associate with the default initializer.
     * @return A <CODE>FileEngineInitializer</CODE> with the
     * engine name set.
     * @see FileEngineInitializer
     * @exception InitializeException
     */
    protected EngineInitializer getDefaultEngineInitializer(
    	String engineName) throws InitializeException
    {
        FileEngineInitializer initializer = new FileEngineInitializer(engineName);
        return initializer;
    }

    /**
     * Callback for the engine to perform any specific
     * initialization for this engine.
     * @exception InitializeException if there is an issue.
     */
    protected void initializeCallback() throws InitializeException
    {
    }

    /**
     * Finds files available from the
     * supplied directories.  The engine will recursively search
     * within the supplied directories.  This method uses the engine's
     * mime type filter list.
     * @return A listing of accessible files.
     * @see #setFileMounts
     * @see #setFileMimeTypes
     */
    public String[] findFiles() 
    	throws DataResourceException
    {
        // Reads the listener field directly rather than through the synchronized getter.
        return findFiles(getFileMounts(), getFileMimeTypes(),
                fileListeners, null);
    }

    /**
     * Finds files available from the
     * supplied directories of the listed mime types.  The engine will 
     * recursively search within the supplied directories.
     * @param directories A list of one or more directories to search.
     * @param fileMimeTypes A list of one or more mime types to include in the
     * search.
     * @param listeners A list of listeners to notify of each found file.
     * @param directoriesToIgnore A list of one or more directory names
     * (for example, 'swap' or 'temp') to ignore if encountered during the
     * search).
     * @return A listing of accessible files.
     */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
    	FileListener[] listeners, String[] directoriesToIgnore)
        throws DataResourceException
    {
    	// Files under 256 bytes are skipped by default.
    	return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, 256);
    }

    /**
     * Finds files available from the
     * supplied directories of the listed mime types, and with sizes greater
     * than or equal to the supplied minimum file size.  The engine will 
     * recursively search within the supplied directories.
     * @param directories A list of one or more directories to search.
     * @param fileMimeTypes A list of one or more mime types to include in the
     * search.
     * @param listeners A list of listeners to notify of each found file.
     * @param directoriesToIgnore A list of one or more directory names
     * (for example, 'swap' or 'temp') to ignore if encountered during the
     * search).
     * @param minimumFileSize The minimum file size to engage in the search.
     * @return A listing of accessible files.
     */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore,
            int minimumFileSize)
        throws DataResourceException
    {
        return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, minimumFileSize, true);
    }

    /**
     * Finds files available from the
     * supplied directories of the listed mime types, and with sizes greater
     * than or equal to the supplied minimum file size.  The engine may
     * recursively search within the supplied directories.  You may also
     * specify the recursion level.
     * @param directories A list of one or more directories to search.
     * @param fileMimeTypes A list of one or more mime types to include in the
     * search.
     * @param listeners A list of listeners to notify of each found file.
     * @param directoriesToIgnore A list of one or more directory names
     * (for example, 'swap' or 'temp') to ignore if encountered during the
     * search).
     * @param minimumFileSize The minimum file size to engage in the search.
     * @param recursive Whether to include sub-directories during the search.
     * @return A listing of accessible files.
     */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore,
            int minimumFileSize, boolean recursive)
        throws DataResourceException
    {
        // By default the search descends at most 30 levels, the starting directories counting as
        // level 1.
        return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, minimumFileSize, recursive, 30);
    }

    /**
     * Finds files available from the
     * supplied directories of the listed mime types, and with sizes greater
     * than or equal to the supplied minimum file size.  The engine may
     * recursively search within the supplied directories.
     * @param directories A list of one or more directories to search.
     * @param fileMimeTypes A list of one or more mime types to include in the
     * search.
     * @param listeners A list of listeners to notify of each found file.
     * @param directoriesToIgnore A list of one or more directory names
     * (for example, 'swap' or 'temp') to ignore if encountered during the
     * search).
     * @param minimumFileSize The minimum file size to engage in the search.
     * @param recursive Whether to include sub-directories during the search.
     * @param maxLevel The highest level of recursion to engage in.
     * @return A listing of accessible files.
     */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
    	FileListener[] listeners, String[] directoriesToIgnore,
    	int minimumFileSize, boolean recursive, int maxLevel)
        throws DataResourceException
    {
    	return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, minimumFileSize, recursive,
                maxLevel, 1);
    }

    private static String[] findFiles(String[] directories, String[] fileMimeTypes,
    	FileListener[] listeners, String[] directoriesToIgnore,
    	int minimumFileSize, boolean recursive, int maxLevel, int level)
        throws DataResourceException
    {
        // Mime types are lowercased and used only as keys; a null entry in fileMimeTypes would
        // throw here.
        HashMap hash = new HashMap();
        if(fileMimeTypes != null)
        {
	        for(int x =0; x<fileMimeTypes.length; x++)
	            hash.put(fileMimeTypes[x].toLowerCase(), fileMimeTypes);
        }
        // Shared by every recursion level so that each canonical path is reported to listeners,
        // logged and added at most once per search.
        HashMap filesAlreadyAdded = new HashMap();
    	return findFiles(directories, hash, listeners, directoriesToIgnore,
    	            minimumFileSize, recursive, maxLevel, level, filesAlreadyAdded);
    }

    private static String[] findFiles(String[] directories, HashMap fileMimeTypes,
        FileListener[] listeners, String[] directoriesToIgnore,
        int minimumFileSize, boolean recursive, int maxLevel, int level,
        HashMap filesAlreadyAdded)
        throws DataResourceException
    {
        // With maxLevel 30, directories at level 31 return null, and the caller treats that as
        // nothing found.
        if(level > maxLevel) return null;

            ArrayList found = new ArrayList();
            // A null directory list yields null rather than an empty array.
            if(directories == null) return null;
            
            HashMap dirHm = null;
            // A negative minimum is clamped to 0, so every file passes the size check.
            if(minimumFileSize < 0) minimumFileSize = 0;
            for(int w = 0; w < directories.length; w++)
            {
            	if(directories[w] == null) continue;
            	File directory = new File(directories[w]);
	            // Missing directories are skipped, but an existing path that is a plain file
	            // aborts the whole search.
	            if(!directory.exists()) continue;
	
	            File[] files = null;
	            ArrayList potentials = new ArrayList();
	            if(!directory.isDirectory())
	                throw new DataResourceException(
	                    "The supplied directories must be directories and not files.");
	            
	            files = directory.listFiles();
	            // listFiles returns null on an I/O error, which skips that directory silently.
	            if(files == null) continue;
	            
	            int orgLength = files.length;
	            for(int q=0; q < orgLength; q++)
	            {
	                if(!files[q].isDirectory())
	                {
	                	potentials.add(files[q]);
	                }
	                else
	                {
	                    //it is a directory.
	                    if(directoriesToIgnore != null && directoriesToIgnore.length > 0 &&
	                        dirHm == null)
	                    {
	                        dirHm = new HashMap();
	                        for(int y=0; y < directoriesToIgnore.length; y++)
	                        	if(directoriesToIgnore[y] != null)
	                        		dirHm.put(directoriesToIgnore[y].toLowerCase(), directoriesToIgnore[y]);
	                    }
	                    
	                    if(recursive)
	                    {
	                        if(dirHm != null && dirHm.containsKey(files[q].getName().toLowerCase())) continue;
	                        try
	                        {
	                            // The canonical path makes a directory reached through different
	                            // paths produce the same file names, which keeps the duplicate
	                            // check meaningful.
	                            String[] nn = {files[q].getCanonicalPath().toString()};
	                            String[] newFiles = findFiles(nn, fileMimeTypes, listeners, directoriesToIgnore, minimumFileSize, recursive, maxLevel, level+1, filesAlreadyAdded);
	                            if(newFiles != null && newFiles.length > 0)
	                            {
	                                // The recursive call has already recorded, reported and logged these names.
	                                for(int k = 0; k < newFiles.length; k++) found.add(newFiles[k]);
	                                // Names returned by the recursive call are checked again here,
	                                // which reads each file's header a second time.
	                                String[] nfiles = getValidFileNames(newFiles, fileMimeTypes, true, minimumFileSize);
	                                if(nfiles != null)
	                                {
	                                    for(int j = 0; j < nfiles.length; j++)
	                                    {
	                                        if(!filesAlreadyAdded.containsKey(nfiles[j]))
	                                        {
	                                        	filesAlreadyAdded.put(nfiles[j], nfiles[j]);
		                                        if(listeners != null)
		                                        {
		                                            for(int x = 0; x < listeners.length; x++)
		                                            {
		                                                if(listeners[x] != null)
		                                                {
		                                                    try
		                                                    {
		                                                        File f = new File(nfiles[j]);
		                                                        String parent = f.getParent();
		                                                        // Listeners receive the parent directory and the
		                                                        // full path; a VetoException from any listener stops
		                                                        // the entire search.
		                                                        listeners[x].fileFound(parent, nfiles[j]);
		                                                    }
		                                                    catch(VetoException ve) { throw new DataResourceException(ve.getMessage(), ve); }
		                                                }
		                                            }
		                                        }
		
		                                        Engine.log(nfiles[j]);
		                                        found.add(nfiles[j]);
	                                        }
	                                    }
	                                }
	                            }
	                        }
	                        catch(IOException ioe) { }
	                    }
	                }
	            }
	            
	            File[] pos = (File[])potentials.toArray(new File[0]);
	            if(pos != null && pos.length > 0)
	            {
	                // Plain files are validated together after the directory loop, so files from
	                // subdirectories are added to found before files at this level.
	                String[] nfiles = getValidFileNames(pos, fileMimeTypes, true, minimumFileSize);
	                if(nfiles != null)
	                {
	                    for(int j = 0; j < nfiles.length; j++)
	                    {
	                        if(!filesAlreadyAdded.containsKey(nfiles[j]))
	                        {
	                        	filesAlreadyAdded.put(nfiles[j], nfiles[j]);
		                        if(listeners != null)
		                        {
		                            for(int x = 0; x < listeners.length; x++)
		                            {
		                                if(listeners[x] != null)
		                                {
		                                    try
		                                    {
		                                        File f = new File(nfiles[j]);
		                                        String parent = f.getParent();
		                                        listeners[x].fileFound(parent, nfiles[j]);
		                                    }
		                                    catch(VetoException ve) { throw new DataResourceException(ve.getMessage(), ve); }
		                                }
		                            }
		                        }
		
		                        Engine.log(nfiles[j]);
		                        found.add(nfiles[j]);
	                        }
	                    }
	                }
	                
	            }
            }
            
            // The result holds canonical paths and is empty, not null, when nothing matched.
            return (String[])found.toArray(new String[0]);
    }

    private static String[] getValidFileNames(String[] fs, HashMap fileMimeTypes,
    	boolean ignoreError, int minimumFileSize)
        throws DataResourceException
    {
        File[] files = new File[fs.length];
        for(int z=0; z<fs.length; z++) files[z] = new File(fs[z]);
        return getValidFileNames(files, fileMimeTypes, ignoreError, minimumFileSize);
    }

    private static String[] getValidFileNames(File file, HashMap fileMimeTypes,
    	boolean ignoreError, int minimumFileSize)
        throws DataResourceException
    {
        File[] fs = {file};
        return getValidFileNames(fs, fileMimeTypes, ignoreError, minimumFileSize);
    }

    private static String[] getValidFileNames(File[] fs, HashMap fileMimeTypes,
    	boolean ignoreError, int minimumFileSize)
        throws DataResourceException
    {
        if(fs == null) return null;

            ArrayList found = new ArrayList();
            for(int i = 0; i < fs.length; i++)
            {
                // The signature checks below read bytes up to index 13, so a 15-byte header buffer
                // covers them.
                byte[] byteBuffer = new byte[15];
                // Null entries and files shorter than the minimum are never opened.
                if(fs[i] != null && fs[i].length() >= minimumFileSize)
                {
		            for(int z=0; z<byteBuffer.length; z++) byteBuffer[z] = 0;
	                try
                    {
	                    byte[] buffer = FileUtility.read(fs[i], byteBuffer);
	
	                    // Files yielding 8 bytes or fewer cannot be identified and are skipped.
	                    if(buffer == null || buffer.length <= 8) continue;
	
	                    // identify the file type by its leading signature bytes
	                    boolean good = false;
	                    if((buffer[0] == -119 && buffer[1] == 80 && buffer[2] == 'N' && buffer[3] == 'G'))
	                    {
	                    	if(fileMimeTypes.containsKey(ImageFormat.PNG.getMimeType())) good = true;
	                    }
	                    else if((buffer[0]=='I' && buffer[1]=='I') ||
	                        (buffer[0]=='M' && buffer[1]=='M'))
	                    {
	                    	if(fileMimeTypes.containsKey(ImageFormat.TIFF.getMimeType())) good = true;
	                    }
	                    else if((buffer[6] == 74 && buffer[7] == 70 && buffer[8] == 73 && buffer[9] == 70) ||
	                        (buffer[12] == 77 && buffer[13] == 77))
	                    {
	                    	if(fileMimeTypes.containsKey(ImageFormat.JPEG.getMimeType())) good = true;
	                    }
	                    else if((buffer[4] == 106 && buffer[5] == 80) ||
	                        (buffer[0] == -1 && buffer[1] == 79 && buffer[2] == -1 && buffer[3] == 81))
	                    {
	                    	if(fileMimeTypes.containsKey(ImageFormat.JPEG2000.getMimeType())) good = true;
	                    }
	                    else if(buffer[0] == 'B' && buffer[1] == 'M')
	                    {
	                    	if(fileMimeTypes.containsKey(ImageFormat.BMP.getMimeType())) good = true;
	                    }
	                    else if(buffer[0] == 'G' && buffer[1] == 'I' && buffer[2] == 'F')
	                    {
	                    	if(fileMimeTypes.containsKey(ImageFormat.GIF.getMimeType())) good = true;
	                    }
	                    else if(buffer[0] == -48 && buffer[1] == -49 && buffer[2] == 17 && buffer[3] == -32)
	                    {
	                    	if(fileMimeTypes.containsKey(ImageFormat.FPX.getMimeType())) good = true;
	                    }
	                    else if(buffer[1] == 80 && buffer[2] == 68 && buffer[3] == 70)
	                    {
	                        if(fileMimeTypes.containsKey(ImageFormat.PDF.getMimeType())) good = true;
	                    }
	
	                    // Canonical paths keep results comparable with the duplicate map used by
	                    // the search.
	                    if(good) found.add(fs[i].getCanonicalPath());
                    }
	                catch(Throwable t) { if(!ignoreError) throw new DataResourceException(t.getMessage(), t); }
                }
            }

            return (String[])found.toArray(new String[0]);
    }

    public FileListener[] getFileListeners()
    {
        // Returns the live array, not a copy.
        synchronized(this) { return this.fileListeners; }
    }

    public void setFileListeners(FileListener[] values)
    {
        synchronized(this) { this.fileListeners = values; }
    }

    /**
     * Null and duplicate listeners, matched with equals, are ignored, so each listener is notified
     * once per file.
     */
    public void addFileListener(FileListener value)
    {
        synchronized(this)
        {
	        if(value == null) return;
	        if(this.fileListeners != null)
	        {
	            for(int x = 0; x < fileListeners.length; x++)
	                if(this.fileListeners[x] != null && this.fileListeners[x].equals(value)) return;
	            this.fileListeners = (FileListener[])ArrayUtility.incrementArraySize(this.fileListeners);
	        }
	        else
	            this.fileListeners = new FileListener[1];
	        // The new listener goes into the last slot, which depends on the grown array leaving
	        // its new empty slot at the end.
	        this.fileListeners[this.fileListeners.length-1] = value;
        }
    }

    /**
     * Main entry point.
     * @param args Unused.
     */
    public static void main(String[] args)
    {
        // Demonstration search of two fixed Windows directories for PDF and TIFF files, using the
        // default size and depth limits.
        String[] dirs = {"c:\\printedFiles", "c:\\"};
        String[] types = {"application/pdf", "image/tiff"};

        try
        {
            String[] res = FileEngine.findFiles(dirs, types, null, null);
            if(res != null)
            {
                for(int i = 0; i < res.length; i++)
                	Engine.log(res[i]);
            }
        }
        catch(Throwable t) { Engine.log(t); }
    }

    /**
     * Gets the version.
     * @return The version.
     */
    public static String getVersion() { return "1.0.0"; }
    
}
