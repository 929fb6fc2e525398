/*
 * Runs an embedded HSQLDB database as an engine. init() fills in any missing connection settings,
 * sets the SA password through the connection pool, and only then calls the parent's init.
 * initializeCallback or reinitializePropertiesCallback starts an
 * InternalDatabaseEngineCheckPointThread, and shutDownCallback stops it. That thread calls
 * checkPoint(), which issues CHECKPOINT, writes a tar.gz hot backup into the working directory
 * and, when enabled, calls replicate() to copy the database files into a volume engine. The
 * checkpoint and replication settings live on the InternalDatabaseEngineInitializer returned by
 * getProperties().
 */
package com.brivolor.data;

import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.storage.DatabaseVolumeEngine;
import com.brivolor.storage.VolumeEngine;

import java.io.File;

public class InternalDatabaseEngine extends DatabaseEngine
{
	// No initializer: initializeCallback sets it while the super constructor runs.
	private InternalDatabaseEngineCheckPointThread checkPointThread;

	/**
	 * Runs no init(); getStaticInitializerString uses it only to reach the default initializer.
	 */
	public InternalDatabaseEngine()
	{
		
	}

	public InternalDatabaseEngine(String name) throws InitializeException
	{
		super(name);
		
		try
		{
			// Failures from init() are logged and thrown as an InitializeException, so no engine
			// is handed out when database setup fails. ThreadDeath is rethrown so a thread stop is
			// not swallowed.
			init();
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			log(t,"error");
			throw new InitializeException(t.getMessage(), t);
		}
	}

	/**
	 * Wraps init() the same way as the name-only constructor; only the arguments passed to the
	 * parent differ.
	 */
	public InternalDatabaseEngine(String name, String xmlString)
	throws InitializeException
	{
		super(name, xmlString);
		
		try
		{
			init();
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			log(t,"error");
			throw new InitializeException(t.getMessage(), t);
		}
	}
	
	/**
	 * Same init() wrapping as the other constructors, built from a distributed initializer.
	 */
	public InternalDatabaseEngine(String name, DistributedEngineInitializer dei)
	throws InitializeException
	{
		super(name, dei);
		
		try
		{
			init();
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			log(t,"error");
			throw new InitializeException(t.getMessage(), t);
		}
	}

	/**
	 * Maps exactly "sa" to "SA", so the default user set in init() matches the SA user named in
	 * the ALTER USER statements. Any other value, including "Sa" or null, is returned unchanged.
	 */
	public String getDatabaseUser()
	{
		String user = super.getDatabaseUser();
		
		if (user != null && user.equals("sa"))
		{
			return "SA";
		}
		else
		{
			return user;
		}
	}

	/**
	 * Each missing setting gets a default and is saved at once. Then the pool connects and ALTER
	 * USER SA sets the password, with fallbacks that try other pool passwords. Any failure except
	 * ThreadDeath leaves as an InitializeException.
	 */
	protected void init()
	throws InitializeException
	{
		try
		{
			// True only when the stored password was null or empty, which selects the branch that
			// generates a new one.
			boolean setSAPassword = false;
			
			if (getDatabaseName() == null)
			{
				setDatabaseName(this.getName());
				saveProperties();
			}

			if (getDatabaseDriver() == null)
			{
				setDatabaseDriver("org.hsqldb.jdbcDriver");
				saveProperties();
			}
				
			if (getDatabaseURL() == null)
			{
				// For example, working directory "/data/db" and database name "Orders" give
				// "jdbc:hsqldb:/data/db/Orders".
				setDatabaseURL("jdbc:hsqldb:" + getWorkingDirectory() + "/" +
					getDatabaseName());
					
				saveProperties();
			}
				
			if (getDatabaseUser() == null)
			{
				setDatabaseUser("sa");
				saveProperties();
			}
				
			String dbpwd = getDatabasePassword();

			if (dbpwd == null || dbpwd.equals(""))
			{
				Engine.log("Database password is blank for " + getName() + ". " +
					"Automatically setting a new password...");
					
				setDatabasePassword("");
				saveProperties();
				setSAPassword = true;
			}
				
			if (getDatabaseShutdownStatement() == null)
			{
				setDatabaseShutdownStatement("SHUTDOWN");
				saveProperties();
			}
			
			if (setSAPassword)
			{
				// The generated GUID is saved to the properties before any ALTER statement runs.
				String pwd = GUIDUtility.generateGUIDString();
				setDatabasePassword(pwd);
				saveProperties();
				
				// The pool is built with the new password, or an existing pool is switched to it,
				// so the first ALTER attempt logs in with the new password.
				if (connectionPool == null)
				{
					connectionPool = new ConnectionPool(getDatabaseDriver(),
						getDatabaseURL(), getDatabaseUser(), pwd,
						getMaxConnectionPoolSize(),
						getInitialConnectionPoolSize(),
						getMaxWaitTimeForConnectionsInUse());
				}
				else
				{
					connectionPool.setPassword(pwd);
				}

				try 
				{
					execute("ALTER USER SA SET PASSWORD '" + pwd + "'", false);
				}
				catch (ThreadDeath tdd)
				{
					throw tdd;
				}
				catch (Throwable t)
				{
					// The first attempt failed, so the pool logs in with a blank password and sets
					// the new one. It then switches to the new password and runs the ALTER again
					// to confirm that login works.
					connectionPool.setPassword("");
					execute("ALTER USER SA SET PASSWORD '" + pwd + "'", false);
					connectionPool.setPassword(pwd);
					
					try 
					{
						execute("ALTER USER SA SET PASSWORD '" +
							pwd + "'", false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable rt)
					{
						String v = rt.getMessage();
				
						// If the login is rejected with this message, the uppercased password is
						// tried and then stored as the saved password. Any other message is
						// rethrown and wrapped below.
						if (v != null && v.toLowerCase().indexOf("invalid " +
							"authorization specification") >= 0)
						{						
							connectionPool.setPassword(pwd.toUpperCase());
							execute("ALTER USER SA SET PASSWORD '" +
								pwd + "'", false);
									
							setDatabasePassword(pwd.toUpperCase());
							saveProperties();
						}
						else
						{
							throw rt;
						}
					}
				}
			}
			else
			{
				// A stored password exists, so the pool first logs in with a blank password and
				// applies it. Only after that succeeds does the pool switch to the stored
				// password.
				if (connectionPool == null)
				{
					connectionPool = new ConnectionPool(getDatabaseDriver(),
						getDatabaseURL(), getDatabaseUser(), "",
						getMaxConnectionPoolSize(),
						getInitialConnectionPoolSize(),
						getMaxWaitTimeForConnectionsInUse());
				}
				else
				{
					connectionPool.setPassword("");
				}
				
				try 
				{
					execute("ALTER USER SA SET PASSWORD '" +
						dbpwd + "'", false);

					connectionPool.setPassword(dbpwd);
				}
				catch (ThreadDeath tdd)
				{
					throw tdd;
				}
				catch (Throwable t)
				{
					try
					{
						// The blank login failed, so the pool retries logging in with the stored
						// password itself and reapplies it.
						connectionPool.setPassword(dbpwd);
						execute("ALTER USER SA SET PASSWORD '" +
							dbpwd + "'", false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable rtt)
					{
						String v = rtt.getMessage();
				
						// Same uppercase fallback as in the generated-password branch; the
						// uppercased value replaces the stored password.
						if (v != null && v.toLowerCase().indexOf("invalid " +
							"authorization specification") >= 0)
						{						
							connectionPool.setPassword(dbpwd.toUpperCase());
							execute("ALTER USER SA SET PASSWORD '" +
								dbpwd + "'", false);
									
							setDatabasePassword(dbpwd.toUpperCase());
							saveProperties();
						}
						else
						{
							throw rtt;
						}
					}
				}
			}

			// Runs only after the pool exists and holds a password that the ALTER accepted.
			super.init();
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new InitializeException(t.getMessage(), t);
		}
	}

	/**
	 * Stops the checkpoint thread, ignores ThreadDeath and logs other errors, then calls the
	 * parent shutdown. Any error from the parent shutdown is discarded.
	 */
	protected void shutDownCallback()
	throws DataResourceException
	{
		try
		{
			if (checkPointThread != null)
			{
				try
				{
					checkPointThread.stop();
				}
				catch (ThreadDeath t)
				{
				}
				catch (Throwable t)
				{
					log(t, "warning");
				}

				// Clearing the field lets initializeCallback or reinitializePropertiesCallback
				// start a new thread later.
				checkPointThread = null;
			}

			super.shutDownCallback();
		}
		catch (Throwable t)
		{
		}
	}

	/**
	* Do a checkpoint and local hot backup.  Replication occurs after this
	* if the user has replication turned on.
	*
	* @exception DataResourceException  If an error occurred preventing
	* 									   file copying.
	*/
	public void checkPoint()
	throws DataResourceException
	{
		log(getName() + " performing a checkpoint.", "info");
		
		long value = System.currentTimeMillis();

		execute("CHECKPOINT", false);

		value = System.currentTimeMillis() - value;

		log(getName() + " finished checkpoint in " + value +
			" milliseconds.", "info");

		log(getName() + " performing a local hot backup.", "info");

		value = System.currentTimeMillis();

		String wd = getWorkingDirectory();

		// Appends a separator unless the path already ends in '/' or '\'; for example, "C:\db"
		// becomes "C:\db\".
		if (wd.charAt(wd.length() - 1) != '/' &&
			wd.charAt(wd.length() - 1) != '\\')
		{
			wd = wd + File.separator;
		}

		String name = getName();

		// Check if a backup already exists...

		// If it does, then do a backup to another name and replace if
		// successful

		// Move backup to database file name
		
		String safeWd = wd + name + ".tar.gz";
		// Collapses doubled backslashes that joining the paths can produce.
		safeWd = StringValue.replaceAll(safeWd, "\\\\", "\\");
		String tmpName = safeWd;
		// wd is the direct backup target, used only when no archive exists yet.
		wd = wd + File.separator + name + ".tar.gz";
		wd = StringValue.replaceAll(wd, "\\\\", "\\");
		
		// When "<name>.tar.gz" already exists, the backup goes to "<name>.tmp.tar.gz" and replaces
		// the old archive only after it succeeds. For "Orders" that is "Orders.tmp.tar.gz".
		if (FileUtility.exists(safeWd))
		{
			String twd = getWorkingDirectory();

			if (twd.charAt(twd.length() - 1) != '/' &&
				twd.charAt(twd.length() - 1) != '\\')
			{
				twd = twd + File.separator;
			}

			tmpName = twd + name + ".tmp.tar.gz";
			tmpName = StringValue.replaceAll(tmpName, "\\\\", "\\");
		}
		
		// The names differ only when the existing-archive case above picked a temporary name.
		if (!safeWd.equals(tmpName))
		{
			boolean backedUp = true;

			// Perform the backup
			try
			{
				execute("BACKUP DATABASE TO '" + tmpName + "'", false);
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (Throwable t)
			{
				String m2 = t.getMessage();

				// This message means a leftover work file blocks the backup. The target and its
				// "-partial" file are removed and the backup is tried once more. A second failure
				// keeps the earlier archive in place.
				if (m2.toLowerCase().indexOf("Is somebody else writing to " +
					"the same file?  If not, remove aborted work file".
						toLowerCase()) >= 0)
				{
					// The existing backup must be corrupt...
					try
					{
						FileUtility.delete(tmpName, false, false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable t2)
					{
					}

					try
					{
						FileUtility.delete(tmpName + "-partial", false, false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable t3)
					{
					}
					
					try
					{
						execute("BACKUP DATABASE TO '" + tmpName +
							"'", false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable t4)
					{
						backedUp = false;
					}
				}
				else
				{
					// Any other failure is logged, and the existing archive is left as it is.
					log(t, "error");
					backedUp = false;
				}
			}
			
			// Replace existing
			try
			{
				// The delete and move run only when the backup above succeeded.
				if (backedUp)
				{
					// The old archive is deleted before the move, so the temporary file takes its
					// name.
					FileUtility.delete(safeWd, false, false);

					FileUtility.move(tmpName, safeWd);
				}
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (Throwable t)
			{
				// Replacement errors are logged and not thrown, so checkPoint still goes on to
				// replication.
				log(t, true);
			}
		}
		else
		{
			// No archive exists yet, so the backup goes straight to the final name. Failures here
			// are only logged, never thrown.
			try
			{
				execute("BACKUP DATABASE TO '" + wd + "'", false);
			}
			catch (ThreadDeath tdd)
			{
				throw tdd;
			}
			catch (Throwable t)
			{
				String m2 = t.getMessage();

				if (m2.toLowerCase().indexOf("Is somebody else writing to " +
					"the same file?  If not, remove aborted work file".
						toLowerCase()) >= 0)
				{
					// The existing backup must be corrupt...
					try
					{
						FileUtility.delete(wd, false, false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable t2)
					{
					}

					try
					{
						FileUtility.delete(wd + "-partial", false, false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable t3)
					{
					}
					
					try
					{
						execute("BACKUP DATABASE TO '" + wd +
							"'", false);
					}
					catch (ThreadDeath tdd)
					{
						throw tdd;
					}
					catch (Throwable t4)
					{
						// A second failure after deleting the work files is logged, and no
						// exception leaves checkPoint.
						DataResourceException dr =
							new DataResourceException("An error occurred " +
								"while trying to backup the database for '" +
								getName() +
								"'.  The backup failed again after removing the work files: " +
								t4.getMessage(), t4);
							
						log(dr, "error");
					}
				}
				else
				{
					DataResourceException dr =
						new DataResourceException("An error occurred while " +
							"trying to backup the database for '" +
							getName() + "': " + t.getMessage(), t);

					log(dr, "error");
				}
			}
		}
		
		value = System.currentTimeMillis() - value;

		log(getName() + " finished local hot backup in " + value +
			" milliseconds.", "info");
		
		// Replication...
		if (getReplicateOnCheckPoint())
		{
			log(getName() + " replicating database files.", "info");
			
			value = System.currentTimeMillis();
			replicate();
			value = System.currentTimeMillis() - value;

			log(getName() + " finished the replication successfully in " +
				value + " milliseconds.", "info");
		}
	}

	/**
	 * Starts the checkpoint thread once, after the parent callback succeeds; a thread that already
	 * exists is kept.
	 */
	protected void initializeCallback()
	throws InitializeException
	{
		super.initializeCallback();
		
		if (checkPointThread == null)
		{
			checkPointThread = new InternalDatabaseEngineCheckPointThread(this);
			checkPointThread.start();
		}
	}

	/**
	 * Restarts the checkpoint thread only if shutDownCallback has cleared it.
	 */
	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer)
	throws DataResourceException
	{
		if (checkPointThread == null)
		{
			checkPointThread = 
				new InternalDatabaseEngineCheckPointThread(this);
				
			checkPointThread.start();
		}
	}

	/**
	* Replicate all database files to the mapped volume engine set by
	* the user.
	*
	* @exception DataResourceException  If an error occurred while trying
	* 								    to write the files to the volume engine.
	*/
	public void replicate()
	throws DataResourceException
	{
		// Finds the volume engine by name, or starts it from XML if it is not registered. A
		// DatabaseVolumeEngine started this way gets its tables created. Every file whose name
		// starts with the database name is then saved into it, with retries. The last recorded
		// error is thrown after all files are processed, wrapped in a DataResourceException.
		try
		{
			InternalDatabaseEngine ide = this;
			
			String volumeEngineName = ide.getReplicateVolumeEngine();

			// A null or empty volume engine name makes replication do nothing.
			if (volumeEngineName != null && volumeEngineName.length() > 0)
			{
				Object volumeEngine = EngineRegistry.getEngine(volumeEngineName);

				if (volumeEngine == null)
				{
					try
					{
						volumeEngine = XMLEngine.
							startEngineFromXML(volumeEngineName);
					}
					catch (InitializeException ie)
					{
						throw ie;
					}

					if (volumeEngine instanceof DatabaseVolumeEngine)
					{
						DatabaseVolumeEngine dv = (DatabaseVolumeEngine)volumeEngine;
						
						try
						{
							dv.createTables();
						}
						catch (DataResourceException dre){
							throw new InitializeException(
								dre.getMessage(), dre);
						}
					}
				}
				
				// An engine that is not a VolumeEngine fails this cast, and the outer catch turns
				// that into a DataResourceException.
				VolumeEngine ve = (VolumeEngine)volumeEngine;

				String wdir = ide.getWorkingDirectory();
				File [] files = FileUtility.getFiles(wdir);

				if (files != null)
				{
					String dbename = ide.getDatabaseName();

					if (dbename != null)
					{
						Throwable last = null;
						
						dbename = dbename.toLowerCase();
						
						for (int i = 0; i < files.length; i++)
						{
							// The match ignores case and must be at the start of the name.
							// Database "Orders" matches "orders.script" and "Orders.tar.gz" but
							// not "myorders.log".
							if (files[i].getName().toLowerCase().indexOf(dbename) == 0)
							{
								try
								{
									if (files[i].canRead())
									{
										byte [] bytes = FileUtility.read(files[i]);

										// Unreadable and empty files are skipped silently.
										if (bytes != null && bytes.length > 0)
										{
											// Try saving 10 times...
											for (int x = 0; x < 10; x++)
											{
												try
												{
													ve.saveBytes("",
														new StringId(files[i].getName()),
														bytes);

													log(getName() + " successfully replicated " +
														files[i].getCanonicalPath(), "info");

													break;
												}
												catch (ThreadDeath tdd)
												{
													throw tdd;
												}
												catch (Throwable t)
												{
													// The tenth failure is rethrown; before it come nine
													// 500 ms pauses, 4.5 seconds in all.
													if (x >= 9)
													{
														throw t;
													}
													else
													{
														Thread.sleep(500);
													}
												}
											}
										}
									}
								}
								catch (ThreadDeath tdd)
								{
									throw tdd;
								}
								catch (Throwable t)
								{
									String m = t.getMessage();
									
									// Errors whose message contains "another process has locked"
									// are ignored for that file. Timeouts are logged briefly, and
									// other errors are wrapped; both become the error thrown at
									// the end.
									if (m == null || m.toLowerCase().indexOf("another process " +
										"has locked") < 0)
									{
										String msg = t.getMessage();
									
										if (msg != null && msg.toLowerCase().indexOf("connection " +
											"timed out") >= 0)
										{
											log("Connection timed out while trying " +
												"to replicate '" +
												files[i].getCanonicalPath() +
												"' with '" +
												ve.getName(false) + "'", "error");

											last = t;
										}
										else
										{
											DataResourceException newer = new DataResourceException("An " +
												"error occurred while trying to replicate '" +
												files[i].getCanonicalPath() + "' with '" +
												ve.getName(false) + "': " + t.getMessage(), t);
										
											log(newer, "error");

											last = newer;
										}
									}
								}
							}
						}

						// Only the last recorded error is thrown; earlier ones appear only in the
						// log.
						if (last != null)
						{
							throw last;
						}
					}
				}				
			}
		}
		catch (ThreadDeath tdd)
		{
			throw tdd;
		}
		catch (Throwable t)
		{
			throw new DataResourceException(t.getMessage(), t);
		}
	}

	/**
	 * Registers an automatic license, creates an engine named "Database Engine", and runs the
	 * first argument as a statement. Errors are logged.
	 */
	public static void main(String [] args)
	{
		try
		{
			LicenseEngine.addAutoLicense("Database Engine");
	
			InternalDatabaseEngine ie = new InternalDatabaseEngine("Database Engine");
			
			if (args != null && args.length > 0)
			{
				ie.execute(args[0]);
			}
		}
		catch (Throwable t)
		{
			Engine.log(t);
		}
	}

	/**
	 * Defaults: an audit engine named after this engine, the "Network Engine", a 30000 ms
	 * initializer reload interval and a 600000 ms checkpoint interval.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name)
	throws InitializeException
	{
		InternalDatabaseEngineInitializer nei =
			new InternalDatabaseEngineInitializer(name);

		nei.setAuditEngineName(name + " Audit Engine");	
		nei.setNetworkEngineName("Network Engine");
		nei.setInitializerReloadInterval(30000);
		nei.setCheckPointInterval(600000); // 10 minutes by default

		return nei;
	}

	/**
	 * These accessors cast the properties, so they need an InternalDatabaseEngineInitializer, such
	 * as the one getDefaultEngineInitializer builds.
	 */
	public void setCheckPointInterval(long value)
	{
		((InternalDatabaseEngineInitializer)getProperties()).
			setCheckPointInterval(value);
	}

	/**
	 * The checkpoint thread rereads this value every second; zero or less stops checkpoints until
	 * it turns positive.
	 */
	public long getCheckPointInterval()
	{
		return ((InternalDatabaseEngineInitializer)getProperties()).
			getCheckPointInterval();
	}

	public void setReplicateOnCheckPoint(boolean value)
	{
		((InternalDatabaseEngineInitializer)getProperties()).
			setReplicateOnCheckPoint(value);
	}

	public boolean getReplicateOnCheckPoint()
	{
		return ((InternalDatabaseEngineInitializer)getProperties()).
			getReplicateOnCheckPoint();
	}

	public void setReplicateVolumeEngine(String value)
	{
		((InternalDatabaseEngineInitializer)getProperties()).
			setReplicateVolumeEngine(value);
	}

	public String getReplicateVolumeEngine()
	{
		return ((InternalDatabaseEngineInitializer)getProperties()).
			getReplicateVolumeEngine();
	}

	/**
	 * Returns the default initializer encoded as XML, or null if building it throws a
	 * BaseException.
	 */
	public static String getStaticInitializerString()
	{
		try
		{
			EngineInitializer ei = null;
			
			ei = new InternalDatabaseEngine().getDefaultEngineInitializer();
			
			return XMLUtility.encode(ei);
		}
		catch (BaseException ie)
		{
			return null;
		}
	}

	public static String getVersion()
	{
		return "1.1.2";
	}
}
