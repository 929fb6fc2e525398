package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.OperatorType;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.SerialUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Refreshes local file locations for each sync source item against its remote storage engine. It
 * also receives action and mouse events.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {

	private boolean running;
	private String ep;
	private Object criticalSection = new Object();
	private ArrayList lastFilesSynced = new ArrayList();
	private long lastSystemMessageSend = 0;
	private ArrayList localDebugLog = new ArrayList();

/**
* This is the main functionality code for the engine.
*/

public boolean refreshLocalFileLocations() throws DataResourceException {
    return this.refreshLocalFileLocations((FileSystemStorageSyncSourceItem) null);
}

/**
* This is the main functionality code for the engine.
*/

public boolean refreshLocalFileLocations(FileSystemStorageSyncSourceItem item) throws DataResourceException {

	// Cleared on each run, so it holds only messages that log() gathers in debug mode during this
	// run.
	if (this.localDebugLog != null) {
		this.localDebugLog.clear();
	}

	try {

		try {
			// The main log is reopened before any work. An IOException is logged and the run
			// continues.
			String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
			Log.initialize(lftmp);
		}
		catch (IOException ioe) {
			log(ioe);
		}

		boolean processed = false;

		if (!isAvailable())
		{
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();
		
		boolean showQuota = true;
		HashMap ignoreList = new HashMap();
		final String startTag = "Refreshing local file locations...";
		// Detected on every run and handed to FileUtility before any file is moved.
		String op = detectOpenFileCopyAppPath();
		FileUtility.setOpenFileCopyAppPath(op);

		final FileSystemStorageSyncEngine me = this;

		try {
			// Only one refresh runs at a time per engine. The outer finally clears running even on
			// an early return, and that stops the status thread's loop.
			synchronized (this.criticalSection) {
				this.lastFilesSynced.clear();
				notifyFilesSynced();
				this.running = true;

				// These are mutable holders, so the status thread can read progress. The counter
				// adds up across all items.
				final IntValue counter = new IntValue(0);
				final StringValue lastExamined = new StringValue("");

				try {

					final long start = System.currentTimeMillis();

					try {
						updateSystemTrayToolTip(startTag);

						// Refreshes the tray tooltip every 5 seconds. It skips the refresh while
						// the current tip mentions uploading or downloading, so transfer messages
						// are not overwritten. An interrupt ends the thread, other exceptions are
						// ignored, and ThreadDeath is rethrown.
						Thread statusUpdate = new Thread() {
							public void run() {
								while (me.isRunning()) {
									try {
										Thread.sleep(5000);
										if (me.isRunning()) {
											String tip = me.getSystemTrayToolTip();
											boolean ok = true;
											if (tip != null) {
												tip = tip.toLowerCase();
												if (tip.indexOf("uploading") >= 0 ||
														tip.indexOf("downloading") >= 0) {
													ok = false;
												}
											}
											if (ok) {
												// Elapsed whole minutes. For example, 150000 ms is
												// 150 s, which is 2.5 minutes, truncated to 2.
												long now = (int) (((System.currentTimeMillis() - start) / 1000.0) / 60.0);
												me.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " total files moved. Minute: " + now + ". Current: " + lastExamined.toString() + ".", true);
											}
										}
									}
									catch (InterruptedException ie) {
										return;
									}
									catch (Exception e) {}
									catch (ThreadDeath tdd) {
										throw tdd;
									}
								}
							}
						};

						statusUpdate.setName("Status Update");
						// A daemon thread, so it never keeps the JVM alive.
						statusUpdate.setDaemon(true);
						statusUpdate.start();

						FileSystemStorageSyncSourceItem[] items = getSyncItems();
						if ((items != null) && (items.length > 0)) {

							if (item != null) {
								debug(this, "Ready to process/move 1 Sync Source Items...");
							}
							else {
								debug(this, "Ready to process/move " + items.length + " Sync Source Items...");
							}

							String pwd = null;
							
							// Ask for password
							try {
								// work on a copy of the items
								items = (FileSystemStorageSyncSourceItem[]) SerialUtility.copy(items);
							}
							catch (IOException ioe) {
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
							// First pass: passwords are settled for all selected items before any
							// move. A prompt happens while pwd is still null, whatever the item's
							// encryption setting. Once found, pwd is reused for all later items.
							for (int i=0; i<items.length; i++)
							{
								boolean ok = true;
								// if we are syncing this particular item...
								if (item != null && !items[i].equals(item)) {
									ok = false;
								}

								if (ok) {

									if (items[i].getEncryptionEnabled() && pwd == null && items[i].getEncryptionPassword() == null)
									{
										if (this.ep != null && this.ep.length() > 0)
										{
											pwd = EncryptionUtility.decryptString(this.ep, "ENCRYPTION_KEY_PLACEHOLDER");
											items[i].setEncryptionPassword(this.ep); 
										}
									}

									// if we have not found a password to use, then prompt for one...
									if (pwd==null)
									{
										pwd = promptForEncryptionPassword(items[i]);
									}
									
									if (pwd != null && items[i].getEncryptionEnabled())
									{
										debug(this, "Setting encryption password for '" + items[i].toString() + "'.");
										items[i].setEncryptionPassword(pwd);
									}
								}
							}

							// Second pass: the move check for each selected item, in array order.
							for (int i=0; i<items.length; i++) {

								boolean ok = true;
								// if we are syncing this particular item...
								if (item != null && !items[i].equals(item)) {
									ok = false;
								}
								
								if (ok) {
									// Later log lines for this item go to logs/<engine file
									// name>/main.log.
									String rs = items[i].getRemoteStorageEngineName();
									if (rs != null) {
										if (rs.length() > 0) {
											File f = new File(rs);
											String fn = f.getName();
											String lftmp = FileUtility.getSafeFullDirectoryName(XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + fn + File.separator + "main" + ".log");
											Log.initialize(lftmp);
										}
									}

							lastExamined.setValue(items[i].getFilePath());
							debug(this, "Getting ready to process/move '" + items[i].toString() + "'...");
							showQuota = true;

							// Returning here still runs the finally blocks, so the final tooltip
							// is written and running is cleared.
							if (!isAvailable())
							{
								debug(this, getName() + " is not available.  Process aborted.");
								return false;
							}

							try {

									pauseCheck();
									
										boolean skipPush = false;

										// Variables in the path are expanded before the existence
										// check.
										String id = items[i].getFilePath();
										if (id != null) {
											id = StringValue.expandString(id, true, null, null);
										}

										// Mode names match case-insensitively. "push" alone skips
										// the item. An unknown mode leaves every flag false, so
										// the item is still processed when its local path exists.
										// A null or empty mode skips the move check.
										String mode = items[i].getMode();
										if (mode != null) {
											if (!mode.equalsIgnoreCase("")) {

												boolean pull = false;
												boolean smartPull = false;
												boolean push = false;
												boolean synchronize = false;

												debug(this, "Using move mode '" + mode + "' for '" + items[i].toString() + "'...");

												if (mode.equalsIgnoreCase("pull")) {
													pull = true;
												}
												else if (mode.equalsIgnoreCase("smart pull")) {
													smartPull = true;
												}
												else if (mode.equalsIgnoreCase("push")) {
													// skip to the next item...
													continue;
												}
												else if (mode.equalsIgnoreCase("push and pull") || 
																mode.equalsIgnoreCase("pull and push")) {
													pull = true;
													push = true;
												}
												else if (mode.equalsIgnoreCase("push and smart pull") ||
																	mode.equalsIgnoreCase("smart pull and push")) {
													smartPull = true;
													push = true;
												}
												else if (mode.equalsIgnoreCase("synchronize")) {
													synchronize = true;
												}

												File f = new File(id);
												if (f.exists()) {
													debug(this, "Found '" + id + "' on file system.  Ready to process/move.");
												}
												else {
													skipPush = true;
												}

												// Proceeds when the local path exists, or with any
												// pull or synchronize mode even when it does not.
												if (!skipPush || pull || synchronize || smartPull) {

													String pe = items[i].getRemoteStorageEngineName();
													if (pe != null) {
														if (pe.length() > 0) {

															if (pe != null) {
																pe = StringValue.expandString(pe, true, null, null);
															}

															// strip the .xml extension from the engine name
															if (pe.toLowerCase().endsWith(".xml")) {
																pe = pe.substring(0, pe.length() - ".xml".length());
															}

															debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process/move '" + items[i].toString() + "'...");

															String fullpath = null;
															try {
																fullpath = f.getCanonicalPath();
															}
															catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}

															if (!isAvailable())
															{
																debug(this, getName() + " is not available.  Process aborted.");
																return false;
															}


															pauseCheck();
															// A registered engine is reused. Otherwise one is
															// started under a temporary auto license, which is
															// removed in finally whether construction succeeds
															// or not.
															Engine en = EngineRegistry.getEngine(pe);

															RemoteStorageEngine re = null;
															if (en == null) {
																debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");
																try {
																	LicenseEngine.addAutoLicense(pe);
																	try {
																		en = new RemoteStorageEngine(pe);
																		re = (RemoteStorageEngine) en;
																		debug(this, pe + " has been started.");
																	}
																	finally {
																		LicenseEngine.removeAutoLicense(pe);
																	}
																}
																catch (InitializeException ie) {
																	throw new DataResourceException(ie.getMessage(), ie);
																}
															}
															else {
																re = (RemoteStorageEngine) en;
															}

															String remoteLogFolder = null;
															boolean uploadLogs = false;

															long ucount = updateLocalFilePaths(re, items[i], counter);
															
															String s = ucount + " files moved to new location for '" + items[i].toString() + "'.";
															debug(this, s);

															// The long count is added and the sum is cast to
															// int.
															counter.setValue((int)(counter.getValue() + ucount));

															updateSystemTrayToolTip("ES File Sync - " + s);
														}
														else {
															debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Skipping move check.");
														}
													}
													else {
														debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Skipping move check.");
													}
												}
											}
										}
							}
							catch (ThreadDeath tdd) {
								throw tdd;
							}
							catch (Throwable t) {

								String msg = t.getMessage();
								if (msg != null)
								{
									msg = msg.toLowerCase();
									// A quota error is recognised only by this message text.
									// showQuota is reset for each item, so the dialog shows at
									// most once per item. In service mode the tray message
									// repeats, because showQuota stays true.
									if (msg.indexOf("maximum space quota") >= 0) {
										debug(this, "Maximum quota has been hit on server.");
										if (showQuota) {
											if (getServiceMode()) {
												updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
											}
											else {
												GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
												showQuota = false;
											}
										}
									}
								}

								// With abort-on-error, the outer handler logs the failure and ends
								// the run. Otherwise the error is logged and the next item is
								// processed.
								if (items[i].getAbortOnError()) {
									throw t;
								}
								else {
									DataResourceException nr = new DataResourceException("An error occurred for '" + items[i].toString() + "', but sync is continuing: " + t.getMessage(), t);
									log(nr, "error", (RemoteStorageEngine) null);
								}
							}
								}
							}
						}
					}
					finally {
						// Always runs. For example, 12345 ms is reported as "12.345 seconds".
						long stop = System.currentTimeMillis();
						updateSystemTrayToolTip("ES File Sync - Last move synchronization was at " + new TimestampValue(new Timestamp(stop)) + " and took " + String.valueOf((((double) (stop-start)) / 1000.0)) + " seconds to complete.  " + counter.getValue() + " files moved.");
					}
				}
				catch (ThreadDeath tdd) {
					this.running = false;
					updateSystemTray("ES File Sync Error", tdd.getMessage(), this.getServiceMode());
					throw tdd;
				}
				catch (Throwable outerFailure) {
					this.running = false;

					String msg = outerFailure.getMessage();
					if (msg != null)
					{
						msg = msg.toLowerCase();
						if (msg.indexOf("maximum space quota") >= 0) {
							debug(this, "Maximum quota has been hit on server.");
							if (showQuota) {
								if (getServiceMode()) {
									updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
								}
								else {
									GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
									showQuota = false;
								}
							}
						}
					}	
					
					log(outerFailure, "error", (RemoteStorageEngine) null);
				}

				return processed;
			}
		}
		finally {
			this.running = false;
		}
	}
	finally {
		debug(this, "The move processing function is done.");
		if (!isAvailable())
		{
		}
	}
}

/**
* This method allows you to log error messages
* or debugging messages for the general engine.
* It writes the output to the log file as well
* as to the system tray.
*/

public void log(Object value, String logLevel, RemoteStorageEngine rse)
{

	// Text holding "<password>" is kept out of the log file, but it still reaches the tray and, in
	// debug mode, the local debug log.
	boolean safe = true;

	if (value instanceof Throwable)
	{
		String msgex = BaseException.getStringFromThrowable((Throwable) value);

		if (msgex != null) {
			if (msgex.indexOf("<password>") >= 0) {
				safe = false;
			}
			if (this.localDebugLog != null && this.getDebugMode()) {
				this.localDebugLog.add(msgex);
			}
		}

	}
	else {
		if (this.localDebugLog != null && value != null) {
			String s = value.toString();
			if (s != null && this.getDebugMode()) {
				this.localDebugLog.add(s);
			}
		}
	}

	log(value, logLevel, rse, safe);
}

/**
 * writeToLogFile controls only the file write. Tray output depends on the message text.
 */
public void log(Object value, String logLevel, RemoteStorageEngine rse, boolean writeToLogFile)
{
	if (writeToLogFile) {
		super.log(value, logLevel, "in version " + getVersion() + " of " + getClass().getName());
	}

	if (value != null) {
		String title = "ES File Sync";
		if (logLevel != null) {
			if (logLevel.equalsIgnoreCase("error")) {
				title = "ES File Sync Error";
			}
		}
		String vs = value.toString();
		String vl = vs.toLowerCase();
		boolean systray = true;
		// Network and access-denied errors are never shown in the tray.
		if ((vl.indexOf("socket write error") >= 0) ||
			(vl.indexOf("java.net.UnknownHostException".toLowerCase()) >= 0) ||
			(vl.indexOf("connection reset") >= 0) ||
			(vl.indexOf("access is denied") >= 0)) {
				systray = false;
		}
		else if (rse != null) {
			// A lock-out notice goes to the remote system at most once per 8 hours (28,800,000
			// ms). The timestamp is set before sending, so a failed send also waits out the
			// interval.
			if (vl.indexOf("has been locked out") >= 0) {
				try {
					long now = System.currentTimeMillis();
					if (this.lastSystemMessageSend <= 0 ||
						(now - this.lastSystemMessageSend) >= (1000 * 60 * 60 * 8)) {  // 8 hours
						this.lastSystemMessageSend = now;
						rse.sendSystemMessage("ES File Sync Account Lock Out", vs);
					}
				}
				catch (DataResourceException dre) {
					// ignored
				}
			}
		}

		if (systray) {
			updateSystemTray(title, vs, this.getServiceMode());
		}
	}
}

/**
 * A run frequency of zero or less means the item is always due. Otherwise it is due only when
 * lastRun + frequency is strictly before now. For example, with lastRun 1000 and frequency 500 it
 * is not due at 1500, but it is due at 1501.
 */
public boolean exceededLastRunSetting(FileSystemStorageSyncSourceItem[] items, int x) throws DataResourceException {

	long rf = items[x].getRunFrequency();
	if (rf <= 0) {
		return true;
	}

	long lastRun = items[x].getLastRun();
	long now = System.currentTimeMillis();
	if ((lastRun+rf) < now) {
		return true;
	}

	return false;
}

/**
 * Stamps the item with the current time, then stores the whole array and saves properties.
 */
private void saveLastRun(FileSystemStorageSyncSourceItem[] items, int x) throws DataResourceException {
	long rf = items[x].getRunFrequency();
	items[x].setLastRun(System.currentTimeMillis());
	setSyncItems(items);
	saveProperties();
}

/**
 * The key is "name-parent" in lower case. name and parent must not be null.
 */
private boolean isInIgnoreList(HashMap ignoreList, String name, String parent) {
	if (ignoreList.containsKey(name.toLowerCase() + "-" + parent.toLowerCase())) {
		return true;
	}
	return false;
}

/**
 * ".estmp" files are always ignored, whatever the item lists. Names are expanded, then exact names
 * match case-insensitively and like-names match as case-insensitive substrings. Null entries are
 * skipped.
 */
private boolean ignoreFile(FileSystemStorageSyncSourceItem item, File f) {
	if (f.getName().toLowerCase().endsWith(".estmp")) {
		return true;
	}

	String[] names = item.getFileNamesToIgnore();
	if (names != null && names.length > 0) {
		for (int i=0; i<names.length; i++) {
			if (names[i] != null) {
				String rf = names[i];
				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
					if (rf.equalsIgnoreCase(f.getName())) {
						return true;
					}
				}
			}
		}
	}

    names = item.getLikeFileNamesToIgnore();
	if (names != null && names.length > 0) {
        String fl = f.getName().toLowerCase();
		for (int i=0; i<names.length; i++) {
			if (names[i] != null) {
				String rf = names[i];
				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
					if (fl.indexOf(rf.toLowerCase()) >= 0) {
						return true;
					}
				}
			}
		}
	}

	return false;
}

/**
 * The mode defaults to EQUAL. LIKE matches a case-insensitive substring, and any other mode
 * matches the exact name case-insensitively.
 */
private boolean ignoreFolder(FileSystemStorageSyncSourceItem item, String folderName) {
	String[] names = item.getFoldersToIgnore();
	if (names != null && names.length > 0) {
		String mode = item.getFoldersToIgnoreMode();
		if (mode == null || mode.length() <= 0) {
			mode = OperatorType.EQUAL.toString();
		}
		String fnl = null;
		for (int i=0; i<names.length; i++) {
			if (names[i] != null) {
				String rf = names[i];
				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
				}

				if (mode.equalsIgnoreCase(OperatorType.LIKE.toString())) {
					if (fnl == null) {
						fnl = folderName.toLowerCase();
					}
					if (fnl.indexOf(rf.toLowerCase()) >= 0) {
						return true;
					}
				}
				else {
					if (rf.equalsIgnoreCase(folderName)) {
						return true;
					}
				}
			}
		}
	}
	return false;
}

/**
 * Any failure, including opening the file, is wrapped in DataResourceException. Close failures are
 * ignored.
 */
private String getMD5Sum(File f) throws DataResourceException {
	String md5 = null;
	try {
		FileInputStream fis = new FileInputStream(f);
		BufferedInputStream bs = new BufferedInputStream(fis);
		try {
			md5 = MD5SumUtility.getSum(bs);
		}
		finally {
			try {
				bs.close();
			}
			catch (ThreadDeath tdd) {
				throw tdd;
			}
			catch (Throwable t) {}

			try {
				fis.close();
			}
			catch (ThreadDeath tdd) {
				throw tdd;
			}
			catch (Throwable t) {}
		}
	}
	catch (Exception ex) {
		throw new DataResourceException(ex.getMessage(), ex);
	}
	return md5;
}

}
