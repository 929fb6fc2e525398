package com.brivolor.storage;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.SerialUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
Engine for providing two way file synchronizing capabilities between a local file system and remote Storage Engines.
*/
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{
	/**
	Object indicating if service is running or not.
	*/
	private boolean running;

	/**
	Encrypted default encryption password for the sync items.
	*/
	private String ep;

	/**
	Object used for critical sections of code should it apply.
	*/
	private Object criticalSection = new Object();

	/**
	Last files synced during the last run.
	*/
	private ArrayList lastFilesSynced = new ArrayList();

	/**
	Local cached copy of the debug log.
	*/
	private ArrayList localDebugLog = new ArrayList();

	/**
	 * Runs one synchronization pass over all sync items while holding criticalSection. It returns
	 * false when the engine becomes unavailable at any checkpoint. Otherwise it returns whatever
	 * the last sync call produced.
	 */
	public boolean checkFileSystem() throws DataResourceException
	{
		// The local debug log is cleared so it holds only this pass.
		if(localDebugLog != null) localDebugLog.clear();

		try
		{
			try
			{
				// The main log is reopened on every pass. Failure to open it is logged and does
				// not stop the pass.
				String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
				Log.initialize(lftmp);
			}
			catch(IOException ioe)
			{
				log(ioe);
			}

			boolean processed = false;

			/////////////////////////////////////////////////////////////////////////
			//	Ready to begin.
			/////////////////////////////////////////////////////////////////////////
			if(isAvailable() == false)
			{
				debug(this, getName() + " is not available.  Process aborted.");
				return false;
			}
			pauseCheck();

			//	Set this so we don't keep annoying the user.
			boolean showQuota = true;

			//	Log folders for remote logs.
			HashMap logFolders = new HashMap();
			String startTag = "";

			// The open-file copy path is detected and handed to FileUtility before any file is
			// touched.
			String op = detectOpenFileCopyAppPath();
			FileUtility.setOpenFileCopyAppPath(op);

			// Final reference the anonymous status thread uses to reach this engine.
			final FileSystemStorageSyncEngine me = this;

			try
			{
				synchronized(criticalSection)
				{
					// Listeners are told the list is empty before this run adds to it.
					lastFilesSynced.clear();
					notifyFilesSynced();

					// Set before the status thread starts. Every exit path clears it again in the
					// finally below.
					running = true;

					// These are mutable holders so the status thread and the helpers share the
					// count and current path.
					final IntValue counter = new IntValue(0);
					final StringValue lastExamined = new StringValue("");
					try
					{
						long seconds;
						long tmp;

						long start = System.currentTimeMillis();

						try
						{
							updateSystemTrayToolTip("");

							// Every 5 seconds the status thread rewrites the tray tip with the
							// file count, elapsed minutes and current path. It skips the rewrite
							// while the tip mentions uploading or downloading, so per-transfer
							// messages stay visible.
							Thread statusUpdate = new Thread(){
								public void run()
								{
									while(me.isRunning())
									{
										try
										{
											Thread.sleep(5000);
											if(!me.isRunning()) {continue;}

											String tip = me.getSystemTrayToolTip();
											boolean ok = true;
											if(tip != null)
											{
												tip = tip.toLowerCase();
												if((tip.indexOf("uploading") >= 0) || (tip.indexOf("downloading") >= 0))
												{
													ok = false;
												}
											}

											if(ok)
											{
												// Elapsed minutes are truncated. For example, 150000
												// ms gives 150 s, which gives 2.5, shown as 2.
												long now = (int) (((System.currentTimeMillis() - start) / 1000.0) / 60.0);
												me.updateSystemTrayToolTip(": " + counter.getValue() + " files processed. Minute: " + now + ". Current: " + lastExamined.toString() + ".", true);
											}
										}
										catch(InterruptedException ie)
										{
											// An interrupt ends the thread. Any other exception
											// only skips one update.
											break;
										}
										catch(Exception e)
										{
											continue;
										}
										catch(ThreadDeath tdd)
										{
											throw tdd;
										}
									}
								}
							};
							statusUpdate.setName("Status Update");
							// Daemon, so it never keeps the JVM alive after the pass.
							statusUpdate.setDaemon(true);
							statusUpdate.start();

							FileSystemStorageSyncSourceItem[] items = getSyncItems();

							HashMap hm = new HashMap();
							HashMap pulledFolders = new HashMap();

							if((items != null) && (items.length > 0))
							{
								// The size is recorded so the finally saves the ignore list only
								// when its entry count changed.
								HashMap ignoreList = loadIgnoreList();
								int ignoreListCount = ignoreList.size();
								try
								{
									debug(this, "Ready to process " + items.length + " Sync Source Items...");

									FileSystemStorageSyncSourceItem[] rscopy = null;
									try
									{
										// The loop below mutates the items. They are replaced by
										// the result of SerialUtility.copy, and changes reach the
										// stored settings only through setSyncItems.
										rscopy = (FileSystemStorageSyncSourceItem[]) SerialUtility.copy(items);
									}
									catch (IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(), ioe);
									}
									items = rscopy;

									// One password is shared across the whole run. The first
									// encryption-enabled item without its own password takes the
									// decrypted stored value. While pwd is still null, every item,
									// encrypted or not, reaches promptForEncryptionPassword. Once
									// pwd is set, it is written into every later
									// encryption-enabled item.
									String pwd = null;
									for(int i=0; i<items.length; ++i)
									{
										if(items[i].getEncryptionEnabled())
										{
											//	The stored password is only used when no password has been found yet
											//	and the Sync Item does not have one of its own.
											if(pwd == null)
											{
												if(items[i].getEncryptionPassword() == null)
												{
													if((ep != null) && (ep.length() > 0))
													{
														// The stored value is decrypted with a fixed key
														// before use.
														pwd = EncryptionUtility.decryptString(ep, "49d22039aa354d14a2c4385e87d66213");
														items[i].setEncryptionPassword(ep);
													}
												}
											}
										}
										if(pwd == null) {pwd = promptForEncryptionPassword(items[i]);}
										if((pwd != null) && items[i].getEncryptionEnabled())
										{
											debug(this, "Setting encryption password for '" + items[i].toString() + "'.");
											items[i].setEncryptionPassword(pwd);
										}
									}

									for(int i=0; i<items.length; ++i)
									{
										/////////////////////////////////////////////////////////////////////////
										//	Initialize the log for the remote storage engine of this item.
										/////////////////////////////////////////////////////////////////////////
										String rs = items[i].getRemoteStorageEngineName();
										// Each remote engine gets its own log under logs/<last
										// path element>/main.log in the XML directory. For
										// example, "cfg/remote1.xml" uses
										// logs/remote1.xml/main.log.
										if((rs != null) && (rs.length() > 0))
										{
											File f = new File(rs);
											String fn = f.getName();
											String lftmp = FileUtility.getSafeFullDirectoryName(XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + fn + File.separator + "main" + ".log");
											Log.initialize(lftmp);
										}

										/////////////////////////////////////////////////////////////////////////
										//	First of all, check if you need to run the item based on schedule.
										/////////////////////////////////////////////////////////////////////////
										boolean runIt = exceededLastRunSetting(items, i);
										if(runIt == false)
										{
											debug(this, "Skipping '" + items[i].toString() + "' because the run frequency has been exceeded yet.");
											continue;
										}

										lastExamined.setValue(items[i].getFilePath());

										debug(this, "Getting ready to process '" + items[i].toString() + "'...");
										// Re-arms the quota dialog for each item.
										showQuota = true;
										if(isAvailable() == false)
										{
											debug(this, getName() + " is not available.  Process aborted.");
											return false;
										}

										try
										{
											pauseCheck();

											boolean skipPush = false;
											String id = items[i].getFilePath();
											if(id != null) {id = StringValue.expandString(id, true, null, null);}
											String mode = items[i].getMode();
											// An item with an empty mode is skipped without saving
											// its last run.
											if((mode == null) || mode.equalsIgnoreCase("")) {continue;}
											boolean pull = false;
											boolean smartPull = false;
											boolean push = false;
											boolean synchronize = false;
											debug(this, "Using mode '" + mode + "' for '" + items[i].toString() + "'...");
											// Modes are matched case-insensitively. An
											// unrecognised mode leaves every flag false, so only
											// the path update and log upload can run.
											if(mode.equalsIgnoreCase("pull"))
											{
												pull = true;
											}
											else if(mode.equalsIgnoreCase("smart pull"))
											{
												smartPull = true;
											}
											else if(mode.equalsIgnoreCase("push"))
											{
												push = true;
											}
											else if(mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("pull and push"))
											{
												push = true;
												pull = true;
											}
											else if(mode.equalsIgnoreCase("push and smart pull") || mode.equalsIgnoreCase("smart pull and push"))
											{
												push = true;
												smartPull = true;
											}
											else if(mode.equalsIgnoreCase("synchronize"))
											{
												synchronize = true;
											}

											File f = new File(id);
											if(f.exists())
											{
												debug(this, "Found '" + id + "' on file system.  Ready to process.");
											}
											else
											{
												debug(this, "Did not find '" + id + "' on file system.  Skipping push.");
												skipPush = true;
											}

											// Remote work starts if the local path exists or the
											// mode pulls in any form. A missing path with push as
											// the only mode does nothing for this item.
											if(!skipPush || pull || synchronize || smartPull)
											{
												String pe = items[i].getRemoteStorageEngineName();
												if((pe != null) && (pe.length() > 0))
												{
													if(pe != null) {pe = StringValue.expandString(pe, true, null, null);}
													// An ".xml" suffix is dropped so the name matches
													// the registry. For example, "remote1.xml" becomes
													// "remote1".
													if(pe.toLowerCase().endsWith(".xml")) {pe = pe.substring(0, pe.length() - 4);}
													debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process '" + items[i].toString() + "'...");
													String fullpath = null;
													try {fullpath = f.getCanonicalPath();}
													catch(IOException ioe) {throw new DataResourceException(ioe.getMessage(), ioe);}

													if(isAvailable() == false)
													{
														debug(this, getName() + " is not available.  Process aborted.");
														return false;
													}
													pauseCheck();

													//	Create the remote storage engine on demand.
													Engine en = EngineRegistry.getEngine(pe);
													RemoteStorageEngine re = null;

													try
													{
														if(en == null)
														{
															debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");

															try
															{
																//	Provide the module name so auto licensing can continue on.
																LicenseEngine.addAutoLicense(pe);
																try
																{
																	en = new RemoteStorageEngine(pe);
																	re = (RemoteStorageEngine) en;
																	debug(this, pe + " has been started.");
																}
																finally
																{
																	//	Can remove the module name now that engine is initialized.
																	LicenseEngine.removeAutoLicense(pe);
																}
															}
															catch(InitializeException ie)
															{
																throw new DataResourceException(ie.getMessage(), ie);
															}
														}
														else
														{
															re = (RemoteStorageEngine) en;
														}

														/////////////////////////////////////////////////////////////////////////
														//	Check if there are any logs to upload in case there were file errors.
														/////////////////////////////////////////////////////////////////////////
														String remoteLogFolder = null;
														boolean uploadLogs = false;
														// A failure listing the log directory is only
														// logged, and log upload is skipped for this item.
														try
														{
															String lfpath = Log.getLogDirectory();
															if((lfpath != null) && (lfpath.length() > 0))
															{
																debug(this, "Examining '" + lfpath + "' for log files to upload...");
																File[] fs = FileUtility.getFiles(lfpath);
																if((fs != null) && (fs.length > 0))
																{
																	uploadLogs = true;
																	debug(this, fs.length + " potential log files found for processing...");
																}
																else
																{
																	debug(this, "No log files found.");
																}
															}
														}
														catch(Exception ex)
														{
															log(ex, "error", re);
														}

														if(uploadLogs)
														{
															//	Remote log folders are cached per sync item.
															String key = items[i].toString();

															// Resolved folders are cached per run, keyed by the
															// item's toString.
															remoteLogFolder = (String) logFolders.get(key);
															if(remoteLogFolder == null)
															{
																String lf = items[i].getRemoteLogFolder();
																if((lf != null) && (lf.length() > 0))
																{
																	String before = lf;
																	// The log folder is expanded on the remote side. A
																	// result of "null", an empty result, or an unchanged
																	// %NAME% string counts as unresolved. An unresolved
																	// folder is not cached, so it is resolved again for
																	// the next item with the same key.
																	remoteLogFolder = re.getRemoteExpandedString(lf, "~");
																	if((remoteLogFolder != null) && (remoteLogFolder.equalsIgnoreCase("null") == false) && (remoteLogFolder.length() > 0))
																	{
																		debug(this, "Using remote log file '" + remoteLogFolder + "' for log uploads for '" + items[i].toString() + "'.");
																		boolean ok = true;
																		//	An unexpanded %variable% cannot be used as a folder.
																		if(remoteLogFolder.equals(before))
																		{
																			if((remoteLogFolder.charAt(0) == '%') && (remoteLogFolder.charAt(remoteLogFolder.length() - 1) == '%'))
																			{
																				ok = false;
																			}
																		}

																		if(ok)
																		{
																			logFolders.put(key, remoteLogFolder);
																		}
																		else
																		{
																			remoteLogFolder = null;
																		}
																	}
																}
															}
														}

														boolean updateLocalFilePaths = items[i].getUpdateLocalFilePaths();
														if(updateLocalFilePaths)
														{
															long ucount = updateLocalFilePaths(re, items[i], counter);
															debug(this, ucount + " files moved to new location for '" + items[i].toString() + "'.");
														}

														/////////////////////////////////////////////////////////////////////////
														//	Smart Pull.
														/////////////////////////////////////////////////////////////////////////
														try
														{
															// The stages run in a fixed order: smart pull, push,
															// pull, synchronize. A successful single-file stage
															// continues to the next item, but continue still
															// runs the finally blocks below, so logs are
															// uploaded and the engine is shut down.
															if(smartPull)
															{
																if(f.isFile())
																{
																	debug(this, "Performing Smart Pull for local file '" + f.getCanonicalPath() + "'...");
																	processed = checkForFilePull(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																	if(processed)
																	{
																		// For single files the last run is saved only when
																		// something was processed. The directory branches of
																		// push, pull and synchronize save it
																		// unconditionally.
																		saveLastRun(items, i);
																		continue;
																	}
																}
																else
																{
																	debug(this, "Performing Smart Pull for local directory '" + f.getCanonicalPath() + "'...");
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}
																	try
																	{
																		processed = checkDirectoryForFileSmartPull(hm, re, items[i], rf, fullpath, f, 0, "", counter);
																	}
																	finally
																	{
																		//	Flush Cache to Disk after each item.
																		//	This way, if there is a failure, you don't have to start again.
																		flushCacheToDisk(items[i].getIdCacheFile());
																	}
																	if(processed)
																	{
																		saveLastRun(items, i);

																		//	Save the updated settings.
																		setSyncItems(items);
																		saveProperties();
																	}
																}
															}

															/////////////////////////////////////////////////////////////////////////
															//	Push.
															/////////////////////////////////////////////////////////////////////////
															if(push)
															{
																if(f.isFile())
																{
																	debug(this, "Performing Push for local file '" + f.getCanonicalPath() + "'...");
																	processed = checkForFilePush(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																	if(processed)
																	{
																		saveLastRun(items, i);
																		continue;
																	}
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

																	debug(this, "Performing Push for local directory '" + f.getCanonicalPath() + "'...");
																	processed = checkDirectoryForFilePush(ignoreList, hm, re, items[i], rf, fullpath, f, "", counter, pulledFolders, null);
																	saveLastRun(items, i);
																}
															}

															/////////////////////////////////////////////////////////////////////////
															//	Pull.
															/////////////////////////////////////////////////////////////////////////
															if(pull)
															{
																if(f.isFile())
																{
																	debug(this, "Performing Pull for local file '" + f.getCanonicalPath() + "'...");
																	processed = checkForFilePull(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																	if(processed)
																	{
																		saveLastRun(items, i);
																		continue;
																	}
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

																	debug(this, "Performing Pull for local directory '" + f.getCanonicalPath() + "'...");
																	processed = checkDirectoryForFilePull(hm, re, items[i], rf, fullpath, f, 0, "", counter);
																	saveLastRun(items, i);
																}
															}

															/////////////////////////////////////////////////////////////////////////
															//	Sync.
															/////////////////////////////////////////////////////////////////////////
															if(synchronize)
															{
																//	If the source file path does not exist, do not try to pull everything down.
																//	Don't treat that like a deleted file.
																if(f.exists())
																{
																	if(f.isFile())
																	{
																		if(items[i].getSynchronizeUsingLocal() == false)
																		{
																			debug(this, "Performing Synchronize for local file '" + f.getCanonicalPath() + "'...");
																			processed = checkForFileSynchronizePull(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																		}
																		else
																		{
																			debug(this, "Performing Synchronize for local file '" + f.getCanonicalPath() + "'...");
																			processed = checkForFileSynchronizePush(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																		}
																		saveLastRun(items, i);
																	}
																	else
																	{
																		debug(this, "Performing Synchronize for local directory '" + f.getCanonicalPath() + "'...");
																		String rf = items[i].getRemoteFolder();
																		if((rf == null) || (rf.length() <= 0))
																		{
																			throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																		}
																		if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

																		if(items[i].getSynchronizeUsingLocal() == false)
																		{
																			processed = checkDirectoryForFileSynchronizePull(ignoreList, hm, re, items[i], rf, fullpath, f, 0, "", counter);
																		}
																		else
																		{
																			processed = checkDirectoryForFileSynchronizePush(ignoreList, hm, re, items[i], rf, fullpath, f, "", counter);
																		}
																		saveLastRun(items, i);
																	}
																}
															}
														}
														finally
														{
															/////////////////////////////////////////////////////////////////////////
															//	Check log folder if log files have been accummlated.
															/////////////////////////////////////////////////////////////////////////
															if((remoteLogFolder != null) && (remoteLogFolder.length() > 0) && (re != null))
															{
																HierarchyFolder hf = null;
																try
																{
																	hf = re.getRemoteFolder(remoteLogFolder);
																}
																catch(DataResourceException dre)
																{
																	String m = dre.getMessage();
																	// A missing remote log folder is recognised only by
																	// this message text. Any other failure is rethrown,
																	// and because this runs in a finally it replaces any
																	// exception already propagating from the sync
																	// stages.
																	if((m == null) || (m.toLowerCase().indexOf(("is not a folder or cannot be found.").toLowerCase()) < 0))
																	{
																		throw dre;
																	}
																}
																if(hf != null)
																{
																	String folderId = hf.getId().toString();

																	String lfpath = Log.getLogDirectory();
																	if(lfpath != null)
																	{
																		// At most 10 log files are kept. Files at index 10
																		// and above, in the order getFiles returns them, are
																		// deleted before uploading. For example, 14 files
																		// means 4 are deleted. The list is then read again.
																		int maxFiles = 10;
																		File[] fs = FileUtility.getFiles(lfpath, (byte) 1);
																		if((fs != null) && (fs.length > 0))
																		{
																			if(fs.length > maxFiles)
																			{
																				debug(this, "Removing extra log files...");
																				for(int l=maxFiles; l<fs.length; ++l)
																				{
																					try {FileUtility.delete(fs[l]);}
																					catch(ThreadDeath tdd) {throw tdd;}
																					catch(Throwable t) {}
																				}
																				fs = FileUtility.getFiles(lfpath);
																			}

																			if(fs != null)
																			{
																				for(int j=0; j<fs.length; ++j)
																				{
																					try
																					{
																						if(fs[j].isFile() && fs[j].canRead())
																						{
																							debug(this, "Processing log file '" + fs[j].getCanonicalPath() + "'...");

																							byte[] bs = FileUtility.read(fs[j]);
																							String msg = new String(bs);
																							boolean skip = false;
																							msg = msg.toLowerCase();
																							// Files holding only routine connection or lock
																							// messages, and files containing "<password>", are
																							// never uploaded. They are still deleted below.
																							if((msg.indexOf("connection timed out: connect") >= 0) || (msg.indexOf("another process has locked a portion of the file") >= 0))
																							{
																								skip = true;
																								debug(this, "Skipping log file '" + fs[j].getCanonicalPath() + "' because it contains normal log messages.");
																							}

																							if(skip == false)
																							{
																								if(msg.indexOf("<password>") >= 0)
																								{
																									skip = true;
																									debug(this, "Skipping log file '" + fs[j].getCanonicalPath() + "' because it contains potential passwords.");
																								}
																							}

																							String fileId = null;
																							if(skip == false)
																							{
																								debug(this, "Uploading log file '" + fs[j].getCanonicalPath() + "'...");
																								boolean compression = true;
																								fileId = re.streamSaveNewFile(folderId, null, fs[j].getName(), fs[j].getCanonicalPath(), false, null, compression);
																							}

																							// A log file is deleted when it was skipped, or when
																							// the upload returned an id exactly 36 characters
																							// long. Any other result keeps the file so the next
																							// pass tries it again.
																							if((skip == true) || ((fileId != null) && (fileId.length() == 36)))
																							{
																								try {fs[j].delete();}
																								catch(Exception e) {}
																							}
																						}
																					}
																					catch(Exception e)
																					{
																						// A failure on one log file skips only that file.
																						continue;
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
													finally
													{
														// Shutdown errors are ignored so they cannot mask
														// the result of the item.
														if((re != null) && re.isAvailable())
														{
															try {re.shutDown();}
															catch(Exception e) {}
														}
													}
												}
												else
												{
													debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Using file system processing.");
													String fullpath = null;
													try {fullpath = f.getCanonicalPath();}
													catch(IOException ioe) {throw new DataResourceException(ioe.getMessage(), ioe);}

													if(isAvailable() == false)
													{
														return false;
													}
													pauseCheck();

													// With no engine, the same helpers are called with a
													// null engine and a null remote folder.
													RemoteStorageEngine re = null;

													if(push)
													{
														if(f.isFile())
														{
															processed = checkForFilePush(ignoreList, hm, re, items[i], fullpath, f, "", counter);
															if(processed)
															{
																saveLastRun(items, i);
																continue;
															}
														}
														else
														{
															processed = checkDirectoryForFilePush(ignoreList, hm, re, items[i], null, fullpath, f, "", counter, pulledFolders, null);
															saveLastRun(items, i);
														}
													}

													// Without a remote engine, pull runs as a
													// file-system copy in the other direction. The
													// remote folder is walked as the source. File path
													// and remote folder are canonicalized for the call
													// and restored in the finally, so the altered values
													// never reach setSyncItems.
													if(pull || smartPull)
													{
														//	Flip around the source and destination paths.
														//	And in this case would do pull with filesystem copy as push.
														String oldrf = items[i].getRemoteFolder();
														String oldfp = items[i].getFilePath();
														try
														{
															String rf = items[i].getRemoteFolder();
															if((rf == null) || (rf.length() <= 0))
															{
																throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
															}
															if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

															String source = f.getCanonicalPath();
															items[i].setFilePath(source);
															File ns = new File(rf);
															try {items[i].setRemoteFolder(ns.getCanonicalPath());}
															catch(IOException ioe) {throw new DataResourceException(ioe.getMessage(), ioe);}

															if(f.isFile() == false)
															{
																processed = checkDirectoryForFilePull(ignoreList, hm, re, items[i], null, rf, ns, "", counter, pulledFolders);
																saveLastRun(items, i);
															}
															else
															{
																processed = checkForFilePush(ignoreList, hm, re, items[i], rf, ns, "", counter);
																if(processed)
																{
																	saveLastRun(items, i);
																	continue;
																}
															}
														}
														finally
														{
															items[i].setRemoteFolder(oldrf);
															items[i].setFilePath(oldfp);
														}
													}

													try
													{
														//	If the source file path does not exist, do not try to pull everything down.
														//	Don't treat that like a deleted file.
														if(synchronize && f.exists())
														{
															if(f.isFile())
															{
																if(items[i].getSynchronizeUsingLocal() == false)
																{
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], fullpath, f, "", counter);
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}
																	File nf = new File(rf);
																	// With getSynchronizeUsingLocal set, the remote
																	// folder is pointed at the local path and the remote
																	// path is passed as the source. The same pull helper
																	// then copies the other way.
																	items[i].setRemoteFolder(f.getCanonicalPath());
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], nf.getCanonicalPath(), nf, "", counter);
																}
																saveLastRun(items, i);
															}
															else
															{
																if(items[i].getSynchronizeUsingLocal() == false)
																{
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], fullpath, f, "", counter);
																	saveLastRun(items, i);
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}
																	File nf = new File(rf);
																	items[i].setRemoteFolder(f.getCanonicalPath());
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], nf.getCanonicalPath(), nf, "", counter);
																	saveLastRun(items, i);
																}
															}
														}
													}
													catch(IOException ioe)
													{
														throw new DataResourceException(ioe.getMessage(), ioe);
													}
												}
											}
										}
										catch(ThreadDeath tdd)
										{
											throw tdd;
										}
										catch(Throwable t)
										{
											// Quota is detected by message text. In service mode
											// the tray is updated for every failing item.
											// Interactively, the dialog appears at most once per
											// item, because showQuota is reset before each item.
											String msg = t.getMessage();
											if((msg != null) && (msg.toLowerCase().indexOf("maximum space quota") >= 0))
											{
												debug(this, "Maximum quota has been hit on server.");
												if(showQuota)
												{
													if(getServiceMode() == true)
													{
														updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
													}
													else
													{
														GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
														showQuota = false;
													}
												}
											}

											// With abort-on-error set, the error leaves the item
											// loop. The outer catch logs it and the method returns
											// normally. The ignore list finally still runs.
											if(items[i].getAbortOnError() == true) {throw t;}

											DataResourceException nr = new DataResourceException("An error occurred for '" + items[i].toString() + "', but sync is continuing: " + t.getMessage(), t);
											log(nr, "error", (RemoteStorageEngine) null);
										}
									}
								}
								finally
								{
									// A failed save is only logged, so it cannot replace an
									// exception already in flight.
									if(ignoreList.size() != ignoreListCount)
									{
										try
										{
											saveIgnoreList(ignoreList);
										}
										catch(ThreadDeath tdd)
										{
											throw tdd;
										}
										catch(Throwable t)
										{
											log(t);
										}
									}
								}
							}

							//	See if any settings need to be reverted.
							//	This allows you to force a folder to be re-examined.
							if((items != null) && (items.length > 0))
							{
								boolean changed = false;
								for(int x=0; x<items.length; ++x)
								{
									if(items[x].getRefreshLocalDatesFromServer())
									{
										items[x].setRefreshLocalDatesFromServer(false);
										changed = true;
									}
								}

								if(changed)
								{
									//	Persist the updated settings.
									setSyncItems(items);
									saveProperties();
								}
							}
						}
						finally
						{
							// Elapsed time is shown in seconds. For example, 12345 ms becomes
							// "12.345".
							tmp = System.currentTimeMillis();
							seconds = tmp - start;
							String elapsedTime = String.valueOf(((double) seconds / 1000.0));

							updateSystemTrayToolTip("ES File Sync - Last synchronization was at " + (new TimestampValue(new Timestamp(tmp))) + " and took " + elapsedTime + " seconds to complete.  " + counter.getValue() + " files processed.");
						}
					}
					catch(ThreadDeath tdd)
					{
						// running is cleared before the tray message, and ThreadDeath is always
						// rethrown.
						running = false;
						updateSystemTray("ES File Sync Error", tdd.getMessage(), getServiceMode());
						throw tdd;
					}
					catch(Throwable t)
					{
						running = false;

						String msg = t.getMessage();
						if((msg != null) && (msg.toLowerCase().indexOf("maximum space quota") >= 0))
						{
							debug(this, "Maximum quota has been hit on server.");
							if(showQuota)
							{
								if(getServiceMode() == true)
								{
									updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
								}
								else
								{
									GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
									showQuota = false;
								}
							}
						}

						// Failures other than ThreadDeath are logged here and not rethrown. The
						// method then returns processed.
						log(t, "error", (RemoteStorageEngine) null);
					}
					// This reflects only the last handler call. Results of earlier items are
					// overwritten.
					return processed;
				}
			}
			finally
			{
				running = false;
			}
		}
		finally
		{
			debug(this, "The processing function is done.");
			if(isAvailable() == false)
			{
			}
		}
	}

}
