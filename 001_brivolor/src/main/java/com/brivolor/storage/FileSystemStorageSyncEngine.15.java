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
import java.util.HashMap;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{
	
	/*
	 * Walks a local directory and pushes its new or changed files to the matching remote folder,
	 * creating that folder if needed, then descends into the subdirectories.
	 */
	private boolean checkDirectoryForFilePull(HashMap ignoreList, HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String parentId, String fullpath, File directory, String startTag, IntValue counter, HashMap pulledFolders)
			throws DataResourceException
	{
		if (isAvailable() == false)
		{
			debug(this, this.getName()+" is not available.  Process aborted.");
			return false;
		}
		pauseCheck();
		boolean processed = false;
		if (alreadyProcessed(hm, directory) == true)
		{
			return false;
		}
		if (ignoreFile(item, directory) == true)
		{
			return false;
		}
		if (ignoreFolder(item, directory.getAbsolutePath()) == true)
		{
			
			return false;
		}
		
		try{
			boolean rec = getUseRecursionDetection();
			setProcessing(hm, directory,rec);
			File[] fs = null;
			try
			{
				fs = FileUtility.getFiles(directory, (byte) 1, false);
			}
			catch (IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}				
			File[] subs = null;
			if (item.getUseSubDirectories() == true)
			{
				try
				{
					subs = FileUtility.getDirectories(directory, false);
				}
				catch (IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
			}
			// An empty directory returns false and creates no remote folder.
			if ((fs != null) && (fs.length>0) || ((subs != null) && (subs.length > 0)) )
			{


			// An ignore marker among the files skips this directory and all of its subdirectories.
			boolean ignore = hasIgnoreFile(fs);
			if (ignore == true)
			{
				return false;
			}
			// Availability is checked again between remote calls so that a stop takes effect at
			// the next step, with false returned.
			if (isAvailable() == false)
			{
				debug(this, this.getName()+" is not available.  Process aborted.");
				return false;
			}
			pauseCheck();
			
			boolean found = false;
			HierarchyFolder fold = null;
			// Without a remote engine the pull path is used from the item's configured file path,
			// and none of the remote steps below run.
			if (re == null)
			{
				fullpath = item.getFilePath();
				return checkForFilePull(ignoreList, hm, re, item, fullpath, directory, startTag, counter);
			}
			if (isAvailable() == false)
			{
				debug(this, this.getName()+" is not available.  Process aborted.");
				return false;
			}
			//Test for processing.
			boolean newOrChangedLocal = false;
			boolean subCheck = false;
			HashMap changedFolders = new HashMap();
			HashMap changedFiles = new HashMap();
			
			if (item.getPushUsingRemoteDataCheck() == false)
			{
				if (item.getUseSubDirectories() == true)
				{
					subCheck = true;
					if (subs != null && subs.length > 0)
					{
						for (int x=0; x < subs.length; x++)
						{
							File[] fm = {subs[x]};
							// Each entry is tested on its own so that only changed names end up in
							// the maps.
							newOrChangedLocal = hasChangedOrNewFile(re, item, fm, null);
							if (newOrChangedLocal)
							{
								// Keys are lower-cased so later lookups ignore case; names
								// differing only in case share one entry.
								changedFolders.put(subs[x].getName().toLowerCase(), subs[x]);
							}
						}
					}
				}
				if (fs != null)
				{
					for (int x=0; x < fs.length; x++)
					{
						File[] fm = {fs[x]};
						newOrChangedLocal = hasChangedOrNewFile(re, item, fm, null);
						if (newOrChangedLocal)
						{
							changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
						}
					}
				}
			}
			else
			{
				newOrChangedLocal = true;
			}
			
			// Remote lookups and folder creation happen only when at least one file or
			// subdirectory was marked changed; otherwise nothing below runs and false is returned.
			if (changedFiles.size()>0 || changedFolders.size()>0)
			{
			
			if (fold == null)
			{
				// Remote folders are cached by id for the whole walk. A null result is stored as
				// well, but get returns null for it, so it is fetched again next time.
				fold = (HierarchyFolder)pulledFolders.get(parentId);
			}
			
			if (fold == null)
			{
				fold = re.getRemoteFolder(parentId);
				pulledFolders.put(parentId, fold);
				
			}
		
			if (fold != null)
			{

				if (isInIgnoreList(ignoreList, directory.getName(), parentId)==true)
				{
					return false;
				}
				// fold is the parent here. It becomes the child folder named like this directory
				// if one exists; otherwise a folder is created below.
				HierarchyObject fold2 = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
				if ((fold2 != null) && (fold2 instanceof HierarchyFolder))
				{
					fold = (HierarchyFolder)fold2;
					found = true;				
				}
				HierarchyObject[] children= null;
				if (isAvailable() == false)
				{
					debug(this, this.getName()+" is not available.  Process aborted.");
					return false;
				}
				pauseCheck();

				if (found == false)
				{
					//Folder does not exist in cache...
					String folderType = item.getFolderType();
					// The configured type is expanded before lookup; a type that does not resolve
					// aborts with an exception.
					if (folderType != null)
					{
						folderType = StringValue.expandString(folderType, true, null, null);
					}
					HierarchyFolderType hft = re.getRemoteFolderType(folderType);
					if (hft == null)
					{
						throw new DataResourceException("There is no folder type '"+folderType+"'");
					}
					else
					{
						String dirName = directory.getName();
						String folderId = null;
						try{
							folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
						}
						catch (DataResourceException dl)
						{
							// A refusal mentioning the ignore list records the name under this
							// parent, so isInIgnoreList skips it on later passes. The directory is
							// then left alone without an error; any other failure propagates.
							String dlm = dl.getMessage();
							if (dlm != null && dlm.toLowerCase().indexOf("ignore list")>=0)
							{
								addToIgnoreList(ignoreList, dirName, fold.getId().toString());
								return false;
							}
							else
							{
								throw dl;
							}
						}
						if (isAvailable() == false)
						{
							debug(this, this.getName()+" is not available.  Process aborted.");
							return false;
						}
						pauseCheck();
						fold = re.getRemoteFolder(folderId);						
						HierarchyObject[] flds = {fold};
						// A folder just created has no children, so each file goes down the "not
						// found" path unless the local cache already holds an id for it.
						children = null;//because we know nothing is there.
						if (isAvailable() == false)
						{
							debug(this, this.getName()+" is not available.  Process aborted.");
							return false;
						}
						pauseCheck();
					}
				}
				else
				{
						children = re.getRemoteFolderChildren(fold.getId().toString());
				}

				for (int w=0; w < fs.length; w++)
				{
					if (isAvailable() == false)
					{
						debug(this, this.getName()+" is not available.  Process aborted.");
						return false;
					}
					if (ignoreFile(item, fs[w]) == false && ignoreFolder(item, fs[w].getParent())==false)
					{
						if (item.getPushUsingRemoteDataCheck() || changedFiles.containsKey(fs[w].getName().toLowerCase())==true
							)
						{
						pauseCheck();
						try
						{
							boolean skip = false;
							found = false;
							File f = fs[w];
							
							try
							{
								fullpath = f.getCanonicalPath();
							}
							catch (IOException ioe)
							{
								throw new DataResourceException(ioe.getMessage(),ioe);
							}	
							int cnt = 0;
							HierarchyObject foundFile = null;
							if (children !=null)
							{
							for (int y=0; y < children.length; y++)
							{
								if (children[y] != null)
								{
									String nm = children[y].getName();
									if (nm.equalsIgnoreCase(f.getName()))
									{
										if (children[y] instanceof HierarchyFile)
										{
											found = true;
											foundFile = children[y];
											cnt++;
										}
									}
								}
							}
							}
							// Two remote files whose names differ only in case make the target
							// ambiguous. This throws inside the try, so it is handled like any
							// other per-file error.
							if (cnt>1)
							{
								throw new DataResourceException("Push failed: There is more than one child named '"+foundFile.getName()+"' in '"+fold.getId()+"'");
							}
							TimestampValue cacheTS = new TimestampValue(); 
							long localCacheLastModified = 0L;
							LongValue cacheSize = new LongValue(0L);
							StringValue md5sv = new StringValue();
							long localCacheSize = 0;
							// A file id from the local cache takes precedence over the remote name
							// match; its cached timestamp, size and MD5 are then passed on for the
							// newer-than check.
							String oldFileId = getLocalFileId(re,item,f, false, cacheTS, cacheSize, md5sv);
							if (oldFileId != null)
							{
								foundFile = new HierarchyFile(new GUIDId(oldFileId));
								localCacheLastModified = cacheTS.getValue().getTime();
								localCacheSize = cacheSize.getValue();
								found = true;
							}
							if (found == false)
							{
								if (item.getPushNew() == true)
								{
									String ext = FileUtility.getSuffix(f);
									boolean ok = true;
									// Working and temporary suffixes are never pushed as new
									// files; an existing remote file with such a name still takes
									// the update path.
									if ((ext != null)
											&& (ext.equalsIgnoreCase("estmp")||ext.equalsIgnoreCase("esold")||ext.equalsIgnoreCase("writing")||
												ext.equalsIgnoreCase("essync")	|| ext.equalsIgnoreCase("tmp")))
											{
									   ok = false;
									   
										}
									if (ok)
									{
										String folderId = fold.getId().toString();
										if (item.getConfirmFileSystemCapture()== true)
										{
											// A true result from the prompt means the file is
											// skipped.
											skip = promptForSave(fullpath);
										}
										if (skip == false)
										{
											String fileId = pushLocalFile(ignoreList, re, f,folderId,startTag, counter, item);
											if (fileId != null)
											{
												processed = true;
											}
										}
									}
								}
							}
							else
							{
								boolean skippush = false;
								item.getPullRemoteAlways();
								
								if (item.getRefreshLocalDatesFromServer())
								{
									// A true result means the local date was taken from the server
									// and no push follows.
									skippush = updateLocalDateFromRemote(re, item, f, foundFile.getId().toString(), startTag, counter);
								}
								if (skippush == false && item.getPushUpdates() == true)
								{
									if (item.getConfirmFileSystemCapture()== true)
									{
										skip = promptForSave(fullpath);
									}
									if (skip == false)
									{
										boolean localAlwaysPushed = item.getPushLocalAlways();
										// Updates are pushed only when push-always or push-by-date
										// is set; the always flag is also passed through to
										// pushIfLocalNewer.
										if ((localAlwaysPushed == true) || (item.getPushByDate() == true))
										{
											String folderId = null;
											if (fold != null)
											{
												folderId = fold.getId().toString();
											}
											else
											{
												folderId = parentId;
											}
											processed = pushIfLocalNewer(ignoreList, re, item,folderId,f,foundFile.getId().toString(),localAlwaysPushed,startTag, counter,item.getPushUsingRemoteDataCheck(),localCacheLastModified,localCacheSize, md5sv.getValue());
				
										}
									}
								}
			
							}
							
						}
						catch (ThreadDeath tdd)
						{
							// Rethrown before the Throwable catch so that a stopped thread is
							// never logged and carried on past.
							throw tdd;
						}
						catch (DataResourceException dre)
						{
							if (item.getAbortOnError() == true)
							{
								throw dre;
							}
							else
							{
								String msg = dre.getMessage();
								if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
								{
									throw new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre); 
									log(nr,"error",re);
								}
							}
						}
						catch (Throwable t)
						{
							if (item.getAbortOnError() == true)
							{
								throw new DataResourceException(t.getMessage(),t);
							}
							else
							{
								String msg = t.getMessage();
								if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
								{
									throw new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t); 
									log(nr,"error",re);
								}
							}
						}
						}
					}
				}
				if (item.getUseSubDirectories() == true)
				{
					
					//first let's make sure we have parent:
					if (fold == null)
					{
						fold = (HierarchyFolder)pulledFolders.get(parentId);
					}
					
					if (fold == null)
					{
						fold = re.getRemoteFolder(parentId);
						pulledFolders.put(parentId, fold);
					}
					if (fold != null)
					{
						if (subs != null && subs.length > 0)
						{
							for (int z=0; z < subs.length; z++)
							{
								String nfp = null;
								try
								{
									try
									{
										nfp = subs[z].getCanonicalPath();
									}
									catch (IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(),ioe);
									}	
									boolean foundsub = false;
									boolean skipSub = false;
									
									if (children != null)
									{
										for (int i=0; i < children.length; i++)
										{
											if ((children[i] instanceof HierarchyFolder) && children[i].getName().equalsIgnoreCase(subs[z].getName()))
											{
												// With per-entry checks on, a subdirectory that
												// already has a remote folder is skipped unless it
												// was marked changed; the loop stops at the first
												// folder with a matching name.
												if ((subCheck == true)
														
														&& (changedFolders.get(subs[z].getName().toLowerCase()) == null)
														) 
													{
														skipSub = true;
													}
												if (skipSub == false)
												{
												processed = checkDirectoryForFilePush(ignoreList, hm, re, item, fold.getId().toString(), nfp, subs[z], startTag,counter,pulledFolders,null);
												foundsub = true;
												}
												break;
											}
										}
									}
									// A subdirectory with no matching remote folder, including
									// every one under a newly created folder, is always recursed
									// into.
									if ((foundsub == false) && (skipSub == false))
									{
										processed = checkDirectoryForFilePush(ignoreList, hm, re, item, fold.getId().toString(), nfp, subs[z], startTag,counter,pulledFolders,null);
									}
									
								}
								catch (ThreadDeath tdd)
								{
									throw tdd;
								}
								catch (DataResourceException dre)
								{
									if (item.getAbortOnError() == true)
									{
										throw dre;
									}
									else
									{
										String msg = dre.getMessage();
										if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
										{
											throw new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre);
										}
										else
										{
											DataResourceException nr = new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre); 
											log(nr,"error",re);
										}
									}
								}
								catch (Throwable t)
								{
									if (item.getAbortOnError() == true)
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										String msg = t.getMessage();
										if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
										{
											throw new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
										}
										else
										{
											DataResourceException nr = new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t); 
											log(nr,"error",re);
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// The parent id did not resolve to a remote folder; the error names the expanded
				// configured remote folder.
				String rf = item.getRemoteFolder();
				if (rf != null)
				{
					rf = StringValue.expandString(rf, true, null, null);
				}
				throw new DataResourceException("There is no remote folder '"+rf+"'");
			}
			}//end 'if changedfiles.size()>0 || changedFolders.size()>0
		}
		}
		catch (IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		finally
		{
			// Clears the mark set by setProcessing on every exit, including early returns and
			// exceptions, so that later alreadyProcessed checks do not skip this directory.
			removeProcessing(hm, directory);	
		}
		return processed;
		
	}
	
}
