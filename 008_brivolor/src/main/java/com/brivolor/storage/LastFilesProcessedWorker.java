/*
 * Swing worker whose construct step shows the message given to the constructor in a 600 by 500
 * "Last Files Processed" dialog, then returns null.
 */
package com.brivolor.storage;

import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.SwingWorker;

class LastFilesProcessedWorker extends SwingWorker {
    private final String msg;
    private final Thread outer;

    LastFilesProcessedWorker(Thread outer, String msg) {
        super();
        this.outer = outer;
        this.msg = msg;
    }

    public Object construct() {
        GUIEngine.showMessageDialog(this.msg, "Last Files Processed", null, 600, 500, true);
        return null;
    }
}
