/*
 * Swing worker whose construct step shows a fixed notice that no files have been processed since
 * startup, in a 600 by 500 "Last Files Processed" dialog, then returns null.
 */
package com.brivolor.storage;

import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.SwingWorker;

class NoFilesProcessedWorker extends SwingWorker {
    private final Thread outer;

    NoFilesProcessedWorker(Thread outer) {
        super();
        this.outer = outer;
    }

    public Object construct() {
        GUIEngine.showMessageDialog("No files have been processed since last startup.", "Last Files Processed", null,
                600, 500, true);
        return null;
    }
}
