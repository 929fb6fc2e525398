package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener,
		MouseListener
{
	private HashMap localids;
	private HashMap localmd5s;
	private String lastlocalidslocation;
	private Object criticalSection = new Object();
	private ArrayList lastFilesSynced = new ArrayList();

	private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, boolean checkRemoteLastModified,
								  TimestampValue cacheTS, LongValue cacheSize, String md5,
								  String filePath) throws DataResourceException {
		String wd = this.getWorkingDirectory();
		String par = wd + File.separator + "ids.essync";
		return(doesMD5Exist(re, f, checkRemoteLastModified, cacheTS, cacheSize, md5, par, filePath));
	}

	/**
	 * Keeps one ids file in memory, keyed by its path. It is reloaded only when a different path
	 * is asked for, so later edits to the same file are not picked up. All three cache fields are
	 * read and replaced under criticalSection.
	 */
	private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, boolean checkRemoteLastModified,
								  TimestampValue cacheTS, LongValue cacheSize, String md5, String file,
								  String filePath)
		throws DataResourceException {
		String par = file;
		synchronized (criticalSection) {
			try
			{
				if (par.equals(lastlocalidslocation) == false) {
					// If the ids file does not exist, lastlocalidslocation keeps its old value, so
					// the check below fails and the lookup returns null.
					if (FileUtility.exists(par) == true) {
						lastlocalidslocation = par;
						localids = new HashMap();
						localmd5s = new HashMap();
						byte[] bs = FileUtility.read(par);
						SyncItem[] cp = (SyncItem[]) XMLUtility.decode(bs);
						if (cp != null) {
							for (int x = 0; x < cp.length; x++) {
								String cpfn = cp[x].getFileName();
								try {
									// Stored names may or may not be encoded. If decoding fails,
									// the raw name is kept.
									cpfn = XMLUtility.decodeString(cpfn);
									cp[x].setFileName(cpfn);
								} catch (Exception e) {
									// We don't care if it was encoded or not.
								}
								// Names are keyed in lower case, so lookups ignore case. A later
								// entry with the same name replaces an earlier one.
								localids.put(cpfn.toLowerCase(), cp[x]);
								String oldmd5 = cp[x].getMD5Sum();
								if (oldmd5 != null && oldmd5.length() > 0) {
									// Items with no MD5 can only be found by name. When two items
									// share an MD5, the last one read wins.
									localmd5s.put(oldmd5, cp[x]);
								}
							}
						}
					}
				}
				if (par.equals(lastlocalidslocation) == true) {
					Object o = localmd5s.get(md5);
					if (o != null) {
						if (o instanceof SyncItem) {
							SyncItem item = (SyncItem) o;
							return(null);
						} else if (o instanceof ArrayList) {
							// Picks the first item whose lower-cased name starts with the
							// lower-cased filePath. A null filePath matches nothing. Because this
							// is a plain prefix test, "C:\Data" matches both "c:\data\a.txt" and
							// "c:\database\b.txt".
							ArrayList al = (ArrayList) o;
							String fpl = null;
							if (filePath != null) {
								fpl = filePath.toLowerCase();
							}
							for (int i = 0; i < al.size(); i++) {
								SyncItem si = (SyncItem) al.get(i);
								String fn = si.getFileName();
								if (fn != null && filePath != null) {
									String fl = fn.toLowerCase();
									if (fl.indexOf(fpl) == 0) {
										return(si);
									}
								}
							}
							return(null);
						}
					}
					return(null);
				}
				return(null);
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
	}

	private String getLocalFileId(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File f,
								  boolean checkRemoteLastModified, TimestampValue cacheTS,
								  LongValue cacheSize, StringValue md5)
		throws DataResourceException {
		// n.b. the f file obj can be a directory.
		String conpath = null;
		try {
			// The canonical path is the lookup key, so different spellings of one file resolve to
			// the same entry.
			conpath = f.getCanonicalPath();
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		return(getLocalFileId(re, item, f, checkRemoteLastModified, cacheTS, cacheSize, md5, conpath));
	}

	/**
	 * Lookup order is the global cache first, then the item's own cache file, and otherwise the
	 * ids.essync beside the file. An id found in a cache file is moved into the item's cache.
	 */
	private String getLocalFileId(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File f,
								  boolean checkRemoteLastModified, TimestampValue cacheTS,
								  LongValue cacheSize, StringValue md5, String conpath)
		throws DataResourceException {
		String fileId = null;
		fileId = getLocalFileIdFromGlobalCache(item.getIdCacheFile(), re, checkRemoteLastModified,
											   cacheTS, cacheSize, md5, conpath);
		if (fileId != null) {
			return(fileId);
		}
		String par = null;
		String cacheFile = item.getIdCacheFile();
		// An empty cache file name is treated the same as null.
		if (cacheFile != null && cacheFile.length() > 0) {
			par = cacheFile;
		} else {
			// Fall back to the ids file next to the local file.
			par = f.getParent() + File.separator + "ids.essync";
		}
		// The lock covers only the read. The remove and put below run outside it.
		synchronized (criticalSection) {
			fileId = getLocalFileIdFromCacheFileInner(re, checkRemoteLastModified, cacheTS, cacheSize,
													  md5, par, conpath);
		}
		if (fileId != null) {
			// Move the id entry out of that cache file and into the item's cache.
			removeLocalFileId(f, fileId, par);
			putLocalFileId(f, fileId, null, null, true, item);
		}
		return(fileId);
	}

	/**
	 * Order is the cached local id, then a remote lookup by name, and only then creating a remote
	 * folder and pushing. A missing remote folder is an error, not a skip.
	 */
	private boolean checkForFileSynchronizePush(HashMap ignoreList, HashMap hm,
												RemoteStorageEngine re,
												FileSystemStorageSyncSourceItem item,
												String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException {
		// isAvailable and pauseCheck are repeated between remote calls so a stop request ends the
		// pass early with false.
		if (isAvailable() == false) {
			return(false);
		}
		pauseCheck();
		boolean found = false;
		HierarchyObject foundFile = null;
		HierarchyFolder fold = null;
		if (ignoreFile(item, f) == true) {
			return(false);
		}
		if (ignoreFolder(item, f.getParent()) == true) {
			return(false);
		}
		TimestampValue cacheTS = new TimestampValue();
		long localCacheLastModified = 0;
		LongValue cacheSize = new LongValue(0L);
		StringValue md5sv = new StringValue();
		long localCacheSize = 0;
		// When a cached id is found, fold stays null, so the folderId passed on for updates is
		// null.
		String oldFileId = this.getLocalFileId(re, item, f, true, cacheTS, cacheSize, md5sv);
		if (oldFileId != null) {
			foundFile = new HierarchyFile(new GUIDId(oldFileId));
			found = true;
		} else {
			String rf = item.getRemoteFolder();
			if (rf != null) {
				rf = StringValue.expandString(rf, true, null, null);
			}
			fold = re.getRemoteFolder(rf);
		}
		if (fold == null && found == false) {
			String rf = item.getRemoteFolder();
			if (rf != null) {
				rf = StringValue.expandString(rf, true, null, null);
			}
			throw new DataResourceException("There is no remote folder '" + rf + "'");
		}
		if (found == false) {
			// Matching is by file name only, and takes the most recent remote child with that
			// name.
			foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
			if (foundFile != null) {
				found = true;
			}
		}
		if (isAvailable() == false) {
			return(false);
		}
		pauseCheck();
		boolean skip = false;
		if (found == false) {
			if (item.getConfirmFileSystemCapture() == true) {
				// A true result from promptForSave means the file is skipped.
				skip = promptForSave(fullpath);
			}
			// Save file to remote dir.
			if (skip == false) {
				// Add new remote folder.
				// Add new file to remote folder.
				String folderType = item.getFolderType();
				if (folderType != null) {
					folderType = StringValue.expandString(folderType, true, null, null);
				}
				HierarchyFolderType hft = re.getRemoteFolderType(folderType);
				if (hft == null) {
					throw new DataResourceException("There is no folder type '" + folderType + "'");
				}
				// New folders are always created under the first root folder.
				HierarchyFolder[] roots = re.getRemoteRootFolders();
				if (roots != null && roots.length > 0) {
					String rootId = null;
					rootId = roots[0].getId().toString();
					String rf = item.getRemoteFolder();
					if (rf != null) {
						rf = StringValue.expandString(rf, true, null, null);
					}
					if (isInIgnoreList(ignoreList, rf, rootId) == true) {
						return(false);
					}
					String folderId = null;
					try {
						folderId = re.saveNewFolder(rf, rootId, hft.getId().toString());
					} catch (DataResourceException dl) {
						String dlm = dl.getMessage();
						// A rejection whose message mentions "ignore list" is recorded so this
						// folder is not tried again for the same ignoreList. Any other error
						// propagates.
						if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
							addToIgnoreList(ignoreList, rf, rootId);
							return(false);
						}
						throw dl;
					}
					if (isAvailable() == false) {
						return(false);
					}
					pauseCheck();
					fold = re.getRemoteFolder(folderId);
					String fileId = pushLocalFile(ignoreList, re, f, folderId, startTag, counter, item);
					// A null id means nothing was pushed, so false is returned.
					if (fileId == null) {
						return(false);
					}
					return(true);
				} else {
					throw new DataResourceException("No root folders could be found.");
				}
			}
		} else {
			// Check if remote is updated.
			// Push if local is newer.
			String folderId = null;
			if (fold != null) {
				folderId = fold.getId().toString();
			}
			if (item.getSynchronizeUpdatesByDate() == true) {
				return(pushIfLocalNewer(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true,
								 startTag, counter, true, localCacheLastModified,
								 localCacheSize, md5sv.getValue()));
			} else {
				return(pushIfLocalDifferent(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true,
								 startTag, counter, md5sv.getValue()));
			}

		}
		// Reached only when the user chose to skip a new file.
		return(false);
	}

	/**
	 * With no remote engine, fullpath is a local destination and files are copied between
	 * directories. Otherwise the file is looked up by name in the remote folder and pulled from
	 * there.
	 */
	private boolean checkForFilePull(HashMap ignoreList, HashMap hm,
									 RemoteStorageEngine re,
									 FileSystemStorageSyncSourceItem item,
									 String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException {
		// 'f' files may be directories, so the code has to take that into account.
		if (isAvailable() == false) {
			return(false);
		}
		if (ignoreFile(item, f) == true) {
			return(false);
		}
		if (ignoreFolder(item, f.getParent()) == true) {
			return(false);
		}
		pauseCheck();
		boolean found = false;
		String rf = item.getRemoteFolder();
		if (rf != null) {
			rf = StringValue.expandString(rf, true, null, null);
		}
		if (re == null) {
			// Without a remote engine, pull by copying between local directories.
			File dest = new File(fullpath);
			try {

				// New destination items are created only when getPullNew is set.
				if (dest.exists() == false && f.isDirectory() == true) {
					if (item.getPullNew() == true) {
						FileUtility.createDirectory(dest);
					}
				} else if (dest.exists() == false && f.isFile() == true) {
					if (item.getPullNew() == true) {
						String st = startTag + ": " + counter.getValue() + " files processed.  Copying '"
								+ f.getName() + "'...";
						updateSystemTrayToolTip(st);
						FileUtility.copy(f, dest);
						lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
						notifyFilesSynced();
						counter.setValue(counter.getValue() + 1);
						updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
						if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
							// Preserve source last modified date.
							dest.setLastModified(f.lastModified());
						}
						return(true);
					}
					// A new file is not copied when getPullNew is off.
					return(false);
				}
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
			if (isAvailable() == false) {
				return(false);
			}
			pauseCheck();

			if (dest.exists() && dest.isFile()) {
				// Sample scenario: File to file switch.
				if (f.isFile() == false) {
					throw new DataResourceException("A source directory cannot point to a single file for a destination.  The destination must be a directory.");
				}
				if (item.getPullUpdates() == true) {
					boolean skip = false;
					if (item.getConfirmFileSystemCapture() == true) {
						skip = promptForSave(fullpath);
					}
					if (skip == false) {
						boolean localAlwaysPushed = item.getPullLocalAlways();
						if (localAlwaysPushed || item.getPullByDate()) {
							return(pullFileSystemIfRemoteNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter));
						}
					}
				}
			} else {
				if (dest.exists() == false) {
					try {
						FileUtility.createDirectory(dest);
					} catch (ThreadDeath tdd) {
						// ThreadDeath is rethrown so the catch of Throwable below does not swallow
						// a thread stop.
						throw tdd;
					} catch (Throwable t2) {
						throw new DataResourceException(t2.getMessage(), t2);
					}
					dest.mkdirs();
				}
				File[] children = dest.listFiles();
				if (isAvailable() == false) {
					return(false);
				}
				pauseCheck();
				String fp2 = null;
				// For a source directory, each child is pulled into fullpath plus the child name.
				// True is returned whatever the children did.
				if (f.isFile() == false) {
					// If it is a directory, pull each of its children.
					File[] schildren = f.listFiles();
					if (schildren != null) {
						for (int y = 0; y < schildren.length; y++) {
							fp2 = null;
							if (schildren[y] != null) {
								fp2 = schildren[y].getName();
								checkForFilePull(ignoreList, hm, re, item,
												 fullpath + File.separator + fp2, schildren[y],
												 startTag, counter);
							}
						}
					}
					return(true);
				}
				
				// The destination is searched for the source name, ignoring case.
				if (children != null) {
					for (int y = 0; y < children.length; y++) {
						if (children[y] != null) {
							String nm = children[y].getName();
							if (nm.equalsIgnoreCase(f.getName()) == true) {
								found = true;
								break;
							}
						}
					}
				}
				boolean skip = false;
				if (found == false) {
					// File does not exist in the destination.
					// Copy the file in only if pushNew is enabled.
					if (item.getConfirmFileSystemCapture() == true) {
						skip = promptForSave(fullpath);
					}
					if (skip == false) {
						if (isAvailable() == false) {
							return(false);
						}
						pauseCheck();
						// We need to create the destination file now.
						// File[] children did not contain an item with f.getName().
						try {
							if (item.getPushNew() == true) {
								if (f.isFile()) {
									File out = new File(dest.getCanonicalPath() + File.separator + f.getName());
									String st = startTag + ": " + counter.getValue() + " files processed.  Copying '"
											+ f.getName() + "'...";
									updateSystemTrayToolTip(st);
									FileUtility.copy(f, out);
									lastFilesSynced.add(f.getCanonicalPath() + " copied to " + out.getCanonicalPath());
									notifyFilesSynced();
									counter.setValue(counter.getValue() + 1);
									updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
									if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
										// Preserve source last modified date.
										out.setLastModified(f.lastModified());
									}
									return(true);
								} else if (f.isDirectory()) {
									String st = startTag + ": " + counter.getValue() + " files processed.  Copying directory '"
											+ f.getName() + "'...";
									updateSystemTrayToolTip(st);
									int count = FileUtility.copyDirectoryReturnCount(f, dest.getCanonicalPath(), item.getUseSubDirectories(), true);
									lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
									notifyFilesSynced();
									// The counter grows by the number of files the directory copy
									// reports.
									counter.setValue(counter.getValue() + count);
									updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
									return(true);
								}

							}
						} catch (IOException ioe) {
							throw new DataResourceException(ioe.getMessage(), ioe);
						}
					}
				} else {
					if (item.getConfirmFileSystemCapture() == true) {
						skip = promptForSave(fullpath);
					}
					if (skip == false) {
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if (localAlwaysPushed || item.getPushByDate()) {
							if (item.getPushUpdates()) {
								return(pushFileSystemIfLocalNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter));
							}
						}
					}
				}
			}
		} else {
			HierarchyFolder fold = re.getRemoteFolder(rf);
			if (fold == null) {
				throw new DataResourceException("There is no remote folder '" + rf + "'");
			}
			debug(this, "Obtained remote folder '" + rf + "'.");
			HierarchyObject foundFile = null;
			foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
			if (foundFile != null) {
				found = true;
			}
			if (isAvailable() == false) {
				return(false);
			}
			pauseCheck();
			if (found == false) {
				debug(this, "No file with name '" + f.getName() + "' could be found in remote folder '" + rf + "'.");
			} else {
				debug(this, "Found file with name '" + f.getName() + "' in remote folder '" + rf + "'.");
				// File exists!
				// Check if remote is updated.
				// Pull if remote is newer.
				boolean remoteAlwaysPulled = item.getPullRemoteAlways();
				// Pulls only when always-pull or pull-by-date is set. Otherwise the file is just
				// logged as skipped.
				if (remoteAlwaysPulled || item.getPullByDate()) {
					return(pullIfRemoteNewer(re, item, item.getAddEncryptExtension(), f,
									  foundFile.getId().toString(), remoteAlwaysPulled,
									  startTag, counter));
				} else {
					try {
						debug(this, "Skipping file '" + f.getCanonicalPath() + "' in remote folder '" + rf
							  + "' based on flags.");
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				}
			}
		}
		return(false);
	}

	/**
	 * Mirrors the remote side onto the local side. A local file missing from the remote folder is
	 * deleted, and the whole parent directory is deleted when the remote folder itself is gone.
	 */
	private boolean checkForFileSynchronizePull(HashMap ignoreList, HashMap hm,
												RemoteStorageEngine re,
												FileSystemStorageSyncSourceItem item,
												String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException {
		if (isAvailable() == false) {
			return(false);
		}
		pauseCheck();
		if (ignoreFile(item, f) == true) {
			return(false);
		}
		if (ignoreFolder(item, f.getParent()) == true) {
			return(false);
		}
		boolean found = false;
		if (re != null) {
			String rf = item.getRemoteFolder();
			if (rf != null) {
				rf = StringValue.expandString(rf, true, null, null);
			}
			HierarchyFolder fold = re.getRemoteFolder(rf);
			if (fold != null) {
				HierarchyObject foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
				if (foundFile != null) {
					found = true;
				}
				if (isAvailable() == false) {
					return(false);
				}
				pauseCheck();
				if (found == false) {
					// If the local file is not in the remote, then delete it.
					try {
						// Delete failures are ignored, so a locked file stays and nothing is
						// counted.
						FileUtility.delete(f, false, false);
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable e) {
						// Probably locked.
					}
				} else {
					// A remote object that is not a HierarchyFile is treated as a directory and
					// walked.
					if ((foundFile instanceof HierarchyFile) == false) {
						String rf2 = item.getRemoteFolder();
						if (rf2 != null) {
							rf2 = StringValue.expandString(rf, true, null, null);
						}
						boolean processed = checkDirectoryForFileSynchronizePull(ignoreList, hm, re, item, rf2,
																				 fullpath, f, 0, startTag, counter);
						return(processed);
					} else {
						// The pull result is not used, so this path always returns false.
						if (item.getSynchronizeUpdatesByDate() == true) {
							pullIfRemoteNewer(re, item, item.getAddEncryptExtension(), f,
											  foundFile.getId().toString(), true, startTag, counter);
						} else {
							pullIfRemoteDifferent(re, item, item.getAddEncryptExtension(), f,
												  foundFile.getId().toString(), true, startTag, counter);
						}
					}
				}
			} else {
				// If the remote folder no longer exists, then delete the local folder.
				try {
					// Deletes the parent directory of f, not just f, and counts it as one
					// processed item.
					FileUtility.delete(f.getParentFile(), false, false);
					lastFilesSynced.add(f.getParentFile().getCanonicalPath() + " deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable e) {
					// Probably locked.
				}
			}
		}
		return(false);
	}

}
