package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {
	private ArrayList lastFilesSynced = new ArrayList<>();
	/**
	 * Pulls one local entry toward its remote counterpart, which is item's expanded remote folder.
	 * It returns false only when the engine is unavailable or the file or its parent folder is
	 * ignored, and true once the entry has been handled. Folders recurse into their children.
	 */
	private boolean checkForLocalFileSystemSynchronizePull(HashMap hm, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable())  return false;
		this.pauseCheck();
		boolean in = this.ignoreFile(item, f);
		if (in)  return false;
		in = this.ignoreFolder(item,f.getParent());
		if (in)  return false;
		boolean found = false;
		String rf = item.getRemoteFolder();
		if (rf != null) {
			rf = StringValue.expandString(rf, true, null, null);
		}
		File dest = new File(rf);
		// If the remote side is gone, the local copy is deleted. Delete failures still return
		// true, so the entry counts as handled.
		if (dest.exists() == false && f.isDirectory()) {
			try {
				// remote folder missing, delete the local folder
				FileUtility.delete(f, item.getUseSubDirectories(), false);
			} catch (ThreadDeath tdd) {
				// ThreadDeath is rethrown so that stopping the thread is not swallowed by the
				// Throwable catch below.
				throw tdd;
			} catch (Throwable t) {
				// do nothing
			}
			return true;
		} else if (dest.exists() == false && f.isFile()) {
			try {
				FileUtility.delete(f, false, false);
				lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
				this.notifyFilesSynced();
				counter.setValue(counter.getValue()+1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
			} catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable fnf) {
				try {
					this.log("Count not delete '" + f.getCanonicalPath() + "': " + fnf.getMessage(),"warning",(RemoteStorageEngine)null);
				} catch (IOException ioe) {
				}
			}
			return true;
		}
		try {
			if (f.isFile() && dest.isFile()) {
				if (item.getSynchronizeUpdatesByDate()) {
					this.pullIfRemoteLocalFileSystemNewer(f, item, dest, true, startTag, counter);
				}
				// When updates by date are off, a file present on both sides is left alone.
				return true;
			} else if (f.isFile() && dest.isDirectory()) {
				// local file, remote folder
				FileUtility.delete(f, false, false);
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				updateSystemTrayToolTip(st);
				FileUtility.copy(dest, f);
				lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue()+1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
					dest.setLastModified(f.lastModified());
				}
				return true;
			} else if (dest.isFile()) {
				if (f.exists() && f.isDirectory()) {
					// local folder, remote file
					FileUtility.delete(f, false, false);
					int count = FileUtility.copyDirectoryReturnCount(dest, f.getCanonicalPath(), item.getUseSubDirectories(), true);
					lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
					this.notifyFilesSynced();
					// A folder copy adds the number of files copied, not one.
					counter.setValue(counter.getValue()+count);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					return true;
				} else if (f.exists() == false && f.isDirectory()) {
					// new directory
					int count = FileUtility.copyDirectoryReturnCount(dest, f.getCanonicalPath(), item.getUseSubDirectories(), true);
					lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
					this.notifyFilesSynced();
					counter.setValue(counter.getValue()+count);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					return true;
				} else if (f.exists() == false) {
					String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
					updateSystemTrayToolTip(st);
					FileUtility.copy(dest, f);
					lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
					this.notifyFilesSynced();
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
						dest.setLastModified(f.lastModified());
					} else return true;
				}
				return true;
			} else {
				// The remote side is listed before the local folder is created, so creating it
				// cannot change this listing.
				File[] destch = dest.listFiles();
				if (f.exists() == false) {
					FileUtility.createDirectory(f, false);
					f.mkdirs();
				}
				// Local children are handled first, then remote children. An entry present on both
				// sides is visited by both loops.
				File[] fz = f.listFiles();
				if (fz != null) {
					for (int x = 0; x < fz.length; x++) {
						try {
							File nf = new File(dest.getCanonicalPath() + File.separator + fz[x].getName());
							if (nf.exists() == false) {
								// The recursive call reads the remote counterpart from item, not
								// from a parameter, so item must be repointed before every call.
								item.setRemoteFolder(nf.getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, fz[x].getCanonicalPath(), fz[x], startTag, counter);
							} else if ((nf.isDirectory() && item.getUseSubDirectories()) || nf.isFile()) {
								item.setRemoteFolder(nf.getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, fz[x].getCanonicalPath(), fz[x], startTag, counter);
					    	}
		                } catch (ThreadDeath tdd) {
		                	throw tdd;
		                } catch (DataResourceException dre) {
		                	// With abort on error, the failure ends the whole sync. Otherwise it
		                	// is logged and the next child is tried.
		                	if (item.getAbortOnError()) throw dre;
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + fz[x].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(),dre);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                } catch (Throwable t) {
		                	if (item.getAbortOnError()) throw new DataResourceException(t.getMessage(),t);
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + fz[x].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(),t);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                }
					}
				}
				if (destch != null) {
					for (int x = 0; x < destch.length; x++) {
						try {
							if (destch[x].isFile()) {
								File nf = new File(f.getCanonicalPath() + File.separator + destch[x].getName());
								item.setRemoteFolder(destch[x].getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, nf.getCanonicalPath(), nf, startTag, counter);
							} else if (destch[x].isDirectory() && item.getUseSubDirectories()) {
								File nf = new File(f.getCanonicalPath() + File.separator + destch[x].getName());
								item.setRemoteFolder(destch[x].getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, nf.getCanonicalPath(), nf, startTag, counter);
							}
		                } catch (ThreadDeath tdd) {
		                	throw tdd;
		                } catch (DataResourceException dre) {
		                	if (item.getAbortOnError()) throw dre;
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + destch[x].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(),dre);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                } catch (Throwable t) {
		                	if (item.getAbortOnError()) throw new DataResourceException(t.getMessage(),t);
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + destch[x].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(),t);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                }
					}
				}
				return true;
			}
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
	}
	/**
	 * True if any marker named by a GUID in guids exists in directory.
	 */
	private boolean alreadyProcessed(HashMap guids, File directory) throws DataResourceException {
		Collection c = guids.values();
		if (c != null) {
			String vs[] = (String []) c.toArray(new String[0]);
			if (vs != null) {
				for (int i=0; i<vs.length; i++) {
					String g = vs[i];
					if (g != null) {
						try {
							if (FileUtility.exists(directory.getCanonicalPath() + File.separator + g + ".estmp")) {
								return true;
							}
						} catch (IOException ioe) {
							throw new DataResourceException(ioe.getMessage(), ioe);
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * Generates a GUID, records it in guids as both key and value, and writes a one-byte
	 * "<guid>.estmp" marker. Returns false only after an IOException has been logged as a warning.
	 * fn is still null if the failure came before the write.
	 */
	private boolean setProcessing(HashMap guids, File directory, boolean useRecursionDetection) throws DataResourceException {
		String guid = null;
		if (useRecursionDetection) {
			guid = GUIDUtility.generateGUIDString();
			guids.put(guid,guid);
		}
		String fn = null;
		try {
			File ff[] = FileUtility.getFiles(directory);
			if (ff != null) {
				for (int x=0; x<ff.length; x++) {
					try {
						String n = ff[x].getName();
						if (n != null && n.endsWith(".estmp")) {
							long lm = ff[x].lastModified();
							long now = System.currentTimeMillis();
							// 1000*60*60*16 is 57,600,000 ms, or 16 hours, which still fits in an
							// int. Markers older than that are removed here, whichever run wrote
							// them.
							if ( (now - lm) > (1000*60*60*16)) {
								// old file
								ff[x].delete();
							}
						}
					} catch (Exception e) {}
				}
			}
			if (useRecursionDetection) {
				fn = directory.getCanonicalPath() + File.separator + guid + ".estmp";
				byte bs[] = new byte[1];
				FileUtility.write(fn, bs);
			}
			return true;
		} catch (IOException ioe) {
			String m = ioe.getMessage();
			// An access-denied message is matched without regard to case and logged with a shorter
			// warning.
			if (m != null && m.toLowerCase().indexOf("(access is denied)".toLowerCase()) >= 0) {
				String msg = "Warning: Could not write temp file '" + fn + "'.  Access denied, but process unaffected.";
				debug(this, msg);
				log(msg,"warning",(RemoteStorageEngine)null);
			} else {
				String msg = "Warning: Could not write temp file '" + fn + "': " + ioe.getMessage() + ". Process continuing...";
				debug(this, msg);
				DataResourceException d = new DataResourceException(msg,ioe);
				log(d.getMessage(),"warning",(RemoteStorageEngine)null);
			}
		}
		return false;
	}
	/**
	 * Deletes only the first marker found and then returns true. A marker that vanishes between
	 * the check and the delete is ignored.
	 */
	private boolean removeProcessing(HashMap guids, File directory) throws DataResourceException {
		Collection c = guids.values();
		if (c != null) {
			String vs[] = (String []) c.toArray(new String[0]);
			if (vs != null) {
				for (int i=0; i<vs.length; i++) {
					String g = vs[i];
					if (g != null) {
						try {
							String ss = directory.getCanonicalPath() + File.separator + g + ".estmp";
							if (FileUtility.exists(ss)) {
								FileUtility.delete(ss);
								return true;
							}
						} catch (FileNotFoundException fnf) {
							// already deleted, do nothing
						} catch (IOException ioe) {
							throw new DataResourceException(ioe.getMessage(), ioe);
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * With targetFile set, only that file counts: other files are skipped without consulting the
	 * cache, and true means it was found in the tree.
	 */
	private boolean hasChangedOrNewFile(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File[] fs, File targetFile) throws DataResourceException {
		// returns true as soon as a changed or new file is found, searching folders recursively
		for (int w=0; w<fs.length; w++) {
			File f = fs[w];
			if (f.isFile()) {
				String value = f.getName();
				if (value.endsWith(".estmp") == false &&
					value.endsWith(".essync") == false &&
					value.endsWith(".tmp") == false &&
					value.endsWith(".esold") == false &&
					value.endsWith(".writing") == false) { // skip internal files
					if (targetFile != null) {
						if (targetFile.equals(f)) {
							return true;
						} else continue;
					}
					TimestampValue cacheTS = new TimestampValue();
					long localCacheLastModified = 0;
					LongValue cacheSize = new LongValue(0L);
					StringValue md5sv = new StringValue();
					long localtime;
					long localCacheSize = 0;
					String oldFileId = getLocalFileId(re, item, f, false, cacheTS, cacheSize, md5sv);
					if (oldFileId != null) {
						localCacheLastModified = cacheTS.getValue().getTime();
						localCacheSize = cacheSize.getValue();
						// Changed when the cached timestamp is older than the file's last-modified
						// time.
						if (item.getPushByDate()) {
							localtime = f.lastModified();
							if (localCacheLastModified < localtime) {
								return true;
							}
						}
						// Changed when the cached size differs from the current length, for
						// example 1024 cached against 2048 on disk.
						if (item.getPushLocalAlways()) {
							long remotesize = 0;
							remotesize = localCacheSize;
							long localsize = f.length();
							if (remotesize != localsize) {
								// size mismatch
								return true;
							}
						}
					} else {
						// The lowercase check keeps internal files with uppercase extensions, such
						// as "A.TMP", from counting as new.
						String nl = f.getName().toLowerCase();
						if (nl.endsWith(".estmp") == false &&
							nl.endsWith(".essync") == false &&
							nl.endsWith(".tmp") == false &&
							nl.endsWith(".esold") == false &&
							nl.endsWith(".writing") == false) /* skip internal files */ {
							// is new file
							return true;
						}
					}
				}
			} else {
				// Any entry that is not a file is treated as a folder. Empty or unreadable folders
				// are skipped.
				File more[] = f.listFiles();
				if (more != null && more.length > 0) {
					boolean res = hasChangedOrNewFile(re, item, more, targetFile);
					if (res == true) return true;
				}
			}
		}
		return false;
	}
	private boolean hasIgnoreFile(File fs[]) throws IOException {
		if (fs != null) {
			for (int i=0; i<fs.length; i++) {
				// An exclude.essync file matches in any letter case.
				if (fs[i].getName().equalsIgnoreCase("exclude.essync")) return true;
			}
		}
		return false;
	}
	private void addToIgnoreList(HashMap ignoreList, String name, String parent) throws DataResourceException {
		// Both parts are lowercased so matching ignores case. For example, "Report.txt" under
		// "C:\Docs" becomes "report.txt-c:\docs".
		String key = name.toLowerCase() + "-" + parent.toLowerCase();
		ignoreList.put(key,key);
	}
}
