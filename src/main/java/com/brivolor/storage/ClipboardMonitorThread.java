package com.brivolor.storage;

import com.brivolor.gui.swing.GUIEngine;

/**
 * Polls the clipboard for its engine: every SLEEP_TIME milliseconds it has the engine check the
 * clipboard and print new content. A failed check is logged and shown, and polling goes on.
 */
public class ClipboardMonitorThread extends Thread {

   /**
    * The pause in milliseconds between checks.
    */
   static final long SLEEP_TIME = 500;

   ClipboardMonitorEngine engine = null;

   public ClipboardMonitorThread(ClipboardMonitorEngine engine) {
      this.engine = engine;
   }

   /**
    * Checks the clipboard until the thread is stopped.
    */
   public void run() {
      while (true) {
         try {
            engine.checkClipboard();
         } catch (ThreadDeath td) {
            throw td;
         } catch (Throwable t) {
            engine.log(t, "error");
            GUIEngine.showFriendlyErrorDialog(t, "the ES Clipboard Monitor Engine");
         }
         try {
            Thread.sleep(SLEEP_TIME);
         } catch (InterruptedException ie) {
            return;
         }
      }
   }

}
