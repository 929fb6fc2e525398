package com.brivolor.storage;

/**
 * This class is an initializer for the DirectoryImportEngine.
 */
public class DirectoryImportEngineInitializer extends ImportEngineInitializer
{
	/**
	 * The fixed serial version keeps previously serialized initializers readable as long as the
	 * field layout stays compatible.
	 */
	static final long serialVersionUID = -1353113826089388047L;
	/**
	 * This is a Windows-style default path. The engine rejects only a null directory, and a
	 * directory that does not exist is treated as empty when numbering.
	 */
	String outputDirectory               = "c:\\imported";
	String autoRenameFileNamePrefix      = "imported";
	/**
	 * The engine replaces the extension with "dat" only when this is set to null, so by default
	 * auto-renamed files end in ".tif".
	 */
	String autoRenameFileNameExtension   = "tif";
	boolean autoRenameFiles              = true;
	/**
	 * Off by default, so sources are copied and the originals are kept.
	 */
	boolean moveFiles                    = false;
	/**
	 * On by default, so the first per-file failure ends the run.
	 */
	boolean abortOnError                 = true;
	boolean autoNumberFiles              = true;
	/**
	 * Off by default. When turned on, the engine needs either a decryptable stored password or a
	 * prompt answer, or the files stay unencrypted.
	 */
	boolean encryptFiles                 = false;
	/**
	 * This is transient, so Java serialization drops it. A deserialized initializer has no
	 * password, and with encryption on the engine will prompt for one. The value is the encrypted
	 * form, not the password itself.
	 */
	transient String encryptionPassword = null;

	/**
	 * Creates a new DirectoryImportEngine initializer object without instantiating a DirectoryImportEngine.
	 * 
	 */
	public DirectoryImportEngineInitializer()
	{
		super();
	}

	/**
	 * Creates a new DirectoryImportEngine initializer object without instantiating a DirectoryImportEngine,
	 * giving it the name supplied by 'engineName'.
	 * 
	 * @param engineName The engine name to use.
	 */
	public DirectoryImportEngineInitializer(String engineName)
	{
		super(engineName);
	}

	/**
	 * This method sets the directory to which file imports will occur.
	 * 
	 * @param value The directory to which file imports will occur.
	 */
	public void setOutputDirectory(String value)
	{
		outputDirectory = value;
	}
	
	/**
	 * This method gets the directory to which file imports will occur.
	 * 
	 * @return The directory to which file imports will occur.
	 */
	public String getOutputDirectory()
	{
		return outputDirectory;
	}

	/**
	 * This method sets the base file name prefix that is used by the 'auto-rename' functionality of importing.
	 * 
	 * @param value The prefix assigned to files during import (before incrementing begins).
	 */
	public void setAutoRenameFileNamePrefix(String value)
	{
		autoRenameFileNamePrefix = value;
	}
	
	/**
	 * This method gets the base file name prefix that is used by the 
	 * 'auto-rename' functionality of importing.
	 * 
	 * @return The base file name prefix used during import (before incrementing begins).
	 */
	public String getAutoRenameFileNamePrefix()
	{
		return autoRenameFileNamePrefix;
	}

	/**
	 * This method sets the file name extension that will be used when renaming files.
	 * 
	 * @param value The file name extension that will be used when renaming files.
	 */
	public void setAutoRenameFileNameExtension(String value)
	{
		autoRenameFileNameExtension = value;
	}

	/**
	 * This method gets the file name extension that will be used when renaming files.
	 * 
	 * @return The file name extension that will be used when renaming files.
	 */
	public String getAutoRenameFileNameExtension()
	{
		return autoRenameFileNameExtension;
	}

	/**
	 * This method enables/disables the 'file move' functionality; when disabled, all source files 
	 * are copied into the new location (allowing the original files to still exist at the 
	 * original location as well as at the new location as a result).
	 * 
	 * @param value Whether or not to move source files instead of copying them.
	 */
	public void setMoveFiles(boolean value)
	{
		moveFiles = value;
	}
	
	/**
	 * This method gets whether source files will be moved instead of copied.
	 * 
	 * @return A boolean indicating whether the engine will move source files instead of copying them.
	 */
	public boolean getMoveFiles()
	{
		return moveFiles;
	}

	/**
	 * This method disables/enables the 'auto-rename' functionality of importing.
	 * 
	 * @param value Whether or not to auto-rename files on import.
	 */
	public void setAutoRenameFiles(boolean value)
	{
		autoRenameFiles = value;
	}
	
	/**
	 * This method gets whether files will be auto-renamed as they are imported.
	 * 
	 * @return A boolean indicating whether files will be auto-renamed as they are imported.
	 */
	public boolean getAutoRenameFiles()
	{
		return autoRenameFiles;
	}

	/**
	 * This method disables/enables the abort-on-error functionality.
	 * 
	 * @param value Whether or not to fail the entire process on error.
	 */
	public void setAbortOnError(boolean value)
	{
		abortOnError = value;
	}
	
	/**
	 * This method gets whether importing will abort when an error occurs.
	 * 
	 * @return A boolean indicating whether the process will fail when errors occur.
	 */
	public boolean getAbortOnError()
	{
		return abortOnError;
	}

	/**
	 * This method sets the 'auto-number' flag.
	 * 
	 * @param value The 'auto-number' flag.
	 */
	public void setAutoNumberFiles(boolean value)
	{
		autoNumberFiles = value;
	}
	
	/**
	 * This method gets the 'auto-number' flag.
	 * 
	 * @return The 'auto-number' flag.
	 */
	public boolean getAutoNumberFiles()
	{
		return autoNumberFiles;
	}
	
	/**
	 * This method sets whether file importing will include encrypting the imported files.
	 * 
	 * @param value Whether or not to encrypt the imported files.
	 */
	public void setEncryptFiles(boolean value)
	{
		encryptFiles = value;
	}
	
	/**
	 * This method gets whether file importing will include encrypting the imported files.
	 * 
	 * @return A boolean indicating whether the engine will encrypt the imported files.
	 */
	public boolean getEncryptFiles()
	{
		return encryptFiles;
	}

	/**
	 * This method sets the encrypted password String that will be used to encrypt the imported files.
	 * 
	 * @param value The encrypted password String that will be used to encrypt the imported files.
	 */
	public void setEncryptionPassword(String value)
	{
		encryptionPassword = value;
	}
	
	/**
	 * This method gets the encrypted password String that will be used to encrypt the imported files.
	 * 
	 * @return The encrypted password String that will be used to encrypt the imported files.
	 */
	public String getEncryptionPassword()
	{
		return encryptionPassword;
	}
}
