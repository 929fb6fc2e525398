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
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashMap;

public class FileSystemStorageSyncEngine extends DistributedEngine 
implements ActionListener, MouseListener
{
	// Pushes the new or changed files of a local directory (and, when enabled, its
	// sub-directories) into the matching remote folder below parentId.
	private boolean checkDirectoryForFilePush(HashMap ignoreList, HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String parentId, String fullpath, File directory, String startTag, IntValue counter, HashMap pulledFolders, File targetFile)
	throws DataResourceException
	{
		if(!isAvailable()) 
		{
			debug(this,getName() + " is not available.  Process aborted.");
			return false;
		}
		
		try
		{
			debug(this,"Checking for push of local directory '" + directory.getCanonicalPath() + "'...");
		}
		catch(java.io.IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);		
		}
		this.pauseCheck();
		

		boolean processed = false;
		// Early returns before the try below are deliberate: no processing mark has been set yet,
		// so none needs removing. A directory already marked in hm returns false, so the same
		// directory is never walked twice.
		if(this.alreadyProcessed(hm,directory))
		{
			return false;
		}

		if(this.ignoreFile(item,directory))
		{
			return false;
		}

		if(ignoreFolder(item,directory.getAbsolutePath()))
		{
			return false;
		}

		try
		{
			boolean rec = this.getUseRecursionDetection();
			// The mark set here is always cleared in the finally block, even when an exception
			// leaves this method.
			this.setProcessing(hm,directory,rec);
		
			File[] fs = null;
			try 
			{
				fs = com.brivolor.io.FileUtility.getFiles(directory,(byte)1,false);
			}
			catch(java.io.IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
	
			File[] subs = null;
			if(item.getUseSubDirectories())
			{	       
				try 
				{
					subs = com.brivolor.io.FileUtility.getDirectories(directory,false);
				}
				catch(java.io.IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
			}
	
			// An empty directory makes no remote calls and returns false.
			if((fs != null && fs.length > 0) || (subs != null && subs.length > 0))
			{
				// A marker file among the listed files skips this whole directory, including its
				// sub-directories.
				boolean ignore = this.hasIgnoreFile(fs);
				if(ignore)
				{
					return false;
				}
	
				if(!isAvailable()) 
				{
					debug(this,getName() + " is not available.  Process aborted.");
					return false;
				}
				this.pauseCheck();
	    		
				boolean found = false;
				HierarchyFolder fold = null;
		
				// Without a remote engine, the push goes through checkForFilePush and no remote
				// folders are touched.
				if(re == null)
				{
					return checkForFilePush(ignoreList,hm,re,item,fullpath,directory,startTag,counter);
				}
	    		
				if(!isAvailable()) 
				{
					debug(this,getName() + " is not available.  Process aborted.");
					return false;
				}
		
				boolean newOrChangedLocal = false;
				boolean subCheck = false;
				java.util.HashMap changedFolders = new java.util.HashMap();
				java.util.HashMap changedFiles = new java.util.HashMap();
		
				// Both branches collect changed files and sub-directories, keyed by lower-cased
				// name. Two local names that differ only in case share one key. The
				// remote-data-check branch starts newOrChangedLocal at true, but any file or
				// sub-directory checked overwrites it.
				if(!item.getPushUsingRemoteDataCheck())
				{
					if(item.getUseSubDirectories())
					{
						subCheck = true;
						if(subs != null && subs.length > 0)
						{
							debug(this,"Checking '" + subs.length + " sub-directories for '" + directory.getCanonicalPath() + "'");
							for(int x=0;x<subs.length;x++)
							{
								// hasChangedOrNewFile takes an array, so each entry is wrapped
								// alone to get a result for that one item.
								File[] fm = new File[1];
								fm[0] = subs[x];
								newOrChangedLocal = hasChangedOrNewFile(re,item,fm,targetFile);
								if(newOrChangedLocal)
								{
									changedFolders.put(subs[x].getName().toLowerCase(),subs[x]);
								}
							}
						}
					}
		    	
					if(fs != null)
					{
						debug(this,"Checking '" + fs.length + " files for '" + directory.getCanonicalPath() + "'");
						for(int x=0;x<fs.length;x++)
						{
							File[] fm = new File[1];
							fm[0] = fs[x];
							newOrChangedLocal = hasChangedOrNewFile(re,item,fm,targetFile);
							if(newOrChangedLocal)
							{
								changedFiles.put(fs[x].getName().toLowerCase(),fs[x]);
								if(targetFile != null)
								{
									// With a target file, scanning stops at the first changed
									// file, so at most one file is collected.
									break;
								}
							}
						}
					}
			
				}
				else
				{
					newOrChangedLocal = true;
					if(fs != null)
					{
						debug(this,"Checking '" + fs.length + " files for '" + directory.getCanonicalPath() + "'");
						for(int x=0;x<fs.length;x++)
						{
							File[] fm = new File[1];
							fm[0] = fs[x];
							newOrChangedLocal = hasChangedOrNewFile(re,item,fm,targetFile);
							if(newOrChangedLocal)
							{
								changedFiles.put(fs[x].getName().toLowerCase(),fs[x]);
								if(targetFile != null)
								{
									break;
								}
							}
						}
					}
		
					if(item.getUseSubDirectories())
					{
						subCheck = true;
						if(subs != null && subs.length > 0)
						{
							debug(this,"Checking '" + subs.length + " sub-directories for '" + directory.getCanonicalPath() + "'");
							for(int x=0;x<subs.length;x++)
							{
								File[] fm = new File[1];
								fm[0] = subs[x];
								newOrChangedLocal = hasChangedOrNewFile(re,item,fm,targetFile);
								if(newOrChangedLocal)
								{
									changedFolders.put(subs[x].getName().toLowerCase(),subs[x]);
								}
							}
						}
					}
				}
			
				// The remote side is contacted only when something local changed. In
				// remote-data-check mode the file loop below then examines every file, not only
				// the changed ones.
				if(changedFiles.size() > 0 || changedFolders.size() > 0)
				{					
					if(fold == null)
					{
						// pulledFolders is shared across the recursion, so each parent folder is
						// fetched from the remote engine once per run.
						fold = (HierarchyFolder)pulledFolders.get(parentId);
					}
		
					if(fold == null)
					{
						fold = re.getRemoteFolder(parentId);
						pulledFolders.put(parentId,fold);
					}
		
					if(fold != null)
					{
						// Entries are added when the server rejects a folder name because of its
						// ignore list. Later passes then skip that name under this parent without
						// trying again.
						if(isInIgnoreList(ignoreList,directory.getName(),parentId))
						{
							return false;
						}
	    	    
						debug(this,"Found remote folder with name '" + fold.getName() + ".");
						// A same-named child that is not a folder is not used. In that case a new
						// folder is created instead.
						HierarchyObject fold2 = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(),directory.getName());
						if(fold2 != null)
						{
							if(fold2 instanceof HierarchyFolder)
							{
								fold = (HierarchyFolder)fold2;
								found = true;
								debug(this,"Found remote child with name '" + directory.getName() + " inside folder '" + fold.getId().toString() + "'.");
							}
						}
		
						HierarchyObject[] children = null;
						if(!isAvailable()) 
						{
							debug(this,getName() + " is not available.  Process aborted.");
							return false;
						}
						this.pauseCheck();
	
						if(!found)
						{
							String folderType = item.getFolderType();
							if(folderType != null) folderType = StringValue.expandString(folderType,true,null,null);
							HierarchyFolderType hft = re.getRemoteFolderType(folderType);
	
							if(hft == null)
							{
								// The folder type comes from the item after string expansion. An
								// unknown type stops this directory.
								throw new DataResourceException("There is no folder type '" + folderType + "'");
							}
	
							String dirName = directory.getName();
							String folderId = null;
							try { folderId = re.saveNewFolder(dirName,fold.getId().toString(),hft.getId().toString()); }
							catch(DataResourceException dl)
							{
								String dlm = dl.getMessage();
								if(dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0)
								{
									this.addToIgnoreList(ignoreList,dirName,fold.getId().toString());
									return false;
								}
								else
								{
									throw dl;
								}
							}
	    	

							if(!isAvailable()) 
							{
								debug(this,getName() + " is not available.  Process aborted.");
								return false;
							}
							this.pauseCheck();
    	
	
							// A newly created folder has no children, so children stays null. No
							// file name clash is checked, and every sub-directory is recursed
							// into.
							fold = re.getRemoteFolder(folderId);

							HierarchyObject[] flds = new HierarchyObject[1];
							flds[0] = fold;
							children = null;
		

							if(!isAvailable()) 
							{
								debug(this,getName() + " is not available.  Process aborted.");
								return false;
							}
							this.pauseCheck();
						}
						else
						{
							children = re.getRemoteFolderChildren(fold.getId().toString());
						}
			
						// do files first
						for(int w=0;w<fs.length;w++)
						{
							if(!isAvailable()) 
							{
								debug(this,getName() + " is not available.  Process aborted.");
								return false;
							}	

							// check if the file is in the ignore list
							if(this.ignoreFile(item,fs[w]))
							{
								continue;
							}
	
							if(this.ignoreFolder(item,fs[w].getParent()))
							{
								continue;
							}

							debug(this,"Examining '" + fs[w].getCanonicalPath() + "'...");

							// Outside remote-data-check mode, only files found changed above are
							// pushed.
							if(item.getPushUsingRemoteDataCheck() || changedFiles.containsKey(fs[w].getName().toLowerCase()))
							{
								this.pauseCheck();

								try
								{
									boolean skip = false;
									// found is reset for each file. fullpath now holds this file's
									// path for the save prompt.
									found = false;
									File f = fs[w];
									try { fullpath = f.getCanonicalPath(); }
									catch(java.io.IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(),ioe);
									}
												
		
									// check files in the same folder to see if there is already
									// one with this name
									int cnt = 0;
									HierarchyObject foundFile = null;
									if(children != null)
									{	    
										// Names match case-insensitively, and only file children
										// count. Two or more matches throw, and that error is
										// handled by the catch blocks below.
										for(int y=0;y<children.length;y++)
										{
											if(children[y] != null)
											{
												String nm = children[y].getName();
												if(nm.equalsIgnoreCase(f.getName()))
												{
													if(children[y] instanceof HierarchyFile)
													{
														found = true;
														foundFile = children[y];
														cnt ++;
													}
												}
											}
										}
									}
									
									if(cnt > 1)
									{
										throw new DataResourceException("Push failed: There is more than one child named '" + foundFile.getName() + "' in '" + fold.getId() + "'");
									}
									
									
									TimestampValue cacheTS = new TimestampValue();
									StringValue md5sv = new StringValue();
									long localCacheLastModified = 0;
									LongValue cacheSize = new LongValue(0);
									long localCacheSize = 0;
									
									
									// if we have a cached id, then we already pushed this thing
									String oldFileId = this.getLocalFileId(re,item,f,false,cacheTS,cacheSize,md5sv);
									if(oldFileId != null)
									{
										foundFile = new HierarchyFile(new GUIDId(oldFileId));
										localCacheLastModified = cacheTS.getValue().getTime();		
										localCacheSize = cacheSize.getValue();
										found = true;
									}
	
									String md5 = null;
									// When ids are synced, a remote file with the same content
									// hash is adopted. Its id is cached locally and the file is
									// not pushed.
									if(!found && item.getSyncFileIds()) 
									{
										md5 = getMD5Sum(f);
		
										String fileId = re.getRemoteFileIdByByteHash(md5);
										if(fileId != null && fileId.length() > 0)
										{
											foundFile = re.getRemoteFileUsingFields(fileId,null);
											if(foundFile != null)
											{
												found = true;
												this.putLocalFileId(f,fileId,md5,item.getIdCacheFile(),true,item);	
												continue;
											} 
										}
		
									}
		
									if(!found)
									{
										if(item.getPushNew())
										{
											String ext = com.brivolor.io.FileUtility.getSuffix(f);

											// don't push these temp files
											boolean ok = true;
											// Files with these temporary suffixes are never pushed
											// as new files.
											if(ext != null && (ext.equalsIgnoreCase("estmp") || ext.equalsIgnoreCase("esold") || ext.equalsIgnoreCase("writing") || ext.equalsIgnoreCase("essync") || ext.equalsIgnoreCase("tmp")))
											{
												ok = false;
											}
											
											if(ok)
											{
												String folderId = fold.getId().toString();
												
												// prompt the user for confirmation to save
												if(item.getConfirmFileSystemCapture())
												{
													// promptForSave returns true when the save should be
													// skipped.
													skip = promptForSave(fullpath);	
												}
											
		
												if(!skip && item.getDuplicateDetection())
												{						
													try
													{
														// The hash is computed only if the id lookup above
														// did not already produce it. Both streams are
														// closed in the finally block.
														if(md5 == null)
														{
															java.io.FileInputStream fis = new java.io.FileInputStream(f);
															java.io.BufferedInputStream bs = new java.io.BufferedInputStream(fis);
															try
															{
																md5 = com.brivolor.data.MD5SumUtility.getSum(bs);
															}
															finally
															{
																try { bs.close(); } catch(ThreadDeath tdd) { throw tdd; } catch(Throwable e) {}
																try { fis.close(); } catch(ThreadDeath tdd) { throw tdd; } catch(Throwable e) {}
															}
														}
									    					
														if(md5 != null)
														{				
															String fp = item.getFilePath();
															if(fp != null) fp = StringValue.expandString(fp,true,null,null);
															SyncItem si = this.doesMD5Exist(re,f,false,cacheTS,cacheSize,md5,fp);
			
															boolean exists = false;
															if(si != null)
															{
																exists = true;
															}
		
															// Content already stored under the item's expanded
															// file path skips the push.
															if(exists)
															{
																skip = true;
															}				
														}
									    							
													}
													catch(Exception ioe)
													{
														try 
														{
															DataResourceException dr = new DataResourceException("Could not determine the MD5 sum for '" + f.getCanonicalPath() + "'.  Continuing...",ioe);
															log(dr,"Error");
														}
														catch(java.io.IOException nm) {}
													}
												}
											
												if(!skip)
												{
													String fileId = this.pushLocalFile(ignoreList,re,f,folderId,startTag,counter,item);
													if(fileId != null)
													{
														processed = true;
													}
												}
											}
										}
										else
										{
											debug(this,"Skipping push of local file '" + fs[w].getCanonicalPath() + "' because getPushNew=false.");
										}
									}
									else
									{
										boolean skippush = false;
								
										item.getPullRemoteAlways();
								
										if(item.getRefreshLocalDatesFromServer())
										{
											debug(this,"Refreshing local date from server for file '" + f.getCanonicalPath() + "'.");
											// A true result means the local date was taken from
											// the server, so no push follows.
											skippush = this.updateLocalDateFromRemote(re,item,f,foundFile.getId().toString(),startTag,counter);	
										}
								
										if(!skippush)
										{									
											if(item.getPushUpdates())
											{
												if(item.getConfirmFileSystemCapture())
												{
													skip = promptForSave(fullpath);	
												}
											
												if(!skip)
												{		   	
													boolean localAlwaysPushed = item.getPushLocalAlways();
													// An existing file is pushed only when always-push
													// or push-by-date is set.
													if(localAlwaysPushed || item.getPushByDate())
													{
														String folderId = null;
														if(fold != null)
														{
															folderId = fold.getId().toString();
														}
														else
														{
															folderId = parentId;
														}		
														
														if(oldFileId == null)
														{
															// without a cached id, the same content may already be stored remotely
															md5 = getMD5Sum(f);
															String fileId2 = re.getRemoteFileIdByByteHash(md5);
															if((foundFile == null || foundFile.getId().equals(fileId2)) && fileId2 != null && fileId2.length() > 0)
															{
																foundFile = re.getRemoteFileUsingFields(fileId2,null);
																if(foundFile != null)
																{
																	found = true;
																	this.putLocalFileId(f,fileId2,md5,item.getIdCacheFile(),true,item);
																	continue;
																}
															}
														}

														// file not excluded - check if we need to push
														processed = this.pushIfLocalNewer(ignoreList,re,item,folderId,f,foundFile.getId().toString(),localAlwaysPushed,startTag,counter,item.getPushUsingRemoteDataCheck(),localCacheLastModified,localCacheSize,md5sv.getValue());
													}
													else
													{
														debug(this,"Skipping push of local file '" + fs[w].getCanonicalPath() + "' because getPushByDate=false and getPushLocalAlways=false.");
													}
												}
											}
											else
											{
												debug(this,"Skipping push of local file '" + fs[w].getCanonicalPath() + "' because getPushUpdates=false.");
											}
										}
									}
								}
								catch(ThreadDeath tdd)
								{
									// ThreadDeath is rethrown so the generic Throwable handler
									// cannot swallow it.
									throw tdd;
								}
								catch(DataResourceException dre)
								{
									// With abort-on-error, any failure ends the whole sync. A
									// space-quota message is always rethrown and stops processing.
									// Other errors are logged, and the loop moves on to the next
									// file.
									if(item.getAbortOnError()) throw dre;
	
									String msg = dre.getMessage();
									if(msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0)
									{
										throw new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath()+ "', but sync is continuing: " + dre.getMessage(),dre);									    	
									}
									else
									{
										DataResourceException nr = new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath()+ "', but sync is continuing: " + dre.getMessage(),dre);									    
										log(nr,"error",re);
									}
								}
								catch(Throwable t)
								{
									// Non-resource errors follow the same rules, wrapped in
									// DataResourceException.
									if(item.getAbortOnError()) throw new DataResourceException(t.getMessage(),t);
	
									String msg = t.getMessage();
									if(msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0)
									{
										throw new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath()+ "', but sync is continuing: " + t.getMessage(),t);									    	
									}
									else
									{
										DataResourceException nr = new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath()+ "', but sync is continuing: " + t.getMessage(),t);									    
										log(nr,"error",re);
									}
								}
							}
						}
		
						// done with files, now do sub-folders
						if(item.getUseSubDirectories())
						{
							if(fold == null)
							{
								fold = (HierarchyFolder)pulledFolders.get(parentId);
							}
	      
							if(fold == null)
							{
								fold = re.getRemoteFolder(parentId);
								pulledFolders.put(parentId,fold);
							}
    	    			
							// A sub-directory with a same-named remote folder is skipped when
							// change collection ran and it was not found changed. One without a
							// remote match is always recursed into, so its folder gets created.
							if(fold != null && subs != null && subs.length > 0)
							{
								for(int z=0;z<subs.length;z++)
								{
									String nfp = null;
			
									try
									{
										try { nfp = subs[z].getCanonicalPath(); }
										catch(java.io.IOException ioe) 
										{ 
											throw new DataResourceException(ioe.getMessage(),ioe);
										}
			
										boolean foundsub = false;
										boolean skipSub = false;
			
										if(children != null)
										{
											for(int i=0;i<children.length;i++)
											{
												if(children[i] instanceof HierarchyFolder && children[i].getName().equalsIgnoreCase(subs[z].getName()))
												{
													if(subCheck && changedFolders.get(subs[z].getName().toLowerCase()) == null)
													{
														skipSub = true;
													}
									
			
													if(!skipSub)
													{
														// The recursion shares hm, pulledFolders, ignoreList
														// and counter. It passes this folder's id as the new
														// parent.
														processed = this.checkDirectoryForFilePush(ignoreList,hm,re,item,fold.getId().toString(),nfp,subs[z],startTag,counter,pulledFolders,targetFile);
														foundsub = true;
													}
			
													break;
												}
											}	    		    					
										}
			
										if(!foundsub && !skipSub)
										{
											processed = this.checkDirectoryForFilePush(ignoreList,hm,re,item,fold.getId().toString(),nfp,subs[z],startTag,counter,pulledFolders,targetFile);	
										}
									}
									catch(ThreadDeath tdd)
									{
										throw tdd;
									}
									catch(DataResourceException dre)
									{
										// Sub-directory errors are handled like file errors. A
										// quota error or abort-on-error stops the remaining
										// sub-directories.
										if(item.getAbortOnError()) throw dre;
	
										String msg = dre.getMessage();
										if(msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0)
										{
											throw new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(),dre);
										}
										else
										{
											DataResourceException nr = new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(),dre);
											log(nr,"error",re);
										}
									}
									catch(Throwable t)
									{
										if(item.getAbortOnError()) 
										{
											throw new DataResourceException(t.getMessage(),t);
										}

										String msg = t.getMessage();
										if(msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0)
										{
											throw new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(),t);
										}
										else
										{
											DataResourceException nr = new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(),t);
											log(nr,"error",re);
										}
									}
								}
							}
						}
					}
					else
					{
						String rf = item.getRemoteFolder();
						if(rf != null) rf = StringValue.expandString(rf,true,null,null);
						// The message names the item's expanded remote folder setting, not
						// parentId.
						throw new DataResourceException("There is no remote folder '" + rf + "'");
					}
				}
			}
			else
			{
				debug(this,"No files or sub-directories found to process for '" + directory.getCanonicalPath() + "'");
			}
		}
		catch(java.io.IOException ioe) 
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		finally
		{
			// This must run on every exit so that a later pass can process the directory again.
			this.removeProcessing(hm,directory);
		}
		
		return processed;
	}

}
