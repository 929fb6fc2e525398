package com.brivolor.io;

import com.brivolor.data.IntValue;
import com.brivolor.engine.Engine;
import com.brivolor.exception.BaseException;
import com.brivolor.performance.TimerUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class containing some static methods and variables
 * for file and path based operations.  In addition,
 * this class includes the ability to perform:
 * <p>
 * Safe writes of files - which preserve original data 
 * in case of crashes and such.
 * <p>
 * Electronic Shredding of files - including multi-pass.
 */
public final class FileUtility
{
    /**
     * Specifies to perform operations in the native
     * order provided by the file system.
     */
    public static final byte NATIVE_ORDER = 0;
    /**
     * Specifies to perform operations in 
     * date-sorted order.  Usually, oldest -> newest.
     */
    public static final byte DATE_ORDER = 1;
    
    /**
     * A reserved character used as a filler in places
     * that make a user-input value safe for the file system.
     */
    public static final char SAFE_CHAR = '_';
    /**
     * The character used to separate the file name
     * from its extension.
     */
    public static final char WINDOWS_FILE_EXTENSION_CHAR = '.';
    
    /**
     * The temp directory used by the system.
     */
    private static String tempDirectory = null;
    
    /**
     * By setting this static boolean variable, you can indicate
     * to Engine that you want to disable all delete operations that
     * call FileUtility's delete method.
     */
    private static boolean deleteDisabled = false;
    
    /**
     * When true, delete(File, boolean, boolean) overwrites each file with shred, 7 passes, before
     * removing it.
     */
    private static boolean useElectronicShredding = false;
    
    /**
     * If this is set to true, debug information is logged
     * on delete and read operations.
     */
    private static boolean debugging = false;

    
    /**
     * Constructor
     */
    private FileUtility() { }
    
    
    public static void setUseElectronicShredding(boolean value) {
    	useElectronicShredding = value;
    }
    public static boolean getUseElectronicShredding() {
    	return useElectronicShredding;
    }
    public static void setDebugging(boolean value) {
    	debugging = value;
    }
    public static boolean getDebugging() {
    	return debugging;
    }
    
    
    /**
     * Gets the temp directory using the java.io.tmpdir property
     * set in the current profile.
     * 
     * @return
     */
    public static final String getProfileTempDirectory() {
    	// Reads java.io.tmpdir directly on each call, without the system.temp override or the
    	// cache used by getTempDirectory.
    	String dir = System.getProperty("java.io.tmpdir");
    	return dir;
    }

    /**
     * Sets the loaded temp directory
     * 
     * @param value  The new temp directory
     */
    public static final void setTempDirectory(String value) {
        tempDirectory = value;
    }
    
    /**
     * Gets the loaded temp directory
     * 
     * @return  The temp directory
     */
    public static final String getTempDirectory() {
        // Resolved once and cached. The order is "system.temp", then "java.io.tmpdir", then the
        // parent folder of a scratch temp file. A value given to setTempDirectory skips the
        // lookup.
        if (tempDirectory == null)
        {
            Engine.log("Finding temp directory...");
            tempDirectory = System.getProperty("system.temp");
            if (tempDirectory == null || tempDirectory.length() <= 0) {
                tempDirectory = System.getProperty("java.io.tmpdir");
                if (tempDirectory == null || tempDirectory.length() <= 0) {
                	File bogusTemp = null;
                    try
                    {
                        // The scratch file exists only to learn where the JVM puts temp files, and
                        // it is deleted in the finally block.
                        bogusTemp = File.createTempFile("brivolor", null);
                        File parent = bogusTemp.getParentFile();
                        tempDirectory = parent.getCanonicalPath();
                    }
                    catch (IOException ioe)
                    {
                        Engine.log(ioe);
                        // On failure this returns null and leaves the cache empty, so the next
                        // call tries again.
                        return null;
                    }
                    finally
                    {
                    	// This catch also absorbs the NullPointerException raised when
                    	// createTempFile failed and bogusTemp is still null.
                    	try {
                    		bogusTemp.delete();
                    	} catch (Exception e) { }
                    }
                    Engine.log("Temp directory is '" + tempDirectory + "'");
                } else {
                	Engine.log("system.temp directory is '" + tempDirectory + "'");
                }
            } else {
            	Engine.log("system.temp directory is '" + tempDirectory + "'");
            }
        }
        
        return tempDirectory;
    }
    
    
    /**
     * This method gets the full path and name
     * of a temp file in the temp directory.
     * To get just the file name, use the
     * getFileName() method.
     * @return  The full path and name to the newly generated
     * temp file name
     */
    public static final String getTempFileName() {
    	String dir = FileUtility.getTempDirectory();
    	// A null temp directory becomes empty, so the name then starts at the separator.
    	if (dir == null) {
    		dir = "";
    	}
        dir += java.io.File.separator;
        // This only builds a name; no file is created.
        dir += "es_" + GUIDUtility.generateGUIDString();
        return dir;
    }
    
    /**
     * Converts a file name to a safe file name so
     * that weird characters aren't used.
     * @param val  The file name to convert to a safe name.
     * @return  The converted file name.
     */
    public static final String getSafeFileName(String val) {
        if (val == null)
        {
            return null;
        }
        // The first two characters are never changed, so a prefix such as "C:" survives. A value
        // of two or fewer characters is converted in full: "C:a/b?" becomes "C:a~b~", and "a:"
        // becomes "a~".
        String sub1 = "";
        if (val.length() > 2)
        {
            sub1 = val.substring(0,2);
            val = val.substring(2);
        }
        val = val.replace("*", "~");
        val = val.replace("/", "~");
        val = val.replace("\\", "~");
        val = val.replace(":", "~");
        val = val.replace("?", "~");
        val = val.replace("\"", "~");
        val = val.replace("<", "~");
        val = val.replace(">", "~");
       	val = val.replace("|", "~");
        return sub1 + val;
    }
    
    /**
     * Converts a directory name to one that is safe
     * according to the operating system's rules.
     * @param val  The directory to convert
     * @return  The safe name of the provided value.
     */
    public static final String getSafeDirectoryName(String val) {
        if (val == null)
        {
            return null;
        }
        String sub1 = "";
        if (val.length() > 2)
        {
            sub1 = val.substring(0,2);
            val = val.substring(2);
        }
        
        // Separators are not replaced here, so a whole path can be passed: "C:\x:y" becomes
        // "C:\x~y".
        val = val.replace("*", "~");
        val = val.replace(":", "~");
        val = val.replace("?", "~");
        val = val.replace("\"", "~");
        val = val.replace("<", "~");
        val = val.replace(">", "~");
        val = val.replace("|", "~");
        
        return sub1 + val;
    }
    
    /**
     * Returns true if this file name does not contain illegal
     * characters on the respective file system.
     * 
     * @param fileName  The file name to verify
     * @return  True if the file name contains only legal characters;
     *          false otherwise.
     */
    public static final boolean isLegalFileName(String fileName) {
        // null counts as legal. Both separators count as illegal, so a full path fails.
        if (fileName != null) {
            if (fileName.contains("?") ||
                fileName.contains("\\") ||
                fileName.contains("/") ||
                fileName.contains(":") ||
                fileName.contains("*") ||
                fileName.contains("|") ||
                fileName.contains("\"") ||
                fileName.contains("<") ||
                fileName.contains(">")) {
                return false;
            }
        }
        return true;
    }
     
    
    /**
     * Gets the file's suffix.  An example
     * would be "pdf" from "TargetExplosives.pdf".
     * @param file  The file to return the suffix from.
     * @return  The file's suffix.
     */
    public static final String getSuffix(File file) {
        return getSuffix(file.getName());
    }
    
    /**
     * Gets the file's suffix.  An example
     * would be "pdf" from "TargetExplosives.pdf".
     * @param fileName  The file to return the suffix from.
     * @return  The file's suffix.
     */
    public static final String getSuffix(String fileName) {
        if (fileName != null)
        {
            // Finds the last period in the whole string: "archive.tar.gz" gives "gz", while
            // "readme" and "notes." give "". On a path, a period in a directory name counts, so
            // "v1.2/readme" gives "2/readme". The File overload avoids this by using only the
            // name.
            for (int i = (fileName.length()-1); i >= 0; i--)
            {
                if (fileName.charAt(i) == WINDOWS_FILE_EXTENSION_CHAR)
                {
                    if (i != (fileName.length()-1))
                    {
                        return fileName.substring(i+1);
                    }
                    else
                    {
                        return "";
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Gets the file's prefix.  An example
     * would be "TargetExplosives" from "TargetExplosives.pdf".
     * @param file  The file to return the prefix from.
     * @return  The file's prefix.
     */
    public static final String getPrefix(File file) {
        return getPrefix(file.getName());
    }
    
    /**
     * Gets the file's prefix.  An example
     * would be "TargetExplosives" from "TargetExplosives.pdf".
     * @param fileName  The file to return the prefix from.
     * @return  The file's prefix.
     */
    public static final String getPrefix(String fileName) {
        if (fileName != null)
        {
            // "archive.tar.gz" gives "archive.tar". A name with no period, or one ending in a
            // period, gives "", and so does ".profile".
            for (int i = (fileName.length()-1); i >= 0; i--)
            {
                if (fileName.charAt(i) == WINDOWS_FILE_EXTENSION_CHAR)
                {
                    if (i != (fileName.length()-1))
                    {
                        return fileName.substring(0,i);
                    }
                    else
                    {
                        return "";
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Checks if a file's path and file name are both 
     * converted to a file-system safe path and file 
     * name and checked for existance.  This method is
     * useful to check if a file's name exists, such as
     * if the value it is based on have characters not
     * suitable for all file systems (HFS+ has some differences)
     * @param value
     * @return
     */
    public static final boolean exists(String value) {
    	return exists(new File(value));
    }
    
    /**
     * Checks if a file's path and file name are both 
     * converted to a file-system safe path and file 
     * name and checked for existance.  This method is
     * useful to check if a file's name exists, such as
     * if the value it is based on have characters not
     * suitable for all file systems (HFS+ has some differences)
     * @param value
     * @return
     */
    public static final boolean exists(File value) {
    	boolean retval = false;
    	if (value != null) {
    		File safeFile = value;
    		// The parent goes through makeSafeParent as in read and write, so existence is checked
    		// at the path those methods use.
    		String parent = makeSafeParent(value.getParent());
	        safeFile = new File(parent + java.io.File.separator +
	            value.getName());
	        retval = safeFile.exists();
    	}
    	
    	return retval;
    }
    
    /**
     * Converts a file's path and file name to a safe 
     * path and file name.  This method is useful to create
     * a new file whose name is based on keys and user-input
     * values that may not be file safe.
     */
    public static final File getSafeFile(File value) {
    	File retval = value;
    	if (value != null) {
    		File safeFile = value;
    		// A null file is returned as null.
    		String parent = makeSafeParent(value.getParent());
	        safeFile = new File(parent + java.io.File.separator +
	            value.getName());
	        retval = safeFile;
    	}
    	
    	return retval;
    }
    
    
    /**
     * Gets the file's path.  An example
     * would be "/Applications" from "/Applications/iTunes.app".
     * @param fileName  The file to return the path from.
     * @return  The file's path.
     */
    public static final String getFilePath(String fileName) {
        if (fileName != null)
        {
            for (int i = (fileName.length()-1); i >= 0; i--)
            {
                // Only the platform separator is recognised here, unlike getFileName, which
                // accepts both slashes. No separator gives null, and a trailing separator gives
                // "".
                if (fileName.charAt(i) == java.io.File.separatorChar)
                {
                    if (i != (fileName.length()-1))
                    {
                        return fileName.substring(0,i);
                    }
                    else
                    {
                        return "";
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the file name from the path/file name provided.
     * If there was nothing after the last file separator,
     * an empty string is returned.
     * @param fileName  The path/file name provided.
     * @return  The file name from the path/file name provided.
     */
    public static final String getFileName(String fileName) {
    	return getFileName(fileName,true);
    }
    
    /**
     * Returns the file name from the path/file name provided,
     * with the option to include or exclude the file's suffix.
     * If there was nothing after the last file separator,
     * an empty string is returned.
     * @param fileName  The path/file name provided.
     * @param includeSuffix  Whether to keep the file's suffix.
     * @return  The file name from the path/file name provided.
     */
    public static final String getFileName(String fileName, boolean includeSuffix) {
        if (fileName != null)
        {
            for (int i = (fileName.length()-1); i >= 0; i--)
            {
                // Both '/' and '\' are treated as separators on every platform.
                if (fileName.charAt(i) == '/' || fileName.charAt(i) == '\\')
                {
                    if (i != (fileName.length()-1))
                    {
                        fileName = fileName.substring(i+1);
                        break;
                    }
                    else
                    {
                        // A trailing separator returns "" before any suffix handling.
                        return "";
                    }
                }
            }
        }
        
        if (!includeSuffix && fileName != null) {
        	// getPrefix returns "" for a name with no period. So getFileName("a/report", false)
        	// gives "", while "a/report.pdf" gives "report".
        	fileName = getPrefix(fileName);
        }
        
        return fileName;
    }

    /**
     * Gets the current working directory
     * @return  The user.dir system property
     * @throws IOException
     */
    public static final String getWorkingDirectory() throws IOException {
        return java.lang.System.getProperty("user.dir");
    }

    /**
     * Gets the user's home directory
     * @return  The user.home system property
     * @throws IOException
     */
    public static final String getUserDirectory() throws IOException {
    	return java.lang.System.getProperty("user.home");
    }
    
    
    /**
     * Gets the "brivolor" directory inside the working directory.
     * @return  The product directory path
     * @throws IOException
     */
    public static final String getProductDirectory() throws IOException {
        // Built from user.dir, so it follows the process working directory.
        return getWorkingDirectory() + File.separator + "brivolor";
    }
    
    /**
     * Creates all parent directories that don't exist
     * for the file name given.
     * @param fileName  The file name to create all parent directories for
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void createParentDirectories(String fileName)
        throws NullPointerException, IOException, FileNotFoundException 
    {
        createParentDirectories(new File(fileName));
    }
    
    /**
     * Gets all of the Brivolor Engine libraries
     * in the given directory.  An Engine library is a
     * JAR file beginning with "ES_".
     * @param dir  The directory to get the engine jars from
     * @return  The library files found, or null if none are found
     * @throws IOException
     */
    public static final File[] getESJarFiles(String dir)
        throws IOException {
        File[] retval2 = FileUtility.getJarFiles(dir);
        File[] retval = new File[0];
        
        if (retval2 != null) {
            for (int i=0; i<retval2.length; i++) {
                if (retval2[i].isFile()) {
                    String fileName = retval2[i].getName();
                    if (fileName != null) {
                        // The "es_" prefix is matched without regard to case.
                        if (fileName.toLowerCase().indexOf("es_") == 0) {
                            retval = (File[])ArrayUtility.incrementArraySize(retval);
                            retval[retval.length-1] = retval2[i];
                        }
                    }
                }
            }
        }
        // Returns null, not an empty array, when nothing matches.
        if (retval.length <= 0) {
            retval = null;
        }
        
        return retval;
    }

    /**
     * Gets all of the Java Archive files
     * in the given directory.  A JAR (library) file
     * is a file whose name contains ".jar".
     * @param dir  The directory to get the jars from
     * @return  The library files found, or null if none are found
     * @throws IOException
     */
    public static final File[] getJarFiles(String dir)
        throws IOException {
        // Uses native order, does not recurse, and throws if the directory does not exist.
        File[] retval2 = FileUtility.getFiles(dir);
        File[] retval = new File[0];
        
        if (retval2 != null) {
            for (int i=0; i<retval2.length; i++) {
                if (retval2[i].isFile()) {
                    String fileName = retval2[i].getName();
                    if (fileName != null) {
                        // ".jar" anywhere in the name matches, for example "lib.jar.bak".
                        if (fileName.toLowerCase().indexOf(".jar") >= 0) {
                            retval = (File[])ArrayUtility.incrementArraySize(retval);
                            retval[retval.length-1] = retval2[i];
                        }
                    }
                }
            }
        }
        // Returns null, not an empty array, when nothing matches.
        if (retval.length <= 0) {
            retval = null;
        }
        
        return retval;
    }

    /**
     * Returns the files for the given directory.
     * @param dir  The directory to get files from.
     * @return  An array of files in the directory.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final File[] getFiles(String dir)
        throws IOException
    {
        // Unlike getFiles(File), which sorts by date, this overload keeps the file system's native
        // order.
        return getFiles(dir,(byte)0);
    }
    /**
     * Returns the files for the given directory.
     * @param dir  The directory to get files from.
     * @param order  DATE_ORDER if the list should come back
     *          ordered by date ascending (oldest to newest).
     * @return  An array of files in the directory.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final File[] getFiles(String dir, byte order)
        throws IOException
    {
        return getFiles(new File(dir), order);
    }
    
    /**
     * Return whether or not a file exists in the given directory,
     * and searches subdirectories as well.
     * @param dir  The directory to search in
     * @return  True if at least one file is found in the directory
     *          or its subdirectories
     * @throws IOException
     */
    public static final boolean getFilesExist(File dir)
        throws IOException
    {
        //First check the current directory
        File[] retval = FileUtility.getFiles(dir, NATIVE_ORDER, true);
        if (retval != null) {
            for (int i=0; i<retval.length; i++)
            {
                if (retval[i].isDirectory())
                {
                    if (getFilesExist(retval[i]))
                    {
                        return true;
                    }
                }
                else
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the files for the given directory, ordered by date.
     * @param dir  The directory to get files from.
     * @return  An array of files in the directory.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final File[] getFiles(File dir)
        throws IOException
    {
        return getFiles(dir, DATE_ORDER);
    }
    
    /**
     * Returns the files for the given directory.
     * @param dir  The directory to get files from.
     * @param order  DATE_ORDER if the list should come back
     *          ordered by date ascending (oldest to newest).
     * @return  An array of files in the directory.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final File[] getFiles(File dir, byte order)
        throws IOException
    {
        return getFiles(dir, order, false);
    }
    /**
     * Returns the files for the given directory.
     * @param dir  The directory to get files from.
     * @param order  DATE_ORDER if the list should come back
     *          ordered by date ascending (oldest to newest).
     * @param recurse  Whether the search should include files
     *              in the subdirectories.
     * @return  An array of files in the directory.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final File[] getFiles(File dir, byte order, boolean recurse)
        throws IOException
    {
    	// topOfLoop true marks the outermost call, which is the only one that sorts.
    	return getFiles(dir, order, recurse, true);
    }
    
    /**
     * Returns all of the directories contained in the given directory.
     * @return  An array of all of the directories contained in the given directory.
     *      May return a zero lengthed array if none are found
     *      (but never null).
     */
    public static final File[] getDirectories(String rootPath)
        throws IOException
    {
        File file = new File(rootPath);
        return getDirectories(file);
    }
    
    /**
     * Gets the number of files + directories contained in a directory;
     * without looking recursively if a directory is passed in.  0 is returned
     * if the node is a file (as opposed to a directory) or the directory
     * doesn't exist.
     */
    public static final int getChildrenCount(File folderOrFile)
        throws IOException
    {
        if (folderOrFile == null)
        {
            throw new NullPointerException("Please supply a valid " + 
                "directory to get files.");
        }
        
        File[] files = null;
        // Counts every entry, including subdirectories and unreadable files that getFiles would
        // drop. A missing path or a plain file gives 0 rather than an error.
        if (folderOrFile.exists() && folderOrFile.isDirectory()) 
        {
            files = folderOrFile.listFiles();
            if (files != null)
            {
                return files.length;
            }
        }
        
        return 0;     
    }
    
    /**
     * Returns all of the directories contained in the given directory.
     * @return  An array of all of the directories contained in the given directory.
     *      May return a zero lengthed array if none are found
     *      (but never null).
     */
    public static final File[] getDirectories(File rootPath)
        throws IOException
    {
        return getDirectories(rootPath, false);
    }
    
    /**
     * Returns all of the directories contained in the given directory.
     * @return  An array of all of the directories contained in the given directory.
     *      May return a zero lengthed array if none are found
     *      (but never null).
     */
    public static final File[] getDirectories(File rootPath, boolean recursive)
        throws IOException
    {
        File[] files = null;
        ArrayList dirs = new ArrayList();
        
        if (rootPath == null)
        {
            throw new NullPointerException("Please supply a valid " + 
                "directory to get files.");
        }
        
        // A missing root gives an empty array, not an exception.
        if (rootPath.exists() && rootPath.isDirectory()) 
        {
            files = rootPath.listFiles();
            if (files != null)
            {
                for (int i=0; i<files.length; i++)
                {
                    if (files[i].isDirectory())
                    {
                        dirs.add(files[i]);
                        // In recursive results, each directory appears directly before its own
                        // descendants.
                        if (recursive) {
                            File[] childDirs = getDirectories(files[i], recursive);
                            if (childDirs != null && childDirs.length > 0) {
                                for (int i2=0; i2<childDirs.length; i2++) {
                                    dirs.add(childDirs[i2]);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return (File[])dirs.toArray(new File[0]);
    }
    
    
    /**
     * Returns the files for the given directory.
     * @param dir The directory to get files from.
     * @param order  DATE_ORDER if the list should come back
     *          ordered by date ascending (oldest to newest).
     * @param recurse  Whether the search should include files
     *              in the subdirectories.
     * @param topOfLoop  Whether this is the top of the recursive loop
     * @return  An array of files in the directory.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    private static final File[] getFiles(File dir, byte order, boolean recurse,
            boolean topOfLoop)
        throws IOException
    {
        File[] retval = null;
        
        if (dir == null)
        {
            throw new NullPointerException("Please supply a valid " + 
                "directory to get files.");
        }
        
        if (dir.exists())
        {
            if (dir.isDirectory()) 
            {
                // listFiles returns null on an I/O error, and that null passes through to the
                // caller unchanged.
                retval = dir.listFiles();
                if (recurse) {
                    //Recursively search subdirectories
                    if (retval != null)
                    {
                        // The length is fixed before anything is appended, so the loop walks only
                        // this directory's own entries. The appended entries come from a deeper
                        // call that already walked its own subdirectories.
                        int orgLength = retval.length;
                        for (int i=0; i<orgLength; i++)
                        {
                            if (retval[i].isDirectory())
                            {
                                // Deeper calls pass topOfLoop as false. They do not sort, and they
                                // return files only, so sorting happens once over the whole
                                // combined list.
                                File[] dirs = getFiles(retval[i],order,recurse,false);
                                if (dirs != null && dirs.length > 0)
                                {
                                    retval = (File[])ArrayUtility.appendToArray(
                                        retval,dirs);
                                }
                            }
                        }
                    }
                }
                
                if (topOfLoop && retval != null)
                {
	                //Sort by date modified?
	                if (order == DATE_ORDER)
	                {
	                    File swap = null;
	                    if (retval != null)
	                    {
	                        // Exchange sort: for each i, every j whose entry is newer than the one
	                        // at i is swapped into i, which leaves the array oldest to newest.
	                        // Each comparison reads lastModified from the file system twice, so
	                        // 1,000 entries cost 2,000,000 such calls.
	                        for (int i=0; i<retval.length; i++)
	                        {
	                            for (int j=0; j<retval.length; j++)
	                            {
	                                if (retval[j].lastModified() > retval[i].lastModified())
	                                {
	                                    swap = retval[i];
	                                    retval[i] = retval[j];
	                                    retval[j] = swap;
	                                }
	                            }
	                        }
	                    }
	                }
                }
                
                //Remove directories
                if (retval != null) {
                	// Directories and entries the process cannot read are dropped after sorting.
                	// The result holds only readable non-directory entries.
                	ArrayList newFiles = new ArrayList(retval.length);
                	for (int i=0; i<retval.length;i++) {
                		if (!retval[i].isDirectory() && retval[i].canRead()) {
                			newFiles.add(retval[i]);
                		}
                	}
                	retval = (File[])newFiles.toArray(new File[0]);
                }
            }
            else
            {
                // An existing path that is not a directory is an error, not an empty result.
                throw new IOException("The specified path is not a directory.");
            }
        }
        else
        {
            // A missing directory is reported with its canonical path. getDirectories and
            // getChildrenCount instead return an empty result for a missing path.
            throw new FileNotFoundException("The specified directory '" + 
                dir.getCanonicalPath() + "' does not exist.");
        }
        return retval;
    }
    
    /**
     * Creates all parent directories that don't exist
     * for the file given.
     * @param file  The file name to create all parent directories for
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void createParentDirectories(File file)
        throws NullPointerException, IOException, FileNotFoundException 
    {
        // A bare file name has no parent, so nothing is created.
        File fileParent = file.getParentFile();
        if (fileParent != null && !fileParent.exists())
        {
            //If the parent directory doesn't exist
            //that means that we need to make one.
            fileParent.mkdirs();
            // The result of mkdirs is not used. Checking existence instead also accepts a
            // directory created meanwhile by another process.
            if (!fileParent.exists())
            {
                throw new FileNotFoundException("Invalid path for file: " + 
                    file.getPath());
            }
        }
    }

    /**
     * Creates the parent directories needed to place 
     * a file in the specified path.  If passed in:
     * state-of-Engine/files/LAGP/Hello.pdf
     * this function will check to make sure all of
     * the parent directories exist for 
     * Hello.pdf and will create them at runtime.
     * 
     * @param fileName  The path to check if it exists.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void createDirectory(String fileName)
        throws NullPointerException, IOException, FileNotFoundException 
    {
        createDirectory(new File(fileName));
    }
    
    
    /**
     * Creates the parent directories needed to place 
     * a file in the specified path.  If passed in:
     * state-of-Engine/files/LAGP/Hello.pdf
     * this function will check to make sure all of
     * the parent directories exist for 
     * Hello.pdf and will create them at runtime.
     * 
     * @param file  The file name to check if it exists.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void createDirectory(File file)
        throws NullPointerException, IOException, FileNotFoundException 
    {
        // Only the parents are created: for "a/b/c" this makes "a" and "a/b", not "c".
        createParentDirectories(file);
    }
    
    /**
     * Deletes a file.  If a directory
     * is passed in, the directory will be deleted if
     * there are no child directories.  Use the
     * delete(File,boolean) method to perform a
     * recursive delete operation.
     * @param file  The file to delete
     * @throws SecurityException
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void delete(File file)
        throws SecurityException, NullPointerException,
            IOException, FileNotFoundException
    {
        delete(file,false);
    }
    
    /**
     * Deletes a file.  If a directory
     * is passed in, the directory will be deleted if
     * there are no child directories.  Use the
     * delete(String,boolean) method to perform a
     * recursive delete operation.
     * @param fileName  The file name to delete
     * @throws SecurityException
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void delete(String fileName)
        throws SecurityException, NullPointerException,
            IOException, FileNotFoundException
    {
        if (fileName != null) {
        	//Make sure we fix the file separators
	        if (File.separatorChar == '\\') {
	            fileName = fileName.replace('/',File.separatorChar);
	        } else if (File.separatorChar == '/') {
	            fileName = fileName.replace('\\',File.separatorChar);
	        }
        }
        // A null name passes through to new File, which throws NullPointerException.
        delete(new File(fileName));
    }
    
    /**
     * By setting this static boolean variable, you can indicate
     * to Engine that you want to disable all delete operations that
     * call FileUtility's delete method.
     */
    public static final void setDeleteDisabled(boolean value) {
    	deleteDisabled = value;
    }
    
    /**
     * Deletes a file.
     * @param file  The file to delete
     * @param recursive If true, and the file passed in
     *          is a directory, all child directories and
     *          files will be deleted.
     * @throws SecurityException
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void delete(File file, boolean recursive)
        throws SecurityException, NullPointerException,
            IOException, FileNotFoundException
    {
    	delete(file,recursive,true);
    }
        
    /**
     * Deletes a file.
     * @param file  The file to delete
     * @param recursive If true, and the file passed in
     *          is a directory, all child directories and
     *          files will be deleted.
     * @param deleteOnExit  Whether to delete the file when the JVM
     * 					shuts down
     * @throws SecurityException
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void delete(File file, boolean recursive, boolean deleteOnExit)
        throws SecurityException, NullPointerException,
            IOException, FileNotFoundException
    {
        // When deletes are disabled, every call to this method returns quietly, including those
        // made by safeWrite and shred.
        if (deleteDisabled) {
        	return;
        }
    	
        // A missing path is an error, even though there is nothing left to delete.
        if (!file.exists())
        {
            throw new FileNotFoundException("File not Found: " + 
                file.getCanonicalPath());
        }
        
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            for (int i=0; i<files.length; i++)
            {
                if (files[i].isFile())
                {
                	// With shredding on, shred overwrites the file and then deletes it itself. The
                	// delete after it is a second attempt.
                	if (useElectronicShredding) {
                		shred(files[i]);
                	}
                	// deleteOnExit queues another attempt at JVM exit in case the delete right
                	// after fails.
                	if (deleteOnExit) {
                		files[i].deleteOnExit();
                	}
                    // The result of deleting a child is not checked. Only the single-file branch
                    // below reports a failure.
                    files[i].delete();
                    if (debugging) {
                    	// The Throwable is never thrown. It only captures the current stack so the
                    	// log shows who asked for the delete.
                    	Throwable here = new Throwable();
                    	Engine.log("DEBUG INFO - Deleted '" + files[i].getCanonicalPath() + "'. Stack trace: " + BaseException.getStringFromThrowable(here));
                    }
                }
                else if (files[i].isDirectory())
                {
                    // Without recursive, subdirectories are left in place, and the final delete of
                    // this directory then fails silently because it is not empty.
                    if (recursive)
                    {
                        // The nested call uses the two-argument form, which always registers
                        // deleteOnExit, whatever this call was given.
                        delete(files[i],true);
                        if (deleteOnExit) {
                    		files[i].deleteOnExit();
                    	}
                        files[i].delete();
                    }
                }
            }
            
            //Now delete the root node (actually the leaf node, since all children
            //have been deleted)
            file.delete();
        }
        else
        {
        	if (useElectronicShredding) {
        		shred(file);
        	}
        	if (deleteOnExit) {
        		file.deleteOnExit();
        	}
            file.delete();
            
            // When deleteOnExit is set, a file that is still present is not treated as an error,
            // since it is queued for removal when the JVM exits.
            if (file.exists() && !deleteOnExit)
            {
                throw new IOException("Delete failed for '" + 
                    file.getCanonicalPath() + "'");
            }
        	if (debugging) {
            	Throwable here = new Throwable();
            	Engine.log("DEBUG INFO - Deleted '" + file.getCanonicalPath() + "'. Stack trace: " + BaseException.getStringFromThrowable(here));
            }
        }
    }
    
    public static final File[] getRoots() {
    	return File.listRoots();
    }


	/**
	 * Cleans free space by filling it, in 1 MB blocks, with a
	 * temp file that is deleted afterwards.  This process can be
	 * very I/O intensive.  If an error occurs during the operation,
	 * the temp file will be deleted from the file system.
	 * @param root  The root + path to clean the free space on.
	 * @param lis  Listener used for tracking the status of the free space clean up.
	 * @throws IOException
	 * @return  total bytes written if the fill completed; 0 if it ended
	 * 		because the disk was full.
	 */
	public static final long cleanFreeSpace(File root, FileUtilityListenerInterface lis) throws IOException {
    	// A single pass is made. The loop is written for more, and the 1-based pass number appears
    	// in the error messages.
    	int passes = 1;
    	if (!root.exists() || !root.isDirectory()) {
    		throw new IOException("The provided value of '" + root.getCanonicalPath() + "' is not a folder.  A folder must be provided in order to clean free space.");
        }
    	long retval = 0;
        File file = null;
        // Stop is checked before the temp file is created, so an early stop leaves nothing on
        // disk.
        if (lis != null && lis.isStopped()) { throw new IOException("Cleaning of free space aborted."); }
        try {
        	// len is effectively unbounded, so filling only ends when a write fails. A failure
        	// whose message reads like a full disk is treated as normal completion below.
        	long len = Long.MAX_VALUE;
            for (int i=0; i<passes; i++)
            {
            	if (lis != null && lis.isStopped()) { throw new IOException("Cleaning of free space aborted."); }
		        // The fill file has a fixed name in the given folder. An existing "esclean.tmp"
		        // there is written over and then deleted.
		        file = new File(root.getCanonicalPath() + File.separator +
		        		"esclean.tmp");
		        try {
		        	RandomAccessFile fos = new RandomAccessFile(file, "rw");
			        try {
			            long counter = 0;
			            // The 7-byte pattern repeats through each block. Bytes 3 and 6 are set on
			            // every step, and the other five stay fixed.
			            byte[] bytes = new byte[7];
			            // Each block is built in memory in 7-byte steps, so its size rounds up
			            // past 1 MB: 1,048,576 / 7 = 149,796.6, which gives 149,797 steps and
			            // 1,048,579 bytes per block.
			            int blockSize = 1024*1024;
			            bytes[0] = (byte)(246);
			            bytes[1] = 0;
			            bytes[2] = (byte)(255);
			            bytes[4] = 0;
			            bytes[5] = (byte)(255);
			            ByteArrayOutputStream baos = new ByteArrayOutputStream();
			            int cnt = 0;
			            while (counter < len)
			            {
			            	cnt = 0;
				            while (cnt < blockSize) {
					            bytes[3] = (byte)(111);
					            // Only the low 8 bits of cnt are kept, so this byte cycles as cnt
					            // grows by 7.
					            bytes[6] = (byte)(cnt);
	
					            // With len at Long.MAX_VALUE, counter never gets near it, so every
					            // step writes all 7 bytes.
					            if ((counter + bytes.length) > len) {
					            	baos.write(bytes, 0, (int)(counter + (long)blockSize - len));
					            } else {
					            	baos.write(bytes, 0, bytes.length);
					            }
				                cnt += bytes.length;
				            }
				            // Stop and pause are checked once per block, which is about every 1 MB
				            // written.
				            if (lis != null && lis.isStopped()) { throw new IOException("Cleaning of free space aborted."); }
				            if (lis != null) {
				                //Wait while paused; abort if stopped during the pause
				                if (lis.isPaused()) {
				                    // While paused, the listener is polled once a second. A stop
				                    // during the pause ends the fill with the same abort error as
				                    // a direct stop.
				                    boolean resumed = false;
				                    do {
				                        Thread.sleep(1000);
				                        if (!lis.isPaused()) {
				                            resumed = true;
				                            break;
				                        }
				                    } while (!lis.isStopped());
				                    if (!resumed) {
				                        throw new IOException("Cleaning of free space aborted.");
				                    }
				                }
				            }
				            byte[] templ = baos.toByteArray();
				            if (templ != null && templ.length > 0) {
				            	fos.write(templ, 0, templ.length);
				            }
				            // counter is the running total across all blocks, and setProgress
				            // receives this total, not the block size.
				            counter += templ.length;
			                if (lis != null) {
			                	lis.setProgress(counter);
			                }
			            	// reset discards the block but keeps the allocated buffer, so every
			            	// block reuses the same storage.
			            	baos.reset();
			            }
			            // This is reached only when the write loop ends on its own. When the fill
			            // ends with a write failure, control skips it and retval keeps its earlier
			            // value.
			            if (retval < counter) {
			            	retval = counter;
			            }
			        } finally {
			        	// Close errors are dropped so they cannot replace the error that ended the
			        	// fill. ThreadDeath is always let through, here and below, so a stopped
			        	// thread still stops.
			        	try {
			        		fos.close();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t) { }
			        }
		            
		            //Delete temp file
		            file.delete();
			        // Clearing file tells the outer finally that the temp file was already
			        // removed.
			        file = null;
		        } catch (FileNotFoundException fnfe) {
		        	// A file that cannot be created or opened in the folder is rethrown unchanged,
		        	// without the pass number.
		        	throw fnfe;
		        } catch (ThreadDeath tdd) {
		        	throw tdd;
		        } catch (IOException ioe) {
		        	String ermsg = ioe.getMessage();
		        	// The abort message is matched by its text, so a user stop is rethrown instead
		        	// of being taken for a full disk.
		        	if (ermsg != null && ermsg.toLowerCase().equalsIgnoreCase("Cleaning of free space aborted.")) {
		        		throw ioe;
		        	} else if (ermsg != null && !ermsg.toLowerCase().equalsIgnoreCase("Cleaning of free space aborted.") && (ermsg.toLowerCase().indexOf("not enough space") >= 0 || ermsg.toLowerCase().indexOf("no space") >= 0 || ermsg.toLowerCase().indexOf(" space ") >= 0 || ermsg.toLowerCase().indexOf(" space.") >= 0)) {
		        		//The disk is full, so the free space has been filled
		        	} else {
		        		// Any other I/O failure is wrapped with the folder path and the 1-based
		        		// pass number. The outer finally still removes the temp file.
		        		throw new IOException("Cleaning of free space did not complete for '" + root.getCanonicalPath() + "'. Failed during iteration #" + String.valueOf(i+1) + ": " + ioe.getMessage(), ioe);
		        	}
		        } catch (Throwable t) {
		            throw new IOException("Cleaning of free space did not complete for '" + root.getCanonicalPath() + "'. Failed during iteration #" + String.valueOf(i+1) + ": " + t.getMessage(), t);
		        }
            }
        } finally {
        	// file is non-null only when the pass ended by exception, including the full-disk
        	// case. The temp file is also registered for removal at JVM exit, in case the delete
        	// right after fails.
        	if (file != null) {
        		try {
        			file.deleteOnExit();
        			file.delete();
        		} catch (ThreadDeath tdd) {
		        	throw tdd;
		        } catch (Throwable t) {
        			throw new IOException("Free space cleaned on '" + root.getCanonicalPath() + "', but the temp file failed to delete from the file system.  Please manually remove '" + file.getCanonicalPath() + "': " + t.getMessage(), t);
        		}
        	}
        }
		return retval;
	}

    
    /**
     * This method performs safe shredding of a file.  The lis object is used
     * to notify the caller on the progress of the shredding operation.  Also,
     * you may stop the shredding at any time (before it's finished) by
     * using the FileUtilityListenerInterface implementation to tell the
     * class to stop at the next available interval.
     *
     * @param file  The file to shred.
     * @param passes  The number of times to overwrite the file.
     * @param recursive  Whether to shred all subdirectories.
     * @param lis  The listener for notifying the caller what the progress is.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final int shred(File file) throws IOException, FileNotFoundException { return shred(file,7,false); }
    public static final int shred(File file, int passes, boolean recursive) throws IOException, FileNotFoundException { return shred(file,passes,recursive,null); }
    /** As shred(file,passes,recursive,lis); a file that is still there afterwards is added to failed. */
    public static final int shred(File file, int passes, boolean recursive, FileUtilityListenerInterface lis, IntValue failed) throws IOException, FileNotFoundException { int count = shred(file,passes,recursive,lis); if (file.isFile()) { failed.setValue(failed.getValue()+1); } return count; }
    /**
     * Returns the number of files overwritten; directories themselves are not counted. A
     * directory's own files are always processed, but its subdirectories only when recursive is
     * true.
     */
    public static final int shred(File file, int passes, boolean recursive, 
            FileUtilityListenerInterface lis)
            throws IOException, FileNotFoundException
    {
        int count = 0;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (int i=0; i<children.length; i++) {
                    // Stop is checked before each child, so an abort leaves the earlier children
                    // already shredded and deleted.
                    if (lis != null && lis.isStopped()) { throw new IOException("Shredding aborted."); }
                    if (children[i].isFile()) {
                        shred(children[i],passes,recursive,lis);
                        count++;
                    } else if (recursive) {
                        count += shred(children[i],passes,recursive,lis);
                    } //Skip directories that aren't recursive
                }
            }
            //The folder will only get deleted if it is emptied (due to recursive)
            File[] shouldBeEmptyList = file.listFiles();
            if (shouldBeEmptyList != null && shouldBeEmptyList.length <= 0) {
            	// This goes through delete(), so it does nothing while deletes are disabled.
            	// deleteOnExit is false, so no removal is queued for JVM exit.
            	FileUtility.delete(file,recursive,false);
            }
        } else {
            count++;
            SafeRandom random = null;
            // len is read once. Every pass overwrites exactly this many bytes from offset 0, so
            // the overwrite leaves the file size unchanged.
            long len = file.length(); //How long is file in bytes
            // An empty file has nothing to overwrite and is removed right away.
            if (len <= 0) {
                try {
                    file.delete();
                } catch (Exception e) {
                    //Ignore
                }
            } 
            
            for (int i=0; i<passes; i++)
            {
                // A new random source is created for each pass.
                random = new SafeRandom();
                int abortCount = 0;
                try {
	                //Do 7 bytes at a time
	                RandomAccessFile fos = null;
	                try {
		                // Each pass opens a fresh RandomAccessFile, so writing restarts at offset
		                // 0. "rw" mode does not truncate.
		                fos = new RandomAccessFile(file, "rw");
		                long counter = 0;
		                byte[] bytes = new byte[7];
		                bytes[0] = (byte)(246);
		                bytes[1] = 0;
		                bytes[2] = (byte)(255);
		                bytes[4] = 0;
		                bytes[5] = (byte)(255);
		                
		                while (counter < len)
		                {
		                    // Only bytes 3 and 6 change per write. The other five bytes of the
		                    // pattern stay the same on every write and every pass.
		                    bytes[3] = (byte)(random.getInt(0,255));
		                    bytes[6] = (byte)(random.getInt(0,255));
		                    // The last write is cut to fit. For a 10-byte file the first write
		                    // covers bytes 0 to 6 and the second writes only 3 bytes, so nothing
		                    // goes past the original end.
		                    if ((counter + 7) > len) {
				            	fos.write(bytes, 0, (int)(len - counter));
				            } else {
				            	fos.write(bytes, 0, bytes.length);
				            }
		                    counter += 7;
		                    // abortCount only grows when there is a listener. Stop and pause are
		                    // checked after 1,048,576 / 7 rounded up = 149,797 writes, which is
		                    // 1,048,579 bytes.
		                    if (lis != null) {
		                        abortCount += 7;
		                        if (abortCount >= 1024*1024) {
		                        	abortCount = 0;
				                    if (lis.isStopped()) {
				                        throw new IOException("Shredding aborted.");
				                    }
				                    //Wait while paused; abort if stopped during the pause
				                    if (lis.isPaused()) {
				                        boolean resumed = false;
				                        do {
				                            Thread.sleep(1000);
				                            if (!lis.isPaused()) {
				                                resumed = true;
				                                break;
				                            }
				                        } while (!lis.isStopped());
				                        if (!resumed) {
				                            throw new IOException("Shredding aborted.");
				                        }
				                    }
		                        }
		                    }
		                }
	                } finally {
	                	// fos is still null when opening failed. The resulting exception is caught
	                	// and ignored here, so the opening error is the one reported.
	                	try {
	                		fos.close();
	                	} catch (ThreadDeath tdd) {
		                	throw tdd;
		                } catch (Throwable t) { }
	                }
                } catch (FileNotFoundException fnfe) {
		        	// A file that cannot be opened is rethrown unchanged. Every other failure is
		        	// wrapped with the path and the 1-based pass number.
		        	throw fnfe;
		        } catch (ThreadDeath tdd) {
		        	throw tdd;
		        } catch (Throwable t) {
		            throw new IOException("Electronic shredding failed for '" + file.getCanonicalPath() + "'. Failed during iteration #" + String.valueOf(i+1) + ": " + t.getMessage(), t);
		        }
            }
            // The file is deleted once, after all passes. Only a thrown exception is reported
            // here.
            try {
	            //Delete file
	            file.delete();
            } catch (ThreadDeath tdd) {
	        	throw tdd;
	        } catch (Throwable t) {
	            throw new IOException("Electronic shredding performed on '" + file.getCanonicalPath() + "', but the file failed to delete from the file system: " + t.getMessage(), t);
            }
        }
        return count;
    }

    
    /**
     * Deletes a file.
     * @param fileName  The name of the file to delete
     * @param recursive Determines if all sub-directories and files
     *      under the parent file should be deleted.
     * @throws SecurityException
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void delete(String fileName, boolean recursive)
        throws SecurityException, NullPointerException,
            IOException, FileNotFoundException
    {
    	delete(fileName,recursive,true);
    }

    
    /**
     * Deletes a file.
     * @param fileName  The name of the file to delete
     * @param recursive Determines if all sub-directories and files
     *      under the parent file should be deleted.
     * @param deleteOnExit  Whether to delete the file when the JVM
     * 					shuts down
     * @throws SecurityException
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void delete(String fileName, boolean recursive, boolean deleteOnExit)
        throws SecurityException, NullPointerException,
            IOException, FileNotFoundException
    {
    	delete(new File(fileName),recursive,deleteOnExit);
    }
    
    /**
     * Strips periods from the end of a parent path, looking past trailing separators: "data/out."
     * becomes "data/out", "data/out.." becomes "data/out", and "data/out.\" becomes "data/out\".
     * Scanning stops at the first character that is neither a separator nor a period, so inner
     * periods stay. null (a file named without a folder) is returned as ".". Index 0 is never
     * examined, and strings of length 0 or 1 come back trimmed but otherwise unchanged.
     */
    private static String makeSafeParent(String parent) {
    	//Strip periods from the end of the parent directory
    	if (parent != null) {
    		parent = parent.trim();
    		if (parent.length() > 1) {
    			for (int i3=parent.length()-1; i3>0; i3--) {
    				if (parent.charAt(i3) == '/' || parent.charAt(i3) == '\\') {
    					//Ignore
    				} else if (parent.charAt(i3) == '.') {
    					//Chop string to exclude last period
    					if (i3 == (parent.length()-1)) {
    						parent = parent.substring(0,i3);
    					} else if ((i3+1) < parent.length()) {
    						parent = parent.substring(0,i3) + parent.substring(i3+1);
    					}
    				} else {
    					break;
    				}
    			}
    		}
    	}
    	// A file named without a folder is in the current folder.
    	if (parent == null) parent = ".";
    	return parent;
    }
    
    /**
     * Writes a set of byte values to a file.
     * @param file  The file to write the bytes to
     * @param bytes  The bytes to write to the file.
     * @param bytesOffset  The offset at which to begin writing bytes
     * @param length  The number of bytes to write
     * @throws IndexOutOfBoundsException
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File file, byte[] bytes, int bytesOffset, int length) 
        throws IndexOutOfBoundsException, NullPointerException, IOException 
    {
        File safeFile = file;
        // This applies the same parent clean-up as read and exists, so a file written here is
        // found again by those methods.
        String parent = makeSafeParent(file.getParent());
        safeFile = new File(parent + java.io.File.separator +
            file.getName());
        // Parents are created for the adjusted path, so the directory made on disk has no trailing
        // periods.
        FileUtility.createParentDirectories(safeFile);
        FileOutputStream out = null;
        BufferedOutputStream bufout = null;
        try
        {
            try
            {
                // FileOutputStream truncates an existing file before writing.
                out = new FileOutputStream(safeFile);
            }
            catch (IOException ex)
            {
                String msg = ex.getMessage();
                // An "access is denied" message is treated as a hidden file. The open is retried
                // once with the hidden attribute cleared, and the attribute is then set again. Any
                // other open failure is thrown as is.
                if ((msg != null) && (msg.toLowerCase().indexOf(
                    "access is denied") >= 0))
                {
                    //Remove the hidden attribute, open the file and hide it again
                    setHiddenAttribute(file.getCanonicalPath(),false);
                    out = new FileOutputStream(safeFile);
                    setHiddenAttribute(file.getCanonicalPath(),true);
                }
                else
                {
                    throw ex;
                }
            }
            bufout = new BufferedOutputStream(out);
            bufout.write(bytes,bytesOffset,length);
            // verifyFileWrite only checks that the file exists. It runs before the buffered bytes
            // are flushed, so it tells nothing about size or content.
            verifyFileWrite(safeFile);
        }
        finally
        {
            if (bufout != null)
            {
                // A failed flush reaches the caller, while close failures are dropped.
                try
                {
                    bufout.flush();
                }
                finally
                {
                    try
                    {
                        bufout.close();
                    }
                    catch (ThreadDeath tdd) { throw tdd; } catch (Exception e) { }
                }
            }
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (ThreadDeath tdd) { throw tdd; } catch (Exception e) { }
        }
    }
        
    /**
     * Writes a set of byte values to a file at a specific offset
     * in the given file.
     * @param file  The file to write the bytes to
     * @param fileOffset  The file offset at which to write the bytes
     * @param bytes  The bytes to write
     * @param length  The number of bytes to write
     * @throws IndexOutOfBoundsException
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final void write(File file, int fileOffset,
        byte[] bytes, int length) throws IndexOutOfBoundsException,
            NullPointerException, IOException, FileNotFoundException 
    {
        FileUtility.createParentDirectories(file);
        // "rw" keeps the existing content: only length bytes at fileOffset are replaced. No parent
        // clean-up is applied here, unlike write(File, byte[], int, int).
        RandomAccessFile raFile = new RandomAccessFile(file, "rw");
        try
        {
            // Seeking past the end is allowed, and the file grows when the write happens. Offset
            // 100 with 8 bytes on a 10-byte file gives a 108-byte file.
            raFile.seek(fileOffset);
            raFile.write(bytes, 0, length);
            verifyFileWrite(file);
        }
        finally
        {
            try
            {
                raFile.close();
            }
            catch (ThreadDeath tdd) { throw tdd; } catch (Exception e) { }
        }
    }
    
    public static final File safeWrite(File file, byte[] bytes)
        throws IOException {
    	return safeWrite(file,bytes,true);
    }
    
    /**
     * Safely writes a new file, ensuring that all possibilities
     * for restoring data are covered in case of a severe error
     * or system crash during the write operation.
     * 
     * @param file  The full path to the file to set or reset.
     * @param bytes  The bytes to set in the file.
     */
    public static final File safeWrite(File file, byte[] bytes, boolean forceOverwrite)
        throws IOException
    {
        // The new content goes first to "<canonical path>.estmp" beside the target. The existing
        // file is not touched until a complete copy of the new data is on disk, so if this write
        // throws, nothing else has changed yet.
        String tf = file.getCanonicalPath() + ".estmp";
        File ntf = new File(tf);
        
        write(ntf,bytes);
        
        // oldf stays null when the target did not exist, and the rollback and final cleanup below
        // check for that. When deletes are disabled, every delete call in this method returns
        // without acting, so .estmp and .esold files can be left beside the target.
        File oldf = null;
        if (file.exists())
        {
            // The current file is kept as "<canonical path>.esold" until the new file has taken
            // its place. It is what the rollback below moves back, and it is deleted only after
            // the final move succeeds.
            oldf = new File(file.getCanonicalPath() + ".esold");
            // With forceOverwrite, a leftover .esold from an earlier run is removed first so the
            // rename below has a free target. Any failure here is ignored. Without forceOverwrite,
            // the leftover stays and the move below meets it as is.
            if (forceOverwrite && oldf.exists() && oldf.isFile())
            {
            	try {
            		// delete(File) passes deleteOnExit as true. It therefore also registers the
            		// file for removal at JVM exit, and it does not throw when the file is still
            		// present afterwards.
            		delete(oldf);
            	} catch (ThreadDeath tdd) {
            		throw tdd;
            	} catch (Throwable t) {
            		//Ignore for now
            	}
            }
            
            try
            {
                // If the old file cannot be set aside, the write is abandoned: the temp file is
                // removed and the target keeps its previous content.
                move(file,oldf);
            }
            catch (ThreadDeath tdd)
            {
        		try {
    				delete(ntf);
    			} catch (Throwable t) {
    			}
            	throw tdd;
            }
            catch (Throwable t)
            {
                try
                {
                    delete(ntf);
                }
                catch (Throwable t2) { }
                throw new IOException("The old file '" + file.getCanonicalPath() + "' could not be renamed " +
                        "to '" + oldf.getCanonicalPath() + "' in order to perform a safe write: " + 
                        t.getMessage(), t);
            }
        }
        // After the rename the target normally no longer exists. This step only acts when it is
        // still there, clearing the way for the move of the new file.
        if (forceOverwrite && file.exists() && file.isFile())
        {
        	try {
        		delete(file);
        	} catch (ThreadDeath tdd) {
        		throw tdd;
        	} catch (Throwable t) {
        		//Ignore for now
        	}
        }
        
        try
        {
            // This move is the commit point. Until it succeeds, the previous content survives as
            // .esold, or as the target itself when there was nothing to set aside.
            move(ntf,file);
        }
        catch (ThreadDeath tdd)
        {
            try
            {
                delete(ntf);
            }
            catch (Throwable t2) { }
            if (oldf != null)
            {
                //Rollback the old file
                move(oldf,file);
            }
            throw tdd;
        }
        catch (Throwable t)
        {
            try
            {
                delete(ntf);
            }
            catch (Throwable t2) { }
            // The set-aside file is moved back under the original name. If that also fails, the
            // error names both files so the old content can still be found in .esold.
            if (oldf != null)
            {
                //Rollback the old file
                try
                {
                    move(oldf,file);
                }
                catch (Throwable t3)
                {
                    throw new IOException("The new file '" + ntf.getCanonicalPath() + "' could not be renamed " +
                        "to '" + file.getCanonicalPath() + "' in order to perform a safe write.  " + 
                        "The old file '" + oldf.getCanonicalPath() + "' could also not be rolled back to '" + 
                        file.getCanonicalPath() + "': " + t3.getMessage(), t3);
                }
            }
            throw new IOException("The new file '" + ntf.getCanonicalPath() + "' could not be renamed " +
                "to '" + file.getCanonicalPath() + "' in order to perform a safe write.  " + 
                "Removed the new file and rolled back the old file: " + 
                t.getMessage(), t);
        }
        // This is reached only after the new file is in place, so removing .esold now discards
        // nothing the caller asked to keep. A failure is still reported, with both paths, as an
        // IOException.
        if (oldf != null)
        {
            try
            {
                delete(oldf);
            }
            catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t)
            {
                throw new IOException("The new file was written to '" + ntf.getCanonicalPath() + "'," + 
                    " but the old renamed file '" + oldf.getCanonicalPath() + "' could not be deleted." + 
                    ": " + t.getMessage(), t);
            }
        }
        return file;
    }
    
    public static final File safeWrite(File file, InputStream bytes)
        throws IOException {
    	return safeWrite(file,bytes,true);
    }
    
    /**
     * Safely writes a new file, ensuring that all possibilities
     * for restoring data are covered in case of a severe error
     * or system crash during the write operation.
     * 
     * @param file  The full path to the file to set or reset.
     * @param bytes  The bytes to set in the file.
     */
    public static final File safeWrite(File file, InputStream bytes, boolean forceOverwrite)
        throws IOException
    {
        String tf = file.getCanonicalPath() + ".estmp";
        File ntf = new File(tf);
        
        // The stream is read to the end and closed by this write, so the caller cannot read it
        // again.
        write(ntf,bytes);
        
        File oldf = null;
        if (file.exists())
        {
            oldf = new File(file.getCanonicalPath() + ".esold");
            if (forceOverwrite && oldf.exists() && oldf.isFile())
            {
            	try {
            		// Unlike the byte-array overload, this passes deleteOnExit as false. A delete
            		// that leaves the file behind therefore raises an IOException, which is logged
            		// here and not rethrown.
            		delete(oldf,false,false);
            	} catch (ThreadDeath tdd) {
            		throw tdd;
            	} catch (Throwable t) {
            		//Ignore for now
            		Engine.log("Warning: Could not delete '" + oldf.getCanonicalPath() + "' in " + 
            				"order to move/replace with '" + file.getCanonicalPath() + "': " + t.getMessage());
            	}
            }
            
            try
            {
                move(file,oldf);
            }
            catch (ThreadDeath tdd)
            {
        		try {
    				delete(ntf);
    			} catch (Throwable t) {
    			}
            	throw tdd;
            }
            catch (Throwable t)
            {
                try
                {
                    delete(ntf);
                }
                catch (Throwable t2) { }
                throw new IOException("The old file '" + file.getCanonicalPath() + "' could not be renamed " +
                        "to '" + oldf.getCanonicalPath() + "' in order to perform a safe write: " + 
                        t.getMessage(), t);
            }
        }
        if (forceOverwrite && file.exists() && file.isFile())
        {
        	try {
        		// deleteOnExit is false here too, so a target that cannot be removed is logged as
        		// a warning and the move below is still attempted.
        		delete(file,false,false);
        	} catch (ThreadDeath tdd) {
        		throw tdd;
        	} catch (Throwable t) {
        		//Ignore for now
        		Engine.log("Warning: Could not delete '" + file.getCanonicalPath() + "' in " + 
        				"order to move/replace with '" + ntf.getCanonicalPath() + "': " + t.getMessage());
        	}
        }
        
        try
        {
            move(ntf,file);
        }
        catch (ThreadDeath tdd)
        {
            try
            {
                delete(ntf);
            }
            catch (Throwable t2) { }
            if (oldf != null)
            {
                //Rollback the old file
                move(oldf,file);
            }
            throw tdd;
        }
        catch (Throwable t)
        {
            try
            {
                delete(ntf);
            }
            catch (Throwable t2) { }
            if (oldf != null)
            {
                //Rollback the old file
                try
                {
                    move(oldf,file);
                }
                catch (Throwable t3)
                {
                    throw new IOException("The new file '" + ntf.getCanonicalPath() + "' could not be renamed " +
                        "to '" + file.getCanonicalPath() + "' in order to perform a safe write.  " + 
                        "The old file '" + oldf.getCanonicalPath() + "' could also not be rolled back to '" + 
                        file.getCanonicalPath() + "': " + t3.getMessage(), t3);
                }
            }
            throw new IOException("The new file '" + ntf.getCanonicalPath() + "' could not be renamed " +
                "to '" + file.getCanonicalPath() + "' in order to perform a safe write.  " + 
                "Removed the new file and rolled back the old file: " + 
                t.getMessage(), t);
        }
        if (oldf != null)
        {
            try
            {
                delete(oldf);
            }
            catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t)
            {
                throw new IOException("The new file was written to '" + ntf.getCanonicalPath() + "'," + 
                    " but the old renamed file '" + oldf.getCanonicalPath() + "' could not be deleted." + 
                    ": " + t.getMessage(), t);
            }
        }
        return file;
    }

    /**
     * Writes a set of byte values to a file.
     * @param file  The file to write the bytes to
     * @param bytes  The bytes to write to the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File file, byte[] bytes) 
        throws NullPointerException, IOException 
    {
        write(file, bytes, 0, bytes.length);
    }

    /**
     * Writes a set of byte values to a file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param bytes  The bytes to write to the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, byte[] bytes) 
        throws NullPointerException, IOException 
    {
        write(new File(fileName), bytes);
    }
    
    /**
     * Writes a set of bytes from an input stream to a file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param inputStream  The bytes to write to the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, InputStream inputStream) 
        throws NullPointerException, IOException 
    {
        write(fileName, inputStream, new IntValue(0));
    }
    
    /**
     * Writes a set of bytes from an input stream to a file.
     * The IntValue allows you to get the total size that was
     * written.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param inputStream  The bytes to write to the file.
     * @param totalSize The value of total bytes is reflected/modified through
     * 		this IntValue object.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, InputStream inputStream, 
    		IntValue totalSize) 
        throws NullPointerException, IOException 
    {
        write(new File(fileName), inputStream, totalSize);
    }
    
    /**
     * Writes a set of bytes from an input stream to a file.
     * @param file  The file to write the bytes to
     * @param inputStream  The bytes to write to the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File file, InputStream inputStream) 
        throws NullPointerException, IOException 
    {
        write(file, inputStream, new IntValue(0));
    }
    
    /**
     * Writes a set of bytes from an input stream to a file.
     * The IntValue allows you to get the total size that was
     * written.
     * @param file  The file to write the bytes to
     * @param inputStream  The bytes to write to the file.
     * @param totalSize The value of total bytes is reflected/modified through
     * 		this IntValue object.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File file, InputStream inputStream,
    		IntValue totalSize)
        throws NullPointerException, IOException
    {
        FileUtility.createParentDirectories(file);
        FileOutputStream out = null;
        BufferedOutputStream bufout = null;
        try
        {
            out = new FileOutputStream(file);
            bufout = new BufferedOutputStream(out);
            int read = 0;
            // Copies in 1 MB chunks. The BufferedOutputStream around the file adds its own buffer.
            long size = 1024*1024;
            byte[] buffer = new byte[(int)size];

            // read blocks until at least one byte is available or returns -1, so with a 1 MB
            // buffer the loop ends only at end of stream.
            while ((read = inputStream.read(buffer,0,buffer.length)) > 0) {
                if (read > 0) {
                	// totalSize is added to, not reset. A caller that passes a non-zero IntValue
                	// gets its starting value plus the bytes copied.
                	totalSize.setValue(totalSize.getValue() + read);
                	bufout.write(buffer, 0, read);
                }
            }
            // The input stream is closed here even though the caller opened it.
            inputStream.close(); //Just to be sure
            verifyFileWrite(file);
        }
        finally
        {
            if (bufout != null)
            {
                try
                {
                    bufout.flush();
                }
                finally
                {
                    try
                    {
                        bufout.close();
                    }
                    catch (ThreadDeath tdd) { throw tdd; } catch (Exception e) { }
                }
            }
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (ThreadDeath tdd) { throw tdd; } catch (Exception e)
            {
                // Close failures on the file stream are logged as warnings rather than thrown.
                Engine.log("Warning: " + e.getMessage());
            }
        }
    }


    /**
     * Writes a set of byte values to a file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param bytes  The bytes to write to the file.
     * @param append  Whether to append to the end of the file
     *      instead of overwriting it.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, byte[] bytes,
        boolean append) throws NullPointerException, IOException 
    {
        write(new File(fileName), bytes, append);
    }
    
    public static final void write(File file, byte[] bytes,
            boolean append) throws NullPointerException, IOException
        {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Append is done by reading the whole file and rewriting it with the new bytes
                // after the old ones. Memory holds both at once, and the file is fully rewritten.
                // read(file) refuses files over Integer.MAX_VALUE bytes.
                if (append && file.exists())
                {
                    byte[] bytesFromFile = read(file);
                    baos.write(bytesFromFile);
                }
                baos.write(bytes);

                write(file, baos.toByteArray());
    }

    /**
     * Writes a set of bytes to a file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param inputStream   The stream of bytes
     * @param append  Whether to append to the end of the file
     *      instead of overwriting it.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, InputStream inputStream,
            boolean append) throws NullPointerException, IOException
        {
            write(new File(fileName), inputStream, append);
    }
    
    public static final void write(File file, InputStream inputStream,
            boolean append) throws NullPointerException, IOException
        {
                if (!append)
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    try
                    {
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        ArrayUtility.copyInputStream(inputStream,bos);
                    }
                    finally
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t) { }
                    }
                }
                else
                {
                    // For append, the stream is read fully into memory first.
                    write(file, ArrayUtility.inputStreamToByteArray(inputStream), append);
                }
    }
    
        
    /**
     * Writes a set of byte values to a file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param bytes  The bytes to write to the file.
     * @param byteOffset  The starting position of the bytes
     *      to write.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, byte[] bytes, int byteOffset) 
        throws NullPointerException, IOException 
    {
        // Writes the tail of the array, starting at byteOffset, to the start of the file. Ten
        // bytes with offset 4 write 6 bytes, indices 4 to 9.
        write(new File(fileName), bytes, byteOffset, (bytes.length - byteOffset));
    }
    
    /**
     * Writes a set of byte values to a file at a specific offset
     * in the given file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param fileOffset  The file offset at which to write the bytes
     * @param bytes  The bytes to write
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, int fileOffset, byte[] bytes) 
        throws NullPointerException, IOException 
    {
        write(new File(fileName), fileOffset, bytes, bytes.length);
    }
    
    /**
     * Writes a set of bytes from an input stream to a file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param inputStream  The bytes to write to the file.
     * @param streamOffset  The offset from which writing 
     *      starts from the input stream.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, InputStream inputStream,
        int streamOffset) throws NullPointerException, IOException 
    {
        write(new File(fileName), inputStream, streamOffset);
    }
    
    /**
     * Writes a set of bytes from an input stream to a file at a specific offset
     * in the given file.
     * @param fileName  The name of the file to write the
     *      bytes to
     * @param fileOffset  The file offset at which to write the bytes
     * @param inputStream  The bytes to write
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, int fileOffset, InputStream inputStream) 
        throws NullPointerException, IOException 
    {
        write(new File(fileName), fileOffset, inputStream);
    }
    
    /**
     * Writes a set of byte values to a file.
     * @param file  The file to write the bytes to
     * @param inputStream  The bytes to write to the file.
     * @param streamOffset  The offset at which to begin writing bytes
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File file, InputStream inputStream, 
        int streamOffset) 
        throws NullPointerException, IOException 
    {
        byte[] bytes = ArrayUtility.inputStreamToByteArray(inputStream);
        // The stream is read completely, and then its first streamOffset bytes are skipped. The
        // offset is not a file position.
        write(file, bytes, streamOffset, (bytes.length - streamOffset));
    }
    
    /**
     * Writes a set of byte values to a file at a specific offset
     * in the given file.
     * @param file  The file to write the bytes to
     * @param fileOffset  The file offset at which to write the bytes
     * @param inputStream  The bytes to write
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File file, int fileOffset, InputStream inputStream)
        throws NullPointerException, IOException
    {
    	byte[] bytes = ArrayUtility.inputStreamToByteArray(inputStream);
        write(file, fileOffset, bytes, bytes.length);
    }
    
    /**
     * Reads a set of bytes from a file.
     * @param file  The file to read the byte values.
     * @param byteBuffer  The set of bytes that receive the file's bytes.
     *      The file's bytes will be read in starting at the beginning
     *      of the byteBuffer.
     * @return  The bytes read from the file - same as byteBuffer
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] read(File file, byte[] byteBuffer)
        throws NullPointerException, IOException, FileNotFoundException 
    {
    	return read(file,byteBuffer,0);
    }
    
    /**
     * Fills byteBuffer from index 0 and returns the same array. The count read is not returned,
     * and slots past the end of the file keep their previous contents. A maxBytesToRead of 0 or
     * less means no limit beyond the buffer size.
     */
    public static final byte[] read(File file, byte[] byteBuffer, long maxBytesToRead)
            throws NullPointerException, IOException, FileNotFoundException 
    {
        //Do safety check for parent directory
        File safeFile = file;
        String parent = makeSafeParent(file.getParent());
        safeFile = new File(parent + java.io.File.separator +
            file.getName());
        if (!safeFile.exists())
        {
            throw new FileNotFoundException("Could not find file '" + 
                safeFile.getPath() + "' to read.");
        }

        long length = safeFile.length();
        if (byteBuffer.length < length)
        {
            length = byteBuffer.length;
        }
        if (maxBytesToRead > 0 && maxBytesToRead < length) {
        	length = maxBytesToRead;
        }
        FileInputStream in = null;
        BufferedInputStream bufin = null;

        try
        {
            in = new FileInputStream(safeFile);
            bufin = new BufferedInputStream(in);
            long bytesRead = 0;
            long availBytes = 0;
            int offset = 0;
            int read = 0;
            do {
                // Each request is at most 1 MB and is clipped both to maxBytesToRead and to the
                // room left in the buffer. With a 3 MB buffer and a 2,621,440-byte limit, the
                // requests are 1,048,576, 1,048,576 and 524,288, and then 0 ends the loop.
                read = 1024*1024;
                if (maxBytesToRead > 0) {
                	if ((bytesRead + read) > maxBytesToRead) {
                		read = (int)(maxBytesToRead - bytesRead);
                	}
                }
                if ((read + offset) > byteBuffer.length) { read = byteBuffer.length - offset; }
                if (read <= 0) { break; }
                availBytes = bufin.read(byteBuffer, offset, read);
                // -1 means end of file.
                if (availBytes < 0) { break; }
                if (availBytes > 0) {
                	offset += availBytes;
                    bytesRead += (long)availBytes;
                }
            } while ((maxBytesToRead <= 0 || bytesRead < maxBytesToRead) && availBytes != -1);
        }
        finally
        {
            if (bufin != null)
            {
                bufin.close();
            }
            if (in != null)
            {
                in.close();
            }
        }
        return byteBuffer;
    }
    
    /**
     * Reads a set of bytes from a file.
     * @param file  The file to read the byte values.
     * @param bufferSize  The size of the read buffer.
     * @param maxBytesToRead  The maximum number of bytes to read
     * 		(0 or less for no limit) when os is null.
     * @param os  Optional OutputStream to write all of the data
     * 		to - if null, the file is read into a new buffer of bufferSize bytes.
     * @return  The bytes read from the file.  If the OutputStream
     * 		is a ByteArrayOutputStream, its contents are returned;
     * 		otherwise the read buffer is returned.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] read(File file, int bufferSize,
    		long maxBytesToRead, OutputStream os)
            throws NullPointerException, IOException, FileNotFoundException
        {
        	// Without an output stream, this is a bounded read into a new array of bufferSize
        	// bytes.
        	if (os == null) {
        		return FileUtility.read(file, new byte[bufferSize], maxBytesToRead);
        	}

            if (!file.exists())
            {
                throw new FileNotFoundException("Could not find file '" + 
                    file.getPath() + "' to read.");
            }

            long length = file.length();
            // The chunk size is the smallest of bufferSize, the file length and a positive
            // maxBytesToRead. With an output stream the limit only shrinks the chunk, and the
            // whole file is still copied: a 10 MB file with a 64 KB limit is copied in 160 chunks.
            if (length > 0 && length < bufferSize)
            {
                bufferSize = (int)length;
            }
            if (maxBytesToRead > 0 && maxBytesToRead < bufferSize) {
            	bufferSize = (int)maxBytesToRead;
            }
            byte[] byteBuffer = new byte[bufferSize];
            if (byteBuffer.length < length)
            {
                length = byteBuffer.length;
            }
            if (maxBytesToRead > 0 && maxBytesToRead < length) {
            	length = maxBytesToRead;
            }
            FileInputStream in = null;
            BufferedInputStream bufin = null;
            BufferedOutputStream bos = null;
            // A caller's BufferedOutputStream is used directly and left open. Any other stream is
            // wrapped, and for non-byte-array streams the wrapper is closed at the end, which also
            // closes the caller's stream.
            if (os instanceof BufferedOutputStream) {
            	bos = (BufferedOutputStream)os;
            } else {
            	bos = new BufferedOutputStream(os);
            }

            try
            {
                in = new FileInputStream(file);
                bufin = new BufferedInputStream(in);
                int bytesRead = 0;
                while (true) {
                    bytesRead = bufin.read(byteBuffer, 0, bufferSize);
                    if (bytesRead < 0) {
                        // Flushing at end of file pushes the last buffered chunk into os before
                        // its contents are returned.
                        bos.flush();
                    	break;
                   	}
                   	if (bytesRead > 0) {
	                    if (debugging) {
	                    	TimerUtility.startTimer();
	                    }
	                    bos.write(byteBuffer,0,bytesRead);
	                    if (debugging) {
	                    	Engine.log("DEBUG INFO - Downloaded " + bytesRead + " bytes in " + String.valueOf(TimerUtility.stopTimer()) + " ms.");
	                    }
                   	}
                }
            }
            finally
            {
                if (bufin != null)
                {
                    bufin.close();
                }
                if (in != null)
                {
                    in.close();
                }
            }
            // A ByteArrayOutputStream yields everything copied. For any other stream, the returned
            // array holds only the last chunk read.
            if (os instanceof ByteArrayOutputStream) {
            	return ((ByteArrayOutputStream)os).toByteArray();
            } else {
            	if (!(os instanceof BufferedOutputStream)) {
            		bos.close();
            	}
            	return byteBuffer;
            }
    }
    
    /**
     * Reads a set of bytes from a file.
     * @param file  The file to read the byte values.
     * @return  The bytes read from the file.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] read(File file)
        throws NullPointerException, IOException
    {
        // 0 means no limit.
        return read(file,0);
    }
    
    public static final byte[] read(File file, long maxBytesToRead)
    	throws NullPointerException, IOException
	{
		// A missing file has length 0. The FileNotFoundException then comes from the buffer read.
		long length = file.length();
		// The whole file goes into one array, so sizes above Integer.MAX_VALUE are refused.
		if (length > (long)(Integer.MAX_VALUE)) {
			throw new IOException();
		}
		if (maxBytesToRead > 0 && maxBytesToRead < length) {
			length = maxBytesToRead;
		}
		// The buffer is sized from the length at this moment. If the file grows before the read,
		// the extra bytes are not read.
		byte[] bytes = new byte[(int)length];
		return read(file,bytes);
	}

    /**
     * Reads a set of bytes from a file.
     * @param fileName  The name of the file to read.
     * @return  The bytes read from the file.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] read(String fileName)
        throws NullPointerException, IOException
    {
        return read(new File(fileName));
    }
    
    /**
     * Reads a set of bytes from a file.
     * @param fileName  The name of the file to read.
     * @return  The bytes read from the file.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] read(String fileName, long maxBytesToRead)
        throws NullPointerException, IOException
    {
        return read(new File(fileName), maxBytesToRead);
    }
    
    /**
     * Reads a set of bytes from a file.
     * @param fileName  The name of the file to read
     *      bytes from
     * @param byteBuffer  The set of bytes that receive the
     *      bytes from the file.  The file's bytes will
     *      be read in starting at the beginning of
     *      the byteBuffer.
     * @return  The bytes read from the file.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] read(String fileName, 
        byte[] byteBuffer) throws NullPointerException, 
            IOException 
    {
        return read(new File(fileName),byteBuffer);
    }
    
    /**
     * Reads a set of bytes from a file.
     * @param fileName  The name of the file to read
     *      bytes from
     * @param byteBuffer  The set of bytes that receive the
     *      bytes from the file.  The file's bytes will
     *      be read in starting at the beginning of
     *      the byteBuffer.
     * @return  The bytes read from the file.
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] read(String fileName, 
        byte[] byteBuffer, long maxBytesToRead) throws NullPointerException, 
            IOException 
    {
        return read(new File(fileName), byteBuffer, maxBytesToRead);
    }
    
    /**
     * Reads an object from a file.
     * @param fileName  The name of the file to read.
     * @return  The object read from the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final Serializable readObject(String fileName)
        throws NullPointerException, IOException,
        ClassNotFoundException
    {
        return readObject(new File(fileName));
    }
    
    /**
     * Reads an object from a file.
     * @param f  The file to read.
     * @return  The object read from the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final Serializable readObject(File f)
        throws NullPointerException, IOException,
        ClassNotFoundException
    {
        return SerialUtility.deserialize(read(f));
    }

    /**
     * Copies a file from one file name to another file name.
     * @param sourceFileName  The source file name to copy.
     * @param destFileName  The destination file name to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long copy(String sourceFileName, String destFileName) 
        throws NullPointerException, IOException
    {
        return FileCopier.copy(sourceFileName, destFileName);
    }

    /**
     * Copies a file from one file name to another file name.
     * @param sourceFileName  The source file name to copy.
     * @param destFile  The destination file to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long copy(String sourceFileName, File destFile) 
        throws NullPointerException, IOException
    {
        return FileCopier.copy(sourceFileName, destFile);
    }

    /**
     * Copies a directory and its subdirectories to another location.
     * The lastModified settings of files are not preserved.
     * @param sourceDirectory  The source directory to copy.
     * @param destination  The destination directory to copy to.
     * @throws IOException
     */
    public static final void copyDirectory(File sourceDirectory, String destination)
        throws IOException
    {
        HashMap map = new HashMap();
        copyDirectory(sourceDirectory,destination,map);
    }
    
    /**
     * Copies a directory to another location.
     * @param sourceDirectory  The source directory to copy.
     * @param destination  The destination directory to copy to.
     * @param includeSubdirectories  Whether to copy subdirectories.
     * @param preserveChangeDate  Whether to keep the lastModified settings of files.
     * @throws IOException
     */
    public static final void copyDirectory(File sourceDirectory, String destination,
            boolean includeSubdirectories, boolean preserveChangeDate)
        throws IOException
    {
        HashMap map = new HashMap();
        copyDirectory(sourceDirectory,destination,map,includeSubdirectories,preserveChangeDate);
    }
    
    public static final int copyDirectoryReturnCount(File sourceDirectory, String destination,
            boolean includeSubdirectories, boolean preserveChangeDate)
        throws IOException {
    	HashMap map = new HashMap();
        return copyDirectoryReturnCount(sourceDirectory,destination,map,includeSubdirectories,preserveChangeDate,0);
    }
    
    /**
     * change is the running count of files copied. It is passed through the recursion, so the top
     * call returns the total for the whole tree.
     */
    private static final int copyDirectoryReturnCount(File sourceDirectory, String destination, HashMap alreadyBackedUp, boolean includeSubdirectories, boolean preserveChangeDate, int change)
    throws IOException
	{
		if (sourceDirectory == null || destination == null) {
	    	throw new IOException("A valid source and destination must be supplied.");
	    }
	
	    // A source that is not a directory is ignored without error, and the count comes back
	    // unchanged.
	    if (sourceDirectory.isDirectory())
	    {
	        // Entries are destination directories, while the lookup uses the source. A source that
	        // this run created earlier as a destination is therefore skipped instead of being
	        // copied into itself. File equality compares path strings, so only identically spelled
	        // paths match.
	        Object check = alreadyBackedUp.get(sourceDirectory);
	        if (check != null)
	        {
	            return change; //SHORT CIRCUIT - Already backed up
	        }
	        //Create directory
	        FileUtility.createDirectory(destination);
	        File thisDirectory = new File(destination);
	        alreadyBackedUp.put(thisDirectory,thisDirectory);
	        
	        File[] children = sourceDirectory.listFiles();
	        if (children != null)
	        {
	            for (int i=0; i<children.length; i++)
	            {
	                if (!children[i].isDirectory())
	                {
	                    String fileName = children[i].getName();
	                    String destPath = destination + File.separator + fileName;
	                    File outFile = new File(destPath);
	                    
	                    //Write file
	                    FileUtility.copy(children[i], outFile);
	                    // Counted after each file copy; directories add nothing.
	                    change++;
	                    
	                    if (preserveChangeDate) {
	                    	// The date is set after the copy, since writing the copy gives it a
	                    	// new modification time.
	                    	outFile.setLastModified(children[i].lastModified());
	                    }
	                }
	                else
	                {
	                    File parentDir = children[i].getParentFile();
	                    int offset = 0;
	                    if (parentDir != null)
	                    {
	                        String parentPath = parentDir.getCanonicalPath();
	                        offset = parentPath.length();
	                    }
	                    // The child's name is found by cutting the canonical parent path off its
	                    // canonical path, which leaves a leading separator. "/data/src/img" minus
	                    // "/data/src" gives "/img", and java.io.File collapses the doubled
	                    // separator in the result.
	                    String relPath = children[i].getCanonicalPath();
	                    relPath = relPath.substring(offset);
	                    String newDest = destination + File.separator + relPath;
	                    if (includeSubdirectories) {
	                    	// Without includeSubdirectories the subdirectory is skipped entirely.
	                    	change = copyDirectoryReturnCount(children[i], newDest, alreadyBackedUp, includeSubdirectories, preserveChangeDate, change);
	                    }
	                }
	            }
	        }
	    }
	    
	    return change;
    }

    private static final void copyDirectory(File sourceDirectory, String destination,
    	HashMap map)
        throws IOException
    {
    	// The default copies subdirectories and does not keep modification dates.
    	copyDirectory(sourceDirectory, destination, map, true, false);
    }
    
    private static final void copyDirectory(File sourceDirectory, String destination, HashMap alreadyBackedUp, boolean includeSubdirectories, boolean preserveChangeDate)
        throws IOException
    {
        if (sourceDirectory == null || destination == null)
        {
            throw new IOException("A valid source and destination must be supplied.");
        }
        
        // A source that is not a directory is ignored without error.
        if (sourceDirectory.isDirectory())
        {
            // Same guard as in copyDirectoryReturnCount: the map holds destinations and is checked
            // with the source.
            Object check = alreadyBackedUp.get(sourceDirectory);
            if (check != null)
            {
                return; //SHORT CIRCUIT - Already backed up
            }
            //Create directory
            FileUtility.createDirectory(destination);
            File thisDirectory = new File(destination);
            alreadyBackedUp.put(thisDirectory,thisDirectory);
            
            File[] children = sourceDirectory.listFiles();
            if (children != null)
            {
                for (int i=0; i<children.length; i++)
                {
                    if (!children[i].isDirectory())
                    {
                        String fileName = children[i].getName();
                        String destPath = destination + File.separator + fileName;
                        File outFile = new File(destPath);
                        
                        //Write file
                        FileUtility.copy(children[i], outFile);
                        
                        if (preserveChangeDate) {
                        	outFile.setLastModified(children[i].lastModified());
                        }
                    }
                    else
                    {
                        File parentDir = children[i].getParentFile();
                        int offset = 0;
                        if (parentDir != null)
                        {
                            String parentPath = parentDir.getCanonicalPath();
                            offset = parentPath.length();
                        }
                        String relPath = children[i].getCanonicalPath();
                        relPath = relPath.substring(offset);
                        String newDest = destination + File.separator + relPath;
                        if (includeSubdirectories) {
                        	copyDirectory(children[i], newDest, alreadyBackedUp, includeSubdirectories, preserveChangeDate);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Copies a file from one file name to another file name.
     * @param sourceFile  The source file name to copy.
     * @param destFileName  The destination file name to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long copy(File sourceFile, String destFileName) 
        throws NullPointerException, IOException
    {
        return FileCopier.copy(sourceFile, destFileName);
    }

    /**
     * Copies a file from one file name to another file name.
     * @param sourceFile  The source file to copy.
     * @param destFile  The destination file to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long copy(File sourceFile, File destFile) 
        throws NullPointerException, IOException
    {
        return FileCopier.copy(sourceFile, destFile);
    }

    /**
     * Saves an object to a file.
     * @param fileName  The name of the file to save the object to.
     * @param object  The object to save to the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, Serializable object) 
        throws NullPointerException, IOException 
    {
        write(fileName, object, false);
    }
    
    /**
     * Saves an object to a file.
     * @param f  The file to save the object to.
     * @param object  The object to save to the file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File f, Serializable object) 
        throws NullPointerException, IOException 
    {
        write(f, object, false);
    }
    
    /**
     * Saves an object to a file.
     * @param fileName  The name of the file to save the object to.
     * @param object  The object to save to the file.
     * @param append  Whether to append to the end of the file
     *      instead of overwriting it.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(String fileName, Serializable object, 
        boolean append) throws NullPointerException, IOException 
    {
        write(new File(fileName), object, append);
    }
    
    /**
     * Saves an object to a file.
     * @param f  The file to save the object to.
     * @param object  The object to save to the file.
     * @param append  Whether to append to the end of the file
     *      instead of overwriting it.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void write(File f, Serializable object, 
        boolean append) throws NullPointerException, IOException 
    {
        write(f, SerialUtility.serialize(object), append);
    }
    
    /**
     * Verifies the file write operation.
     * @param f  The file written to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final void verifyFileWrite(File f)
        throws NullPointerException, IOException {
        // Checks existence only, not size or content.
        if (!f.exists()) {
            throw new IOException("Error writing to file: " + f.getPath() + 
                ". Check to make sure the path is valid.");
        }
    }
    
    /**
     * Moves a file from one file name to another file name.
     * @param sourceFileName  The source file name to copy.
     * @param destFileName  The destination file name to copy to.
     * @param numDeleteTries  The number of times to try to delete the 
     *      source file.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long move(String sourceFileName, String destFileName,
        int numDeleteTries) 
        throws NullPointerException, IOException 
    {
        return FileCopier.move(sourceFileName, destFileName, numDeleteTries);
    }
    
    /**
     * Moves a file from one file name to another file name.
     * @param sourceFileName  The source file name to copy.
     * @param destFileName  The destination file name to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long move(String sourceFileName, String destFileName)
        throws NullPointerException, IOException 
    {
        return FileCopier.move(sourceFileName, destFileName);
    }

    /**
     * Moves a file from one file name to another file name.
     * @param sourceFileName  The source file name to copy.
     * @param destFile  The destination file to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long move(String sourceFileName, File destFile)
        throws NullPointerException, IOException 
    {
        return FileCopier.move(sourceFileName, destFile);
    }

    /**
     * Moves a file from one file name to another file name.
     * @param sourceFileName  The source file to copy.
     * @param destFileName  The destination file name to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long move(File sourceFileName, String destFileName)
        throws NullPointerException, IOException 
    {
        return FileCopier.move(sourceFileName, destFileName);
    }

    /**
     * Moves a file from one file name to another file name.
     * @param sourceFileName  The source file to copy.
     * @param destFile  The destination file to copy to.
     * @throws NullPointerException
     * @throws IOException
     */
    public static final long move(File sourceFileName, File destFile)
        throws NullPointerException, IOException 
    {
        return FileCopier.move(sourceFileName, destFile);
    }

    /**
     * Moves a file or folder; an existing destination is deleted first when overwrite is true
     * (and the source exists).
     * @param sourceFileName  The source file to move.
     * @param destFile  The destination file to move to.
     * @param overwrite  Whether an existing destination may be replaced.
     * @throws IOException if the destination exists and overwrite is false, or the move fails
     */
    public static final long move(File sourceFileName, File destFile, boolean overwrite)
        throws NullPointerException, IOException 
    {
        if (!overwrite && destFile.exists()) {
            throw new IOException("The destination '" + destFile.getCanonicalPath() + "' already exists.");
        }
        if (overwrite && destFile.exists() && sourceFileName.exists()) {
            delete(destFile);
        }
        return FileCopier.move(sourceFileName, destFile);
    }

    /**
     * Reads a set of bytes from a file, setting the length
     * to be all that is available.  If the number of bytes
     * to read is larger than the number of bytes available,
     * the extra values are not set to -1 or any other value.
     * @param file  The file to read the byte values.
     * @return  The bytes read from the file.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static final byte[] readFillBuffer(File file, byte[] byteBuffer)
        throws IOException, FileNotFoundException 
    {
        if (!file.exists())
        {
            throw new FileNotFoundException("Could not find file: " + 
                file.getPath());
        }

        long length = file.length();
        if (length > byteBuffer.length)
        {
            length = byteBuffer.length;
        }
 
        FileInputStream in = null;
        BufferedInputStream bufin = null;

        try
        {
            in = new FileInputStream(file);
            bufin = new BufferedInputStream(in);
            // A single read call is made. InputStream.read may return fewer bytes than requested
            // and the count is not kept, so unfilled slots keep their earlier values.
            bufin.read(byteBuffer, 0, (int)length);
        }
        finally
        {
            if (bufin != null)
            {
                bufin.close();
            }
            if (in != null)
            {
                in.close();
            }
        }
        return byteBuffer;
    }
    
    /**
     * Sets or resets the HIDDEN Windows file attribute if the
     * operating system is Windows.
     * 
     * @param fileName  The full path to the file to set or reset.
     * @throws java.io.IOException
     */
    public static void setHiddenAttribute(String fileName, boolean hide)
        throws IOException
    {
        String osName = System.getProperty("os.name");
        // Acts only when os.name starts with "windows", in any letter case. On other systems the
        // call does nothing.
        if (osName.toLowerCase().startsWith("windows"))
        {
            String program = "attrib.exe";
            String sign = "+";
            if (!hide)
            {
                sign = "-";
            }
            String[] relaunchParameters = new String[] {
                sign + "H",
                fileName
            };

            try
            {
                // Runs attrib.exe with "+H" or "-H" and the path. A failure is rethrown as a new
                // IOException carrying the message.
                ConsoleProcessExecutor.executeProgram(program, relaunchParameters);
            }
            catch (Exception ex)
            {
                throw new IOException(ex.getMessage());
            }
        }
    }

    /**
     * The program that copies files other programs hold open, as the monitors and the sync engine
     * found it (null when there is none).
     */
    private static String openFileCopyAppPath = null;

    /**
     * Sets the program that copies files other programs hold open.
     * @param value  The path of the program, or null.
     */
    public static final void setOpenFileCopyAppPath(String value) {
        openFileCopyAppPath = value;
    }

    /**
     * Creates a directory, or the parent directories of a file.
     * @param file  The directory, or the file whose parent directories are created.
     * @param directory  true to create the directory itself with its parents; false to create
     *                   only its parent directories, as createDirectory(File) does (the sync
     *                   engine moves a file to that path next).
     * @throws IOException if the directory cannot be created
     */
    public static final void createDirectory(File file, boolean directory)
        throws NullPointerException, IOException, FileNotFoundException
    {
        if (!directory) {
            createDirectory(file);
        } else if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("The directory '" + file.getPath() + "' could not be created.");
        }
    }

    /**
     * Converts a full path to one whose directory and file names are safe according to the
     * operating system's rules; the separators stay.
     * @param val  The path to convert
     * @return  The safe path.
     */
    public static final String getSafeFullDirectoryName(String val) {
        return getSafeDirectoryName(val);
    }
}
