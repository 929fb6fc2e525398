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
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileSystemStorageSyncEngine
	extends DistributedEngine
	implements ActionListener, MouseListener
{
	/** The last set of files that were synced. */
	private ArrayList lastFilesSynced = new ArrayList();

	/** Checks to see if a file needs to be pushed. */
	private boolean checkForFilePush(HashMap ignoreList, HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException
	{
		// Availability and pauseCheck are re-checked between slow steps throughout, so a stop or
		// pause takes effect before the next copy.
		if(!isAvailable()) return false;
		if(ignoreFile(item, f)) return false;
		if(ignoreFolder(item, f.getParent())) return false;
		// Local files are keyed by canonical path with an empty second key; remote folder entries
		// use the root id instead.
		try { if(isInIgnoreList(ignoreList, f.getCanonicalPath(), "")) return false; } catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		pauseCheck();

		boolean found = false;

		if(re == null)
		{
			String rf = item.getRemoteFolder();
			if(rf != null)
				rf = StringValue.expandString(rf, true, null, null);

			File dest = new File(rf);
			try
			{
				// When the destination does not exist and the source is a file, the remote folder
				// path is the target file itself, and exactly one file is counted.
				if((!dest.exists()) && f.isDirectory())
				{
					if(item.getPushNew()) FileUtility.createDirectory(dest);
				}
				else if((!dest.exists()) && f.isFile())
				{
					if(!item.getPushNew()) return false;
					String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
					updateSystemTrayToolTip(st);
					FileUtility.copy(f, dest);
					// The entry is added before notifyFilesSynced so listeners can see it.
					lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					if(item != null && item.getUpdateLocalModifiedDateOnPush())
					{
						dest.setLastModified(f.lastModified());
					}
					return true;
				}
			} catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

			if(!isAvailable()) return false;
			pauseCheck();

			if((dest.exists()) && dest.isFile())
			{
				// A file destination only accepts a file source.
				if(!f.isFile()) throw new DataResourceException("A source directory cannot point to a single file for a destination.  The destination must be a directory.");

				if(!item.getPushUpdates())
				{
					return false;
				}
				else
				{
					boolean skip = false;
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if(localAlwaysPushed || item.getPushByDate())
						{
							return pushFileSystemIfLocalNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter);
						}
					}
				}
			}
			else
			{
				if(!dest.exists())
				{
					try { FileUtility.createDirectory(dest); }
					catch(ThreadDeath tdd) { throw tdd; }
					catch(Throwable t2) { throw new DataResourceException(t2.getMessage(), t2); }
					dest.mkdirs();
				}

				File[] children = dest.listFiles();
				if(!isAvailable()) return false;
				pauseCheck();

				// A source directory recurses into each child against the same item. The
				// children's results are ignored and true is returned even if nothing was pushed.
				if(!f.isFile())
				{
					File[] schildren = f.listFiles();
					if(schildren != null)
					{
						for(int y = 0; y < schildren.length; y++)
						{
							if(schildren[y] != null)
							{
								// fullpath is reassigned so any save prompt names the child, not
								// the directory.
								try { fullpath = schildren[y].getCanonicalPath(); } catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
								checkForFilePush(ignoreList, hm, re, item, fullpath, schildren[y], startTag, counter);
							}
						}
					}
					return true;
				}


				if(children != null)
				{
					for(int y = 0; y < children.length; y++)
					{
						if(children[y] != null)
						{
							String nm = children[y].getName();
							// Names match case-insensitively, so 'Report.TXT' in the destination
							// counts as 'report.txt'.
							if(nm.equalsIgnoreCase(f.getName()))
							{
								found = true;
								break;
							}
						}
					}
				}

				boolean skip = false;
				if(!found)
				{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						if(!isAvailable()) return false;
						pauseCheck();
						try
						{
							if(!item.getPushNew())
							{
								return false;
							}
							else if(f.isFile())
							{
								File out = new File(dest.getCanonicalPath() + File.separator + f.getName());
								String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
								updateSystemTrayToolTip(st);
								FileUtility.copy(f, out);
								lastFilesSynced.add(f.getCanonicalPath() + " copied to " + out.getCanonicalPath());
								notifyFilesSynced();
								counter.setValue(counter.getValue() + 1);
								updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
								if(item != null && item.getUpdateLocalModifiedDateOnPush())
								{
									out.setLastModified(f.lastModified());
								}
								return true;
							}
							else if(f.isDirectory())
							{
								String st = startTag + ": " + counter.getValue() + " files processed.  Copying directory '" + f.getName() + "'...";
								updateSystemTrayToolTip(st);
								// The counter grows by the number of files the directory copy
								// reports, not by one.
								int count = FileUtility.copyDirectoryReturnCount(f, dest.getCanonicalPath(), item.getUseSubDirectories(), true);
								lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
								notifyFilesSynced();
								counter.setValue(counter.getValue() + count);
								updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
								return true;
							}
							else
							{
								return false;
							}
						} catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
					}
				}
				else
				{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if((localAlwaysPushed || item.getPushByDate()) && item.getPushUpdates())
						{
							return pushFileSystemIfLocalNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter);
						}
					}
				}
			}
		}
		else
		{
			HierarchyFolder fold = null;
			HierarchyObject foundFile = null;

			TimestampValue cacheTS = new TimestampValue();
			LongValue cacheSize = new LongValue(0);
			StringValue md5sv = new StringValue();
			long localCacheSize = 0;
			long localCacheLastModified = 0;
			// The local id cache is tried first and fills cacheTS, cacheSize and md5sv as out
			// values. On a hit, fold stays null and the remote folder is never looked up.
			String oldFileId = getLocalFileId(re, item, f, false, cacheTS, cacheSize, md5sv);
			if(oldFileId != null)
			{
				foundFile = new HierarchyFile(new GUIDId(oldFileId));
				localCacheLastModified = cacheTS.getValue().getTime();
				localCacheSize = cacheSize.getValue();
				found = true;
			}
			else
			{
				String rf = item.getRemoteFolder();
				if(rf != null)
					rf = StringValue.expandString(rf, true, null, null);
				fold = re.getRemoteFolder(rf);
			}
			// Only fails when there is neither a cached id nor a remote folder.
			if(fold == null && (!found))
			{
				String rf = item.getRemoteFolder();
				if(rf != null)
					rf = StringValue.expandString(rf, true, null, null);
				throw new DataResourceException("There is no remote folder '" + rf + "'");
			}

			if(!isAvailable()) return false;
			pauseCheck();

			//look for the file by name in the target folder
			if(!found)
			{
				// Reached only with fold set, because the check above throws when both are
				// missing.
				foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
				if(foundFile != null)
				{
					found = true;
				}
			}

			String md5 = null;
			boolean skip = false; //check to see if the local file exists in the remote storage
			// Content match by MD5: the remote id is cached locally and the path is ignored from
			// now on. False is returned because nothing was pushed.
			if(!found && item.getSyncFileIds())
			{
				md5 = getMD5Sum(f);
				String fileId = re.getRemoteFileIdByByteHash(md5);
				if(fileId != null && fileId.length() > 0)
				{
					foundFile = re.getRemoteFileUsingFields(fileId, null);
					if(foundFile != null)
					{
						found = true;
						try { addToIgnoreList(ignoreList, f.getCanonicalPath(), ""); } catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
						putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
						return false;
					}
				}
			}

			if(!found)
			{
		    	if(item.getPushNew())
		    	{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip && item.getDuplicateDetection())
					{
						//duplicate detection
						try
						{
							// Reuses the MD5 already computed for the id lookup, if any.
							if(md5 == null)
								md5 = getMD5Sum(f);
							if(md5 != null)
							{
								String fp = item.getFilePath();
								if(fp != null)
									fp = StringValue.expandString(fp, true, null, null);
								SyncItem si = doesMD5Exist(re, f, false, cacheTS, cacheSize, md5, fp);

								boolean exists = false;
								if(si != null) exists = true;
								if(exists) skip = true;
							}
						} catch(Exception ioe)
						{
							try
							{
								DataResourceException dr = new DataResourceException("Could not determine the MD5 sum for '" + f.getCanonicalPath() + "'.  Continuing...", ioe);
								log(dr, "Error");
							} catch(IOException ioe2) { }
						}
					}
					if(!skip)
					{
						String folderType = item.getFolderType();
						if(folderType != null)
							folderType = StringValue.expandString(folderType, true, null, null);
						HierarchyFolderType hft = re.getRemoteFolderType(folderType);
						if(hft == null)
							throw new DataResourceException("There is no folder type '" + folderType + "'");

						HierarchyFolder[] roots = re.getRemoteRootFolders();
						if(roots == null || roots.length <= 0)
							throw new DataResourceException("No root folders could be found.");
						String rootId = null;
						// New folders are always created under the first root folder.
						rootId = roots[0].getId().toString();

						if(!isAvailable()) return false;
						pauseCheck();

						String folderId = null;
						if(fold == null)
						{
							String rf = item.getRemoteFolder();
							if(rf != null)
								rf = StringValue.expandString(rf, true, null, null);

							if(isInIgnoreList(ignoreList, rf, rootId)) return false;
							try { folderId = re.saveNewFolder(rf, rootId, hft.getId().toString()); }
							catch(DataResourceException dl)
							{
								String dlm = dl.getMessage();
								if(dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0)
								{
									addToIgnoreList(ignoreList, rf, rootId);
									return false;
								}
								else throw dl;
							}
							fold = re.getRemoteFolder(folderId);
						}
						else
						{
							folderId = fold.getId().toString();
						}
						String fileId = pushLocalFile(ignoreList, re, f, folderId, startTag, counter, item);
						// A null file id means nothing was pushed, so the method falls through to
						// false.
						if(fileId != null)
						{
							return true;
						}
					}
				}
			}
			else
			{
				if(item.getPushUpdates())
				{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if(localAlwaysPushed || item.getPushByDate())
						{
							String folderId = null;
							// folderId stays null when the file was found through the id cache.
							if(fold != null)
								folderId = fold.getId().toString();
							// Cached modification time, size and MD5 are passed on so the
							// newer-check can use them.
							return pushIfLocalNewer(ignoreList, re, item, folderId, f, foundFile.getId().toString(), localAlwaysPushed, startTag, counter, item.getPushUsingRemoteDataCheck(), localCacheLastModified, localCacheSize, md5sv.getValue());
						}
					}
		    	}
			}
		}
		return false;
	}
}
