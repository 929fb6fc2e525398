package com.brivolor.storage;

import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

import java.sql.Timestamp;

/**
 * This class is an example class for how to implement non-blanket data storing operations by extending the ImportEngine.
 * It moves entire text files one at a time into a column in a database table of choice that can store an array of bytes.
 * Each file put into the table gets its prefix, suffix, and a timestamp stored in associated columns.
 */
public class DatabaseImportEngine extends ImportEngine
{
	/**
	 * Creates a new DatabaseImportEngine object.
	 * 
	 */
	public DatabaseImportEngine()
	{
		super();
	}

	/**
	 * Creates a new DatabaseImportEngine object.
	 * 
	 * @param name The name to assign this engine.
	 * 
	 * @throws InitializeException
	 */
	public DatabaseImportEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * Creates a new DatabaseImportEngine object.
	 * 
	 * @param name The name to assign this engine.
	 * @param xmlString The XML string to use to initialize this engine.
	 * 
	 * @throws InitializeException
	 */
	public DatabaseImportEngine(String name, String xmlString)
	                         throws InitializeException
	{
		super(name, xmlString);
	}
	
	/**
	 * Creates a new DatabaseImportEngine object.
	 * 
	 * @param name The name to assign this engine.
	 * @param dei The initializer to use to initialize this engine.
	 * 
	 * @throws InitializeException
	 */
	public DatabaseImportEngine(String name, DistributedEngineInitializer dei)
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
		DatabaseImportEngineInitializer nei = new DatabaseImportEngineInitializer(name);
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
	 * This method allows the calling code to disable the 'file move' functionality and cause 
	 * all source files to be copied into the new location (allowing the original files to 
	 * still exist at the original location as well as at the new location as a result).
	 * 
	 * @param value A boolean telling the engine whether or not to delete source files once imported.
	 */
	public void setMoveFiles(boolean value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setMoveFiles(value);
	}
	
	/**
	 * This method allows the calling code to determine whether source files should be deleted once imported.
	 * 
	 * @return A boolean indicating whether the engine will delete source files once imported.
	 */
	public boolean getMoveFiles()
	{
		// The cast assumes the properties object is the DatabaseImportEngineInitializer made by
		// getDefaultEngineInitializer; any other type throws ClassCastException. The same holds
		// for every accessor in this class.
		return ((DatabaseImportEngineInitializer)getProperties()).getMoveFiles();
	}

	/**
	 * This method allows the calling code to enable or disable the 'abort on error' functionality, 
	 * which causes file importing to stop upon error.
	 * 
	 * @param value A boolean telling the engine whether or not to abort the import operation upon error.
	 */
	public void setAbortOnError(boolean value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setAbortOnError(value);
	}
	
	/**
	 * This method allows the calling code to determine whether file importing will abort upon error.
	 * 
	 * @return A boolean indicating whether the engine will abort the import operation upon error.
	 */
	public boolean getAbortOnError()
	{
		return ((DatabaseImportEngineInitializer)getProperties()).getAbortOnError();
	}
	
	/**
	 * This method allows the calling code to set the database engine name.
	 * 
	 * @param value The database engine name.
	 */
	public void setDatabaseEngineName(String value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setDatabaseEngineName(value);
	}
	
	/**
	 * This method allows the calling code to determine the database engine name.
	 * 
	 * @return The database engine name.
	 */
	public String getDatabaseEngineName()
	{
		return ((DatabaseImportEngineInitializer)getProperties()).getDatabaseEngineName();
	}

	/**
	 * This method allows the calling code to set the database file name prefix column.
	 * 
	 * @param value The database file name prefix column.
	 */
	public void setDatabaseFileNamePrefixColumn(String value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setDatabaseFileNamePrefixColumn(value);
	}
	
	/**
	 * This method allows the calling code to determine the database file name prefix column.
	 * 
	 * @return The database file name prefix column.
	 */
	public String getDatabaseFileNamePrefixColumn()
	{
		return ((DatabaseImportEngineInitializer)getProperties()).getDatabaseFileNamePrefixColumn();
	}

	/**
	 * This method allows the calling code to set the database file name extension column.
	 * 
	 * @param value The database file name extension column.
	 */
	public void setDatabaseFileNameExtensionColumn(String value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setDatabaseFileNameExtensionColumn(value);
	}
	
	/**
	 * This method allows the calling code to determine the database file name extension column.
	 * 
	 * @return The database file name extension column.
	 */
	public String getDatabaseFileNameExtensionColumn()
	{
		return ((DatabaseImportEngineInitializer)getProperties()).getDatabaseFileNameExtensionColumn();
	}

	/**
	 * This method allows the calling code to set the database file bytes column.
	 * 
	 * @param value The database file bytes column.
	 */
	public void setDatabaseFileBytesColumn(String value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setDatabaseFileBytesColumn(value);
	}
	
	/**
	 * This method allows the calling code to determine the database file bytes column.
	 * 
	 * @return The database file bytes column.
	 */
	public String getDatabaseFileBytesColumn()
	{
		return ((DatabaseImportEngineInitializer)getProperties()).getDatabaseFileBytesColumn();
	}

	/**
	 * This method allows the calling code to set the database timestamp column.
	 * 
	 * @param value The database timestamp column.
	 */
	public void setDatabaseTimestampColumn(String value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setDatabaseTimestampColumn(value);
	}
	
	/**
	 * This method allows the calling code to determine the database timestamp column.
	 * 
	 * @return The database timestamp column.
	 */
	public String getDatabaseTimestampColumn()
	{
		return ((DatabaseImportEngineInitializer)getProperties()).getDatabaseTimestampColumn();
	}

	/**
	 * This method allows the calling code to set the database table name.
	 * 
	 * @param value The database table name.
	 */
	public void setDatabaseTableName(String value)
	{
		((DatabaseImportEngineInitializer)getProperties()).setDatabaseTableName(value);
	}
	
	/**
	 * This method allows the calling code to determine the database table name.
	 * 
	 * @return The database table name.
	 */
	public String getDatabaseTableName()
	{
		return ((DatabaseImportEngineInitializer)getProperties()).getDatabaseTableName();
	}

	/**
	 * Gets the default engine initializer XML String representation for this engine.
	 * 
	 * @return The default engine initializer XML String representation for this engine, or null.
	 */
	public static String getStaticInitializerString()
	{
		try
		{
			EngineInitializer ei = null;
			// A throwaway engine built with the no-argument constructor supplies the default
			// initializer. Any BaseException yields null.
			ei = new DatabaseImportEngine().getDefaultEngineInitializer();
			// The GUI flag is forced on only in this encoded default, not in the object returned
			// by getStaticInitializer.
			ei.setShowGUI(true);
			return XMLUtility.encode(ei);
		}
		catch (BaseException ie)
		{
			return null;
		}
	}

	/**
	 * Gets the default engine initializer for this engine.
	 * 
	 * @return The default engine initializer for this engine, or null.
	 */
	public static EngineInitializer getStaticInitializer()
	{
		try
		{
			EngineInitializer ei = null;
			ei = new DatabaseImportEngine().getDefaultEngineInitializer();
			return ei;
		}
		catch (BaseException ie)
		{
			return null;
		}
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
	 * @return The array of file names the source filenames were imported as, or null
	 *         if the import was vetoed.
	 *         
	 * @throws DataResourceException
	 */
	public String[] importFiles(String[] fileNames)
		                          throws DataResourceException
	{
		// The whole import runs under this engine's monitor, so two calls on the same instance
		// never interleave their inserts or source deletions. All settings are read inside the
		// lock.
		synchronized (this)
		{
			// A null or empty array is rejected before the GUI check, so a veto can never hide
			// this error.
			if ((fileNames == null) ||
			    (fileNames.length <= 0))
				throw new DataResourceException("At least one filename must be supplied to import.");
			
			// Only null is rejected here; an empty engine name passes this check and is only used
			// later, per file, for the registry lookup.
			String en = getDatabaseEngineName();
			if (en == null)
				throw new DataResourceException("A valid database engine name must be set to " +
				                                "import the supplied files.");
			
			// A veto returns null instead of throwing, so callers must treat null as "cancelled"
			// and not as an empty result.
			try { checkForGUIDisplay(); }
			catch (VetoException ve)
			{
				return null;
			}

			// Both flags are read once before the loop, so a change made while the loop runs does
			// not affect this run.
			boolean moveFiles = getMoveFiles();
			boolean abortOnError = getAbortOnError();
			String outputFile = null;
			// There is one slot per input, in input order. Each slot is filled before the file is
			// attempted, so it holds a name even when that file is null, and is cleared to null
			// when that file fails and the error is only printed.
			String[] outputFiles = new String[fileNames.length];
			for (int i = 0; i < fileNames.length; i++)
			{
				outputFile = FileUtility.getFileName(fileNames[i]);

				// The expanded name is what gets stored with the bytes and later split into prefix
				// and suffix, so the database sees this name and not the raw path.
				outputFile = StringValue.expandString(outputFile);
				outputFiles[i] = outputFile;
				try
				{
					// Null entries are skipped without error, but their output slot has already
					// been set.
					if (fileNames[i] != null)
					{
						// The database engine is resolved again for every file. An
						// already-registered DatabaseEngine is restarted each time, and an unknown
						// name creates a new one.
						Engine de = EngineRegistry.getEngine(en);
						if (de == null)
							de = new DatabaseEngine(en);
						else if (de instanceof DatabaseEngine)
							de.restart();

						// If a registered engine of another type uses this name, each file fails
						// with this error. With abortOnError set, the first such failure ends the
						// whole run.
						if (!(de instanceof DatabaseEngine))
							throw new DataResourceException("'" + en + "' is not a valid DatabaseEngine.");

						DatabaseEngine ded = (DatabaseEngine)de;

						// The table and bytes-column checks sit inside the per-file try. With
						// abortOnError off, a missing setting prints one stack trace per file and
						// nothing is stored.
						String tn = getDatabaseTableName();
						if ((tn == null) ||
						    (tn.length() <= 0))
							throw new DataResourceException("The database table name must be supplied to " +
							                                "import the supplied files.");
						
						String fbc = getDatabaseFileBytesColumn();
						if ((fbc == null) ||
						    (fbc.length() <= 0))
							throw new DataResourceException("The column name must be supplied for the " +
							                                "database file bytes column.");
						
						// The prefix, extension and timestamp columns are optional. Each one is
						// used only when it is non-null and non-empty.
						String fpc = getDatabaseFileNamePrefixColumn();
						String fec = getDatabaseFileNameExtensionColumn();
						String tec = getDatabaseTimestampColumn();
						byte[] bytes = null;
						bytes = FileUtility.read(fileNames[i]);
						ByteArrayValue val = new ByteArrayValue(outputFile, bytes);
						// The first bound value is always the file bytes, matching the first
						// column and the first '?'.
						Value[] vc = new Value[]{val};
						
						//insert
						StringBuffer sql = new StringBuffer("insert into " + tn + " (");
						sql.append(fbc);
						if ((fpc != null) &&
						    (fpc.length() > 0))
						{
							sql.append(",");
							sql.append(fpc);
						}
						if ((fec != null) &&
						    (fec.length() > 0))
						{
							sql.append(",");
							sql.append(fec);
						}
						if ((tec != null) &&
						    (tec.length() > 0))
						{
							sql.append(",");
							sql.append(tec);
						}
						sql.append(") values (?");
						
						if ((fpc != null) &&
						    (fpc.length() > 0))
						{
							sql.append(",?");
							// The value array grows by one for each optional column, so vc.length
							// always equals the number of '?' markers.
							vc = (Value[])ArrayUtility.incrementArraySize(vc);
							String pre = FileUtility.getPrefix(outputFile);
							vc[vc.length-1] = new StringValue(pre);
						}
						if ((fec != null) &&
						    (fec.length() > 0))
						{
							sql.append(",?");
							vc = (Value[])ArrayUtility.incrementArraySize(vc);
							String suf = FileUtility.getSuffix(outputFile);
							vc[vc.length-1] = new StringValue(suf);
						}
						if ((tec != null) &&
						    (tec.length() > 0))
						{
							sql.append(",?");
							vc = (Value[])ArrayUtility.incrementArraySize(vc);
							vc[vc.length-1] = new TimestampValue(tec,
							                                     new Timestamp(System.currentTimeMillis()));
						}
						sql.append(")");
						
						// Any failure, runtime errors included, is rewrapped with the full
						// statement text in the message.
						try { ded.execute(sql.toString(), vc, false); }
						catch (Throwable t)
						{
							throw new FriendlyException("Error executing statement '" +
							                            sql.toString() + "': " +
							                            t.getMessage(),
							                            t);
						}

						// The source is deleted only after the insert returned without error, so a
						// failed insert leaves the file in place.
						if (moveFiles)
							FileUtility.delete(fileNames[i]);
					}
				}
				catch (Throwable t)
				{
					// With abortOnError set, the first failure ends the run, and files already
					// inserted (and deleted, if moveFiles is set) stay that way. Otherwise the
					// error is printed and the loop goes on.
					if (abortOnError)
						throw new DataResourceException(t.getMessage(), t);
					outputFiles[i] = null;
					t.printStackTrace();
				}
			}
			// Names are returned for every input that did not fail; failed inputs hold null.
			return outputFiles;
		}
	}

	/**
	 * Gets the name of the license that controls this engine.
	 * 
	 * @return The name of the license that controls this engine.
	 */
	public String getLicenseName()
	{
		return "Database Import Engine";
	}

	/**
	 * This method is an entry point for running this object from the command line.
	 *
	 * @param args Contains the engine name followed by the list of files to import.
	 */
	public static void main(String[] args)
	{
		DatabaseImportEngine ie = null;
		int status = 1;
		try
		{
			// At least two arguments are needed: the engine name, then one or more files.
			// Returning here skips the exit call at the end.
			if ((args == null) ||
			    (args.length <= 1))
				return;

			LicenseEngine.mp = "die";
			ie = new DatabaseImportEngine(args[0]);
			String[] files = new String[args.length - 1];
			for (int i = 0; i < files.length; i++)
				files[i] = args[i+1];

			ie.importFiles(files);
			status = 0;
		}
		catch (Throwable t)
		{
			Engine.log(t);
		}
		finally
		{
			// Shutdown is attempted whenever construction succeeded, even if the import threw.
			if (ie != null)
				try { ie.shutDown(); }
				catch (Throwable t) { Engine.log(t); }
		}
		System.exit(status);
	}
}
