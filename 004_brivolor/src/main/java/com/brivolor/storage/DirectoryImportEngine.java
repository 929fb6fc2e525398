package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.FileUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * This class is an example class for how to implement non-blanket data storing operations by extending the ImportEngine.
 * It moves entire text files one at a time into a directory of choice.
 */
public class DirectoryImportEngine extends ImportEngine
{
	/**
	 * Creates a new DirectoryImportEngine object.
	 * 
	 */
	public DirectoryImportEngine()
	{
		super();
	}

	/**
	 * Creates a new DirectoryImportEngine object.
	 * 
	 * @param name The name to assign this engine.
	 * 
	 * @throws InitializeException
	 */
	public DirectoryImportEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * Creates a new DirectoryImportEngine object.
	 * 
	 * @param name The name to assign this engine.
	 * @param xmlString The XML string to use to initialize this engine.
	 * 
	 * @throws InitializeException
	 */
	public DirectoryImportEngine(String name, String xmlString)
	                         throws InitializeException
	{
		super(name, xmlString);
	}
	
	/**
	 * Creates a new DirectoryImportEngine object.
	 * 
	 * @param name The name to assign this engine.
	 * @param dei The initializer to use to initialize this engine.
	 * 
	 * @throws InitializeException
	 */
	public DirectoryImportEngine(String name, DistributedEngineInitializer dei)
	                         throws InitializeException
	{
		super(name, dei);
	}

	/**
	 * Gets the default initializer object for this class of engine.
	 * 
	 * @param name The name to assign to the default engine initializer.
	 * 
	 * @throws InitializeException
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name)
	                                           throws InitializeException
	{
		DirectoryImportEngineInitializer nei = new DirectoryImportEngineInitializer(name);
		return nei;
	}

	/**
	 * A callback method that lets the derived class take control of the
	 * initialization process.  This implementation does nothing at all.
	 */
	protected void initializeCallback()
	                           throws InitializeException
	{
	}

	/**
	 * This method allows the calling code to set the directory to which file imports will occur.
	 * 
	 * @param value The directory to which file imports will occur.
	 */
	public void setOutputDirectory(String value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setOutputDirectory(value);
	}
	
	/**
	 * This method allows the calling code to determine the directory to which file imports will occur.
	 * 
	 * @return The directory to which file imports will occur.
	 */
	public String getOutputDirectory()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getOutputDirectory();
	}
	
	/**
	 * This method allows the calling code to set the encrypted password String used to encrypt the imported files.
	 * 
	 * @param value The encrypted password String used to encrypt the imported files.
	 */
	public void setEncryptionPassword(String value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setEncryptionPassword(value);
	}
	
	/**
	 * This method allows the calling code to determine the encrypted password String used to encrypt the imported files.
	 * 
	 * @return The encrypted password String used to encrypt the imported files.
	 */
	public String getEncryptionPassword()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getEncryptionPassword();
	}
	
	/**
	 * This method allows the calling code to set the base file name prefix used by the 'auto-rename' 
	 * functionality of importing.  By default, this value is 'imported', so if another import 
	 * file already existed called 'imported_2.tif', the file name generated during import would be 
	 * 'imported_3.[autoRenameFileNameExtension]'.
	 * 
	 * @param value The prefix assigned to files during import (before incrementing begins).
	 */
	public void setAutoRenameFileNamePrefix(String value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setAutoRenameFileNamePrefix(value);
	}
	
	/**
	 * This method allows the calling code to determine the base file name prefix that is used by the 
	 * 'auto-rename' functionality of importing.
	 * 
	 * @return The base file name prefix used during import (before incrementing begins).
	 */
	public String getAutoRenameFileNamePrefix()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getAutoRenameFileNamePrefix();
	}

	/**
	 * This method allows the calling code to set the file name extension that will be used when 
	 * renaming files.
	 * 
	 * @param value The file name extension that will be used when renaming files.
	 */
	public void setAutoRenameFileNameExtension(String value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setAutoRenameFileNameExtension(value);
	}

	/**
	 * This method allows the calling code to determine the file name extension that 
	 * will be used when renaming files.
	 * 
	 * @return The file name extension that will be used when renaming files.
	 */
	public String getAutoRenameFileNameExtension()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getAutoRenameFileNameExtension();
	}

	/**
	 * This method allows the calling code to disable the 'file move' functionality and cause 
	 * all source files to be copied into the new location (allowing the original files to 
	 * still exist at the original location as well as at the new location as a result).
	 * 
	 * @param value A boolean telling the engine whether or not to move source files instead of copying them.
	 */
	public void setMoveFiles(boolean value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setMoveFiles(value);
	}
	
	/**
	 * This method allows the calling code to determine whether source files will be moved instead of copied.
	 * 
	 * @return A boolean indicating whether the engine will move source files instead of copying them.
	 */
	public boolean getMoveFiles()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getMoveFiles();
	}

	/**
	 * This method allows the calling code to disable the 'auto-rename' functionality of importing 
	 * by sending it a value of false.
	 * 
	 * @param value A boolean telling the engine whether or not to auto-rename files on import.
	 */
	public void setAutoRenameFiles(boolean value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setAutoRenameFiles(value);
	}
	
	/**
	 * This method allows the calling code to determine whether files will be auto-renamed as 
	 * they are imported.
	 * 
	 * @return A boolean indicating whether files will be auto-renamed as they are imported.
	 */
	public boolean getAutoRenameFiles()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getAutoRenameFiles();
	}
	
	/**
	 * This method allows the calling code to set the 'auto-number' flag.
	 * 
	 * @param value The 'auto-number' flag.
	 */
	public void setAutoNumberFiles(boolean value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setAutoNumberFiles(value);
	}
	
	/**
	 * This method allows the calling code to determine the 'auto-number' flag.
	 * 
	 * @return The 'auto-number' flag.
	 */
	public boolean getAutoNumberFiles()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getAutoNumberFiles();
	}
	
	/**
	 * This method allows the calling code to enable or disable the 'abort on error' functionality, 
	 * which causes file importing to stop upon error.
	 * 
	 * @param value A boolean telling the engine whether or not to abort the import operation upon error.
	 */
	public void setAbortOnError(boolean value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setAbortOnError(value);
	}
	
	/**
	 * This method allows the calling code to determine whether file importing will abort upon error.
	 * 
	 * @return A boolean indicating whether the engine will abort the import operation upon error.
	 */
	public boolean getAbortOnError()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getAbortOnError();
	}
	
	/**
	 * This method allows the calling code to enable or disable encrypting the imported files.
	 * 
	 * @param value A boolean telling the engine whether or not to encrypt the imported files.
	 */
	public void setEncryptFiles(boolean value)
	{
		((DirectoryImportEngineInitializer)getProperties()).setEncryptFiles(value);
	}
	
	/**
	 * This method allows the calling code to determine whether file importing will include encrypting 
	 * the imported files.
	 * 
	 * @return A boolean indicating whether the engine will encrypt the imported files.
	 */
	public boolean getEncryptFiles()
	{
		return ((DirectoryImportEngineInitializer)getProperties()).getEncryptFiles();
	}
	
	/**
	 * This method wraps up the actual data storing work of this engine.  Most methods
	 * of this class are thread safe, but in order to ensure safety of the storing
	 * operation, this method should be synchronized.  Depending on the 
	 * implementation of this engine, this method can be updated to store as much or
	 * as little data as it wishes (the 'fileNames' array can be defined to the 
	 * engine's needs and the return value of the method can determine what files 
	 * were actually stored and what files were not) but the default signature 
	 * given by the base class is intended to handle application blanket storing 
	 * data operations.  If you only need to store a single file, simply append it 
	 * to the array of file names and return just that one file to the calling code.  
	 * Similarly, if you wish to store multiple objects, pass them all by value of 
	 * the file names and return them (or nulls) accordingly.
	 * 
	 * @param fileNames The array of source filenames to import.
	 * 
	 * @return The array of whole filenames of the final destinations the source filenames 
	 *         were imported to, or null if the import was vetoed.
	 *         
	 * @throws DataResourceException
	 */
	public String[] importFiles(String[] fileNames)
		                          throws DataResourceException
	{
		// Delegates with no companion text files, so no ".txt" files are written.
		return importFiles(fileNames, null);
	}

	/**
	 * This method wraps up the actual data storing work of this engine.  Most methods
	 * of this class are thread safe, but in order to ensure safety of the storing
	 * operation, this method should be synchronized.  Depending on the 
	 * implementation of this engine, this method can be updated to store as much or
	 * as little data as it wishes (the 'fileNames' array can be defined to the 
	 * engine's needs and the return value of the method can determine what files 
	 * were actually stored and what files were not) but the default signature 
	 * given by the base class is intended to handle application blanket storing 
	 * data operations.  If you only need to store a single file, simply append it 
	 * to the array of file names and return just that one file to the calling code.  
	 * Similarly, if you wish to store multiple objects, pass them all by value of 
	 * the file names and return them (or nulls) accordingly.
	 * 
	 * @param fileNames The array of source filenames to import.
	 * @param textFiles The array of source text files to import.
	 * 
	 * @return The array of whole filenames of the final destinations the source filenames 
	 *         were imported to, or null if the import was vetoed.
	 *         
	 * @throws DataResourceException
	 */
	public String[] importFiles(String[] fileNames, String[] textFiles)
		                          throws DataResourceException
	{
		// The whole import, encryption included, runs under this engine's monitor.
		synchronized (this)
		{
			if ((fileNames == null) ||
			    (fileNames.length <= 0))
				throw new DataResourceException("At least one filename must be supplied to import.");
			
			String outputDir = getOutputDirectory();
			// Only null is rejected; a directory that does not exist yet is handled by the scan
			// below.
			if (outputDir == null)
				throw new DataResourceException("A valid output directory must be set to " +
				                                "import the supplied files.");
			
			// Listeners are told before the GUI check, so beforeImportFiles runs even for an
			// import that is then vetoed.
			ImportListener[] ils = getImportListeners();
			if (ils != null)
				for (int i = 0; i < ils.length; i++)
					if (ils[i] != null)
						ils[i].beforeImportFiles(this, fileNames, textFiles);
			
			String[] outputFiles = null;
			try
			{
				try { checkForGUIDisplay(); }
				catch (VetoException ve)
				{
					return null;
				}

				File[] oldFiles = null;
				// A missing output directory counts as empty, so numbering starts at 1. Any other
				// I/O error fails the call before any file is written.
				try { oldFiles = FileUtility.getFiles(outputDir); }
				catch (FileNotFoundException ioe) { /*eat - the directory doesn't exist yet, so we log nothing*/ }
				catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

				// These fallbacks apply only when the setting was set to null; the initializer's
				// own default extension is "tif".
				String prefix = getAutoRenameFileNamePrefix();
				String extension = getAutoRenameFileNameExtension();
				if (extension == null)
					extension = "dat";
				if (prefix == null)
					prefix = "imported";
				// The count is the highest number found after the prefix in existing file names,
				// matched case-insensitively. For example, "imported_2.tif" and "IMPORTED_7.dat"
				// give 7. The character right after the prefix is not checked, so "importedX5.tif"
				// counts as 5. Non-numeric parts such as "imported_a.tif" are ignored. The scan
				// runs even when auto-rename is off.
				int count = 0;
				if (oldFiles != null)
				{
					String pl = prefix.toLowerCase();
					for (int i = 0; i < oldFiles.length; i++)
					{
						if ((oldFiles[i] != null) &&
						    (!oldFiles[i].isDirectory()))
						{
							String oldFileName = oldFiles[i].getName();
							if ((oldFileName.toLowerCase().startsWith(pl)) &&
							    (oldFileName.length() > prefix.length()+1))
							{
								int idx = oldFileName.lastIndexOf(".");
								if (idx > prefix.length())
								{
									String numberString = oldFileName.substring(prefix.length()+1, idx);

									try
									{
										Integer in = new Integer(numberString);
										int inValue = in.intValue();
										if (inValue > count)
											count = inValue;
									}
									catch (NumberFormatException nfe) { /*eat*/ }
								}
							}
						}
					}
				}
				
				// The first new file gets the highest existing number plus one; an empty or
				// missing directory starts at 1.
				count++;
				boolean moveFiles = getMoveFiles();
				boolean abortOnError = getAbortOnError();
				boolean autoRenameFiles = getAutoRenameFiles();
				String outputFile = null;
				outputFiles = new String[fileNames.length];
				for (int i = 0; i < fileNames.length; i++)
				{
					if (autoRenameFiles)
						outputFile = outputDir + File.separator + prefix + "_" + String.valueOf(count) + "." + extension;
					else
					{
						String fn = FileUtility.getFileName(fileNames[i]);
						// With auto-rename off, two inputs with the same base name map to the same
						// output path.
						outputFile = outputDir + File.separator + fn;
					}
					// The counter advances for every input, including null ones and when
					// auto-rename is off, so each number follows the input's position.
					count++;
					outputFiles[i] = outputFile;
					try
					{
						if (fileNames[i] != null)
						{
							if (moveFiles)
							{
								FileUtility.move(fileNames[i], outputFile);
								// textFiles is indexed in step with fileNames. A shorter array
								// throws inside the per-file try, which abortOnError then governs.
								// The text copy takes the full output name plus ".txt", e.g.
								// "imported_3.tif.txt".
								if (textFiles != null)
									FileUtility.move(textFiles[i], outputFile+".txt");
							}
							else
							{
								byte[] fileBytes = FileUtility.read(fileNames[i]);
								FileUtility.write(outputFile, fileBytes);
								if (textFiles != null)
								{
									fileBytes = FileUtility.read(textFiles[i]);
									FileUtility.write(outputFile+".txt", fileBytes);
								}
							}
						}
					}
					catch (Throwable t)
					{
						// With abortOnError set, files already moved or copied stay in place, and
						// encryption is skipped for all of them.
						if (abortOnError)
							throw new DataResourceException(t.getMessage(), t);
						outputFiles[i] = null;
						t.printStackTrace();
					}
				}
				
				// Encryption is a second pass that starts only after every file has been placed.
				String pwd = null;
				boolean preEncrypt = false;
				preEncrypt = getEncryptFiles();
				if (preEncrypt)
				{
					// The stored password is held in encrypted form and decrypted with the fixed
					// passphrase built below. A decryption failure is logged and falls through to
					// the prompt.
					String ep = getEncryptionPassword();
					StringBuilder passphrase = new StringBuilder();
					passphrase.append("IMPORT_PASSPHRASE_PLACEHOLDER");
					if ((ep != null) &&
					    (ep.length() > 0))
					{
						try { pwd = EncryptionUtility.decryptString(ep, passphrase.toString()); }
						catch (DataResourceException dre) { Engine.log(dre); }
					}
					// If the prompt is vetoed, pwd stays null and the files are left unencrypted
					// without any error.
					if (pwd == null)
						try { pwd = promptForEncryptionPassword(); }
						catch (VetoException ve) { /*eat*/ }
				}

				if ((pwd != null) &&
				    (outputFiles != null))
				{
					// Slots for null or failed inputs are skipped. Companion ".txt" files
					// are never encrypted.
					for (int i = 0; i < outputFiles.length; i++)
					{
						if ((outputFiles[i] == null) ||
						    (fileNames[i] == null))
							continue;
						try
						{
							FileInputStream is = new FileInputStream(outputFiles[i]);
				
							try
							{
								// The encrypted copy is written next to the plain file, e.g.
								// "imported_3.tif" becomes "imported_3.tif.esenc".
								FileOutputStream os = new FileOutputStream(outputFiles[i] + ".esenc");
		
								try
								{
									EncryptionUtility.encryptDataToStreamWithESFormat(is, os, pwd, false, null);
								}
								finally
								{
									// The output stream is closed before the input stream, and
									// close errors are ignored.
									try { os.close(); }
									catch (IOException ioe) { /*eat*/ }
								}
							}
							finally
							{
								try { is.close(); }
								catch (IOException ioe) { /*eat*/ }
							}
							
							// The plain copy is deleted only after both streams are closed, and
							// the returned name is switched to the encrypted file.
							FileUtility.delete(outputFiles[i]);
							outputFiles[i] += ".esenc";
						}
						catch (FileNotFoundException t) { throw new DataResourceException(t.getMessage(), t); }
						catch (IOException t) { throw new DataResourceException(t.getMessage(), t); }
					}
				}
			}
			finally
			{
				// This runs on every exit: veto, exception or success. outputFiles may therefore
				// be null or only partly filled.
				if (ils != null)
					for (int i = 0; i < ils.length; i++)
						if (ils[i] != null)
							outputFiles = ils[i].afterImportFiles(this, fileNames, textFiles, outputFiles);
			}
			return outputFiles;
		}
	}

	/**
	 * Prompts the user for a password, which will be hidden as the user types.
	 * 
	 * @return The password.
	 * 
	 * @throws VetoException
	 * @throws DataResourceException
	 */
	public static String promptForEncryptionPassword()
	                                          throws VetoException,
	                                                 DataResourceException
	{
		// Delegates to EncryptionUtility; a veto propagates to the caller unchanged.
		return EncryptionUtility.promptForEncryptionPassword();
	}

	/**
	 * Gets the version for this class.
	 * 
	 * @return The version for this class.
	 */
	public static String getVersion()
	{
		return "1.0.4";
	}

	/**
	 * This method is an entry point for running this object from the command line.
	 *
	 * @param args Contains the engine name followed by the list of files to import.
	 */
	public static void main(String[] args)
	{
		try
		{
			if ((args == null) ||
			    (args.length <= 1))
				return;

			LicenseEngine.mp = "die";
			DirectoryImportEngine ie = new DirectoryImportEngine(args[0]);
			String[] files = new String[args.length - 1];
			for (int i = 0; i < files.length; i++)
				files[i] = args[i+1];

			ie.importFiles(files);
		}
		catch (Throwable t)
		{
			// Any failure is shown as a dialog, which needs a display.
			JOptionPane.showMessageDialog(null,
			                              t.getMessage(),
			                              "Error",
			                              JOptionPane.ERROR_MESSAGE);
		}
	}
}
