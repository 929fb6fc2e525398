package com.brivolor.storage;

import com.brivolor.exception.BaseException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SwingWorker;

/**
 * Thread that periodically asks its file system storage sync engine to check
 * the file system.
 * 
 */
public class FileSystemStorageSyncThread extends Thread {

    /**
     * Engine whose checkFileSystem() is polled; also used for logging and the quit-after-process
     * check.
     */
    FileSystemStorageSyncEngine cme = null;

    /**
     * Minimum wait between checks, clamped to at least 100 ms by the constructor and
     * setSleepTime().
     */
    long sleepTime = 100; // 100 ms minimum between runs

    volatile boolean stopped = false;

    boolean processImmediately = true;

    /**
     * This method is the constructor that instantiates the File Sync Thread
     * and associates it with a File System Storage Sync Engine.
     * 
     * @param ce
     *            - the <code> FileSystemStorageSyncEngine </code> instance.
     */
    public FileSystemStorageSyncThread(FileSystemStorageSyncEngine ce,
            long sleepTime, boolean processImmediately) {
        cme = ce;
        // Values below 100 ms are raised to 100 so the engine is not polled in a tight loop.
        if (sleepTime < 100) {
            sleepTime = 100;
        }
        this.processImmediately = processImmediately;
        this.sleepTime = sleepTime;
        setName("ES File Sync Thread");
    }

    public void setSleepTime(long sleepTime) {
        if (sleepTime < 100) {
            sleepTime = 100;
        }
        this.sleepTime = sleepTime;
    }

    public void run() {
        // Clears any earlier setStopped(), so a stop requested before start() is discarded.
        stopped = false;
        // With a GUI the loop runs inside a SwingWorker, so run() returns once the worker is
        // started. Headless, the loop runs on this thread.
        if (!GUIUtility.isHeadless()) {
            final FileSystemStorageSyncThread me = this;
            SwingWorker worker = new SwingWorker() {
                public Object construct() {
                    me.run(true);
                    return null;
                }
            };
            worker.start();
        } else {
            run(true);
        }
    }

    public void setStopped() {
        stopped = true;
    }

    public void run(boolean loop) {
        long nextRunTime = 0;
        while (true) {
            try {
                boolean process = false;
                // When processImmediately is false, the first check waits one full sleepTime.
                if (nextRunTime == 0 && !processImmediately) {
                    nextRunTime = System.currentTimeMillis() + sleepTime;
                }
                long now = System.currentTimeMillis();
                if (now >= nextRunTime || nextRunTime <= 0)
                    process = true;

                if (stopped)
                    return;

                if (process) {
                    boolean processed = false;
                    try {
                        processed = cme.checkFileSystem();
                    } finally {
                        // Set in finally so that a failing check still waits the full interval
                        // before it is retried.
                        nextRunTime = System.currentTimeMillis() + sleepTime;
                    }
                    if (stopped)
                        return;
                    // Ends the thread only when a check actually did work and the engine asks to
                    // quit after processing.
                    if (processed && cme.getQuitAfterProcess())
                        return;
                }
            } catch (BaseException t) {
                cme.log(t, "error");
                GUIEngine.showFriendlyErrorDialog(t,
                        "the ES File Sync Thread");
                String s = t.getMessage();
                if (s != null) {
                    s = s.toLowerCase();
                    // A message containing both "demo" and "expired" ends the whole JVM, not just
                    // this thread.
                    if ((s.indexOf("demo") >= 0) && (s.indexOf("expired") >= 0))
                        System.exit(0);
                }
            } catch (ThreadDeath tdd) {
                cme.log(tdd, "error");
                break;
            } catch (Throwable t) {
                cme.log(t, "error");
                GUIEngine
                        .showFriendlyErrorDialog(t, "the ES File Sync Thread");
            } finally {
                // With loop false, exactly one pass runs and there is no sleep.
                if (!loop)
                    return;
            }

            try {
                // Checks are spaced by at least max(sleepTime, about 1 s). With sleepTime 5000,
                // a check runs roughly every 5 to 6 s.
                Thread.sleep(1000);
            } catch (ThreadDeath tdd) {
                cme.log(tdd, "error");
                return;
            } catch (Throwable t) {
            }
        }
    }

}
