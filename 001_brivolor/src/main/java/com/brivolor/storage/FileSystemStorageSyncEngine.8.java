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
 * Syncs configured local paths with remote storage engines or local folders, and also handles GUI
 * action and mouse events.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {
	/**
	 * This functions forces a refresh of a sync configuration item.
	 * 
	 * @param item The sync item to refresh.
	 * @throws DataResourceException If a storage error occurs.
	 */
	public boolean forceRefresh(final FileSystemStorageSyncSourceItem item)
		throws DataResourceException {
		if (item == null) return false;

		// These resets apply to the passed object. The matching entry in the copied array is reset
		// again below.
		item.setLastRun(0);
		item.setLastSmartPullDate(0);

		if (localDebugLog != null) localDebugLog.clear();

		try {
			try {
				// Logging starts in logs/main.log. A failure to open it is logged, and the run
				// continues.
				String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";

				Log.initialize(lftmp);
			} catch (IOException ioe) {
				log(ioe);
			}

			boolean processed = false;

			if (!isAvailable()) {
				debug(this, this.getName() + " is not available.  Process aborted.");
				return false;
			}

			pauseCheck();

			boolean showQuota = true;

			// Used to keep track of the log folders for each sync item.
			//   <String> Sync Item Name
			//   <String> Remote Log Folder
			HashMap logFolders = new HashMap();

			final String startTag = "";

			// The open-file copy application path is set globally before any file is touched.
			final String op = detectOpenFileCopyAppPath();

			FileUtility.setOpenFileCopyAppPath(op);

			final FileSystemStorageSyncEngine me = this;

			try {

				// criticalSection lets only one run proceed at a time. running is set inside it
				// and cleared on every exit in the outer finally.
				synchronized (criticalSection) {
					// The synced-files list is emptied and listeners notified first, so it
					// reflects only this run.
					lastFilesSynced.clear();
					notifyFilesSynced();
					running = true;

					final IntValue counter = new IntValue(0);

					final StringValue lastExamined = new StringValue("");

					try {
						final long start = System.currentTimeMillis();

						try {
							updateSystemTrayToolTip("");

							// Every 5 seconds this daemon thread rewrites the tooltip with the
							// count, elapsed minutes and current path. It skips the update while
							// the tooltip mentions uploading or downloading, and stops once
							// running is false or it is interrupted.
							Thread statusUpdate = new Thread() {
								public void run() {
									while (me.isRunning()) {
										try {
											Thread.sleep(5000L);
											if (me.isRunning()) {
												String tip = me.getSystemTrayToolTip();
												
												boolean ok = true; // Note that we don't put tips when we are uploading a file or downloading a file.
												if (tip != null) {
													tip = tip.toLowerCase();
													if (tip.indexOf("uploading") >= 0 || tip.indexOf("downloading") >= 0) {
														ok = false;
													}
												}
												
												if (ok) {
													// Elapsed whole minutes, truncated. For example,
													// 150,000 ms gives 2.5, which becomes 2.
													long now = (int) (((double) (System.currentTimeMillis() - start) / (double) 1000.0 / (double) 60.0));

													me.updateSystemTrayToolTip(": " + counter.getValue() + " files processed. Minute: " + now
														+ ". Current: " + lastExamined.toString() + ".", true);
												}
											}
										} catch (InterruptedException ie) {
											// Do nothing
											return;
										} catch (Exception e) {
											// Do nothing
										} catch (ThreadDeath tdd) {
											throw tdd;
										}
									}
								}
							};

							statusUpdate.setName("Status Update");
							statusUpdate.setDaemon(true);
							statusUpdate.start();

							FileSystemStorageSyncSourceItem[] items = getSyncItems();

							HashMap hm = new HashMap();

							// Used to keep track of the remote folders that we have
							// pulled/ re-directed.
							//
							// <String> remote folder
							// <String> local folder
							HashMap pulledFolders = new HashMap();

							if (items != null && items.length > 0) {
								HashMap ignoreList = loadIgnoreList();

								int ignoreListCount = ignoreList.size();

								try {
									debug(this, "Ready to process " + items.length + " Sync Source Items...");

									try {
										// Items are processed as returned by SerialUtility.copy.
										// Changes reach the stored configuration only through
										// setSyncItems, after a directory smart pull and after the
										// date-refresh flag is cleared.
										items = (FileSystemStorageSyncSourceItem[]) (FileSystemStorageSyncSourceItem[]) SerialUtility.copy(items);
									} catch (IOException ioe) {
										throw new DataResourceException(ioe.getMessage(), ioe);
									}

									// Set up the encryption password, if need be, for the current item.
									String pwd = null;

									// A password, once obtained, is reused for later matching
									// items. The prompt runs for any matching item while pwd is
									// still null, but the password is set only when encryption is
									// enabled.
									for (int x = 0; x < items.length; x++) {
										if (item.equals(items[x])) {
											items[x].setLastRun(0);
											items[x].setLastSmartPullDate(0);

											if (items[x].getEncryptionEnabled() && pwd == null && items[x].getEncryptionPassword() == null
												&& ep != null && ep.length() > 0) {
												// The stored password is decrypted with a static key.
												pwd = EncryptionUtility.decryptString(ep, "ENCRYPTION_KEY_PLACEHOLDER");
												items[x].setEncryptionPassword(ep);
											}

											if (pwd == null) pwd = promptForEncryptionPassword(items[x]);

											if (pwd != null && items[x].getEncryptionEnabled()) {
												debug(this, "Setting encryption password for '" + items[x].toString() + "'.");

												items[x].setEncryptionPassword(pwd);
											}
										}
									}

									for (int x = 0; x < items.length; x++) {
										if (item.equals(items[x])) {
											String rs = items[x].getRemoteStorageEngineName();

											if (rs != null && rs.length() > 0) {
												File f = new File(rs);

												String fn = f.getName();

												// Each item logs to a folder named after the last
												// path component of its remote engine name. For
												// example, "cfg/remote.xml" gives
												// logs/remote.xml/main.log.
												String lftmp = FileUtility.getSafeFullDirectoryName(XMLEngine.getXMLDirectory() + File.separator + "logs"
													+ File.separator + fn + File.separator + "main" + ".log");

												Log.initialize(lftmp);
											}

											// This is checked against the copied item whose
											// last-run value was zeroed above.
											boolean runIt = exceededLastRunSetting(items, x);

											if (runIt == false) {
												debug(this, "Skipping '" + items[x].toString() + "' because the run frequency has been exceeded yet.");
											} else {
												lastExamined.setValue(items[x].getFilePath());

												debug(this, "Getting ready to process '" + items[x].toString() + "'...");

												// Reset the quota message flag for each item.
												showQuota = true;

												if (!isAvailable()) {
													debug(this, this.getName()
														+ " is not available.  Process aborted.");
													return false;
												}

												try {
													pauseCheck();

													boolean skipPush = false;

													String id = items[x].getFilePath();

													if (id != null) {
														id = StringValue.expandString(id, true, null, null);
													}

													String mode = items[x].getMode();

													// Mode names match case-insensitively. An
													// unrecognised mode leaves every flag false; if the
													// path exists, the engine is still set up and logs
													// uploaded, but nothing is synced.
													if (mode != null && !mode.equalsIgnoreCase("")) {

														boolean pull = false;
														boolean smartPull = false;
														boolean push = false;
														boolean synchronize = false;

														debug(this, "Using mode '" + mode + "' for '" + items[x].toString() + "'...");

														if (mode.equalsIgnoreCase("pull")) {
															pull = true;
														} else if (mode.equalsIgnoreCase("smart pull")) {
															smartPull = true;
														} else if (mode.equalsIgnoreCase("push")) {
															push = true;
														} else if (mode.equalsIgnoreCase("push and pull")
															|| mode.equalsIgnoreCase("pull and push")) {
															push = true;
															pull = true;
														} else if (mode.equalsIgnoreCase("push and smart pull")
															|| mode.equalsIgnoreCase("smart pull and push")) {
															push = true;
															smartPull = true;
														} else if (mode.equalsIgnoreCase("synchronize")) {
															synchronize = true;
														}

														File f = new File(id);

														// PUSH ============================================================================
														if (f.exists()) {
															debug(this, "Found '" + id + "' on file system.  Ready to process.");
														} else {
															debug(this, "Did not find '" + id + "' on file system.  Skipping push.");
															skipPush = true;
														}

														// With no pull-type mode and no local path there is
														// nothing to do. The item is skipped without saving
														// its last run.
														if (skipPush && !pull && !synchronize && !smartPull) {
															// We can't do anything.
															continue;
														}

														String pe = items[x].getRemoteStorageEngineName();

														if (pe != null && pe.length() > 0) {
															if (pe != null) {
																pe = StringValue.expandString(pe, true, null, null);
															}

															// The ".xml" suffix is dropped before the registry
															// lookup, so "remote.xml" looks up "remote".
															if (pe.toLowerCase().endsWith(".xml")) {
																pe = pe.substring(0, pe.length() - 4);
															}

															debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process '" + items[x].toString() + "'...");

															String fullpath = null;

															try {
																fullpath = f.getCanonicalPath();
															} catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}

															if (!isAvailable()) {
																debug(this, this.getName()
																	+ " is not available.  Process aborted.");
																return false;
															}

															pauseCheck();

															Engine en = EngineRegistry.getEngine(pe);

															RemoteStorageEngine re = null;

															try {
																// Do we need to start a remote engine for this
																// file?
																if (en == null) {
																	debug(this, pe
																		+ " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");

																	// The auto license is added only around
																	// construction. It is removed in the finally block
																	// even when the constructor throws.
																	try {
																		LicenseEngine.addAutoLicense(pe);

																		try {
																			// We don't have one.. create one.
																			en = new RemoteStorageEngine(pe);

																			re = (RemoteStorageEngine) en;
																			debug(this, pe + " has been started.");
																		} finally {
																			// We must forget the license
																			// afterward.
																			LicenseEngine.removeAutoLicense(pe);
																		}
																	} catch (InitializeException ie) {
																		throw new DataResourceException(ie.getMessage(), ie);
																	}
																} else {
																	// We have a registered engine
																	re = (RemoteStorageEngine) en;
																}

																String remoteLogFolder = null;
																boolean uploadLogs = false;

																try {
																	String lfpath = Log.getLogDirectory();

																	if (lfpath != null && lfpath.length() > 0) {
																		debug(this, "Examining '" + lfpath
																			+ "' for log files to upload...");

																		File[] fs = FileUtility.getFiles(lfpath);

																		if (fs != null && fs.length > 0) {
																			uploadLogs = true;

																			debug(this, fs.length
																				+ " potential log files found for processing...");
																		} else {
																			debug(this, "No log files found.");
																		}
																	}
																} catch (Exception ex) {
																	log(ex, "error", re);
																}

																if (uploadLogs) {
																	String key = items[x].toString();

																	// Remote log folders are cached per item name for
																	// this call only.
																	remoteLogFolder = (String) logFolders.get(key);

																	if (remoteLogFolder == null) {
																		String lf = items[x].getRemoteLogFolder();

																		if (lf != null && lf.length() > 0) {
																			String before = lf;

																			remoteLogFolder = re.getRemoteExpandedString(
																				lf, "~");

																			if (remoteLogFolder != null
																				&& !remoteLogFolder
																					.equalsIgnoreCase("null")
																				&& remoteLogFolder.length() > 0) {
																				debug(this,
																					"Using remote log file '"
																						+ remoteLogFolder
																						+ "' for log uploads for '"
																						+ items[x].toString() + "'.");

																				// Verify that remoteLogFolder is
																				// what it should be.
																				boolean ok = true;
																				// An unexpanded variable comes back unchanged, e.g.
																				// "%LOGS%" returns "%LOGS%". That value is not
																				// cached, and remoteLogFolder is cleared so no logs
																				// are uploaded for this item.
																				if (remoteLogFolder.equals(before)
																					&& remoteLogFolder.charAt(0) == '%'
																					&& remoteLogFolder
																						.charAt(remoteLogFolder.length() - 1) == '%') {
																					ok = false;
																				}

																				if (ok) {
																					logFolders
																						.put(key, remoteLogFolder);
																				} else {
																					// The log folder name was not
																					// expanded.
																					remoteLogFolder = null;
																				}
																			}
																		}
																	}
																}

																boolean updateLocalFilePaths = items[x].getUpdateLocalFilePaths();

																if (updateLocalFilePaths) {
																	long ucount = updateLocalFilePaths(re, items[x],
																		counter);

																	debug(this, ucount
																		+ " files moved to new location for '"
																		+ items[x].toString() + "'.");
																}

																try {
																	// Modes run in a fixed order: smart pull, push,
																	// pull, then synchronize. A successful single-file
																	// step does `continue`, which skips the later modes
																	// for this item. The enclosing finally blocks still
																	// run, so logs are uploaded and the engine is shut
																	// down.
																	if (smartPull) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Smart Pull for local file '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkForFilePull(ignoreList,
																				hm, re, items[x], fullpath, f, "", counter);

																			if (processed) {
																				saveLastRun(items, x);
																				continue;
																			}
																		} else {
																			debug(this,
																				"Performing Smart Pull for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			try {
																				processed = checkDirectoryForFileSmartPull(
																					hm, re, items[x], rf, fullpath, f, 0,
																					"", counter);
																			} finally {
																				flushCacheToDisk(items[x]
																					.getIdCacheFile());
																			}

																			// Only a directory smart pull saves the items and
																			// properties right away. The id cache is flushed in
																			// the finally block, even when the pull fails.
																			if (processed) {
																				saveLastRun(items, x);
																				setSyncItems(items);
																				this.saveProperties();
																			}
																		}
																	}

																	if (push) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Push for local file '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkForFilePush(ignoreList, hm,
																				re, items[x], fullpath, f, "", counter);

																			if (processed) {
																				saveLastRun(items, x);
																				continue;
																			}
																		} else {
																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			debug(this,
																				"Performing Push for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkDirectoryForFilePush(
																				ignoreList, hm, re, items[x], rf,
																				fullpath, f, "", counter, pulledFolders,
																				null);

																			// Directory steps save the last run regardless of
																			// whether anything was processed.
																			saveLastRun(items, x);
																		}
																	}

																	if (pull) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Pull for local file '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkForFilePull(ignoreList, hm,
																				re, items[x], fullpath, f, "", counter);

																			if (processed) {
																				saveLastRun(items, x);
																				continue;
																			}
																		} else {
																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			debug(this,
																				"Performing Pull for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkDirectoryForFilePull(hm,
																				re, items[x], rf, fullpath, f, 0, "",
																				counter);

																			saveLastRun(items, x);
																		}
																	}

																	if (synchronize && f.exists()) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Synchronize for local file '"
																					+ f.getCanonicalPath() + "'...");

																			if (items[x].getSynchronizeUsingLocal() == false) {
																				processed = checkForFileSynchronizePull(
																					ignoreList, hm, re, items[x],
																					fullpath, f, "", counter);
																			} else {
																				processed = checkForFileSynchronizePush(
																					ignoreList, hm, re, items[x],
																					fullpath, f, "", counter);
																			}

																			saveLastRun(items, x);
																		} else {
																			debug(this,
																				"Performing Synchronize for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			if (items[x].getSynchronizeUsingLocal() == false) {
																				processed = checkDirectoryForFileSynchronizePull(
																					ignoreList, hm, re, items[x], rf,
																					fullpath, f, 0, "", counter);
																			} else {
																				processed = checkDirectoryForFileSynchronizePush(
																					ignoreList, hm, re, items[x], rf,
																					fullpath, f, "", counter);
																			}

																			saveLastRun(items, x);
																		}
																	}
																} finally {
																	// Log upload runs even when the sync steps above
																	// threw. A remote log folder that cannot be found is
																	// tolerated; any other lookup error propagates.
																	if (remoteLogFolder != null
																		&& remoteLogFolder.length() > 0 && re != null) {
																		// We can upload our log files.
																		HierarchyFolder hf = null;

																		try {
																			hf = re.getRemoteFolder(remoteLogFolder);
																		} catch (DataResourceException dre) {
																			String m = dre.getMessage();

																			if (m != null
																				&& m
																					.toLowerCase()
																					.indexOf(
																						"is not a folder or cannot be found."
																							.toLowerCase()) >= 0) {
																				// This is OK.  The folder does not exist.
																			} else {
																				throw dre;
																			}
																		}

																		if (hf != null) {
																			String folderId = hf.getId().toString();

																			String lfpath = Log.getLogDirectory();

																			if (lfpath != null) {
																				// At most ten log files are kept. Entries past index
																				// 9 in the order returned by getFiles(lfpath, 1) are
																				// deleted, then the list is reread. For example, 14
																				// files means indices 10 to 13 are deleted.
																				int maxFiles = 10;

																				File[] fs = FileUtility.getFiles(lfpath,
																					(byte) 1);

																				if (fs != null && fs.length > 0) {
																					if (fs.length > maxFiles) {
																						debug(this,
																							"Removing extra log files...");

																						for (int z = maxFiles; z < fs.length; z++) {
																							try {
																								FileUtility.delete(fs[z]);
																							} catch (ThreadDeath tdd) {
																								throw tdd;
																							} catch (Throwable tttt) {
																								// Ignored.
																							}
																						}

																						fs = FileUtility.getFiles(lfpath);
																					}

																					if (fs != null) {
																						for (int z = 0; z < fs.length; z++) {
																							try {
																								if (fs[z].isFile()
																									&& fs[z].canRead()) {
																									debug(this,
																										"Processing log file '"
																											+ fs[z]
																												.getCanonicalPath()
																											+ "'...");

																									byte[] bs = FileUtility
																										.read(fs[z]);

																									// This decodes with the platform default charset. It
																									// is only used for the substring checks below.
																									String msg = new String(
																										bs);

																									boolean skip = false;

																									// Skip log files that only
																									// hold normal messages or
																									// that may contain passwords.
																									msg = msg.toLowerCase();
																									// The text is lowercased before matching. A file
																									// holding either connection or lock message counts
																									// as normal and is skipped. Otherwise, any
																									// "<password>" text causes it to be skipped.
																									if (msg
																										.indexOf("connection timed out: connect") < 0
																										&& msg
																											.indexOf("another process has locked a portion of the file") < 0) {
																										if (msg
																											.indexOf("<password>") >= 0) {
																											skip = true;

																											debug(this,
																												"Skipping log file '"
																													+ fs[z]
																														.getCanonicalPath()
																													+ "' because it contains potential passwords.");
																										}
																									} else {
																										skip = true;

																										debug(this,
																											"Skipping log file '"
																												+ fs[z]
																													.getCanonicalPath()
																												+ "' because it contains normal log messages.");
																									}

																									String fileId = null;

																									if (!skip) {
																										debug(this,
																											"Uploading log file '"
																												+ fs[z]
																													.getCanonicalPath()
																												+ "'...");

																										boolean compression = true;

																										fileId = re
																											.streamSaveNewFile(
																												folderId,
																												null,
																												fs[z].getName(),
																												fs[z]
																													.getCanonicalPath(),
																												false,
																												null,
																												compression);
																									}

																									// Skipped files are deleted. Uploaded files are
																									// deleted only when the returned id is exactly 36
																									// characters; any other result leaves the file for a
																									// later run.
																									if (skip
																										|| (fileId != null && fileId
																											.length() == 36)) {
																										try {
																											fs[z].delete();
																										} catch (Exception ex) {
																											// Ignored.
																										}
																									}
																								}
																							} catch (Exception ex) {

																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															} finally {
																// The engine is shut down whether it was started
																// above or already registered. Both paths cast it to
																// RemoteStorageEngine, so a registered engine of
																// another type fails with ClassCastException.
																if (re != null) {
																	try {
																		re.shutDown();
																	} catch (Exception ex) {

																	}
																}
															}
														} else {
															debug(this,
																"No Remote Storage Engine name specified for '"
																	+ items[x].toString()
																	+ "'.  Using file system processing.");

															String fullpath = null;

															try {
																fullpath = f.getCanonicalPath();
															} catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}

															if (!isAvailable()) {
																return false;
															}

															pauseCheck();

															// We pass a "null" here because that's what's used
															// to designate "Local File System Only".
															RemoteStorageEngine re = null;

															if (push) {
																if (f.isFile()) {
																	processed = checkForFilePush(ignoreList, hm, re,
																		items[x], fullpath, f, "", counter);

																	if (processed) {
																		saveLastRun(items, x);
																		continue;
																	}
																} else {
																	processed = checkDirectoryForFilePush(ignoreList,
																		hm, re, items[x], null, fullpath, f, "",
																		counter, pulledFolders, null);

																	saveLastRun(items, x);
																}
															}

															// Pulling without a remote engine copies from the
															// expanded remote folder into the local path. The
															// item's file path and remote folder are swapped in
															// for the processors and restored in the finally
															// block, even on error.
															if (pull || smartPull) {
																// PULL WITHOUT REMOTE ENGINE

																String oldrf = items[x].getRemoteFolder();
																String oldfp = items[x].getFilePath();

																try {
																	String rf = items[x].getRemoteFolder();

																	if (rf == null || rf.length() <= 0) {
																		throw new DataResourceException(
																			"A valid remote folder must be specified for '"
																				+ items[x].toString() + "'");
																	}

																	if (rf != null) {
																		rf = StringValue.expandString(rf, true, null,
																			null);
																	}

																	// f contains the directory we will be pulling from.

																	// The item's paths are set here for the processors;
																	// the original values are restored in the finally block.

																	String source = f.getCanonicalPath();

																	items[x].setFilePath(source);

																	File ns = new File(rf);

																	try {
																		items[x].setRemoteFolder(ns.getCanonicalPath());
																	} catch (IOException ioe) {
																		throw new DataResourceException(ioe.getMessage(),
																			ioe);
																	}

																	if (!f.isFile()) {
																		processed = checkDirectoryForFilePull(ignoreList,
																			hm, re, items[x], null, rf, ns, "", counter,
																			pulledFolders);

																		saveLastRun(items, x);
																	} else {
																		processed = checkForFilePush(ignoreList, hm, re,
																			items[x], rf, ns, "", counter);

																		if (processed) {
																			saveLastRun(items, x);
																			continue;
																		}
																	}
																} finally {
																	items[x].setRemoteFolder(oldrf);
																	items[x].setFilePath(oldfp);
																}

																// This item always moves on here, so synchronize
																// never runs for an item whose mode includes pull or
																// smart pull.
																continue;
															}

															try {
																if (synchronize && f.exists()) {
																	// SYNCHRONIZE  W/O REMOTE ENGINE
																	if (f.isFile()) {
																		String rf = null;

																		if (items[x].getSynchronizeUsingLocal() == false) {
																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], fullpath, f, "", counter);
																		} else {
																			rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			// For synchronize using local, the roles are
																			// reversed. The expanded remote folder becomes the
																			// path passed in, and the local path is stored as
																			// the item's remote folder.
																			File nf = new File(rf);

																			items[x].setRemoteFolder(f
																				.getCanonicalPath());

																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], nf.getCanonicalPath(), nf,
																				"", counter);
																		}

																		saveLastRun(items, x);
																	} else {
																		if (items[x]
																			.getSynchronizeUsingLocal() == false) {
																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], fullpath, f, "", counter);

																			saveLastRun(items, x);
																		} else {
																			// f is already the local file.
																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			File nf = new File(rf);

																			items[x].setRemoteFolder(f
																				.getCanonicalPath());

																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], nf.getCanonicalPath(), nf,
																				"", counter);

																			saveLastRun(items, x);
																		}
																	}
																}
															} catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}
														}
													}
												} catch (ThreadDeath tdd) {
													throw tdd;
												} catch (Throwable t) {
													String msg = t.getMessage();

													if (msg != null
														&& msg.toLowerCase().indexOf("maximum space quota") >= 0) {
														debug(this, "Maximum quota has been hit on server.");

														// showQuota is reset per item at the start of its
														// processing. In GUI mode the dialog appears at most
														// once per item; in service mode it is not cleared,
														// so the tray message repeats.
														if (showQuota) {
															if (this.getServiceMode()) {
																updateSystemTray(
																	"ES File Sync Error",
																	"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
																	this.getServiceMode());
															} else {
																GUIEngine
																	.showMessageDialog(
																		"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
																		"ES File Sync Failure", null, 300, 100, false);
																showQuota = false;
															}
														}
													}

													// Aborting on error rethrows out of the item loop.
													// The whole run is then logged by the outer catch,
													// not propagated to the caller.
													if (items[x].getAbortOnError()) {
														throw t;
													} else {
														DataResourceException nr = new DataResourceException(
															"An error occurred for '" + items[x].toString()
																+ "', but sync is continuing: " + t.getMessage(), t);

														log(nr, "error", (RemoteStorageEngine) null);
													}
												}
											}
										}
									}
								} finally {
									// Save the ignore list if it has changed.
									if (ignoreList.size() != ignoreListCount) {
										try {
											saveIgnoreList(ignoreList);
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable t) {
											log(t);
										}
									}
								}

								// Clear the flag that requests refreshing local dates from the server.
								boolean changed = false;

								// After processing, the refresh-local-dates flag is cleared on
								// matching items. The configuration is saved once, and only if a
								// flag was actually set.
								for (int x = 0; x < items.length; x++) {
									if (item.equals(items[x])) {
										if (items[x].getRefreshLocalDatesFromServer()) {
											items[x].setRefreshLocalDatesFromServer(false);
											changed = true;
										}
									}
								}

								if (changed) {
									setSyncItems(items);
									this.saveProperties();
								}
							}
						} finally {
							// The final tooltip reports seconds with fractions. For example,
							// 12,345 ms shows as 12.345 seconds.
							final long stop = System.currentTimeMillis();
							updateSystemTrayToolTip(startTag + "ES File Sync - Last force refresh was at "
								+ new TimestampValue(new Timestamp(stop)) + " and took " + String.valueOf(((double) (stop - start) / (double) 1000.0)) + " seconds to complete.  " + counter.getValue() + " files processed.");
						}
					} catch (ThreadDeath tdd) {
						running = false;
						updateSystemTray("ES File Sync Error", tdd.getMessage(), this.getServiceMode());
						throw tdd;
					} catch (Throwable t) {
						running = false;
						String msg = t.getMessage();

						if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
							debug(this, "Maximum quota has been hit on server.");
							if (showQuota) {
								if (this.getServiceMode()) {
									updateSystemTray(
										"ES File Sync Error",
										"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
										this.getServiceMode());
								} else {
									GUIEngine
										.showMessageDialog(
											"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
											"ES File Sync Failure", null, 300, 100, false);
									showQuota = false;
								}
							}
						}

						log(t, "error", (RemoteStorageEngine) null);
					}
				}

				return processed;
			} finally {
				// Clearing running here also stops the status thread within about five seconds.
				running = false;
			}
		} finally {
			debug(this, "The processing function is done.");
			if (!isAvailable()) {
			}
		}
	}
	
	private boolean running = false;
	/**
	 * Stored encrypted password. It is decrypted only when an encrypted item has no password of
	 * its own.
	 */
	private String ep = null;

	/**
	 * Lock held for the whole sync run.
	 */
	private Object criticalSection = new Object();
	private ArrayList lastFilesSynced = new ArrayList();
	private ArrayList localDebugLog = new ArrayList();
}
