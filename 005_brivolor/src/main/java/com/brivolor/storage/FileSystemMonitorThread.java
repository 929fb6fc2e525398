/*
 * Repeatedly asks a FileSystemMonitorEngine to check the file system, pausing between rounds, and
 * reports each failure without ending the loop. run() hands the loop to a SwingWorker when a
 * display is available and otherwise runs it on this thread; run(boolean) holds the loop itself.
 */
package com.brivolor.storage;

import com.brivolor.exception.BaseException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SwingWorker;

public class FileSystemMonitorThread extends Thread {

    FileSystemMonitorEngine cme = null;
    long sleepTime = 100;

    public FileSystemMonitorThread(FileSystemMonitorEngine ce, long sleepTime) {
        this.cme = ce;
        // Values under 100 are raised to 100, so 0 or -5 both become 100, and the loop never polls
        // with a pause shorter than that many milliseconds.
        if (sleepTime < 100) {
            sleepTime = 100;
        }

        this.sleepTime = sleepTime;
    }

    public void run() {
        // With a display, the loop runs inside the worker's construct(), so this run() returns as
        // soon as worker.start() does.
        if (! GUIUtility.isHeadless()) {
            final FileSystemMonitorThread me = this;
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

    public void run(boolean loop) {
        while (true) {
            try {
                boolean processed = this.cme.checkFileSystem();
                // The loop ends only after a round that reported work done while the engine is set
                // to quit after processing; a round with nothing processed keeps polling.
                if (processed && this.cme.getQuitAfterProcess()) {
                    break;
                }
                if (!loop) {
                    break;
                }
            } catch (BaseException t) {
                this.cme.log(t, "error");
                GUIEngine.showFriendlyErrorDialog(t,
                        "the ES File System Monitor Thread");
                String s = t.getMessage();
                if (s != null) {
                    s = s.toLowerCase();
                    // A message containing both words, in any case, ends the whole JVM with status
                    // 0 instead of retrying.
                    if (s.indexOf("demo") >= 0 && s.indexOf("expired") >= 0) {
                        System.exit(0);
                    }
                }
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                this.cme.log(t, "error");
                GUIEngine.showFriendlyErrorDialog(t,
                        "the ES File System Monitor Thread");
            } finally {
                // For run(false), this ends the loop after one round even when that round threw.
                if (!loop) {
                    break;
                }
            }
            
            try {
                Thread.sleep(this.sleepTime);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (InterruptedException ie) {
                // An interrupt during the pause ends the loop; any other error from sleeping is
                // ignored, and polling resumes.
                break;
            } catch (Throwable t) {
            }
        }
    }
}
