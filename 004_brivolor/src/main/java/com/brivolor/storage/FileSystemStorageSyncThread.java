package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.exception.BaseException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SwingWorker;
import com.brivolor.io.FileUtility;

import java.io.File;

/**
  * The file system storage sync thread.
  *
  */
public class FileSystemStorageSyncThread extends Thread
{
	FileSystemStorageSyncEngine engine = null;
	long sleepTime = 100;
	volatile boolean stopped = false;
	boolean processImmediately = true;
	
	/**
	 * The sleep time is clamped to at least 100 ms, so 0 or a negative value gives 100.
	 */
	public FileSystemStorageSyncThread(FileSystemStorageSyncEngine engine, long sleepTime, boolean processImmediately) {
		this.engine = engine;
		if (sleepTime < 100) {
			sleepTime = 100;
		}
		this.processImmediately = processImmediately;
		this.sleepTime = sleepTime;
		setName("ES File Sync Thread");
	}
	
	/**
	 * Uses the same 100 ms floor as the constructor. The new value applies from the next scheduled
	 * check.
	 */
	public void setSleepTime(long sleepTime) {
		if (sleepTime < 100) {
			sleepTime = 100;
		}
		this.sleepTime = sleepTime;
	}
	
	public void run() {
		// Cleared on every start, so calling setStopped before the thread runs has no effect.
		stopped = false;
		if (!GUIUtility.isHeadless()) {
			final FileSystemStorageSyncThread me = this;
			// With a display, this thread only starts the worker and returns. The polling loop
			// then runs inside the worker's construct.
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					me.run(true);
					return null;
				}
			};
			worker.start();
		}
		else {
			run(true);
		}
	}
	
	public void setStopped() {
		stopped = true;
	}
	
	public void run(boolean loop) {
		// A value of 0 means no check has been scheduled yet.
		long nextRunTime = 0;
		
		while (true) {
			try {
				try {
					// process the file system file
					String dir = engine.getFileSystemWatcherLogDirectory();
					if (dir != null && dir.length() > 0) {
						try {
							// The status file is read and deleted on every pass, so each reported
							// entry is handled at most once.
							File statusFile = new File(dir + File.separator + "eswatcher.estmp");
							if (statusFile.exists()) {
								File writingFile = new File(statusFile + ".writing");
								byte[] bytes = null;
								FileUtility.write(writingFile, "locked".getBytes()); // lock the file so it is not read while the watcher thread is writing to it
								try {
									bytes = FileUtility.read(statusFile);
									// we have read it -- now delete it
									for (int i = 0; i < 5; i++) { try {
										if (statusFile.delete()) { i = 5; } else { Thread.sleep(100); }
									} catch (Exception ex) { Thread.sleep(100); } }
								}
								catch (Exception ex) { }
								finally { try { writingFile.delete(); } catch (Exception ex) { } }
								if (bytes != null && bytes.length > 0) {
									// The status file is decoded as UTF-16 and holds one "type
									// path" entry per line.
									String val = new String(bytes, "utf-16");
									String[] lines = StringValue.splitIntoSubstrings(val, "\n");
									if (lines != null) {
										for (int x = 0; x < lines.length; x++) {
											// A line without a space is skipped. A failing line
											// is logged and the remaining lines are still handled.
											try {
											int idx = lines[x].indexOf(" ");
											if (idx < 0) {
												continue;
											}
											String type = lines[x].substring(0, idx);
											String fileName = lines[x].substring(idx + 1);
											if (type.equalsIgnoreCase("rename")) {
												int suffixIdx = fileName.indexOf("~from~");
												String old = fileName.substring(suffixIdx + 7);
												fileName = fileName.substring(0, suffixIdx);
												engine.fileRenamed(fileName, old);
											}
											else if (type.equalsIgnoreCase("deleted")) {
												engine.fileDeleted(fileName);
											}
											else if (type.equalsIgnoreCase("change")) {
												engine.fileChanged(fileName);
											}
											else if (type.equalsIgnoreCase("created")) {
												File created = new File(fileName);
												if (created.length() > 0) { // note that if the length is 0, then it is possible that this file is about to be copied to
													engine.fileCreated(fileName);
												}
											}
											}
											catch (ThreadDeath tdd) { throw tdd; }
											catch (Throwable t) { engine.log(t, "error"); }
										}
									} // end lines != null
								} // end bytes != null
							}
						}
						catch (ThreadDeath tdd) { }
						catch (Throwable t2) { engine.log(t2, "error"); }
					}
					
					
					boolean process = false;
					// When processImmediately is false, the first check of the file system waits
					// one full sleepTime.
					if (nextRunTime == 0 && !processImmediately) {
						nextRunTime = System.currentTimeMillis() + sleepTime;
					}
					
					long now = System.currentTimeMillis();
					if (now >= nextRunTime || nextRunTime <= 0) {
						process = true;
					}
		
					if (stopped) {
						return;
					}
					
					if (process) {
						boolean processed = false;
						try {
							processed = engine.checkFileSystem();
						}
						finally { nextRunTime = System.currentTimeMillis() + sleepTime; }
						if (stopped) {
							return;
						}
						if (processed && engine.getQuitAfterProcess()) {
							return;
						}
					}
					

				}
				catch (BaseException t) { engine.log(t, "error"); GUIEngine.showFriendlyErrorDialog(t, "the ES File Sync Thread"); String s = t.getMessage(); if (s != null) { s = s.toLowerCase(); if (s.indexOf("demo") >= 0 && s.indexOf("expired") >= 0) { System.exit(0); } } }
				catch (ThreadDeath tdd) { engine.log(tdd, "error"); return; }
				catch (Throwable t) { engine.log(t, "error"); GUIEngine.showFriendlyErrorDialog(t, "the ES File Sync Thread"); }
			}
			finally {
				if (!loop) {
					// With loop false, run makes exactly one pass and returns, even after an
					// error.
					return;
				}
			}
			
			// The loop ticks once a second, so checks can start up to about a second after
			// sleepTime has passed.
			try { Thread.sleep(1000); }
			catch (ThreadDeath tdd) { engine.log(tdd, "error"); return; }
			catch (Throwable t) { }
		}
		
	}
}
