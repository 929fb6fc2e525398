package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class FileSystemStorageSyncEngine extends DistributedEngine
		implements ActionListener, MouseListener {

	// the id cache last loaded from disk: lower-cased local file names mapped to
	// their sync items, and md5 sums mapped to a sync item or a list of them.
	private HashMap localids = null;
	private HashMap localmd5s = null;
	private String lastlocalidslocation = null;
	private Object criticalSection = new Object();

	// the last files that were synced.
	private ArrayList lastFilesSynced = new ArrayList();

	// this method pushes a local file to remote storage if the local file is newer
	// than its remote counterpart, or, when local is always pushed, if the sizes
	// differ. files in the ignore list are not pushed.
	// returns true if the file was pushed.
	private boolean pushIfLocalNewer(HashMap ignoreList, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folderId, File f, String fileId, boolean localAlwaysPushed, String startTag, IntValue counter, boolean checkRemoteLastModified, long localCacheLastModified, long localCacheSize, String cachemd5)
			throws DataResourceException {

		// Availability is checked here and again before pushing, because hashing and remote calls
		// in between can take long enough for the engine to go offline.
		if (isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// check whether the file or its folder is ignored.
		if (this.ignoreFile(item, f)) {
			return false;
		} // end if
		if (this.ignoreFolder(item, f.getParent())) {
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		try {
			debug(this, "Checking for push of local file '" + f.getCanonicalPath() + "'...");
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		} // end try/catch

		// check the ignore list to see if the given file is in it.
		if (this.isInIgnoreList(ignoreList, f.getName(), fileId)) {
			return false;
		} // end if

		// get the remote file's date.
		TimestampValue tv = null;
		// Without a remote check the date comes from the local cache and is never null, so the
		// new-file branch below is reached only when the remote returns no date.
		if (checkRemoteLastModified) {
			tv = re.getRemoteFileLastModifiedDate(fileId);
		} else {
			tv = new TimestampValue(new Timestamp(localCacheLastModified));
		} // end if
		boolean push = false;
		HierarchyFolder fold = null;
		long localtime = f.lastModified();
		// A null remote date means there is no usable remote file, so the folder is resolved here
		// and a non-null fold later makes the push create a new file instead of overwriting
		// fileId.
		if (tv == null) {

			// get the folder.
			if (folderId == null) {
				String rf = item.getRemoteFolder();
				if (rf != null)
					rf = StringValue.expandString(rf, true, null, null);
				fold = re.getRemoteFolder(rf);
			} else {
				fold = re.getRemoteFolder(folderId);
			} // end if
			String md5 = null;
			// If the same bytes already exist remotely, nothing is uploaded. When they sit under a
			// different id, this file is ignored and the cache points at that id. The method
			// returns false even when the ids match.
			if (item.getSyncFileIds()) {
				md5 = getMD5Sum(f);
				// check to see if the byte hash already exists.
				String fileId2 = re.getRemoteFileIdByByteHash(md5);
				if (fileId2 != null && fileId2.length() > 0) {
					if (fileId2.equals(fileId) == false) {
						this.addToIgnoreList(ignoreList, f.getName(), fileId);
						// store the location in the id cache.
						this.putLocalFileId(f, fileId2, md5, item.getIdCacheFile(), true, item);
					} // end if
					return false;
				} // end if
			} // end if

			try {
				debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch
			push = true;
		} else {
			long remotetime = tv.getValue().getTime();
			// Equal times are not pushed, so a file whose time was synced after an earlier push is
			// left alone.
			if (remotetime >= localtime) {
				push = false;
				try {
					debug(this, "Not pushing local file '" + f.getCanonicalPath()
							+ "' because the remote time is newer than the local time...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} else {
				// check the md5.
				String md5 = null;
				// The hash is computed only when a cached sum exists. A matching sum means the
				// content is unchanged despite the newer time, so only the cache entry is
				// refreshed.
				if (cachemd5 != null) {
					md5 = getMD5Sum(f);
				} // end if
				if (cachemd5 != null && md5.equals(cachemd5)) {
					// the content is unchanged, so record the id and don't push it.
					this.putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
					return false;
				} // end if
				if (item.getSyncFileIds()) {
					if (md5 == null) {
						md5 = getMD5Sum(f);
					} // end if
					// check to see if the byte hash already exists.
					String fileId2 = re.getRemoteFileIdByByteHash(md5);
					if (fileId2 != null && fileId2.length() > 0) {
						if (fileId2.equals(fileId) == false) {
							this.addToIgnoreList(ignoreList, f.getName(), fileId);
							// store the location in the id cache.
							this.putLocalFileId(f, fileId2, md5, item.getIdCacheFile(), true, item);
						} // end if
						return false;
					} // end if
				} // end if
				push = true;

				try {
					debug(this, "Pushing local file '" + f.getCanonicalPath() + "' because it is newer than the remote file...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} // end if
		} // end if

		// if the push is false and the local is set to always push, then
		// check the size.
		if (push == false && localAlwaysPushed == true) {
			long remotesize = 0;
			if (checkRemoteLastModified) {
				remotesize = re.getRemoteFileSize(fileId);
			} else {
				remotesize = localCacheSize;
			} // end if
			long localsize = f.length();
			if (remotesize != localsize) {
				push = true;
				try {
					debug(this, "Pushing local file '" + f.getCanonicalPath() + "' because the size is different and local is always pushed...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} // end if
		} // end if

		// do one more check for availability.
		if (this.isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		// push it.
		if (push) {
			// Repeated here because a push chosen by the null-date or size branch has not yet
			// compared against the cached sum.
			String md5 = null;
			if (cachemd5 != null) {
				md5 = getMD5Sum(f);
			} // end if
			if (cachemd5 != null && md5.equals(cachemd5)) {
				// the content is unchanged, so record the id and don't push it.
				this.putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
				return false;
			} // end if

			// check to see if the size of the file is less than the max
			// single size allowed.
			boolean ok = sizeCheck(item, f);
			if (ok) {

				try {
					debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				try {

					// With a folder the file goes up as a new file and gets a new id, so the old
					// id is dropped from the cache first. Without one, the existing remote file is
					// overwritten in place under fileId.
					if (fold != null) {
						// remove the file id location in the id cache.
						this.removeLocalFileId(f, fileId, item);
						fileId = this.pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
					} else {
						String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
						this.updateSystemTrayToolTip(st);
						String n = f.getName();
						try {
							// compress files of 8k or more.
							boolean compression = false;
							// The threshold is inclusive: 8192 bytes is compressed, 8191 is not.
							if (f.length() >= 8192) {
								compression = true;
							} // end if
							try {
								re.streamSaveFile(fileId, n, f.getCanonicalPath(), compression);
							} catch (DataResourceException dl) {
								String dlm = dl.getMessage();
								// A rejection whose message mentions the ignore list, in any case,
								// is recorded and reported as not pushed instead of thrown.
								if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
									this.addToIgnoreList(ignoreList, f.getName(), fileId);
									return false;
								} // end if
								throw (dl);
							} // end try/catch
						} catch (DataResourceException ex) {

							// check to see if the remote file could not be obtained.
							String m = ex.getMessage();

							// if the remote file could not be obtained, push the local
							// file again as a new file into the folder; otherwise rethrow.

							boolean resave = false;
							// Only a message holding both phrases turns into a re-upload as a new
							// file. Any other failure is rethrown, so these checks depend on the
							// exact message text.
							if (m != null) {
								m = m.toLowerCase();
								if (m.indexOf("in order to save the bytes.") >= 0) {
									if (m.indexOf("could not obtain file") >= 0) {
										resave = true;
									} // end if
								} // end if
							} // end if
							if (resave == false) {
								throw (ex);
							} // end if

							// get the folder.
							if (fold == null) {
								if (folderId == null) {
									String rf = item.getRemoteFolder();
									if (rf != null)
										rf = StringValue.expandString(rf, true, null, null);
									fold = re.getRemoteFolder(rf);
								} else {
									fold = re.getRemoteFolder(folderId);
								} // end if
							} // end if
							if (fold == null)
								throw new DataResourceException("Could not obtain the remote folder with id '" + folderId + "'.");
							// remove the file id location in the id cache.
							this.removeLocalFileId(f, fileId, item);
							fileId = this.pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
						} // end try/catch
					} // end if

					// record the sync event and notify.
					this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
					notifyFilesSynced();

					// update the counter.
					counter.setValue(counter.getValue() + 1);
					// update the system tray tooltip to show the count.
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

					// update the last modified date.
					tv = re.getRemoteFileLastModifiedDate(fileId);
					if (tv != null) {
						if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
							f.setLastModified(tv.getValue().getTime());
						} else {
							re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
						} // end if
						// store the location in the id cache.
						this.putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
						return true;
					} else {
						// The cache is written here only when the file was saved in place under
						// its existing id.
						if (fold == null) {
							// store the location in the id cache.
							this.putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
						} // end if
					} // end if
					return true;
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} else {
				try {
					debug(this, "Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} // end if
		} // end if

		return false;

	} // end pushIfLocalNewer

	// this method removes a file id from the id cache (ids.essync).
	// when no cache file is set, it also removes it from the cache in the
	// working directory.
	private String removeLocalFileId(File f, String fileId, FileSystemStorageSyncSourceItem item) throws DataResourceException {

		String par = null;
		String cacheFile = item.getIdCacheFile();
		try {
			// With no cache file configured, the cache lives as ids.essync beside the file.
			if (cacheFile != null && cacheFile.length() > 0) {
				par = cacheFile;
			} else {
				par = f.getParent() + File.separator + "ids.essync";
			} // end if
		} catch (Exception ex) {
			throw new DataResourceException(ex.getMessage(), ex);
		} // end try/catch
		String remId = this.removeLocalFileId(f, fileId, par);
		// The working-directory cache is also cleaned only when the cache file is null, not when
		// it is an empty string. The id returned comes from the last removal made.
		if (cacheFile == null && par.equalsIgnoreCase(this.getWorkingDirectory() + File.separator + "ids.essync") == false) {
			// remove from the working directory cache also.
			par = this.getWorkingDirectory() + File.separator + "ids.essync";
			remId = this.removeLocalFileId(f, fileId, par);
		} // end if
		return remId;
	} // end removeLocalFileId(File,String,FileSystemStorageSyncSourceItem)

	/**
	 * This method removes a file id from the id cache (ids.essync).
	 */
	private String removeLocalFileId(File f, String fileId, String destFile) throws DataResourceException {
		boolean removed = false;
		try {
			String par = destFile;
			String lp = f.getCanonicalPath();
			// synchronize for thread safety.
			synchronized (this.criticalSection) {
				SyncItem[] cp = null;
				// Only one cache location is kept in memory. The file is re-read only when a
				// different location is requested, so repeated calls on the same cache reuse the
				// maps.
				if (par.equals(this.lastlocalidslocation) == false) {
					lastlocalidslocation = par;
					localids = new HashMap();
					localmd5s = new HashMap();
					if (FileUtility.exists(par)) {
						byte[] bs = FileUtility.read(par);
						cp = (SyncItem[]) XMLUtility.decode(bs);
						if (cp != null) {
							for (int x = 0; x < cp.length; x++) {
								// Keys are lower-cased, so lookups by path ignore case.
								String lc = cp[x].getFileName().toLowerCase();
								localids.put(lc, cp[x]);

								// also populate a map of the md5s.
								String oldmd5 = cp[x].getMD5Sum();
								// A sum maps to one item, or to a list when several existing files
								// with different names share it. An earlier item is replaced when
								// its file no longer exists or has the same name ignoring case.
								if (oldmd5 != null && oldmd5.length() > 0) {
									Object o1 = localmd5s.get(oldmd5);
									if (o1 == null) {
										localmd5s.put(oldmd5, cp[x]);
									} else if (o1 instanceof SyncItem) {
										SyncItem si = (SyncItem) o1;
										String fn = si.getFileName();
										String fnl = null;
										if (fn != null) {
											fnl = fn.toLowerCase();
										} // end if
										if (fn != null && fnl.equals(lc) == false) {
											// check to see if the file exists.
											if (new File(fn).exists() == false) {
												localmd5s.put(oldmd5, cp[x]);
											} else {
												ArrayList al = new ArrayList();
												al.add(si);
												al.add(cp[x]);
												localmd5s.put(oldmd5, al);
											} // end if
										} else {
											localmd5s.put(oldmd5, cp[x]);
										} // end if
									} else if (o1 instanceof ArrayList) {
										ArrayList al = (ArrayList) o1;
										boolean found = false;
										// Items with the same name, ignoring case, are dropped
										// from the list and the newest is appended.
										for (int i = 0; i < al.size(); i++) {
											SyncItem si = (SyncItem) al.get(i);
											if (si.getFileName().equalsIgnoreCase(cp[x].getFileName())) {
												al.remove(i);
												al.add(cp[x]);
												found = true;
											} // end if
										} // end for
										if (found == false) {
											al.add(cp[x]);
										} // end if
									} // end if
								} // end if
							} // end for
						} // end if
					} // end if
				} // end if

				if (par.equals(this.lastlocalidslocation)) {

					SyncItem cv = (SyncItem) localids.get(lp.toLowerCase());

					// Second lookup with the path re-decoded from its UTF-8 bytes in the default
					// charset, for names stored in that form.
					if (cv == null) {
						String conv = new String(lp.getBytes("UTF-8"));
						cv = (SyncItem) localids.get(conv.toLowerCase());
					} // end if

					// the map was cached.  delete the given file id locally.
					if (cv == null && cp == null) {
						cp = new SyncItem[localids.size()];
					} // end if
					// The array is always rebuilt from the map, in the map's key order, so the
					// saved file reflects any earlier in-memory removals.
					cp = new SyncItem[localids.size()];
					Set keys = localids.keySet();
					String[] ks = (String[]) keys.toArray(new String[0]);
					for (int y = 0; y < ks.length; y++) {
						SyncItem old = (SyncItem) localids.get(ks[y]);
						cp[y] = old;
					} // end for

					if (cp != null) {
						for (int y = 0; y < cp.length; y++) {
							if (cp[y] != null) {
								String id = cp[y].getId();
								// Every item carrying this id is removed, not just the first. The
								// y-- re-examines the slot that shifted down after removal.
								if (id.equals(fileId)) {
									cv = cp[y];
									lp = cp[y].getFileName();
									cp = (SyncItem[]) ArrayUtility.removeFromArray(cp, y);
									y--;
									localids.remove(lp.toLowerCase());
								} // end if
							} // end if
						} // end for
					} // end if
					// save the array out.
					SyncItem[] cloned = (SyncItem[]) SerialUtility.copy(cp);
					if (cloned != null) {
						for (int z = 0; z < cloned.length; z++) {
							String fn = cloned[z].getFileName();
							fn = XMLUtility.encodeString(fn);
							cloned[z].setFileName(fn);
						} // end for
					} // end if

					// An empty result deletes an existing cache file. A file is written only when
					// items remain or no file exists yet.
					if ((cloned != null && cloned.length > 0) || FileUtility.exists(par) == false) {
						String res = XMLUtility.encodeUnicodeUTF8(cloned);
						FileUtility.write(par, res.getBytes("UTF-8"));
					} else {
						FileUtility.delete(par);
					} // end if

					// Set whether or not an item matched, so a returned id does not prove an entry
					// was removed.
					removed = true;

				} // end if
			} // end sync
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		} // end try/catch
		if (removed) {
			return fileId;
		} // end if
		return null;

	} // end removeLocalFileId(File,String,String)

	// this method copies a local file or folder to the given destination if the
	// source is newer than the destination.
	private boolean pushFileSystemIfLocalNewer(File f, FileSystemStorageSyncSourceItem item, File dest, boolean localAlwaysPushed, boolean recursive, String startTag, IntValue counter) throws DataResourceException {

		if (isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		if (dest.isDirectory() && f.isDirectory()) {
			// go thru its local files.
			File[] sources = null;
			try {
				sources = FileUtility.getFiles(f);
				if (sources == null || sources.length <= 0)
					return false;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch

			for (int x = 0; x < sources.length; x++) {
				File nd = null;
				try {
					// Each child maps to the same name under the destination, and the recursion
					// picks the file or folder branch from that.
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				this.pushFileSystemIfLocalNewer(sources[x], item, nd, localAlwaysPushed, recursive, startTag, counter);
			} // end for
			if (recursive) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				for (int x = 0; x < sources.length; x++) {
					File nd = null;
					try {
						nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					} // end try/catch
					this.pushFileSystemIfLocalNewer(sources[x], item, nd, localAlwaysPushed, recursive, startTag, counter);
				} // end for
			} // end if
			return true;
		} else if (dest.isDirectory() && f.isFile()) {
			File[] sources = new File[] { f };
			for (int x = 0; x < sources.length; x++) {
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				this.pushFileSystemIfLocalNewer(sources[x], item, nd, localAlwaysPushed, recursive, startTag, counter);
			} // end for
			return true;
		} else if (dest.isFile() && f.isDirectory()) {
			try {
				// Thrown inside the try so a failure resolving either path is still wrapped as a
				// DataResourceException.
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch
		} // end if

		// This date is never null. A missing destination reports 0, so any local file with a
		// positive time is copied.
		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));
		boolean push = false;
		long localtime = f.lastModified();
		if (tv == null) {
			push = true;
		} else {
			long remotetime = tv.getValue().getTime();
			if (remotetime >= localtime) {
				push = false;
			} else {
				push = true;
			} // end if
		} // end if

		// if the push is false and the local is set to always push, then
		// check the size.
		if (push == false && localAlwaysPushed == true) {
			// A missing destination reports length 0, so any non-empty file differs.
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) {
				push = true;
			} // end if
		} // end if

		// do one more check for availability.
		if (this.isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		// push it.
		if (push) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(f, dest);
				// record the sync event and notify.
				lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				this.notifyFilesSynced();
				// update the counter.
				counter.setValue(counter.getValue() + 1);
				// update the system tray tooltip to show the count.
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

				// update the last modified date.
				if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
					// Matching the times keeps the next pass from copying the file again.
					dest.setLastModified(f.lastModified());
				} // end if
				return true;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch
		} // end if
		return false;
	} // end pushFileSystemIfLocalNewer(File,FileSystemStorageSyncSourceItem,File,boolean,boolean,String,IntValue)
	
} // end class
