package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.FileUtility;
import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * A directory import engine writes the supplied files to the set
 * output directory (a destination folder).
 */
public class DirectoryImportEngine extends ImportEngine
{
    /**
     * Creates an engine with no configuration loaded; the property accessors below depend on
     * getProperties() returning a DirectoryImportEngineInitializer.
     */
    public DirectoryImportEngine() { }

    /**
     * Instantiates a new <CODE>DirectoryImportEngine</CODE> with the supplied
     * configuration file.
     * @param propertiesFileName The configuration file used to initialize
     * the engine.
     * @throws InitializeException 
     */
    public DirectoryImportEngine(String propertiesFileName) throws InitializeException 
    { 
        super(propertiesFileName); 
    }

    /**
     * Instantiates a new <CODE>DirectoryImportEngine</CODE> with the supplied
     * initializer XML string.
     * @param engineName The name of the engine, this will become the name of
     * resulting configuration object.
     * @param xmlInitializerString The XML string that contains the 
     * <CODE>DirectoryImportEngineInitializer</CODE> that will be used to configure
     * this engine instance.
     * @see DirectoryImportEngineInitializer
     * @throws InitializeException 
     */
    public DirectoryImportEngine(String engineName, String xmlInitializerString) throws InitializeException
    {
        super(engineName, xmlInitializerString);
    }

    /**
     * Instantiates a new <CODE>DirectoryImportEngine</CODE> with the
     * supplied initializer.
     * @param engineName The name of the engine, this will become the name of
     * resulting configuration object.
     * @param initializer The configuration object used to configure
     * this engine instance.
     * @see DirectoryImportEngineInitializer
     * @throws InitializeException 
     */
    public DirectoryImportEngine(String engineName, DistributedEngineInitializer initializer) throws InitializeException
    {
        super(engineName, initializer);
    }

    /**
     * Gets the default initializer.  This is per this specific engine type.
     * @param engineName the name to associate with the default initializer.
     * @return a <CODE>DirectoryImportEngineInitializer</CODE> with the
     * engine name set.
     * @see DirectoryImportEngineInitializer
     * @exception InitializeException
     */
    protected EngineInitializer getDefaultEngineInitializer(
    	String engineName) throws InitializeException
    {
        // This default is what makes the casts in the property accessors hold; an initializer of
        // any other type would make them throw ClassCastException.
        DirectoryImportEngineInitializer initializer =
            new DirectoryImportEngineInitializer(engineName);
        return initializer;
    }

    /**
     * Callback to perform any specific initialization for this engine.
     * @exception InitializeException
     */
    protected void initializeCallback() throws InitializeException
    {
    }

    /**
     * Sets the output directory; this directory contains the final result
     * of the import operation.
     * @param value The directory.
     * @see #getOutputDirectory
     */
    public void setOutputDirectory(String value)
    {
        ((DirectoryImportEngineInitializer)this.getProperties()).setOutputDirectory(value);
    }

    /**
     * Gets the output directory; this directory contains the final result
     * of the import operation.
     * @return The directory.
     * @see #setOutputDirectory
     */
    public String getOutputDirectory()
    {
        // May be null; importFiles rejects a null output directory before doing any work.
        return ((DirectoryImportEngineInitializer)this.getProperties()).getOutputDirectory();
    }

    /**
     * Sets the prefix of what to automatically prepend to files that
     * are renamed; this is only used when AutoRenameFiles is true.  This
     * property is case-sensitive.
     * @param value The prefix.
     * @see #getAutoRenameFileNamePrefix
     * @see #setAutoRenameFiles
     */
    public void setAutoRenameFileNamePrefix(String value)
    {
        ((DirectoryImportEngineInitializer)this.getProperties()).setAutoRenameFileNamePrefix(value);
    }

    /**
     * Gets the prefix of what to automatically prepend to files that
     * are renamed; this is only used when AutoRenameFiles is true.  This
     * property is case-sensitive.
     * @return The prefix.
     * @see #setAutoRenameFileNamePrefix
     * @see #setAutoRenameFiles
     */
    public String getAutoRenameFileNamePrefix()
    {
        return ((DirectoryImportEngineInitializer)this.getProperties()).getAutoRenameFileNamePrefix();
    }

    /**
     * Sets the extension to use when determining if a file has been auto-
     * numbered.  The default extension is .dat.
     * @param value A period plus three characters short extension (.dat, for
     * example).
     * @see #getAutoRenameFileNameExtension
     */
    public void setAutoRenameFileNameExtension(String value)
    {
        ((DirectoryImportEngineInitializer)this.getProperties()).setAutoRenameFileNameExtension(value);
    }

    /**
     * Gets the extension to use when determining if a file has been auto-
     * numbered.  The default extension is .dat.
     * @return A period plus three characters short extension (.dat, for
     * example).
     * @see #setAutoRenameFileNameExtension
     */
    public String getAutoRenameFileNameExtension()
    {
        return ((DirectoryImportEngineInitializer)this.getProperties()).getAutoRenameFileNameExtension();
    }

    /**
     * Gets or sets whether the files should be moved (true) to the target
     * output directory.  False indicates the files should be copied.
     * @param value The move value.
     * @see #getMoveFiles
     */
    public void setMoveFiles(boolean value)
    {
        ((DirectoryImportEngineInitializer)this.getProperties()).setMoveFiles(value);
    }

    /**
     * Gets or sets whether the files should be moved (true) to the target
     * output directory.  False indicates the files should be copied.
     * @return The move value.
     * @see #setMoveFiles
     */
    public boolean getMoveFiles()
    {
        return ((DirectoryImportEngineInitializer)this.getProperties()).getMoveFiles();
    }

    /**
     * Gets or sets whether the files should be subject to automatic
     * renaming during the import process.
     * @param value The rename value.
     * @see #getAutoRenameFiles
     */
    public void setAutoRenameFiles(boolean value)
    {
        ((DirectoryImportEngineInitializer)this.getProperties()).setAutoRenameFiles(value);
    }

    /**
     * Gets or sets whether the files should be subject to automatic
     * renaming during the import process.
     * @return The rename value.
     * @see #setAutoRenameFiles
     */
    public boolean getAutoRenameFiles()
    {
        return ((DirectoryImportEngineInitializer)this.getProperties()).getAutoRenameFiles();
    }

    /**
     * Gets or sets whether the automatic rename process should use any
     * existing number associated with the pre-existing file.
     * @param value The number value.
     * @see #getAutoNumberFiles
     */
    public void setAutoNumberFiles(boolean value)
    {
        ((DirectoryImportEngineInitializer)this.getProperties()).setAutoNumberFiles(value);
    }

    /**
     * Gets or sets whether the automatic rename process should use any
     * existing number associated with the pre-existing file.
     * @return The number value.
     * @see #setAutoNumberFiles
     */
    public boolean getAutoNumberFiles()
    {
        return ((DirectoryImportEngineInitializer)this.getProperties()).getAutoNumberFiles();
    }

    /**
     * Gets or sets whether an exception in processing any single file 
     * aborts the
     * entire import operation or does the engine continue with the next
     * file.  True indicates that in the face of an exception, the engine
     * will abort.  In this case, any files that have been previously
     * imported are not automatically removed.  False 
     * indicates that if an exception occurs importing a single file, the
     * engine will continue with the next file.
     * @param value The abort value.
     * @see #getAbortOnError
     */
    public void setAbortOnError(boolean value)
    {
        ((DirectoryImportEngineInitializer)this.getProperties()).setAbortOnError(value);
    }

    /**
     * Gets or sets whether an exception in processing any single file 
     * aborts the
     * entire import operation or does the engine continue with the next
     * file.  True indicates that in the face of an exception, the engine
     * will abort.  In this case, any files that have been previously
     * imported are not automatically removed.  False 
     * indicates that if an exception occurs importing a single file, the
     * engine will continue with the next file.
     * @return The abort value.
     * @see #setAbortOnError
     */
    public boolean getAbortOnError()
    {
        return ((DirectoryImportEngineInitializer)this.getProperties()).getAbortOnError();
    }

    /**
     * Imports the supplied files to the established output directory.
     * @param files The file names of file to import into the resource.
     * @return A listing of the imported files (by full path name).
     * @exception DataResourceException
     * @see #setOutputDirectory
     */
    public String[] importFiles(String[] files) 
    	throws DataResourceException { return this.importFiles(files, null); }

    /**
     * Imports the supplied text files to the established output directory.
     * Text files are extra tracking files.
     * @param files The file names of file to import into the resource.
     * @param textFiles The file names of the matched text files to import
     * into the resource.
     * @return A listing of the imported files (by full path name).
     * @exception DataResourceException
     * @see #setOutputDirectory
     */
    public String[] importFiles(String[] files, String[] textFiles) 
    	throws DataResourceException
    {
        // The whole import runs under the engine's lock, so two concurrent calls cannot both scan
        // the directory and pick the same next number.
        synchronized(this)
        {
	        // Rejected before any listener is notified, so beforeImportFiles and afterImportFiles
	        // are never called for an empty request.
	        if (files == null || files.length == 0)
	        	throw new DataResourceException("At least one filename must be supplied to import.");

	        String importDirectory = this.getOutputDirectory();
	        if(importDirectory == null)
	        	throw new DataResourceException("A valid output directory " +
                    "must be set to import the supplied files.");
	        
	        // Listeners that return normally from beforeImportFiles are always paired with
	        // afterImportFiles in the finally block below, even when the import fails or is
	        // vetoed.
	        ImportListener[] importListeners = this.getImportListeners();
	        if(importListeners != null)
	        {
	            for(int x=0; x < importListeners.length; x++)
	            	if(importListeners[x] != null) 
	            		importListeners[x].beforeImportFiles(this, files, textFiles);
	        }
	
	        // Stays null if the import is vetoed or fails before the loop, and that null is what
	        // afterImportFiles receives.
	        String[] destinationFiles = null;
	        try
	        {
	            // A veto ends the import quietly with a null result, but the finally block still
	            // notifies listeners.
	            try { this.checkForGUIDisplay(); } 
	            catch(VetoException e) { return null; }
	            
	            File[] imps = null;
	            // A missing output directory is not an error here; imps stays null and numbering
	            // starts at 1.
	            try { imps = FileUtility.getFiles(importDirectory); } 
	            catch(FileNotFoundException fnfe) {  } 
	            catch(IOException fnfe)
	            	{ throw new DataResourceException(fnfe.getMessage(), fnfe); }
	
	            String afp = this.getAutoRenameFileNamePrefix();
	            String afe = this.getAutoRenameFileNameExtension();
	            // Defaults used when the configuration leaves these unset.
	            if(afe == null) afe = "dat";
	            if(afp == null) afp = "imported";
	            
	            // find the highest number already used in the output directory
	            int num = 0;
	            if(imps != null)
	            {
		            for(int x = 0; x < imps.length; x++)
		            {
		            	if(imps[x] == null) continue;
		            	if(imps[x].isDirectory()) continue;
		            	String fname = imps[x].getName();
	                    if(!fname.startsWith(afp)) continue;
	                    // The name must be longer than the prefix plus the one separator
	                    // character, or there is no number to read.
	                    if(fname.length() <= (afp.length()+1)) continue;
	                    int ind = fname.indexOf(".");
	                    // The first dot must fall after the prefix, otherwise the substring range
	                    // below would be empty or reversed.
	                    if(ind <= afp.length()) continue;
	
	                    String fname2 = fname.substring(afp.length()+1, ind);
	                    try
	                    {
	                        // A middle part that is not an integer, such as "imported_abc.dat", is
	                        // ignored rather than failing the import.
	                        Integer val = new Integer(fname2);
	                        if(val > num) num = val;
	                    }
	                    catch(NumberFormatException nfe) { }
		            }
	            }
	
	            // Numbering continues one above the highest number found; if the highest is 7, the
	            // first renamed file becomes number 8.
	            num++;
	            boolean moveFiles = this.getMoveFiles();
                boolean abortOnError = this.getAbortOnError();
	            boolean autoRenameFiles = this.getAutoRenameFiles();
	            String destFile = null;
	            char fs = File.separatorChar;
	            destinationFiles = new String[files.length];
	            for(int x = 0; x < files.length; x++)
	            {
	                // Renamed names follow the prefix, underscore and number pattern that the scan
	                // above parses, so a later import continues after them.
	                if(autoRenameFiles)
	                    destFile = importDirectory + fs + afp + "_" + String.valueOf(num) + "." + afe;
	                else
	                {
	                    // Without renaming, two sources with the same file name get the same
	                    // destination path.
	                    String fn = FileUtility.getFileName(files[x]);
	                    destFile = importDirectory + fs + fn;
	                }
	                // Advanced for every entry, including null or failed ones, so numbers are
	                // never reused within one call.
	                num++;
	                // Recorded before the copy or move; with abortOnError false a failed entry
	                // is cleared to null below.
	                destinationFiles[x] = destFile;
	
	                try
	                {
		                // A null source is skipped, but its slot keeps the computed destination
		                // path.
		                if(files[x] != null)
		                {
			                if(moveFiles)
			                {
			                    FileUtility.move(files[x], destFile);
			                    // textFiles is indexed in parallel with files; each companion
			                    // lands beside its file with ".txt" appended to the destination
			                    // name.
			                    if(textFiles != null)
			                    {
			                        FileUtility.move(textFiles[x], destFile + ".txt");
			                    }
			                }
			                else
			                {
			                    // Copy mode reads the whole file into memory, then writes it, and
			                    // leaves the source in place.
			                    byte[] bs = FileUtility.read(files[x]);
			                    FileUtility.write(destFile, bs);
			                    if(textFiles != null)
			                    {
			                        bs = FileUtility.read(textFiles[x]);
			                        FileUtility.write(destFile + ".txt", bs);
			                    }
			                }
		                }
	                }
	                catch(Throwable t)
	                {
	                    // Aborting leaves files already imported in this call where they are;
	                    // otherwise the trace is printed and the loop moves on.
	                    if(abortOnError)
	                        throw new DataResourceException(t.getMessage(), t);
	                    destinationFiles[x] = null;
	                    t.printStackTrace();
	                }
	            }
	        }
	        finally
	        {
	            if(importListeners != null)
	            {
	                // Each listener receives the array returned by the previous listener, so the
	                // order of listeners matters.
	                for(int x=0; x < importListeners.length; x++)
	                {
	                    if(importListeners[x] != null)
	                    	destinationFiles = importListeners[x].afterImportFiles(this, files, textFiles, destinationFiles);
	                }
	            }
	        }
	        return destinationFiles;
        }
    }

    /**
     * Gets the version of the engine.
     * @return The version.
     */
    public static String getVersion() { return "1.0.2"; }

    /**
     * Main entry point.
     * @param args the engine name, then the file(s).
     */
    public static void main(String[] args)
    {
        // Any failure, including a configuration error, is reported in a modal error dialog rather
        // than on the console.
        try
        {
            // Needs the engine name plus at least one file; with fewer arguments nothing happens.
            if(args != null && args.length > 1)
            {
                LicenseEngine.mp = "die";

                DirectoryImportEngine ie = null;
                // The first argument goes to the configuration-file constructor, and the remaining
                // arguments become the files to import.
                ie = new DirectoryImportEngine(args[0]);
                String[] files = new String[args.length-1];
                for(int x=0; x<files.length; x++) files[x] = args[x+1];
                ie.importFiles(files);
            }
        }
        catch(Throwable t)
           { JOptionPane.showMessageDialog(null, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
    }
}
