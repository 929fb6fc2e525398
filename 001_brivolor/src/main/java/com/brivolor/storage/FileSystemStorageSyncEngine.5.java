package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.io.FileUtility;
import com.brivolor.security.EncryptionUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import javax.swing.JOptionPane;

/**
 * This is an engine which will synchronize a local hard drive or network share with sync
 * points in the Remote Storage Engine.
 */

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {

	/**
	 * Polled by pauseCheck. Every transfer step blocks while this is true.
	 */
	private boolean paused;
	/**
	 * Holds one "<path> uploaded." or "<path> downloaded." line for each file transferred.
	 */
	private java.util.ArrayList lastFilesSynced = new java.util.ArrayList();
	private java.util.ArrayList localDebugLog = new java.util.ArrayList();
	
	/**
	 * Pushes the local file if its modified date differs from the remote file or, when
	 * alwaysPushLocal is set, if its size differs.
	 */
	private boolean pushIfLocalDifferent(HashMap ignoreList, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folderId, File f, String fileId, boolean alwaysPushLocal, String startTag, IntValue counter, String cachemd5) throws com.brivolor.exception.DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		
		if (this.ignoreFile(item, f)) {
			return false;
		}

		if (this.ignoreFolder(item, f.getParent())) {
			return false;
		}
		
		if (isInIgnoreList(ignoreList, f.getName(), fileId)) {
			return false;
		}

		pauseCheck();
		
		// A null date means no remote file exists for this id. Only in that case is fold resolved,
		// and a non-null fold later routes the upload through pushLocalFile as a new file.
		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
		
		boolean push = false;

		long localtime = f.lastModified();

		HierarchyFolder fold = null;
			
		if (tv == null) {
			
			if (folderId == null) {
				
				String rf = item.getRemoteFolder();

				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
				}

				fold = re.getRemoteFolder(rf);
			}
			else {
				
				fold = re.getRemoteFolder(folderId);
			}
			
			push = true;
		}
		else {
			
			long remotetime = tv.getValue().getTime();
			
				// Any difference in time triggers a push, including when the remote copy is newer.
				if (remotetime != localtime) {
					push = true;
				}
		}

		// Size is compared only when the times already match and alwaysPushLocal is set.
		if (!push && alwaysPushLocal) {

			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
				
			if (remotesize != localsize) {
					
				push = true;
			}
		}
		
		// Availability is checked again because the remote calls above can take a long time.
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();
		
		if (push) {
			
			//read md5 of local file and compare to existing... if the same, don't upload
			String md5 = null;
			// The checksum is computed only when a cached one exists. If it is equal, the cache
			// entry is refreshed and nothing is uploaded.
			if (cachemd5 != null) {
				md5 = getMD5Sum(f);
			}
			
			if (cachemd5 != null && md5.equals(cachemd5)) {
				putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
		
				return false;
			}
		}
		
		if (push) {
		
			boolean ok = sizeCheck(item, f);

			if (ok) {
				
				try {

					// The remote copy is missing, so the stale cached id is dropped and the file
					// is uploaded as new, which yields a new id.
					if (fold != null) {
						
						removeLocalFileId(f, fileId, item);
						
						fileId = pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
					}
					else {
					
						String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
	
						updateSystemTrayToolTip(st);
						
						try {

							boolean compression = false;
							
							// Overwrites are compressed from 8 KB (8192 bytes) up, while new
							// uploads in pushLocalFile use 512 KB.
							if (f.length() >= (8 * 1024)) {
							
								compression = true;
							}

							try {
								re.streamSaveFile(fileId, f.getName(), f.getCanonicalPath(), compression);
							}
							catch (DataResourceException dl) {
								
								String dlm = dl.getMessage();
								
								// A server message mentioning "ignore list" records the name and
								// id so later passes skip this file, and the method returns
								// without an error.
								if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
					
									addToIgnoreList(ignoreList, f.getName(), fileId);
									
									return false;
								}	
								
								throw dl;
							}
						}
						catch (DataResourceException ex) {

							String m = ex.getMessage();
							boolean resave = false;
							
							if (m != null) {
								
								m = m.toLowerCase();
								
								// Only this combined message falls back to creating the file anew
								// in its folder. Every other error is rethrown.
								if (m.indexOf("in order to save the bytes.") >= 0 && m.indexOf("could not obtain file") >= 0) {
									
									resave = true;
								}
							}
							
							if (!resave) {

								throw ex;
							}

							// fold is still null here when a remote date existed, so the folder is
							// resolved now.
							if (fold == null) {
							
								if (folderId == null) {
									
									String rf = item.getRemoteFolder();

									if (rf != null) {
										rf = StringValue.expandString(rf, true, null, null);
									}

									fold = re.getRemoteFolder(rf);
								}
								else {
									
									fold = re.getRemoteFolder(folderId);
								}
							}

							if (fold != null) {

								removeLocalFileId(f, fileId, item);
								
								fileId = pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
							}
							else {
								
								throw new DataResourceException("Could not obtain the remote folder with id '" + folderId + "'.");
							}
						}
					}
					
					this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
					
					notifyFilesSynced();
					
		//transfer time from local to updated file in remote storage...
					
		counter.setValue(counter.getValue() + 1);

		updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		
		// Aligning the times means the next comparison finds them equal. Either the local time
		// takes the remote value, or the remote time is set from the local one.
		TimestampValue tv2 = re.getRemoteFileLastModifiedDate(fileId);
		
		if (tv2 != null) {
			if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
				
				f.setLastModified(tv2.getValue().getTime());
			}
			else {
				re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
			}
		}
				
		// pushLocalFile already cached the new id, so caching is needed here only after an
		// in-place overwrite.
		if (fold == null) {
			putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
		}
		
		return true;		
				
				} catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
			else {
				
				try {
					debug(this, "Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
				} catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
		}
		
		return false;
	}
	
	private boolean isESEncrypted(byte[] bytes) throws IOException {
		return EncryptionUtility.isESEncrypted(bytes);
	}

	private boolean isESEncrypted(File file) throws IOException {
		return EncryptionUtility.isESEncrypted(file);
	}
	
	private String pushLocalFile(HashMap ignoreList, RemoteStorageEngine re, File f, String folderId, String startTag, IntValue counter, FileSystemStorageSyncSourceItem item) throws DataResourceException {
		
		boolean ok = sizeCheck(item, f);
		
		// Here the ignore list is keyed by folder id instead of by file id.
		if (isInIgnoreList(ignoreList, f.getName(), folderId)) {

			return null;
		}
		
		if (ok) {
			
			pauseCheck();

			try {

				// Only the first 6 bytes are read to detect the encryption header. Encrypted files
				// get ".esenc" added to the remote name unless it is already there, and the local
				// name is unchanged.
				byte[] bs = FileUtility.read(f, 6L);
				
				String nm = f.getName();
				
				if (isESEncrypted(bs)) {
					
					String suf = FileUtility.getSuffix(f);
					
					if (suf == null || !suf.equalsIgnoreCase("esenc")) {

						nm = nm + ".esenc";
					}
				}
						
				debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
				
				String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";

				updateSystemTrayToolTip(st);

				boolean compression = false;
				
				// New uploads are compressed from 512 KB (524288 bytes) up.
				if (f.length() >= (512 * 1024)) {
				
					compression = true;
				}
				
				String fileId = null;
				
				try {
					
					fileId = re.streamSaveNewFile(folderId, null, nm, f.getCanonicalPath(), false, null, compression);
				}
				catch (DataResourceException dl) {
					
					String dlm = dl.getMessage();
					
					if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
		
						addToIgnoreList(ignoreList, f.getName(), folderId);
						
						return null;
					}	
					
					throw dl;
				}

				this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
				
				notifyFilesSynced();
				
	//transfer time from local to updated file in remote storage...
						
	counter.setValue(counter.getValue() + 1);

	updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
	
	pauseCheck();
	
	TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
	
	if (tv != null) {
		long local = f.lastModified();
		long rem = tv.getValue().getTime();
		
		if (item != null && item.getUpdateLocalModifiedDateOnPush()) {

			f.setLastModified(rem);
		}
		else {
			re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
		}				
	}

	putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);

	pauseCheck();
	
	return fileId;
			} catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		else {
			
			try {
				debug(this, "Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
			} catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}

		// Null means nothing was uploaded, either because of the size limit or the ignore list.
		return null;
	}
	
	private String pullRemoteFile(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File f, String fileId, String startTag, IntValue counter, boolean outputToDisk) throws DataResourceException {
		
		pauseCheck();
			
		try {

			// Content goes into a ".estmp" sibling first, which fileChanged ignores, so a partial
			// download is never pushed back.
			if (this.ignoreFolder(item, f.getParent())) {
				
				return null;
			}
			
			String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";

			updateSystemTrayToolTip(st);
			
			// below, read directly from remote to temp file, get remote modified date... 
				
				File tmpFile = new File(f.getCanonicalPath() + ".estmp");
	
	try {
		re.getRemoteFileBytesInPieces(tmpFile, fileId);
			
				TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
				
				// Returning here leaves the temp file for the finally block to delete.
				if (tv == null) {
					return null;
				}
				
				long remotetime = tv.getValue().getTime();
								
				FileUtility.move(tmpFile, f, true);
				
				// Clearing the reference keeps the finally block from deleting the file after it
				// has been moved into place.
				tmpFile = null;
				
				this.lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
				
				notifyFilesSynced();
				
				counter.setValue(counter.getValue() + 1);
				
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				
				// The same push flag also decides which side's time wins after a pull.
				if (item != null && item.getUpdateLocalModifiedDateOnPush()) {

					f.setLastModified(remotetime);
				}
				else {
					re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
				}				
				
				pauseCheck();
				
				putLocalFileId(f, fileId, null, item.getIdCacheFile(), outputToDisk, item);

				return fileId;

	}
	finally { 

			// A temp file left over after any exception or early return is removed. A failed
			// delete is only logged.
			if (tmpFile != null && tmpFile.exists()) {
				try {
				
					FileUtility.delete(tmpFile);
				}
				catch (Exception ex) {
					
					log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
				}
			}
	}
		} catch (IOException ioe) {

			throw new DataResourceException("Error pulling file with absolute local path '" + f.getAbsolutePath() + "': " + ioe.getMessage(), ioe);
		}
	}	
		
	private boolean promptForSave(String fn) {
		
		Object[] options = {"OK", "CANCEL"};

		java.awt.Component parent = null;

		javax.swing.JLabel panel = new javax.swing.JLabel("Do you want to process '" + fn + "'?");

		javax.swing.JOptionPane jpz = new javax.swing.JOptionPane(panel);

		jpz.setMessageType(javax.swing.JOptionPane.PLAIN_MESSAGE);

		jpz.setOptionType(javax.swing.JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);

		jpz.setInitialValue(options[0]);

		javax.swing.JDialog jd = jpz.createDialog((java.awt.Component)null, "ES File Sync");

		com.brivolor.gui.swing.GUIUtility.setAlwaysOnTop(jd, true);

		jd.setVisible(true);

		Object reslt = jpz.getValue();
		
		int result = 1;

		if (reslt != null && reslt.equals(options[0])) {

			result = 0;
		}
		
		// The sense is inverted: the result is true when the user did not choose OK, including
		// when the dialog is closed.
		if (result != JOptionPane.YES_OPTION) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * While paused, this polls once a second. It returns early if the engine becomes unavailable
	 * or the thread is interrupted.
	 */
	private void pauseCheck() {
		
		if (paused) {
			
			do {
				
				if (!isAvailable()) {
					return;
				}
				
				try {
					Thread.sleep(1000l);
				}
				catch (InterruptedException ie) {
					return;
				}
				catch (ThreadDeath tdd) {
					// ThreadDeath is rethrown so the thread can stop, while any other throwable
					// during the sleep is ignored.
					throw tdd;
				}
				catch (Throwable t) {
					//ignore
				}
				
			} while (paused);
		}
	}
	
	private void debug(FileSystemStorageSyncEngine me, String value) {
				
				if (me.getDebugMode()) {
						
						if (localDebugLog != null) {
							
							localDebugLog.add(value);
						}

					String[] levels = me.getLogLevels();
					
					boolean found = false;

					if (levels == null) {
						levels = new String[0];
					}

					for (int i = 0; i < levels.length; i++) {

						if (levels[i] != null && levels[i].equalsIgnoreCase("debug")) {

							found = true;

							break;
						}
					}

					// "Debug" is added to the log levels when it is absent, so the message logged
					// below is not filtered out.
					if (!found) {
					
						levels = (String[]) com.brivolor.io.ArrayUtility.incrementArraySize(levels);
						
						levels[levels.length - 1] = "Debug";
						
						me.setLogLevels(levels);
					}

					me.log(value, "Debug");
				}
	}
	
	public void fileChanged(HashMap ignoreList, String value) throws DataResourceException {
		
		fileChanged(ignoreList, value, false);
	}
	
	/**
	 * This will be called when a file is changed/added to the file system from one of the synchronization sources.
	 * 
	 * @param value - The full pathname to the file being added/changed.
	 */
	
	public void fileChanged(HashMap ignoreList, String value, boolean newFile) throws com.brivolor.exception.DataResourceException {

    	// Names ending in these suffixes are skipped before any lookup, so the engine's own temp
    	// downloads (".estmp" from pullRemoteFile) and similar work files never trigger a push.
    	if (value.endsWith(".estmp") || value.endsWith(".essync") || value.endsWith(".tmp") || value.endsWith(".esold") || value.endsWith(".writing")) {
    		return;
    	}
			
		try {
		
			FileSystemStorageSyncSourceItem[] items = this.getSyncItems();

			boolean alreadyPushed = false;
			boolean alreadySynced = false;
			
			for (int x = 0; x < items.length; x++) {
				
				String id = items[x].getFilePath();
				
				if (id != null) {
					id = StringValue.expandString(id, true, null, null);
				}
				
				String mode = items[x].getMode();				

				if (mode == null || mode.equalsIgnoreCase("")) {
				
					continue;
				}
				
				boolean push = false;
				boolean synchronize = false;
				
				debug(this, "Using mode '" + mode + "' for '" + items[x].toString() + "'...");
				
				if (mode.equalsIgnoreCase("pull") || mode.equalsIgnoreCase("smart pull")) {
					
					//pull modes do nothing on a local change
				}
				else if (mode.equalsIgnoreCase("push")) {
					
					push = true;
				}
				else if (mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("pull and push")) {
					
					push = true;
				}
				else if (mode.equalsIgnoreCase("push and smart pull") || mode.equalsIgnoreCase("smart pull and push")) {
					
					push = true;
				}
				else if (mode.equalsIgnoreCase("synchronize")) {
					
					synchronize = true;
				}
				
				// After one item has pushed this change, later push-only items are skipped but
				// synchronize items still run, and the reverse holds after a synchronize.
				if ((alreadyPushed && (!synchronize)) || (alreadySynced && (!push))) {
					continue;
				}
																
				File f = new File(id);

				boolean ok = false;
				
				if (f.exists()) {
					
					debug(this, "Found '" + id + "' on file system.  Ready to process.");

					try {
						// The item matches when its path equals the changed path, or when the
						// changed file's parent directory is the item's path or one of its
						// ancestors. Both comparisons ignore case.
						if (!value.equalsIgnoreCase(f.getCanonicalPath())) {

							File fchanged = new File(value).getParentFile();
							File pf = f;

							do {

								if (pf.getCanonicalPath().equalsIgnoreCase(fchanged.getCanonicalPath())) {

									ok = true;
									
									break;
								}

								pf = pf.getParentFile();

							} while (pf != null);
						}
						else {

							ok = true;													
						}
						
					} catch (java.io.IOException ioe) {
						log(ioe);
					}
					
					if (ok) {
		
						if (push || synchronize) {
							HashMap hm = new HashMap();
							
							String fullpath = null;
							
							try {
								fullpath = f.getCanonicalPath();
							} catch (IOException ioe) {
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
							
							String startTag = "ES File Sync - Detected change for '" + value + "'.";
							
							IntValue counter = new IntValue(0);
							
							String pe = items[x].getRemoteStorageEngineName();
							
							if (pe != null) {
								pe = StringValue.expandString(pe, true, null, null);
							}
							
							// A registry name given as a file name loses its suffix, so
							// "Remote.xml" is looked up as "Remote".
							if (pe.toLowerCase().endsWith(".xml")) {
								pe = pe.substring(0, pe.length() - 4);
							}
							
							Engine en = com.brivolor.engine.EngineRegistry.getEngine(pe);
								
							RemoteStorageEngine re = null;
							
							if (en == null) {
								
								debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");
								
								try {									
									// The auto license exists only while the engine is
									// constructed, because the finally block removes it even if
									// construction fails.
									com.brivolor.security.LicenseEngine.addAutoLicense(pe);
									
									try {
	
										en = new RemoteStorageEngine(pe);
										
										re = (RemoteStorageEngine) en;
										
										debug(this, pe + " has been started.");
									}
									finally {
										com.brivolor.security.LicenseEngine.removeAutoLicense(pe);
									}
									
								} catch (com.brivolor.exception.InitializeException ie) {
									throw new DataResourceException(ie.getMessage(), ie);
								}
								
							}
							else {
								re = (RemoteStorageEngine) en;
							}
							
							try {

							LongValue cacheSize = new LongValue(0L);
							long localCacheSize = 0;
							long localCacheLastModified = 0;
							TimestampValue cacheTS = new TimestampValue();
							StringValue md5sv = new StringValue();
							
							String oldFileId = getLocalFileId(re, items[x], new File(value), false, cacheTS, cacheSize, md5sv);
							
							if (oldFileId != null) {
								localCacheLastModified = cacheTS.getValue().getTime();							
								localCacheSize = cacheSize.getValue();
								
								// The checksum is compared only when the cached size equals the
								// current size. A matching checksum cached for this same path
								// means the content is unchanged, and the whole method returns
								// without visiting any remaining items.
								if (localCacheSize == new File(value).length()) {
									String md5 = getMD5Sum(new File(value));
									
									if (md5 != null) {
										SyncItem si = doesMD5Exist(re, new File(value), false, cacheTS, cacheSize, md5, id);
										
										if (si != null && si.getFileName().equalsIgnoreCase(value)) {
								      
									  //the cached md5 still matches this path, so the content has not changed
										return;
										}
									  
									}
								}
							}
							else {
								
								// A file with no cached remote id is handled as new. A cached id
								// whose remote file no longer reports a date is handled the same
								// way.
								newFile = true;								
							}
							
							if (push) {
								  
								if (newFile == false) {
									TimestampValue tv = null;
									tv = re.getRemoteFileLastModifiedDate(oldFileId);
									
									if (tv == null) {
										newFile = true;
									}
								}
								
								if (newFile) {
									
									HashMap pulledFolders = new HashMap();
						
									String rf = items[x].getRemoteFolder();
									
									if (rf == null || rf.length() <= 0) {
										throw new DataResourceException("A valid remote folder must be specified for '" + items[x].toString() + "'");
									}

									if (rf != null) {
										rf = StringValue.expandString(rf, true, null, null);
									}
									
									checkDirectoryForFilePush(ignoreList, hm, re, items[x], rf, fullpath, f, startTag, counter, pulledFolders, new File(value));
								}
								else {
									checkForFilePush(ignoreList, hm, re, items[x], fullpath, new File(value), startTag, counter);
								}
								
								alreadyPushed = true;
							}
							else {
								String rf = items[x].getRemoteFolder();								

								if (rf == null || rf.length() <= 0) {
									throw new DataResourceException("A valid remote folder must be specified for '" + items[x].toString() + "'");
								}

								if (rf != null) {
									rf = StringValue.expandString(rf, true, null, null);
								}
								
								
								// A synchronize item pushes only when it is set to use the local
								// side, but it is marked as synced either way.
								if (items[x].getSynchronizeUsingLocal()) {
									checkDirectoryForFileSynchronizePush(ignoreList, hm, re, items[x], rf, fullpath, f, startTag, counter);
								}
								
								alreadySynced = true;								
							}
							
							} catch (Exception ex) {
								
								log(ex);
							}
						}
					}
				}
			}
		}
		catch (ThreadDeath tdd) {
			throw tdd;
		}
		catch (Throwable t) {
			log(t);
		}
	}	
}
