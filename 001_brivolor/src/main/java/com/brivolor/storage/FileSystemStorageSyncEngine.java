package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sync engine that is also the listener for its system tray menu. Notices go to the tray and, in
 * service mode or when there is no icon, to XML "_monitor.estmp" files in the working directory.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {

   // ------------------------------------------------------------------------
   // Instance Variables
   // ------------------------------------------------------------------------

   boolean owner;

   // Sync worker thread
   FileSystemStorageSyncThread cmt;

   // engine is paused?
   private boolean paused;

   // System tray icon id
   private int systemTrayIcon;

   // engine is running?
   private boolean running;

   // Encrypted encryption password
   private String ep;

   // Key used to encrypt the encryption password
   private static final String eps = "ENCRYPTION_KEY_PLACEHOLDER";

   private HashMap localids;

   private HashMap localmd5s;

   private SyncItem[] lastSyncItems = null;

   private String lastlocalidslocation;

   /**
    * Lock held while lastFilesSynced is copied for the monitor file.
    */
   private Object criticalSection = new Object();

   /**
    * Shown by "show last files processed" and copied by notifyFilesSynced(). It must hold only
    * Strings.
    */
   private ArrayList lastFilesSynced = new ArrayList();

   private Thread updateCheckThread;

   private boolean stopped = false;

   private long lastSystemMessageSend = 0;

   private ArrayList localDebugLog = new ArrayList();

   public FileSystemStorageSyncEngine() {

      super();

   } // end FileSystemStorageSyncEngine constructor

   public FileSystemStorageSyncEngine(String engineName)
         throws InitializeException {

      super(engineName);

   } // end FileSystemStorageSyncEngine constructor

   public FileSystemStorageSyncEngine(String engineName, String initString)
         throws InitializeException {

      super(engineName, initString);

   } // end FileSystemStorageSyncEngine constructor

   public FileSystemStorageSyncEngine(String engineName,
         DistributedEngineInitializer cei) throws InitializeException {

      super(engineName, cei);

   } // end FileSystemStorageSyncEngine constructor

   protected EngineInitializer getDefaultEngineInitializer(String engineName)
         throws InitializeException {

      FileSystemStorageSyncEngineInitializer nei =
            new FileSystemStorageSyncEngineInitializer(engineName);

      // The GUI class name is cleared, so the default initializer names no GUI class.
      nei.setGUIClassName(null);

      return nei;

   } // end getDefaultEngineInitializer()

   public void mouseReleased(MouseEvent e) {

   } // end mouseReleased()

   public void mouseClicked(MouseEvent e) {
   } // end mouseClicked()

   public void mouseEntered(MouseEvent e) {
   } // end mouseEntered()

   public void mouseExited(MouseEvent e) {
   } // end mouseExited()

   public void mousePressed(MouseEvent e) {
   } // end mousePressed()

   /**
    * Commands are matched without regard to case.
    */
   public void actionPerformed(ActionEvent e) {

      String command = e.getActionCommand();

      final FileSystemStorageSyncEngine me = this;

      if (command.equalsIgnoreCase("settings")) {

         try {

            me.showPropertiesDialog();

         } catch (Throwable t) {

            log(t, "error", (RemoteStorageEngine) null);

         }

      } else if (command.equalsIgnoreCase("show last files processed")) {

         String msg = null;

         StringBuffer sb = new StringBuffer(
               "Details for the last items processed:\n\n");

         if (lastFilesSynced != null) {

            for (int i = 0; i < lastFilesSynced.size(); i++) {

               if (i > 0)
                  sb.append("\n");

               sb.append(lastFilesSynced.get(i).toString());

            } // end for

            msg = sb.toString();

            GUIEngine.showMessageDialog(msg, "Last Files Processed", null,
                  600, 500, false);

         } else {

            msg = sb.toString();

            GUIEngine.showMessageDialog(
                  "No files have been processed since last startup.",
                  "Last Files Processed", null, 600, 500, false);

         }

      } else if (command.equalsIgnoreCase("show debug messages")) {

         if (localDebugLog != null) {

            String msg = null;

            StringBuffer sb = new StringBuffer("Latest debug messages:\n\n");

            if (localDebugLog != null) {

               for (int i = 0; i < localDebugLog.size(); i++) {

                  if (i > 0)
                     sb.append("\n\n");

                  sb.append(localDebugLog.get(i).toString());

               } // end for

               msg = sb.toString();

               GUIEngine.showMessageDialog(msg, "Debug Messages", null, 600,
                     500, false);

            } else {

               msg = sb.toString();

               GUIEngine.showMessageDialog(
                     "No files have been processed since last startup.",
                     "Last Files Processed", null, 600, 500, false);

            } // end if

         } else {

            GUIEngine.showMessageDialog(
                  "Debug mode is disabled.  Make sure 'debugMode' is set to 'true' to display debug messages.",
                  "Debug Mode Disabled", null, 600, 500, false);

         } // end if

      } else {

         // Everything except settings and the two message dialogs runs on a daemon thread. This
         // keeps long work off the calling thread, and the thread won't hold the JVM open.
         Thread td = new Thread() {

            public void run() {

               try {

                  if (command == null)
                     return;

                  if (command.equalsIgnoreCase("shutdown")) {

                     try {

                        // Pausing first and flipping the menu item to "Resume" means a later click
                        // resumes instead of repeating the shutdown.
                        me.setPaused(true);

                        Object source = e.getSource();

                        if (source instanceof MenuItem) {

                           MenuItem mi = (MenuItem) source;

                           mi.setActionCommand("resume");

                           mi.setLabel("Resume");

                        }

                        me.shutDown();

                        return;

                     } catch (DataResourceException des) {

                        log(des, "error", (RemoteStorageEngine) null);

                        return;

                     } // end try

                  } else if (command.equalsIgnoreCase("sync now")) {

                     // The command is dropped with no message while isRunning() reports true.
                     if (me.isRunning()) {

                        return;

                     } // end if

                     try {

                        me.checkFileSystem();

                        return;

                     } catch (DataResourceException des) {

                        log(des, "error", (RemoteStorageEngine) null);

                        return;

                     } // end try

                  } else if (command.equalsIgnoreCase("refresh local file location")) {

                     if (me.isRunning()) {

                        return;

                     } // end if

                     FileSystemStorageSyncSourceItem[] fs = me.getSyncItems();

                     FileSystemStorageSyncSourceItem item = null;

                     if (fs != null) {

                        for (int i = 0; i < fs.length; i++) {

                           String s = fs[i].toString();

                           Object source = e.getSource();

                           MenuItem mi = (MenuItem) source;

                           // The sync item is found by comparing its toString() with the label of
                           // the menu item that was clicked. The first match wins. If nothing
                           // matches, nothing happens.
                           if (s.equals(mi.getLabel())) {

                              item = fs[i];

                              break;

                           } // end if

                        } // end for

                     } // end if

                     if (item != null) {

                        try {

                           me.refreshLocalFileLocations(item);

                           return;

                        } catch (DataResourceException des) {

                           log(des, "error", (RemoteStorageEngine) null);

                           return;

                        } // end try

                     } // end if

                     return;

                  } else if (command.equalsIgnoreCase("force refresh")) {

                     if (me.isRunning()) {

                        return;

                     } // end if

                     FileSystemStorageSyncSourceItem[] fs = me.getSyncItems();

                     FileSystemStorageSyncSourceItem item = null;

                     if (fs != null) {

                        for (int i = 0; i < fs.length; i++) {

                           String s = fs[i].toString();

                           Object source = e.getSource();

                           MenuItem mi = (MenuItem) source;

                           if (s.equals(mi.getLabel())) {

                              item = fs[i];

                              break;

                           } // end if

                        } // end for

                     } // end if

                     if (item != null) {

                        try {

                           me.forceRefresh(item);

                           return;

                        } catch (DataResourceException des) {

                           log(des, "error", (RemoteStorageEngine) null);

                           return;

                        } // end try

                     } // end if

                     return;

                  } else if (command.equalsIgnoreCase("refresh local file locations")) {

                     if (me.isRunning()) {

                        return;

                     } // end if

                     try {

                        me.refreshLocalFileLocations();

                        return;

                     } catch (DataResourceException des) {

                        log(des, "error", (RemoteStorageEngine) null);

                        return;

                     } // end try

                  } else if (command.equalsIgnoreCase("about")) {

                     try {

                        me.showAboutDialog();

                     } catch (Exception e) {
                     } // end try

                  } else if (command.equalsIgnoreCase("set password")) {

                     try {

                        FileSystemStorageSyncSourceItem item =
                              new FileSystemStorageSyncSourceItem();

                        item.setEncryptionEnabled(true);

                        item.setPromptForEncryptionPassword(true);

                        String s = promptForEncryptionPassword(item);

                        if (s != null) {

                           // Only the encrypted form of the password is kept, encrypted with eps.
                           // If the prompt returns null, any stored password is cleared. A veto
                           // leaves ep unchanged.
                           ep =
                                 EncryptionUtility.encryptString(s, eps);

                        } else {

                           ep = null;

                        } // end if

                     } catch (DataResourceException des) {

                        log(des, "error");

                     } catch (VetoException ve) {
                     } // end try

                  } else if (command.equalsIgnoreCase("pause")) {

                     me.setPaused(true);

                     Object source = e.getSource();

                     if (source instanceof MenuItem) {

                        MenuItem mi = (MenuItem) source;

                        // The same menu item switches between "pause" and "resume", so each click
                        // does the opposite of the last one.
                        mi.setActionCommand("resume");

                        mi.setLabel("Resume");

                     }

                     return;

                  } else if (command.equalsIgnoreCase("resume")) {

                     me.setPaused(false);

                     Object source = e.getSource();

                     if (source instanceof MenuItem) {

                        MenuItem mi = (MenuItem) source;

                        mi.setActionCommand("pause");

                        mi.setLabel("Pause");

                     } // end if

                  } // end if

               } catch (ThreadDeath tdd) {

                  throw tdd;

               } catch (Throwable t) {

                  Engine.log(t);

               } // end try

            } // end run()

         };

         td.setDaemon(true);

         td.start();

      } // end if

   } // end actionPerformed()

   public boolean isRunning() {

      return running;

   } // end isRunning()

   public void setPaused(boolean value) {

      paused = value;

   } // end setPaused()

   protected void initializeCallback() throws InitializeException {

      // Create system tray icon
      systemTrayIcon = addToSystemTray();

      final FileSystemStorageSyncEngine me = this;

      // Start update thread
      if (updateCheckThread == null) {

         updateCheckThread = new Thread() {

            public void run() {

               long lastTime = 0L;

               long delay = 0L;

               try {

                  delay = me.getUpdateCheckFrequency();

               } catch (Exception e) {
               } // end try

               // The configured frequency is raised to at least one day. For example, one hour
               // becomes 86400000 ms. If the frequency can't be read, delay stays 0 and is raised
               // the same way.
               long min = 86400000L; // Check at most once a day

               if (delay < min)
                  delay = min;

               while (true) {

                  long now = System.currentTimeMillis();

                  // lastTime starts at 0, so the first check runs right away. Later checks can
                  // start up to a minute late because the loop only wakes once a minute.
                  if (now >= lastTime + delay) {

                     try {

                        // lastTime is set before the check runs, so a failed check waits a full
                        // delay before it is tried again.
                        lastTime = now;

                        me.checkForNewVersion();

                     } catch (Exception ex) {

                        log(ex, "error", (RemoteStorageEngine) null);

                     } // end try

                  } // end if

                  try {

                     Thread.sleep(60000); // Sleep for one minute

                  } catch (InterruptedException ie) {

                     // An interrupt ends the update thread. Nothing else stops it.
                     return;

                  } // end try

               } // end while

            } // end run()

         }; // end new Thread()

         updateCheckThread.setDaemon(true);

         updateCheckThread.start();

      } // end if

   } // end initializeCallback()

   protected void reinitializePropertiesCallback(EngineInitializer oldInitializer)
         throws DataResourceException {

      long st = getSleepTime();

      // The new sleep time is applied to a running worker at once. With no worker it is only read.
      if (cmt != null) {

         cmt.setSleepTime(st);

      } // end if

   } // end reinitializePropertiesCallback()

   protected void shutDownCallback() throws DataResourceException {

      // The flag and the worker are stopped before the tray is cleared. Tray errors are ignored so
      // super.shutDownCallback() always runs.
      stopped = true;

      if (cmt != null) {

         cmt.setStopped();

      } // end if

      try {

         clearSystemTray();

      } catch (ThreadDeath tdd) {

         throw tdd;

      } catch (Throwable t) {
      } // end try

      super.shutDownCallback();

   } // end shutDownCallback()

   public final void updateSystemTray(String caption, String text, boolean record) {

      // A positive id means a tray icon exists. Without one, the message is written to a monitor
      // file only when record is true.
      if (systemTrayIcon > 0) {

         updateSystemTray(systemTrayIcon, caption, text, record);

      } else if (record) {

         try {

            notifyMonitor(caption, text);

         } catch (ThreadDeath tdd) {

            throw tdd;

         } catch (Throwable t) {
         } // end try

      } // end if

   } // end updateSystemTray()

   /**
    * Writes the list of recently synced files as one monitor file and prunes older ones first.
    */
   private void notifyFilesSynced() throws DataResourceException {

      // Sync lists are written out only in service mode. Otherwise nothing is recorded.
      if (getServiceMode() == false)
         return;

      FileSystemStorageSyncMonitorItem fm = new FileSystemStorageSyncMonitorItem();

      String[] fsz = null;

      synchronized (criticalSection) {

         // The list is copied while holding criticalSection so it can't change mid-copy. Every
         // element must be a String, or toArray throws ArrayStoreException.
         fsz = (String[]) lastFilesSynced.toArray(new String[0]);

      } // end synchronized

      fm.setFilesSynced(fsz);

      String xml = XMLUtility.encode(fm);

      File file = null;

      // Each notification goes to its own file with a GUID in its name, so two writers never
      // overwrite each other's message.
      String wd = getWorkingDirectory() + java.io.File.separator
            + GUIDUtility.generateGUIDString() + "_monitor.estmp";

      file = new File(wd);

      int limit = 20;

      int threshhold = 10;

      try {

         // Only this notifier creates a missing working directory. The other two expect it to
         // exist already.
         if (!new File(getWorkingDirectory()).exists()) {

            FileUtility.createDirectory(getWorkingDirectory());

         } // end if

         File[] fs = FileUtility.getFiles(getWorkingDirectory(),
               (byte) 1);

         // Remove old monitor files once too many have piled up
         if (fs != null && fs.length > limit) {

            // Number of monitor files to delete. For example, with 25 entries, a limit of 20 and a
            // threshold of 10, it deletes 15, which leaves about 10 once it has run. fs.length
            // counts every entry returned, not only monitor files, so other files in the directory
            // add to both the trigger and the count.
            int countleft = fs.length - limit + threshhold;

            for (int i = 0; i < fs.length; i++) {

               try {

                  String n = fs[i].getName();

                  if (n.endsWith("_monitor.estmp")) {

                     try {

                        fs[i].delete();

                     } catch (Exception ex) {

                        try {

                           fs[i].deleteOnExit();

                        } catch (Exception exx) {
                        } // end try

                     } // end try

                     // The count drops for every monitor file matched, even if File.delete() just
                     // returns false. deleteOnExit() runs only when delete() throws.
                     if (--countleft <= 0)
                        break;

                  } // end if

               } catch (Exception ex) {
               } // end try

            } // end for

         } // end if

         // The new file is written only after the old ones are pruned, so it is never among the
         // deleted files and is never counted.
         FileUtility.write(file, xml.getBytes("UTF-8"));

      } catch (IOException ioe) {

         throw new DataResourceException(ioe.getMessage(), ioe);

      } // end try

   } // end notifyFilesSynced()

   /**
    * Writes a caption and text as one monitor file. It prunes old monitor files the same way
    * notifyFilesSynced() does.
    */
   private void notifyMonitor(String caption, String text)
         throws DataResourceException {

      FileSystemStorageSyncMonitorItem fm = new FileSystemStorageSyncMonitorItem();

      fm.setCaption(caption);

      fm.setText(text);

      String xml = XMLUtility.encode(fm);

      File file = null;

      String wd = getWorkingDirectory() + java.io.File.separator
            + GUIDUtility.generateGUIDString() + "_monitor.estmp";

      file = new File(wd);

      int limit = 20;

      int threshhold = 10;

      try {

         File[] fs = FileUtility.getFiles(getWorkingDirectory(),
               (byte) 1);

         // Remove old monitor files once too many have piled up
         if (fs != null && fs.length > limit) {

            int countleft = fs.length - limit + threshhold;

            for (int i = 0; i < fs.length; i++) {

               try {

                  String n = fs[i].getName();

                  if (n.endsWith("_monitor.estmp")) {

                     try {

                        fs[i].delete();

                     } catch (Exception ex) {

                        try {

                           fs[i].deleteOnExit();

                        } catch (Exception exx) {
                        } // end try

                     } // end try

                     if (--countleft <= 0)
                        break;

                  } // end if

               } catch (Exception ex) {
               } // end try

            } // end for

         } // end if

         FileUtility.write(file, xml.getBytes("UTF-8"));

      } catch (IOException ioe) {

         throw new DataResourceException(ioe.getMessage(), ioe);

      } // end try

   } // end notifyMonitor()

   /**
    * Writes a tooltip-only monitor file. The caption is left unset.
    */
   private void notifyMonitorTooltip(String tooltip)
         throws DataResourceException {

      FileSystemStorageSyncMonitorItem fm = new FileSystemStorageSyncMonitorItem();

      fm.setText(tooltip);

      String xml = XMLUtility.encode(fm);

      File file = null;

      String wd = getWorkingDirectory() + java.io.File.separator
            + GUIDUtility.generateGUIDString() + "_monitor.estmp";

      file = new File(wd);

      int limit = 20;

      int threshhold = 10;

      try {

         File[] fs = FileUtility.getFiles(getWorkingDirectory(),
               (byte) 1);

         // Remove old monitor files once too many have piled up
         if (fs != null && fs.length > limit) {

            int countleft = fs.length - limit + threshhold;

            for (int i = 0; i < fs.length; i++) {

               try {

                  String n = fs[i].getName();

                  if (n.endsWith("_monitor.estmp")) {

                     try {

                        fs[i].delete();

                     } catch (Exception ex) {

                        try {

                           fs[i].deleteOnExit();

                        } catch (Exception exx) {
                        } // end try

                     } // end try

                     if (--countleft <= 0)
                        break;

                  } // end if

               } catch (Exception ex) {
               } // end try

            } // end for

         } // end if

         FileUtility.write(file, xml.getBytes("UTF-8"));

      } catch (IOException ioe) {

         throw new DataResourceException(ioe.getMessage(), ioe);

      } // end try

   } // end notifyMonitorTooltip()

   public final void updateSystemTrayToolTip(String text) {

      updateSystemTrayToolTip(text, false);

   } // end updateSystemTrayToolTip()

   public final void updateSystemTrayToolTip(String text, boolean suppress) {

      if (suppress == false) {

         debug(this, text);

      } // end if

      // suppress skips both the debug log and the monitor file. The tray tooltip is still updated.
      if (getServiceMode() && suppress == false) {

         try {

            notifyMonitorTooltip(text);

         } catch (ThreadDeath tdd) {

            throw tdd;

         } catch (Throwable t) {
         } // end try

      } // end if

      if (systemTrayIcon > 0) {

         try {

            SystemTrayUtility.setToolTip(systemTrayIcon, text);

         } catch (ThreadDeath tdd) {

            throw tdd;

         } catch (Throwable t) {
         } // end try

      } // end if

   } // end updateSystemTrayToolTip()

   public final String getSystemTrayToolTip() {

      // Returns null when there is no tray icon or the lookup fails.
      if (systemTrayIcon > 0) {

         try {

            return SystemTrayUtility.getToolTip(systemTrayIcon);

         } catch (ThreadDeath tdd) {

            throw tdd;

         } catch (Throwable t) {

            return null;

         } // end try

      } // end if

      return null;

   } // end getSystemTrayToolTip()

   public final void updateSystemTray(int trayId, String caption, String text,
         boolean record) {

      // Writing to the monitor file is best effort. Its failures never stop the tray message.
      if (record) {

         try {

            notifyMonitor(caption, text);

         } catch (ThreadDeath tdd) {

            throw tdd;

         } catch (Throwable t) {
         } // end try

      } // end if

      try {

         // The balloon message appears only when the tray icon is enabled in the settings.
         if (getShowSystemTrayIcon()) {

            SystemTrayUtility.setMessage(trayId, caption, text, 1);

         } // end if

      } catch (ThreadDeath tdd) {

         throw tdd;

      } catch (Throwable t) {
      } // end try

   } // end updateSystemTray()

   public boolean isPaused() {

      return paused;

   } // end isPaused()

} // end FileSystemStorageSyncEngine class
