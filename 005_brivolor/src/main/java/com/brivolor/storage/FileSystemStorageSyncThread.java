/*
 * A background thread that, about once a second, reads an event file left in the engine's watcher
 * log directory and turns each of its lines into rename, delete, change or create calls on the
 * sync engine. On a schedule set by sleepTime it also calls the engine's checkFileSystem. run()
 * hands the loop to a SwingWorker when a display is available and otherwise runs it on this
 * thread; run(boolean) holds the work. The ignoreList map lives for one run(boolean) call and is
 * shared by the rename, change and create handlers. setStopped sets a volatile flag that the loop
 * checks before and after each scheduled check.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.exception.BaseException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SwingWorker;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.util.HashMap;

public class FileSystemStorageSyncThread extends Thread
{
	FileSystemStorageSyncEngine syncEngine = null;
	long sleepTime = 100L;
	/**
	 * Volatile because setStopped writes it from another thread while the loop reads it.
	 */
	volatile boolean stopped = false;
	boolean processImmediately = true;

	public FileSystemStorageSyncThread(FileSystemStorageSyncEngine engine, long sleepTime, boolean processImmediately)
	{
		this.syncEngine = engine;
		// sleepTime is in milliseconds and never below 100.
		if (sleepTime < 100L)
		{
			sleepTime = 100;
		}
		this.processImmediately = processImmediately;
		this.sleepTime = sleepTime;
		setName("ES File Sync Thread");
	}

	/**
	 * Uses the same 100 ms floor as the constructor, so 50 becomes 100. A time already scheduled
	 * in nextRunTime is kept; the new value applies from the next reschedule.
	 */
	public void setSleepTime(long sleepTime)
	{
		if (sleepTime < 100L)
		{
			sleepTime = 100;
		}
		this.sleepTime = sleepTime;
	}

	@Override
	public void run()
	{
		// Clearing the flag here means a setStopped call made before start has no effect.
		stopped = false;
		if (!GUIUtility.isHeadless())
		{
			FileSystemStorageSyncThread me = this;
			SwingWorker worker = new SwingWorker()
			{
				public Object construct()
				{
					me.run(true);
					return null;
				}
			};
			worker.start();
		}
		else
		{
			run(true);
		}
	}

	public void setStopped()
	{
		stopped = true;
		interrupt();
	}

	/**
	 * With loop false the finally block returns after a single pass, so exactly one event read and
	 * at most one scheduled check are done.
	 */
	public void run(boolean loop)
	{
		long nextRunTime = 0L;
		HashMap ignoreList = new HashMap();	//store recently ignored items
        while (true)
        {
            try
            {
				String dir = syncEngine.getFileSystemWatcherLogDirectory();
				if (dir != null && dir.length() > 0)
				{
					try
					{
						// Returns early from run on InterruptedException during the delete
						// retries; other read errors leave bytes null and the event file is
						// skipped this round.
						File estmpFile = new File(dir+File.separator+"eswatcher.estmp");
						if (estmpFile.exists())
						{
							//lock
							File lockFile = new File(estmpFile+".writing");
							byte[] bytes = null;
							// The marker file is written before the event file is read and removed
							// in finally, so it is gone again even when the read or the delete
							// fails.
							FileUtility.write(lockFile, "locked".getBytes());
							try
							{
								bytes = FileUtility.read(estmpFile);
								//delete estmp
								for (int i=0; i<5; i++)
								{
									try
									{
										if (estmpFile.delete())
										{
											break;
										}
									}
									catch(Exception ex)	{}
									Thread.sleep(100);
								}
							}
							catch(InterruptedException ie) { return; }
							catch(Exception ex1)	{}
							finally
							{
								try
								{
									//unlock
									lockFile.delete();
								}
								catch(Exception ll)	{}
							}
							if (bytes != null && bytes.length > 0)
							{
								// The file is decoded as UTF-16 and split on "\n"; each line is
								// expected as "<type> <path>", and lines without a space are
								// skipped.
								String val = new String(bytes, "utf-16");
								String[] lines = StringValue.splitIntoSubstrings(val, "\n");
								if (lines != null)
								{
									for (int i=0; i<lines.length; i++)
									{
										try
										{
										int idx = lines[i].indexOf(" ");
										if (idx < 0)
										{
											continue;
										}
										String type = lines[i].substring(0, idx);
										String fileName = lines[i].substring(idx+1);
										if (type.equalsIgnoreCase("rename"))
										{
											// Expects "new~from~ old" with one character after the
											// marker, since idx+7 skips it: "new.txt~from~
											// old.txt" gives idx 7, oldName "old.txt" and fileName
											// "new.txt". Without the marker idx is -1, substring
											// throws, and the per-line catch logs it.
											idx = fileName.indexOf("~from~");
											String oldName = fileName.substring(idx+7);
											fileName = fileName.substring(0, idx);
											syncEngine.fileRenamed(ignoreList, fileName, oldName);
										}
										else if (type.equalsIgnoreCase("deleted"))
										{
											syncEngine.fileDeleted(fileName);
										}
										else if (type.equalsIgnoreCase("change"))
										{
											syncEngine.fileChanged(ignoreList, fileName);
										}
										else if (type.equalsIgnoreCase("created"))
										{
											// File.length returns 0 for both empty and missing
											// files, so neither is passed to fileCreated.
											File file = new File(fileName);
											if (file.length() > 0)
											{
												syncEngine.fileCreated(ignoreList, fileName);
											}
										}
										}
										catch(ThreadDeath tdd) { throw tdd; }
										catch(Throwable t) { syncEngine.log(t, "error"); }
									}
								}
							}
						}
					}
					catch(ThreadDeath tdd) { throw tdd; }
					catch(Throwable t)	{ syncEngine.log(t, "error"); }
				}

            	// With processImmediately false, the first check waits one sleepTime. For
            	// example, with 5000, it runs about 5 s after start.
            	boolean process = false;
            	if (nextRunTime == 0L)
            	{
            		if (!processImmediately)
            		{
            			nextRunTime = System.currentTimeMillis() + sleepTime;
            		}
            	}

            	long now = System.currentTimeMillis();
            	// With processImmediately true, nextRunTime stays 0 on the first pass, so the
            	// check runs at once.
            	if (now >= nextRunTime || nextRunTime <= 0L)
            	{
            		process = true;
            	}
				if (stopped)
				{
					//Stopped
					return;
				}
            	if (process)
            	{
					boolean processed = false;
					try
					{
						processed = syncEngine.checkFileSystem();
					}
					finally
					{
						// Rescheduling in finally means a failing checkFileSystem is retried after
						// sleepTime rather than on every one-second pass.
						nextRunTime = System.currentTimeMillis() + sleepTime;
					}
					if (stopped || (processed && syncEngine.getQuitAfterProcess()))
					{
						//Stopped or Processed
						return;
					}
				}
            }
            catch(BaseException t) { syncEngine.log(t, "error"); GUIEngine.showFriendlyErrorDialog(t, "the ES File Sync Thread");
            						String s = t.getMessage();
									if (s != null)
									{
										s = s.toLowerCase();
										if (s.indexOf("demo") >= 0 && s.indexOf("expired") >= 0)
										{
											System.exit(0);
										}
									}
            					}

            catch(ThreadDeath tdd) { syncEngine.log(tdd, "error"); return; }
            catch(Throwable t) { syncEngine.log(t, "error"); GUIEngine.showFriendlyErrorDialog(t, "the ES File Sync Thread"); }

			finally
			{
				if (!loop)
				{
					return;
				}
			}
            // Watcher events are polled about once per second whatever sleepTime is. An interrupt
            // during this sleep ends the loop.
            try { Thread.sleep(1000); }	//Do not do updates more than once per second.
            catch(ThreadDeath tdd) { syncEngine.log(tdd, "error"); return; }
            catch(InterruptedException ie) { return; }
            catch(Throwable t) {}
        }
	}
}
