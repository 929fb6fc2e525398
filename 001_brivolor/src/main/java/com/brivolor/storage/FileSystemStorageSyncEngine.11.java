package com.brivolor.storage;

import com.brivolor.data.LongValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps a per-file index of local paths to sync ids and MD5 sums in an XML file ("ids.essync" in
 * the working directory unless a location is given). Every read or change of the cached maps
 * happens under criticalSection.
 */
public class FileSystemStorageSyncEngine extends com.brivolor.distributed.DistributedEngine implements ActionListener, java.awt.event.MouseListener
{

	/**
	 * Lower-cased file path to SyncItem. Lookups are case-insensitive, so two paths differing only
	 * in case share one entry.
	 */
	private java.util.HashMap localids;
	/**
	 * MD5 sum to either one SyncItem or an ArrayList of SyncItems, used when files at different
	 * paths that still exist have the same content.
	 */
	private java.util.HashMap localmd5s;

	/**
	 * Items built with forceWrite off, waiting for flushCacheToDisk to write them.
	 */
	private SyncItem[] lastSyncItems = null;
	/**
	 * The index file that localids and localmd5s were loaded from. The maps are rebuilt whenever a
	 * different file is asked for.
	 */
	private String lastlocalidslocation;
	private Object criticalSection = new Object();

	/**
	 * Records fileId for f in the cached index and, with forceWrite on, writes the index to disk.
	 * If the path already has this id, only a changed timestamp or size refreshes the entry.
	 * Returns fileId unchanged.
	 */
	private String putLocalFileId(File f, String fileId, String md5, String lc, boolean forceWrite, FileSystemStorageSyncSourceItem std) throws DataResourceException
	{

		String wd = getWorkingDirectory();
		String par = null;

		if ((lc != null) && (lc.length() > 0))
		{
			par = lc;
		}
		else
		{
			par = (wd + File.separator + "ids.essync");
		}

		try
		{
			String lp = f.getCanonicalPath();

			synchronized (criticalSection)
			{
				boolean exists = false;
				exists = FileUtility.exists(par);

				java.util.ArrayList al = new java.util.ArrayList();

				// Switching location always resets both maps, even when the new file does not
				// exist yet.
				if (!par.equals(lastlocalidslocation))
				{
					lastlocalidslocation = par;
					localids = new java.util.HashMap();
					localmd5s = new java.util.HashMap();

					if (exists == true)
					{
						byte[] bs = FileUtility.read(par);
						SyncItem[] cp = (SyncItem[]) XMLUtility.decode(bs);

						if (cp != null)
						{
							for (int x = 0; x < cp.length; x++)
							{
								String lc2 = cp[x].getFileName().toLowerCase();
								localids.put(lc2, cp[x]);

								String oldmd5 = cp[x].getMD5Sum();

								if ((oldmd5 != null) && oldmd5.length() > 0)
								{
									Object o1 = localmd5s.get(oldmd5);

									if (o1 == null)
									{
										localmd5s.put(oldmd5, cp[x]);
									}
									else if (o1 instanceof SyncItem)
									{
										SyncItem si = (SyncItem) o1;
										String fn = si.getFileName();

										String fnl = null;

										if (fn != null)
										{
											fnl = fn.toLowerCase();
										}

										// Same content under another path. If that path is gone,
										// this entry takes over the sum; otherwise both are kept
										// in a list.
										if ((fn != null) && !fnl.equals(lc2))
										{
											if (!new File(fn).exists())
											{
												localmd5s.put(oldmd5, cp[x]);
											}
											else
											{
												ArrayList al2 = new ArrayList();
												al2.add(si);
												al2.add(cp[x]);
												localmd5s.put(oldmd5, al2);
											}
										}
										else
										{
											localmd5s.put(oldmd5, cp[x]);
										}
									}
									else if (o1 instanceof ArrayList)
									{
										ArrayList al2 = (ArrayList) o1;
										boolean found = false;

										for (int i = 0; i < al2.size(); i++)
										{
											SyncItem si = (SyncItem) al2.get(i);

											// An entry for the same path, ignoring case, is
											// replaced rather than added twice.
											if (si.getFileName().equalsIgnoreCase(cp[x].getFileName()))
											{
												al2.remove(i);
												al2.add(cp[x]);
												found = true;
											}
										}

										if (!found)
										{
											al2.add(cp[x]);
										}
									}
								}
							}
						}
					}
				}

				if (par.equals(lastlocalidslocation))
				{
					SyncItem cv = (SyncItem) localids.get(lp.toLowerCase());

					if (cv == null)
					{
						// Retries with the UTF-8 bytes decoded in the platform charset, matching
						// keys stored that way. Under a single-byte charset "é" becomes the two
						// characters "Ã©".
						String conv = new String(lp.getBytes("UTF-8"));
						cv = (SyncItem) localids.get(conv.toLowerCase());
					}

					if ((cv == null) || !cv.getId().equals(fileId))
					{
						// One extra slot is reserved for the new item. With 3 entries and one
						// removed below, the array shrinks from 4 to 3 and the new item still goes
						// last.
						SyncItem[] cp = new SyncItem[localids.size() + 1];
						java.util.Set keys = localids.keySet();
						String[] ks = (String[]) keys.toArray(new String[0]);

						int keyCount = 0;

						for (int y = 0; y < ks.length; y++)
						{
							SyncItem old = (SyncItem) localids.get(ks[y]);

							if ((keyCount < 0) || (keyCount >= cp.length))
							{
								break;
							}

							cp[keyCount] = old;

							// An old entry for this path under another id is dropped so the path
							// maps to one id only.
							if ((old != null) && old.getFileName().equalsIgnoreCase(f.getCanonicalPath()) &&
									!old.getId().equals(fileId))
							{
								cp = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cp, keyCount);
								localids.remove(lp.toLowerCase());
							}
							else
							{
								keyCount++;
							}
						}

						// The last-modified time is stored as a string of epoch milliseconds.
						cp[cp.length - 1] = new SyncItem(lp, fileId, String.valueOf(f.lastModified()), f.length());
						localids.put(lp.toLowerCase(), cp[cp.length - 1]);

						String oldmd5 = cp[cp.length - 1].getMD5Sum();

						if ((oldmd5 == null) || (oldmd5.length() <= 0))
						{
							try
							{
								if (f.exists() && f.isFile())
								{
									FileInputStream fis = new FileInputStream(f);
									BufferedInputStream bs = new BufferedInputStream(fis);

									try
									{
										oldmd5 = MD5SumUtility.getSum(bs);
										cp[cp.length - 1].setMD5Sum(oldmd5);
									}
									finally
									{
										try
										{
											bs.close();
										}
										catch (ThreadDeath tdd)
										{
											throw tdd;
										}
										catch (Throwable tdd2)
										{
										}

										try
										{
											fis.close();
										}
										catch (ThreadDeath tdd)
										{
											throw tdd;
										}
										catch (Throwable tdd2)
										{
										}
									}
								}
							}
							catch (Exception ioe)
							{
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
						}

						if ((oldmd5 != null) && (oldmd5.length() > 0))
						{
							String lc2 = cp[cp.length - 1].getFileName().toLowerCase();
							Object o1 = localmd5s.get(oldmd5);

							if (o1 == null)
							{
								localmd5s.put(oldmd5, cp[cp.length - 1]);
							}
							else if (o1 instanceof SyncItem)
							{
								SyncItem si = (SyncItem) o1;
								String fn = si.getFileName();

								String fnl = null;

								if (fn != null)
								{
									fnl = fn.toLowerCase();
								}

								if ((fn != null) && !fnl.equals(lc2))
								{
									if (!new File(fn).exists())
									{
										localmd5s.put(oldmd5, cp[cp.length - 1]);

										for (int j = 0; j < cp.length; j++)
										{
											if (cp[j].getFileName().equals(fn))
											{
												cp = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cp, j);

												break;
											}
										}
									}
									else
									{
										ArrayList al2 = new ArrayList();
										al2.add(si);
										al2.add(cp[cp.length - 1]);
										localmd5s.put(oldmd5, al2);
									}
								}
								else
								{
									localmd5s.put(oldmd5, cp[cp.length - 1]);
								}
							}
							else if (o1 instanceof ArrayList)
							{
								ArrayList al2 = (ArrayList) o1;
								boolean found = false;

								for (int i = 0; i < al2.size(); i++)
								{
									SyncItem si = (SyncItem) al2.get(i);

									if (si.getFileName().equalsIgnoreCase(cp[cp.length - 1].getFileName()))
									{
										al2.remove(i);
										al2.add(cp[cp.length - 1]);
										found = true;
									}
								}

								if (!found)
								{
									al2.add(cp[cp.length - 1]);
								}
							}
						}

						// Without forceWrite the array is only held for a later flushCacheToDisk.
						if (!forceWrite)
						{
							lastSyncItems = cp;
						}
						else
						{
							// File names are XML-encoded only on the copy. The items in cp are
							// shared with localids and must keep plain names.
							SyncItem[] cloned = (SyncItem[]) SerialUtility.copy(cp);

							if (cloned != null)
							{
								HashMap vals = new HashMap();

								for (int z = 0; z < cloned.length; z++)
								{
									if (cloned[z] == null)
									{
										cloned = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cloned, z);
										z--;
									}
									else
									{
										String id = cloned[z].getId();

										// Duplicate ids keep their first occurrence.
										if (vals.containsKey(id))
										{
											cloned = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cloned, z);
											z--;
										}
										else
										{
											String fn = cloned[z].getFileName();
											fn = XMLUtility.encodeString(fn);
											cloned[z].setFileName(fn);
											vals.put(id, id);
										}
									}
								}
							}

							String res = XMLUtility.encodeUnicodeUTF8(cloned);

							int count = 0;

							while (true)
							{
								try
								{
									FileUtility.write(par, res.getBytes("UTF-8"));

									break;
								}
								catch (FileNotFoundException ioe)
								{
									String m = ioe.getMessage();

									// Only an "access is denied" FileNotFoundException is retried;
									// anything else is rethrown.
									if ((m != null) && (m.toLowerCase().indexOf("access is denied") >= 0))
									{
										count++;

										// Ten failed writes with nine 500 ms pauses, about 4.5 s
										// in all, and then the write is abandoned without an
										// error.
										if (count >= 10)
										{
											break;
										}

										try
										{
											Thread.sleep(500);
										}
										catch (ThreadDeath tdd)
										{
											throw tdd;
										}
										catch (InterruptedException ie)
										{
											// An interrupt ends the retries as a
											// DataResourceException.
											throw new DataResourceException(ie.getMessage(), ie);
										}
										catch (Exception e)
										{
										}
									}
									else
									{
										throw ioe;
									}
								}
							}
						}
					}
					else
					{
						// Same id already recorded. The entry is refreshed only if the timestamp
						// string or the size changed.
						SyncItem[] cp = new SyncItem[localids.size()];

						String om = cv.getLastModified();
						String newm = String.valueOf(f.lastModified());

						boolean update = false;

						if ((om != null) && (newm != null) && !newm.equals(om))
						{
							update = true;
						}
						else
						{
							long oldsize = cv.getSize();
							long newsize = f.length();

							if (oldsize != newsize)
							{
								update = true;
							}
						}

						if (update)
						{
							cv.setLastModified(newm);
							cv.setSize(f.length());

							// A sum supplied by the caller is trusted instead of rereading the
							// file.
							if ((md5 != null) && (md5.length() > 0))
							{
								cv.setMD5Sum(md5);
							}
							else
							{
								try
								{
									FileInputStream fis = new FileInputStream(f);
									BufferedInputStream bs = new BufferedInputStream(fis);

									try
									{
										String newmd5 = MD5SumUtility.getSum(bs);
										cv.setMD5Sum(newmd5);
									}
									finally
									{
										try
										{
											bs.close();
										}
										catch (ThreadDeath tdd)
										{
											throw tdd;
										}
										catch (Throwable tdd2)
										{
										}

										try
										{
											fis.close();
										}
										catch (ThreadDeath tdd)
										{
											throw tdd;
										}
										catch (Throwable tdd2)
										{
										}
									}
								}
								catch (Exception ioe)
								{
									// A failed sum is logged and the entry keeps its previous sum.
									DataResourceException dr = new DataResourceException(
											"Could not determine the MD5 sum for '" +
											f.getCanonicalPath() + "'.  Continuing...",
											ioe);
									log(dr, "Error");
								}
							}

							java.util.Set keys = localids.keySet();
							String[] ks = (String[]) keys.toArray(new String[0]);

							for (int y = 0; y < ks.length; y++)
							{
								SyncItem old = (SyncItem) localids.get(ks[y]);
								cp[y] = old;
							}

							if (!forceWrite)
							{
								lastSyncItems = cp;
							}
							else
							{
								SyncItem[] cloned = (SyncItem[]) SerialUtility.copy(cp);

								if (cloned != null)
								{
									HashMap vals = new HashMap();

									for (int z = 0; z < cloned.length; z++)
									{
										if (cloned[z] == null)
										{
											cloned = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cloned, z);
											z--;
										}
										else
										{
											String id = cloned[z].getId();

											if (vals.containsKey(id))
											{
												cloned = (SyncItem[]) ArrayUtility.removeFromArray(cloned, z);
												z--;
											}
											else
											{
												String fn = cloned[z].getFileName();
												fn = XMLUtility.encodeString(fn);
												cloned[z].setFileName(fn);
												vals.put(id, id);
											}
										}
									}
								}

								String res = XMLUtility.encodeUnicodeUTF8(cloned);
								// This path writes once, with no retry on a denied write.
								FileUtility.write(par, res.getBytes("UTF-8"));
							}
						}
					}
				}
			}

			return fileId;
		}
		catch (java.io.IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Writes items held by putLocalFileId. Returns false if nothing is pending or the maps now
	 * belong to another index file; in that case the pending items stay held.
	 */
	private boolean flushCacheToDisk(String lc) throws DataResourceException
	{

		if (lastSyncItems == null)
		{
			return false;
		}

		String wd = getWorkingDirectory();
		String par = null;

		if ((lc != null) && (lc.length() > 0))
		{
			par = lc;
		}
		else
		{
			par = (wd + File.separator + "ids.essync");
		}

		try
		{
			synchronized (criticalSection)
			{
				boolean exists = false;
				exists = FileUtility.exists(par);

				if (!par.equals(lastlocalidslocation))
				{
					return false;
				}

				if (par.equals(lastlocalidslocation))
				{
					SyncItem[] cloned = (SyncItem[]) SerialUtility.copy(lastSyncItems);

					if (cloned != null)
					{
						HashMap vals = new HashMap();

						for (int z = 0; z < cloned.length; z++)
						{
							if (cloned[z] == null)
							{
								cloned = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cloned, z);
								z--;
							}
							else
							{
								String id = cloned[z].getId();

								if (vals.containsKey(id))
								{
									cloned = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cloned, z);
									z--;
								}
								else
								{
									String fn = cloned[z].getFileName();
									fn = XMLUtility.encodeString(fn);
									cloned[z].setFileName(fn);
									vals.put(id, id);
								}
							}
						}
					}

					String res = XMLUtility.encodeUnicodeUTF8(cloned);

					int count = 0;

					while (true)
					{
						try
						{
							FileUtility.write(par, res.getBytes("UTF-8"));

							break;
						}
						catch (FileNotFoundException ioe)
						{
							String m = ioe.getMessage();

							if ((m != null) && (m.toLowerCase().indexOf("access is denied") >= 0))
							{
								count++;

								if (count >= 10)
								{
									break;
								}

								try
								{
									Thread.sleep(500);
								}
								catch (InterruptedException ie)
								{
									throw new DataResourceException(ie.getMessage(), ie);
								}
								catch (ThreadDeath tdd)
								{
									throw tdd;
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								throw ioe;
							}
						}
					}
				}
			}
		}
		catch (java.io.IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(), ioe);
		}

		// Cleared even when the retries gave up without writing.
		lastSyncItems = null;

		return true;
	}

	/**
	 * Resolves the index file as putLocalFileId does and looks conpath up in it.
	 */
	private String getLocalFileIdFromGlobalCache(String lc, RemoteStorageEngine re,
			boolean checkRemoteLastModified, TimestampValue lastmoded, LongValue cachedSize, StringValue md5, String conpath) throws DataResourceException
	{

		String wd = getWorkingDirectory();
		String par = null;

		if ((lc != null) && (lc.length() > 0))
		{
			par = lc;
		}
		else
		{
			par = (wd + File.separator + "ids.essync");
		}

		return getLocalFileIdFromCacheFileInner(re, checkRemoteLastModified, lastmoded, cachedSize, md5, par, conpath);
	}

	/**
	 * Returns the id cached for conpath, or null. On a hit, fills md5, and also lastmoded and
	 * cachedSize when a timestamp is stored.
	 */
	private String getLocalFileIdFromCacheFileInner(RemoteStorageEngine re,
			boolean checkRemoteLastModified, TimestampValue lastmoded, LongValue cachedSize, StringValue md5, String par,
			String conpath) throws DataResourceException
	{

		String fileId = null;

		synchronized (criticalSection)
		{
			try
			{
				if (!par.equals(lastlocalidslocation))
				{
					// A missing index file loads nothing. The maps stay tied to the previous
					// location, and the lookup below is skipped.
					if (FileUtility.exists(par))
					{
						lastlocalidslocation = par;
						localids = new java.util.HashMap();
						localmd5s = new java.util.HashMap();

						byte[] bs = FileUtility.read(par);
						SyncItem[] cp = (SyncItem[]) XMLUtility.decode(bs);

						if (cp != null)
						{
							java.util.ArrayList prune = new java.util.ArrayList();
							boolean mod = false;

							for (int x = 0; x < cp.length; x++)
							{
								String cpfn = cp[x].getFileName();

								try
								{
									// If decoding fails, the stored name is used as is.
									cpfn = XMLUtility.decodeString(cpfn);
									cp[x].setFileName(cpfn);
								}
								catch (Exception e)
								{
								}

								String lw = cpfn.toLowerCase();

								SyncItem before = (SyncItem) localids.get(lw);
								boolean ok = true;

								if (before != null)
								{
									ok = false;

									// The same object listed twice is removed from the array.
									if (before == cp[x])
									{
										cp = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cp, x);
										x--;
									}
									else
									{
										String lm = before.getLastModified();

										if (lm != null)
										{
											long old = Long.parseLong(lm);
											String newt = cp[x].getLastModified();

											if (newt != null)
											{
												long newtime = Long.parseLong(newt);

												// Of two entries for one path, the later or equally
												// recent one wins and the other is dropped from the
												// file. Without both timestamps, neither is dropped,
												// and the later one stays out of the maps.
												if (newtime >= old)
												{
													prune.add(before);
													ok = true;
												}
												else
												{
													prune.add(cp[x]);
												}
											}
										}
									}
								}

								if (ok)
								{
									localids.put(lw, cp[x]);

									String oldmd5 = cp[x].getMD5Sum();

									if ((oldmd5 == null) || (oldmd5.length() <= 0))
									{
										try
										{
											File inf = new File(cpfn);

											// A file that no longer exists is dropped from the
											// rewritten index but remains in localids until the
											// next reload.
											if (inf.exists())
											{
												FileInputStream fis = new FileInputStream(inf);
												BufferedInputStream bss = new BufferedInputStream(fis);

												try
												{
													oldmd5 = MD5SumUtility.getSum(bss);
													cp[x].setMD5Sum(oldmd5);
													mod = true;
												}
												finally
												{
													try
													{
														bss.close();
													}
													catch (ThreadDeath tdd)
													{
														throw tdd;
													}
													catch (Throwable tdd2)
													{
													}

													try
													{
														fis.close();
													}
													catch (ThreadDeath tdd)
													{
														throw tdd;
													}
													catch (Throwable tdd2)
													{
													}
												}
											}
											else
											{
												//The original file no longer exists.
												prune.add(cp[x]);
											}
										}
										catch (Exception e)
										{
										}
									}

									if ((oldmd5 != null) && (oldmd5.length() > 0))
									{
										// Here the last item with a given sum wins; no lists are
										// built.
										localmd5s.put(oldmd5, cp[x]);
									}
								}
							}

							if (prune.size() > 0)
							{
								for (int z = 0; z < prune.size(); z++)
								{
									SyncItem s = (SyncItem) prune.get(z);

									for (int x = 0; x < cp.length; x++)
									{
										// Removal is by identity, so equal but distinct items
										// stay.
										if (cp[x] == s)
										{
											cp = (SyncItem[]) ArrayUtility.removeFromArray((Object[]) cp, x);
											x--;
										}
									}
								}

								mod = true;
							}

							if (mod)
							{
								// Names are encoded on the copy only; cp shares items with
								// localids.
								SyncItem[] cloned = (SyncItem[]) SerialUtility.copy(cp);

								if (cloned != null)
								{
									for (int z = 0; z < cloned.length; z++)
									{
										String fn = cloned[z].getFileName();
										fn = XMLUtility.encodeString(fn);
										cloned[z].setFileName(fn);
									}
								}

								String res = XMLUtility.encodeUnicodeUTF8(cloned);
								FileUtility.write(par, res.getBytes("UTF-8"));
							}
						}
					}
				}

				if (par.equals(lastlocalidslocation))
				{
					SyncItem si = (SyncItem) localids.get(conpath.toLowerCase());

					if (si == null)
					{
						String conv = new String(conpath.getBytes("UTF-8"));
						si = (SyncItem) localids.get(conv.toLowerCase());
					}

					if (si != null)
					{
						fileId = si.getId();

						// Set even when the stored sum is null.
						md5.setValue(si.getMD5Sum());

						if (si.getLastModified() != null)
						{
							lastmoded.setValue(new java.sql.Timestamp(Long.parseLong(si.getLastModified())));
							cachedSize.setValue(si.getSize());
						}
					}

				}
			}
			catch (java.io.IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}

		// Runs after the lock is released, so the remote call does not hold criticalSection.
		if ((fileId != null) && checkRemoteLastModified)
		{
			TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

			if (tv == null)
			{
				// A file the remote side does not report is treated as uncached: no id, time 0 and
				// size 0. md5 keeps the cached value.
				fileId = null;
				lastmoded.setValue(new java.sql.Timestamp(0L));
				cachedSize.setValue(0L);
			}
		}

		return fileId;
	}

}
