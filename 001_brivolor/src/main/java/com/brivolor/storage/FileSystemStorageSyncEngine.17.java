package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;

public class FileSystemStorageSyncEngine extends DistributedEngine implements
		ActionListener, MouseListener {
	
	/**
	 * Smart-pull check for one local directory: compares remote file ids and dates with the
	 * local cache and pulls the files that are new, updated, or missing.
	 */
	private boolean checkDirectoryForFileSmartPull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter)throws DataResourceException {
		if (ignoreFile(item, directory))
			return false;
		if (ignoreFolder(item, directory.getAbsolutePath()))
			return false;
		// A stored date of zero or less means this item has never been smart-pulled. Using 1 ms
		// asks the remote for every file, and firstCheck turns on the full comparison further
		// down.
		long lastDate = item.getLastSmartPullDate();
		boolean anyErrors = false;
		boolean firstCheck = false;
		if (lastDate <= 0L) {
			lastDate = 1;
			firstCheck = true;
		}
		Timestamp ld = new Timestamp(lastDate);
		// Taken before any remote query, so files changed on the remote while this pass runs are
		// still newer than the saved date and get picked up next time.
		long newTimeAfter = System.currentTimeMillis();
		debug(this, "Looking for remote folder '" + folder + "'...");
		HierarchyFolder fold = re.getRemoteFolder(folder);
		//Skip directories that contain an ignore file.
		try {
			File[] fs = directory.listFiles();
			boolean ignore = hasIgnoreFile(fs);
			if (ignore)
				return false;
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		if (fold != null) {
			debug(this, "Found remote folder '" + fold.getName() + "'.");
			HashMap localIds2 = new HashMap();
			HashMap deletedIds = new HashMap();
			debug(this, "Getting local file ids from cache...");
			getLocalFileIds(item, directory, localIds2, deletedIds, 0, true);
			String folderId = fold.getId().toString();
			debug(this, "Checking for remote file ids modified after '" + ld.toString() + "'.");
			// Flat array of pairs: the file id is at even indexes and its date in milliseconds at
			// the following odd index. For example {"7","5000","9","6200"} holds two files. An odd
			// length makes ids[i+1] throw inside the per-file try.
			String[] ids = re.getRemoteFileIdsAndDatesModifiedAfter(folderId, ld, true);
			if(ids != null && ids.length > 0) {
				debug(this, "Found '" + (ids.length / 2) + "' files modified after '" + ld + "'.");
				int processed = 0;
				for(int i = 0; i < ids.length; i+=2) {
					try {
						String dateTime = ids[i+1];
						//Determine if this is a new file.
						SyncItem si = (SyncItem)localIds2.get(ids[i]);
						if (si == null) {
							debug(this, "New remote file with id '" + ids[i] + "' found that wasn't in local cache.");
							if (item.getPullNew()) {
								String fileId = ids[i];
								String path = re.getRemoteFilePath(fileId);
								if (path != null) {
									String fn = fold.getName();
									// Drops everything up to and including the first
									// case-insensitive match of the remote folder name. With path
									// "/root/Docs/sub" and folder "Docs": idx=6, end=10, and the
									// result is "/sub". A match at index 0, or one leaving at most
									// one character after it, leaves the path unchanged.
									int idx = path.toLowerCase().indexOf(fn.toLowerCase());
									if (idx > 0) {
										int end = idx + fn.length();
										if (end < (path.length() - 1)) {
											path = path.substring(end);
										}
									}
								}
								//Check ignore folder/file
								if (ignoreFolder(item, path)) {
									//Ignore file/folder.
								}
								else {
									debug(this, "Comparing remote file with id '" + ids[i] + "'...");
									HierarchyFile hf = null;
									try {
										hf = re.getRemoteFileUsingFields(fileId, null);
									} catch(DataResourceException dre) {
										String m = dre.getMessage();
										// Recognised only by the message text. A remote file that
										// vanished between listing and fetch is skipped, and any
										// other failure propagates.
										if(m != null && m.toLowerCase().indexOf("there is no object with id") >= 0) {
											//File might have been deleted. Just skip it.
											debug(this, m);
											//Skip this file.
											continue;
										} else {
											throw dre;
										}
									}
									if (path == null)
										path = "";
									try {
										// Local paths are built under the directory's parent. A
										// directory with no parent is used as its own base.
										File par = directory.getParentFile();
										if (par == null)
											par = directory;
										String s = par.getCanonicalPath() + File.separator + path + File.separator + FileUtility.getSafeFileName(hf.getName());
										s = FileUtility.getSafeFullDirectoryName(s);
										File f = new File(s);
										// Rejects a remote path or name that resolves outside the
										// base, for example through "..". The IOException becomes
										// a DataResourceException below.
										checkInsideFolder(par, f);
										boolean skip = false;
										if (f != null && f.exists() && f.isFile()) {
											//The file exists locally too, but we have to determine whether to pull the file.
											long localmod = f.lastModified();
											long ldtime = Long.parseLong(dateTime);
											//Remember to skip this below.
											skip = true;
											// pullRemoteAlways wins regardless of dates. Otherwise
											// the remote copy replaces the local one only with
											// pullByDate and an older local file.
											if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
												//Override the local file with the remote file.
												debug(this, "Overriding local file '" + f.getCanonicalPath() + "' with remote file with id '" + ids[i] + "' and name '" + hf.getName() + "'.");
												try {
													pullRemoteFile(re, item, f, fileId, startTag, counter, false);
												} catch(DataResourceException ex) {
													String m = ex.getMessage();
													// A remote file with no content is logged and
													// skipped instead of failing the file.
													if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
														debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
													}
													else {
														throw ex;
													}
												}
											} else {
												if(localmod != ldtime) {
													debug(this, "Skipping remote file with id '" + ids[i] + "' and name '" + hf.getName() + "' because an existing local file is newer, and flags are set to give local priority.");
												}
												// A local file kept in preference to the remote is
												// still recorded in the id cache, so later passes
												// treat it as an existing file.
												putLocalFileId(f, fileId, null, item.getIdCacheFile(), false, item);
												// processed starts at 0, so the cache is flushed
												// before the first counted file and then at 100,
												// 200, and so on.
												if(((processed % 100) == 0)) {
													//Flush to disk.
													flushCacheToDisk(item.getIdCacheFile());
												}
												processed++;
											}
										}
										if (!skip) {
											//Pull the file locally.
											try {
												pullRemoteFile(re, item, f, fileId, startTag, counter, false);
											} catch(DataResourceException ex) {
												String m = ex.getMessage();
												if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
													debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
												}
												else {
													throw ex;
												}
											}
											if(((processed % 100) == 0)) {
												//Flush to disk.
												flushCacheToDisk(item.getIdCacheFile());
											}
											processed++;
										}
									} catch(IOException ioe) {
										throw new DataResourceException(ioe.getMessage(), ioe);
									}
								}
							} else {
								debug(this, "Skipping new remote file with id '" + ids[i] + "' because getPullNew=false.");
							}
						}
						else {
							//This is an existing file.
							if (item.getPullUpdates()) {
								//Determine whether remote version is newer and overwrite.
								String fn = si.getFileName();
								// Cached names are XML-encoded. If decoding fails, the raw stored
								// name is used.
								try { fn = XMLUtility.decodeString(fn); } catch(Exception iec) {};
								File f = new File(fn);
								if (f != null && f.exists() && f.isFile()) {
									long localmod = f.lastModified();
									long ldtime = Long.parseLong(dateTime);
									if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
										String fileId = ids[i];
										try {
											pullRemoteFile(re, item, f, fileId, startTag, counter, false);
										} catch(DataResourceException ex) {
											String m = ex.getMessage();
											if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
												debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
											}
											else {
												throw ex;
											}
										}
										if(((processed % 100) == 0)) {
											//Flush to disk.
											flushCacheToDisk(item.getIdCacheFile());
										}
										processed++;
									} else {
										//It's possible the local file is newer than the remote file and we won't want to overwrite that.
										if (localmod != ldtime) {
											debug(this, "Skipping remote file with id '" + ids[i] + "' and name '" + fn + "' because an existing local file is newer, and flags are set to give local priority.");
										}
									}
								}
							} else {
								debug(this, "Skipping existing remote file with id '" + ids[i] + "' because getPullUpdates=false.");
							}
						}
					} catch(Exception ex) {
						if (item.getAbortOnError()) {
							if (ex instanceof DataResourceException) {
								throw (DataResourceException)ex;
							} else {
								throw new DataResourceException(ex.getMessage(), ex);
							}
						}
						//otherwise, just report the error and continue.
						DataResourceException nr = new DataResourceException("An error occurred for file id '" + ids[i] + "' with '" + item.toString() + "', but sync is continuing: " + ex.getMessage(), ex);
						anyErrors = true;
						log(nr, "error", re);
					}
				}
			}
			// The first check goes through every id returned by getRemoteFileIds. It runs only
			// when the local cache already holds at least one id.
			if (firstCheck) {
				//On the first check, compare all remote files with the existing local files.
				debug(this, "Performing first time check of missing file ids for local cache for '" + item.toString() + "'...");
				if (item.getPullNew()) {
					StringBuilder sb = new StringBuilder();
					String[] keys = (String[])localIds2.keySet().toArray(new String[0]);
					if(keys != null && keys.length > 0) {
						for(int i = 0; i < keys.length; i++) {
							if(i > 0)
								sb.append(",");
							sb.append(keys[i]);
						}
						String keystring = sb.toString();
						updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed - Grabbing remote ids.");
						Timestamp newld = null;
						ids = re.getRemoteFileIds();
						if(ids != null) {
							debug(this, "Found '" + ids.length + " missing local cache file ids.");
							int processed = 0;
							for(int i = 0; i < ids.length; i ++) {
								try {
									String fileId = ids[i];
									String path = re.getRemoteFilePath(fileId);
									if (path != null) {
										String fn = fold.getName();
										int idx = path.toLowerCase().indexOf(fn.toLowerCase());
										if (idx > 0) {
											int end = idx + fn.length();
											if (end < (path.length() - 1)) {
												path = path.substring(end);
											}
										}
									}
									HierarchyFile hf = re.getRemoteFileUsingFields(fileId, null);
									if (path == null)
										path = "";
									File par = directory.getParentFile();
									if (par == null)
										par = directory;
									String safeDir = par.getCanonicalPath() + File.separator + path + File.separator;
									String safeFile = FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkInsideFolder(par, f);
									// This first-time loop only overwrites files that already
									// exist locally. Missing files are not pulled here.
									if (f != null && f.exists() && f.isFile()) {
										long localmod = f.lastModified();
										TimestampValue dateTime = null;
										// The remote date comes from the last update time, then
										// the create time, then a separate remote query. If none
										// is found, ldtime stays 0, so a date comparison cannot
										// pull and only pullRemoteAlways does.
										if (hf.getLastUpdateTime() != null && hf.getLastUpdateTime().length() > 0) {
											dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getLastUpdateTime()));
										} else if (hf.getCreateTime() != null && hf.getCreateTime().length() > 0){
											dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getCreateTime()));
										}
										if (dateTime == null) {
											dateTime = re.getRemoteFileLastModifiedDate(fileId);
										}
										long ldtime = 0;
										if (dateTime != null) {
											ldtime = dateTime.getValue().getTime();
										}
										if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
											//Override the local file with the remote file.
											debug(this, "Overriding local file '" + f.getCanonicalPath() + "' with remote file with id '" + ids[i] + "' and name '" + hf.getName() + "'.");
											try {
												pullRemoteFile(re, item, f, fileId, startTag, counter, false);
											} catch(DataResourceException ex) {
												String m = ex.getMessage();
												if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
													debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
												}
												else {
													throw ex;
												}
											}
											if(((processed % 100) == 0)) {
												//Flush to disk.
												flushCacheToDisk(item.getIdCacheFile());
											}
											processed++;
										}
									}
								} catch(ThreadDeath tdd) {
									throw tdd;
								} catch(DataResourceException dre) {
									if (item.getAbortOnError()) {
										throw dre;
									} else {
										anyErrors = true;
										DataResourceException nr = new DataResourceException("An error occurred for file id '" + ids[i] + "' with '" + item.toString() + "', but sync is continuing: " + dre.getMessage(), dre);
										log(nr, "error", re);
									}
								} catch(Throwable t) {
									if (item.getAbortOnError()) {
										throw new DataResourceException(t.getMessage(), t);
									} else {
										anyErrors = true;
										DataResourceException nr = new DataResourceException("An error occurred for '" + ids[i] + "', but sync is continuing: " + t.getMessage(), t);
										log(nr, "error", re);
									}
								}
							}
						}
					}
				}
			}
			else if (deletedIds.keySet().size() > 0 && item.getPullDeleted()) {
				//Get the file ids of the remote deleted files and determine whether to resurrect the file by comparing the date on the deleted file in remote with the local file.
				int processed = 0;
				StringBuilder sb = new StringBuilder();
				String[] keys = (String[])deletedIds.keySet().toArray(new String[0]);
				if(keys != null && keys.length > 0) {
					String[] newids = new String[keys.length];
					for(int i = 0; i < keys.length; i++) {
						// With pullOldDeleted, every deleted id is checked regardless of date.
						// Otherwise the ids are joined, for example "4,9", and the remote returns
						// only those modified after the last pull.
						if (item.getPullOldDeleted()) {
							newids[i] = keys[i];
						} else {
							if(i > 0)
								sb.append(",");
							sb.append(keys[i]);
						}
					}
					String keystring = sb.toString();
					Timestamp newld = null;
					if (!item.getPullOldDeleted())
						newids = re.getRemoteMissingFileIdsModifiedAfter(folderId, keystring, ld, true);
					if(newids != null) {
						debug(this, "Found '" + newids.length + " missing local cache file ids modified after '" + ld + "'.");
						for(int i = 0; i < newids.length; i ++) {
							try {
								String fileId = newids[i];
								String path = re.getRemoteFilePath(fileId);
								if (path != null) {
									String fn = fold.getName();
									int idx = path.toLowerCase().indexOf(fn.toLowerCase());
									if (idx > 0) {
										int end = idx + fn.length();
										if (end < (path.length() - 1)) {
											path = path.substring(end);
										}
									}
								}
								HierarchyFile hf = re.getRemoteFileUsingFields(fileId, null);
								// A null remote file is skipped without an error.
								if (hf != null) {
									if (path == null)
										path = "";
									File par = directory.getParentFile();
									if (par == null)
										par = directory;
									String safeDir = par.getCanonicalPath() + File.separator + path + File.separator;
									String safeFile = FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkInsideFolder(par, f);
									if (f != null && f.exists() && f.isFile()) {
										long ldtime = 0;
										long localmod = f.lastModified();
										TimestampValue dateTime = null;
										// Dates are resolved only for pullByDate. Otherwise ldtime
										// stays 0 and only pullRemoteAlways overwrites.
										if (item.getPullByDate()) {
											if (hf.getLastUpdateTime() != null && hf.getLastUpdateTime().length() > 0) {
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getLastUpdateTime()));
											} else if (hf.getCreateTime() != null && hf.getCreateTime().length() > 0){
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getCreateTime()));
											}
											if (dateTime == null) {
												dateTime = re.getRemoteFileLastModifiedDate(fileId);
											}
											if (dateTime != null) {
												ldtime = dateTime.getValue().getTime();
											}
										}
										if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
											//Override the local file with the remote file.
											try {
												pullRemoteFile(re, item, f, fileId, startTag, counter, false);
											} catch(DataResourceException ex) {
												String m = ex.getMessage();
												if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
													debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
												}
												else {
													throw ex;
												}
											}
											if(((processed % 100) == 0)) {
												//Flush to disk.
												flushCacheToDisk(item.getIdCacheFile());
											}
											processed++;
										}
									} else {
										//File doesn't exist locally. Resurrect it.
										try {
											pullRemoteFile(re, item, f, fileId, startTag, counter, false);
										} catch(DataResourceException ex) {
											String m = ex.getMessage();
											if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
												debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
											}
											else {
												throw ex;
											}
										}
										if(((processed % 100) == 0)) {
											//Flush to disk.
											flushCacheToDisk(item.getIdCacheFile());
										}
										processed++;
									}
								}
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(DataResourceException dre) {
								if (item.getAbortOnError()) {
									throw dre;
								} else {
									anyErrors = true;
									DataResourceException nr = new DataResourceException("An error occurred for file id '" + newids[i] + "' with '" + item.toString() + "', but sync is continuing: " + dre.getMessage(), dre);
									log(nr, "error", re);
								}
							} catch(Throwable t) {
								if (item.getAbortOnError()) {
									throw new DataResourceException(t.getMessage(), t);
								} else {
									anyErrors = true;
									DataResourceException nr = new DataResourceException("An error occurred for file id '" + newids[i] + "' with '" + item.toString() + "', but sync is continuing: " + t.getMessage(), t);
									log(nr, "error", re);
								}
							}
						}
					}
				}
			}
			// The date advances only after a pass with no errors.
			if (!anyErrors) {
				//Update date for last smart pull of this item.
				debug(this, "Updating last smart pull date to '" + newTimeAfter + "' for '" + item.toString() + "'...");
				item.setLastSmartPullDate(newTimeAfter);
			}
			// True whenever the remote folder exists, even if some files failed. False means the
			// directory was ignored or has no remote folder.
			return true;
		}
		return false;

	}

	/**
	 * Ensures that a local file resolved from a remote path lies within the given base folder.
	 */
	private static void checkInsideFolder(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling sharing the prefix, such as "/data/ab" against
		// "/data/a", from passing. It also rejects the base folder itself.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		// Canonical form resolves ".." and links before the prefix test.
		String filePath = f.getCanonicalPath();
		if (!filePath.startsWith(basePath))
			throw new IOException("File path '" + filePath + "' is outside of folder '" + basePath + "'.");
	}
}
