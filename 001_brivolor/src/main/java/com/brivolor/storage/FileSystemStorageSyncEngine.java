package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.OperatorType;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.gui.swing.WindowlessWindow;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.Log;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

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
   private volatile boolean paused;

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

    private final static  int addToSystemTrayStatic(final FileSystemStorageSyncEngine engine) {
        try {
            if(SystemTray.isSupported()) {
                final Image img;
                
                final PopupMenu pm = new PopupMenu();
                
                MenuItem settings = new MenuItem();
                settings.setActionCommand("settings");
                settings.addActionListener(engine);
                settings.setLabel("Settings");
                pm.add(settings);

                MenuItem stop = null;
                stop = new MenuItem();
                stop.setActionCommand("sync now");
                stop.addActionListener(engine);
                stop.setLabel("Sync Now");
                pm.add(stop);
                
                PopupMenu pop = new PopupMenu();
                pop.setActionCommand("refresh local file locations");
                pop.addActionListener(engine);
                pop.setLabel("Refresh Local File Locations");
                pm.add(pop);
                
                FileSystemStorageSyncSourceItem[] fs = engine.getSyncItems();
                if(fs!=null) {
                    for(int i=0;i<fs.length;i++) {
                        MenuItem sub = new MenuItem();
                        sub.setActionCommand("refresh local file location");
                        sub.addActionListener(engine);                    
                        sub.setLabel(fs[i].toString());
                        pop.add(sub);
                    }
                }
                
                PopupMenu pop2 = new PopupMenu();
                pop2.setActionCommand("force refresh");
                pop2.addActionListener(engine);
                pop2.setLabel("Force Refresh");
                pm.add(pop2);
                
                fs = engine.getSyncItems();
                if(fs!=null) {
                    for(int i=0;i<fs.length;i++) {
                        MenuItem sub = new MenuItem();
                        sub.setActionCommand("force refresh");
                        sub.addActionListener(engine);                    
                        sub.setLabel(fs[i].toString());
                        pop2.add(sub);
                    }
                }
                
                stop = new MenuItem();
                stop.setActionCommand("set password");
                stop.addActionListener(engine);
                stop.setLabel("Set Encryption Session Password");
                pm.add(stop);  
                                
                stop = new MenuItem();
                stop.setActionCommand("show last files processed");
                stop.addActionListener(engine);
                stop.setLabel("Show Last Processed");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("show debug messages");
                stop.addActionListener(engine);
                stop.setLabel("Show Debug Messages");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("pause");
                stop.addActionListener(engine);
                stop.setLabel("Pause");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("about");
                stop.addActionListener(engine);
                stop.setLabel("About");
                pm.add(stop);
                
                stop = new MenuItem();
                stop.setActionCommand("shutdown");
                stop.addActionListener(engine);
                stop.setLabel("Shutdown");
                pm.add(stop);
                
                final ResourceReader rr = 
                    new ResourceReader("/images/storage.png");
                final byte[] bs = rr.getBytes();
                if(bs==null) return -1;                
                img = decodeAsBuffered(bs);                
                
                int trayId = SystemTrayUtility.addToSystemTray(img, "ES File Sync", pm, engine);
                SystemTrayUtility.setToolTip(trayId, "ES File Sync");
                
                return trayId;
            }
        }
        catch(Throwable t) {
            Engine.log(t);
        }
        return -1;
    }
    
    private final static BufferedImage decodeAsBuffered(final byte[] bs) 
        throws ImageException 
    {
        try {
            final InputStream is = ArrayUtility.byteArrayToInputStream(bs);
            return ImageIO.read(is);
        }
        catch(Exception e) {
            throw new ImageException(e.getMessage(), e);
        }
    }
    
    public final int addToSystemTray() {
        if(this.getShowSystemTrayIcon()) {
            return addToSystemTrayStatic(this);        
        }
        else {
            return -1;
        }
    }
    
    public final void clearSystemTray() {
        systemTrayIcon = 0;
        if(this.getShowSystemTrayIcon()) {
            clearSystemTrayStatic();
        }
    }
    
    private final static void clearSystemTrayStatic() {
        try {
            SystemTrayUtility.clear();
        }
        catch(ThreadDeath tdd) {
            throw tdd;
        }        
        catch(Throwable e) {}        
    }
    
    public void showPropertiesDialog() throws DataResourceException {
        final FileSystemStorageSyncEngineInitializer ii = 
            (FileSystemStorageSyncEngineInitializer)this.getProperties();
        new FileSystemStorageSyncEnginePanel();
        final EngineInitializer res = FileSystemStorageSyncEnginePanel.showDialog(null, ii);
        this.setProperties(res);
        this.saveProperties();
    }
    
    public void showAboutDialog() {
        final Object[] options = {"OK"};
        final JLabel ip = new JLabel("ES File Sync version " + getVersion() + ".");
        final JOptionPane jpz = new JOptionPane(ip);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        jpz.setOptionType(JOptionPane.YES_NO_OPTION);
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);
        final JDialog jd = jpz.createDialog(null, "ES File Sync About");
        GUIUtility.setAlwaysOnTop(jd, true);
        jd.setVisible(true);
    }
    
    public void setSyncItems(final FileSystemStorageSyncSourceItem[] values) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSyncItems(values);
    }
    
    public FileSystemStorageSyncSourceItem[] getSyncItems() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSyncItems();
    }
    
    public boolean getResolveTimeDifference() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getResolveTimeDifference();
    }
    
    public void setResolveTimeDifference(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setResolveTimeDifference(value);
    }
    
    public void setOpenFileCopyAppPath(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setOpenFileCopyAppPath(value);
    }
    
    public String getOpenFileCopyAppPath() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getOpenFileCopyAppPath();
    }
    
    public boolean getServiceMode() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getServiceMode();
    }
    
    public void setServiceMode(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setServiceMode(value);
    }
    
    public boolean getAutoFindFileCopyApp() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getAutoFindFileCopyApp();
    }
    
    public void setAutoFindFileCopyApp(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setAutoFindFileCopyApp(value);
    }
    
    public String getIgnoreListFile() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getIgnoreListFile();
    }
    
    public void setIgnoreListFile(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setIgnoreListFile(value);
    }
    
    public boolean getDebugMode() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getDebugMode();
    }
    
    public void setDebugMode(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setDebugMode(value);
    }
    
    public void setSleepTime(final long value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSleepTime(value);
    }
    
    public long getSleepTime() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSleepTime();
    }
    
    public void setProcessOnStartup(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setProcessOnStartup(value);
    }
    
    public boolean getProcessOnStartup() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getProcessOnStartup();
    }
    
    public void setCheckForUpdates(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setCheckForUpdates(value);
    }
    
    public boolean getCheckForUpdates() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getCheckForUpdates();
    }
    
    public void setRemoteVersionFileURL(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setRemoteVersionFileURL(value);
    }
    
    public String getRemoteVersionFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getRemoteVersionFileURL();
    }
    
    public void setRemoteInstallerFileURL(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setRemoteInstallerFileURL(value);
    }
    
    public String getRemoteInstallerFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getRemoteInstallerFileURL();
    }
    
    public void setLastUpdateCheck(final long value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setLastUpdateCheck(value);
    }
    
    public long getLastUpdateCheck() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getLastUpdateCheck();
    }
    
    public void setQuitAfterProcess(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setQuitAfterProcess(value);
    }
    
    public boolean getQuitAfterProcess() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getQuitAfterProcess();
    }
    
    public void setShowSystemTrayIcon(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setShowSystemTrayIcon(value);
    }
    
    public boolean getShowSystemTrayIcon() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getShowSystemTrayIcon();
    }
    
    public void setUpdateCheckFrequency(final long value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setUpdateCheckFrequency(value);
    }
    
    public long getUpdateCheckFrequency() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getUpdateCheckFrequency();
    }
    
    public boolean getSyncFileIds() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getSyncFileIds();
    }
    
    public void setSyncFileIds(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setSyncFileIds(value);
    }
    
    public boolean getUseRecursionDetection() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getUseRecursionDetection();
    }
    
    public void setUseRecursionDetection(final boolean value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setUseRecursionDetection(value);
    }
    
    public String getFileSystemWatcherLogDirectory() {
        return ((FileSystemStorageSyncEngineInitializer)this.getProperties()).getFileSystemWatcherLogDirectory();
    }
    
    public void setFileSystemWatcherLogDirectory(final String value) {
        ((FileSystemStorageSyncEngineInitializer)this.getProperties()).setFileSystemWatcherLogDirectory(value);
    }
    
    public void startFileSystemStorageSync(final boolean synchronous) 
        throws DataResourceException 
    {
        startFileSystemStorageSync(synchronous, true);
    }
    
    public void startFileSystemStorageSync(final boolean synchronous, final boolean loop) 
        throws DataResourceException 
    {
        boolean startImmediately = true;
        // When looping, the first run waits unless processing on startup is enabled
        if(loop && !this.getProcessOnStartup()) {
            startImmediately = false;
        }
        cmt = new FileSystemStorageSyncThread(this, this.getSleepTime(), startImmediately);
        if(synchronous) {
            cmt.run(loop);
        }
        else {
            cmt.start();
        }
    }
    
    /**
     * Returns the configured open file copy application path or, on Windows and when
     * auto find is enabled, looks for it in the working directory, its parent and the
     * current directory and saves the path that is found.
     */
    private String detectOpenFileCopyAppPath() throws DataResourceException {
        String op = this.getOpenFileCopyAppPath();
        if(op==null || op.length()<=0) {
            op = null;
            if(this.getAutoFindFileCopyApp()) {
                try {
                    final String os = System.getProperty("os.name");
                    if(os!=null && os.toLowerCase().indexOf("windows ")>=0) {
                        final String wd = this.getWorkingDirectory();
                        if(wd!=null) {
                            final File f1 = new File(wd + File.separator + "es_hobocopy32.exe");
                            final File f2 = new File(wd + File.separator + "es_hobocopy.exe");
                            if(f1.exists() || f2.exists()) {
                                if(f1.exists()) {
                                    op = f1.getCanonicalPath();
                                }
                                else if(f2.exists()) {
                                    op = f2.getCanonicalPath();
                                }
                                if(op!=null) {
                                    this.setOpenFileCopyAppPath(op);
                                    this.saveProperties();
                                }
                            }
                        }
                        if(op==null && wd!=null) {
                            final File p = new File(wd).getParentFile();
                            if(p!=null) {
                                final File f1 = new File(p.getCanonicalPath() + File.separator + "es_hobocopy32.exe");
                                final File f2 = new File(p.getCanonicalPath() + File.separator + "es_hobocopy.exe");
                                if(f1.exists() || f2.exists()) {
                                    if(f1.exists()) {
                                        op = f1.getCanonicalPath();
                                    }
                                    else if(f2.exists()) {
                                        op = f2.getCanonicalPath();
                                    }
                                    if(op!=null) {
                                        this.setOpenFileCopyAppPath(op);
                                        this.saveProperties();
                                    }
                                }
                            }
                        }
                        if(op==null) {
                            final File f1 = new File("es_hobocopy32.exe");
                            final File f2 = new File("es_hobocopy.exe");
                            if(f1.exists() || f2.exists()) {
                                if(f1.exists()) {
                                    op = f1.getCanonicalPath();
                                }
                                else if(f2.exists()) {
                                    op = f2.getCanonicalPath();
                                }
                                if(op!=null) {
                                    this.setOpenFileCopyAppPath(op);
                                    this.saveProperties();
                                }
                            }
                        }
                    }
                }
                catch(IOException io) {
                    throw new DataResourceException(io.getMessage(), io);
                }
            }
        }
        return op;
    }
    
    /**
     * Polls the working directory every five seconds for "_monitor.estmp" files, shows
     * their contents in the system tray and deletes them. Only the newest 20 notices are kept.
     */
    public void monitor() throws DataResourceException {
        while(!stopped) {
            final String op = detectOpenFileCopyAppPath();
            FileUtility.setOpenFileCopyAppPath(op);
            final String wd = this.getWorkingDirectory();
            if(wd!=null) {
                final File file = new File(wd);
                if(file.exists() && file.isDirectory()) {
                    try {
                        File[] fs = FileUtility.getFiles(file, (byte)1);
                        // Only the notices are counted and pruned: the folder's other files stay.
                        for(int z=(fs==null ? 0 : fs.length)-1;z>=0;z--) {
                            if(!fs[z].getName().toLowerCase().endsWith("_monitor.estmp")) {
                                fs = (File[])ArrayUtility.removeFromArray(fs, z);
                            }
                        }
                        if(fs!=null) {
                            final int count = 20;
                            if(fs.length>count) {
                                for(int z=0;z<fs.length-count;z++) {
                                    try {
                                        if(fs[z]!=null) {
                                            try {
                                                fs[z].delete();
                                                fs[z] = null;
                                            }
                                            catch(ThreadDeath tdd) {
                                                throw tdd;
                                            }
                                            catch(Throwable e) {}
                                        }
                                    }
                                    catch(ThreadDeath tdd) {
                                        throw tdd;
                                    }
                                    catch(Throwable e) {}
                                }
                                fs = FileUtility.getFiles(file, (byte)1);
                            }
                            for(int x=0;x<fs.length;x++) {
                                if(stopped) {
                                    return;
                                }
                                if(fs[x].isFile() && fs[x].canRead()) {
                                    final String fn = fs[x].getName();
                                    if(fn!=null && fn.toLowerCase().endsWith("_monitor.estmp")) {
                                        try {
                                            final byte[] bs = FileUtility.read(fs[x]);
                                            if(bs!=null && bs.length>0) {
                                                try {
                                                    final FileSystemStorageSyncMonitorItem fm = 
                                                        (FileSystemStorageSyncMonitorItem)XMLUtility.decode(bs);
                                                    if(fm!=null) {
                                                        if(fm.getCaption()!=null) {
                                                            updateSystemTray(fm.getCaption(), fm.getText(), false);
                                                        }
                                                        else if(fm.getText()!=null) {
                                                            // Shown without a notice of its own, which a service's settings would write.
                                                            debug(this, fm.getText());
                                                            updateSystemTrayToolTip(fm.getText(), true);
                                                        }
                                                        else {
                                                            this.lastFilesSynced.clear();
                                                            final String[] sl = fm.getFilesSynced();
                                                            if(sl!=null) {
                                                                for(int z=0;z<sl.length;z++) {
                                                                    this.lastFilesSynced.add(sl[z]);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                catch(ThreadDeath tdd) {
                                                    throw tdd;
                                                }
                                                catch(Throwable t) {
                                                    try {
                                                        fs[x].delete();
                                                        fs[x] = null;
                                                    }
                                                    catch(ThreadDeath tdd) {
                                                        throw tdd;
                                                    }
                                                    catch(Throwable e) {}
                                                }
                                            }
                                        }
                                        finally {
                                            if(fs[x]!=null) {
                                                try {
                                                    fs[x].delete();
                                                    fs[x] = null;
                                                }
                                                catch(ThreadDeath tdd) {
                                                    throw tdd;
                                                }
                                                catch(Throwable e) {}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(IOException ioe) {
                        updateSystemTray("ES File Sync Monitor Error", ioe.getMessage(), false);
                    }
                }
            }
            try {
                Thread.sleep(5000L);
            }
            catch(InterruptedException ie) {
                return;
            }
            catch(ThreadDeath tdd) {
                throw tdd;
            }
            catch(Throwable t) {
                updateSystemTray("ES File Sync Monitor Error", t.getMessage(), false);
            }
        }
    }
    
    private boolean sizeCheck(final FileSystemStorageSyncSourceItem item, final File f) 
        throws DataResourceException 
    {
        final long limit = item.getFileSizeLimit();
        if(limit<=0L) {
            return true;
        }
        if(f.length()>limit) {
            return false;
        }
        return true;
    }

	// this method pushes a local file to remote storage if the local file is newer
	// than its remote counterpart, or, when local is always pushed, if the sizes
	// differ. files in the ignore list are not pushed.
	// returns true if the file was pushed.
	private boolean pushIfLocalNewer(HashMap ignoreList, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folderId, File f, String fileId, boolean localAlwaysPushed, String startTag, IntValue counter, boolean checkRemoteLastModified, long localCacheLastModified, long localCacheSize, String cachemd5)
			throws DataResourceException {

		// Availability is checked here and again before pushing, because hashing and remote calls
		// in between can take long enough for the engine to go offline.
		if (isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// check whether the file or its folder is ignored.
		if (this.ignoreFile(item, f)) {
			return false;
		} // end if
		if (this.ignoreFolder(item, f.getParent())) {
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		try {
			debug(this, "Checking for push of local file '" + f.getCanonicalPath() + "'...");
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		} // end try/catch

		// check the ignore list to see if the given file is in it.
		if (this.isInIgnoreList(ignoreList, f.getName(), fileId)) {
			return false;
		} // end if

		// get the remote file's date.
		TimestampValue tv = null;
		// Without a remote check the date comes from the local cache and is never null, so the
		// new-file branch below is reached only when the remote returns no date.
		if (checkRemoteLastModified) {
			tv = re.getRemoteFileLastModifiedDate(fileId);
		} else {
			tv = new TimestampValue(new Timestamp(localCacheLastModified));
		} // end if
		boolean push = false;
		HierarchyFolder fold = null;
		long localtime = f.lastModified();
		// A null remote date means there is no usable remote file, so the folder is resolved here
		// and a non-null fold later makes the push create a new file instead of overwriting
		// fileId.
		if (tv == null) {

			// get the folder.
			if (folderId == null) {
				String rf = item.getRemoteFolder();
				if (rf != null)
					rf = StringValue.expandString(rf, true, null, null);
				fold = re.getRemoteFolder(rf);
			} else {
				fold = re.getRemoteFolder(folderId);
			} // end if
			String md5 = null;
			// If the same bytes already exist remotely, nothing is uploaded. When they sit under a
			// different id, this file is ignored and the cache points at that id. The method
			// returns false even when the ids match.
			if (item.getSyncFileIds()) {
				md5 = getMD5Sum(f);
				// check to see if the byte hash already exists.
				String fileId2 = re.getRemoteFileIdByByteHash(md5);
				if (fileId2 != null && fileId2.length() > 0) {
					if (fileId2.equals(fileId) == false) {
						this.addToIgnoreList(ignoreList, f.getName(), fileId);
						// store the location in the id cache.
						this.putLocalFileId(f, fileId2, md5, item.getIdCacheFile(), true, item);
					} // end if
					return false;
				} // end if
			} // end if

			try {
				debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch
			push = true;
		} else {
			long remotetime = tv.getValue().getTime();
			// Equal times are not pushed, so a file whose time was synced after an earlier push is
			// left alone.
			if (remotetime >= localtime) {
				push = false;
				try {
					debug(this, "Not pushing local file '" + f.getCanonicalPath()
							+ "' because the remote time is newer than the local time...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} else {
				// check the md5.
				String md5 = null;
				// The hash is computed only when a cached sum exists. A matching sum means the
				// content is unchanged despite the newer time, so only the cache entry is
				// refreshed.
				if (cachemd5 != null) {
					md5 = getMD5Sum(f);
				} // end if
				if (cachemd5 != null && md5.equals(cachemd5)) {
					// the content is unchanged, so record the id and don't push it.
					this.putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
					return false;
				} // end if
				if (item.getSyncFileIds()) {
					if (md5 == null) {
						md5 = getMD5Sum(f);
					} // end if
					// check to see if the byte hash already exists.
					String fileId2 = re.getRemoteFileIdByByteHash(md5);
					if (fileId2 != null && fileId2.length() > 0) {
						if (fileId2.equals(fileId) == false) {
							this.addToIgnoreList(ignoreList, f.getName(), fileId);
							// store the location in the id cache.
							this.putLocalFileId(f, fileId2, md5, item.getIdCacheFile(), true, item);
						} // end if
						return false;
					} // end if
				} // end if
				push = true;

				try {
					debug(this, "Pushing local file '" + f.getCanonicalPath() + "' because it is newer than the remote file...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} // end if
		} // end if

		// if the push is false and the local is set to always push, then
		// check the size.
		if (push == false && localAlwaysPushed == true) {
			long remotesize = 0;
			if (checkRemoteLastModified) {
				remotesize = re.getRemoteFileSize(fileId);
			} else {
				remotesize = localCacheSize;
			} // end if
			long localsize = f.length();
			if (remotesize != localsize) {
				push = true;
				try {
					debug(this, "Pushing local file '" + f.getCanonicalPath() + "' because the size is different and local is always pushed...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} // end if
		} // end if

		// do one more check for availability.
		if (this.isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		// push it.
		if (push) {
			// Repeated here because a push chosen by the null-date or size branch has not yet
			// compared against the cached sum.
			String md5 = null;
			if (cachemd5 != null) {
				md5 = getMD5Sum(f);
			} // end if
			if (cachemd5 != null && md5.equals(cachemd5)) {
				// the content is unchanged, so record the id and don't push it.
				this.putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
				return false;
			} // end if

			// check to see if the size of the file is less than the max
			// single size allowed.
			boolean ok = sizeCheck(item, f);
			if (ok) {

				try {
					debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				try {

					// With a folder the file goes up as a new file and gets a new id, so the old
					// id is dropped from the cache first. Without one, the existing remote file is
					// overwritten in place under fileId.
					if (fold != null) {
						// remove the file id location in the id cache.
						this.removeLocalFileId(f, fileId, item);
						fileId = this.pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
					} else {
						String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
						this.updateSystemTrayToolTip(st);
						String n = f.getName();
						try {
							// compress files of 8k or more.
							boolean compression = false;
							// The threshold is inclusive: 8192 bytes is compressed, 8191 is not.
							if (f.length() >= 8192) {
								compression = true;
							} // end if
							try {
								re.streamSaveFile(fileId, n, f.getCanonicalPath(), compression);
							} catch (DataResourceException dl) {
								String dlm = dl.getMessage();
								// A rejection whose message mentions the ignore list, in any case,
								// is recorded and reported as not pushed instead of thrown.
								if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
									this.addToIgnoreList(ignoreList, f.getName(), fileId);
									return false;
								} // end if
								throw (dl);
							} // end try/catch
						} catch (DataResourceException ex) {

							// check to see if the remote file could not be obtained.
							String m = ex.getMessage();

							// if the remote file could not be obtained, push the local
							// file again as a new file into the folder; otherwise rethrow.

							boolean resave = false;
							// Only a message holding both phrases turns into a re-upload as a new
							// file. Any other failure is rethrown, so these checks depend on the
							// exact message text.
							if (m != null) {
								m = m.toLowerCase();
								if (m.indexOf("in order to save the bytes.") >= 0) {
									if (m.indexOf("could not obtain file") >= 0) {
										resave = true;
									} // end if
								} // end if
							} // end if
							if (resave == false) {
								throw (ex);
							} // end if

							// get the folder.
							if (fold == null) {
								if (folderId == null) {
									String rf = item.getRemoteFolder();
									if (rf != null)
										rf = StringValue.expandString(rf, true, null, null);
									fold = re.getRemoteFolder(rf);
								} else {
									fold = re.getRemoteFolder(folderId);
								} // end if
							} // end if
							if (fold == null)
								throw new DataResourceException("Could not obtain the remote folder with id '" + folderId + "'.");
							// remove the file id location in the id cache.
							this.removeLocalFileId(f, fileId, item);
							fileId = this.pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
						} // end try/catch
					} // end if

					// record the sync event and notify.
					this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
					notifyFilesSynced();

					// update the counter.
					counter.setValue(counter.getValue() + 1);
					// update the system tray tooltip to show the count.
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

					// update the last modified date.
					tv = re.getRemoteFileLastModifiedDate(fileId);
					if (tv != null) {
						if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
							f.setLastModified(tv.getValue().getTime());
						} else {
							re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
						} // end if
						// store the location in the id cache.
						this.putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
						return true;
					} else {
						// The cache is written here only when the file was saved in place under
						// its existing id.
						if (fold == null) {
							// store the location in the id cache.
							this.putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
						} // end if
					} // end if
					return true;
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} else {
				try {
					debug(this, "Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
			} // end if
		} // end if

		return false;

	} // end pushIfLocalNewer

	// this method removes a file id from the id cache (ids.essync).
	// when no cache file is set, it also removes it from the cache in the
	// working directory.
	private String removeLocalFileId(File f, String fileId, FileSystemStorageSyncSourceItem item) throws DataResourceException {

		String par = null;
		String cacheFile = item.getIdCacheFile();
		try {
			// With no cache file configured, the cache lives as ids.essync beside the file.
			if (cacheFile != null && cacheFile.length() > 0) {
				par = cacheFile;
			} else {
				par = f.getParent() + File.separator + "ids.essync";
			} // end if
		} catch (Exception ex) {
			throw new DataResourceException(ex.getMessage(), ex);
		} // end try/catch
		String remId = this.removeLocalFileId(f, fileId, par);
		// The working-directory cache is also cleaned only when the cache file is null, not when
		// it is an empty string. The id returned comes from the last removal made.
		if (cacheFile == null && par.equalsIgnoreCase(this.getWorkingDirectory() + File.separator + "ids.essync") == false) {
			// remove from the working directory cache also.
			par = this.getWorkingDirectory() + File.separator + "ids.essync";
			remId = this.removeLocalFileId(f, fileId, par);
		} // end if
		return remId;
	} // end removeLocalFileId(File,String,FileSystemStorageSyncSourceItem)

	/**
	 * This method removes a file id from the id cache (ids.essync).
	 */
	private String removeLocalFileId(File f, String fileId, String destFile) throws DataResourceException {
		boolean removed = false;
		try {
			String par = destFile;
			String lp = f.getCanonicalPath();
			// synchronize for thread safety.
			synchronized (this.criticalSection) {
				SyncItem[] cp = null;
				// Only one cache location is kept in memory. The file is re-read only when a
				// different location is requested, so repeated calls on the same cache reuse the
				// maps.
				if (par.equals(this.lastlocalidslocation) == false) {
					lastlocalidslocation = par;
					localids = new HashMap();
					localmd5s = new HashMap();
					if (FileUtility.exists(par)) {
						byte[] bs = FileUtility.read(par);
						cp = (SyncItem[]) XMLUtility.decode(bs);
						if (cp != null) {
							for (int x = 0; x < cp.length; x++) {
								// Keys are lower-cased, so lookups by path ignore case.
								String lc = cp[x].getFileName().toLowerCase();
								localids.put(lc, cp[x]);

								// also populate a map of the md5s.
								String oldmd5 = cp[x].getMD5Sum();
								// A sum maps to one item, or to a list when several existing files
								// with different names share it. An earlier item is replaced when
								// its file no longer exists or has the same name ignoring case.
								if (oldmd5 != null && oldmd5.length() > 0) {
									Object o1 = localmd5s.get(oldmd5);
									if (o1 == null) {
										localmd5s.put(oldmd5, cp[x]);
									} else if (o1 instanceof SyncItem) {
										SyncItem si = (SyncItem) o1;
										String fn = si.getFileName();
										String fnl = null;
										if (fn != null) {
											fnl = fn.toLowerCase();
										} // end if
										if (fn != null && fnl.equals(lc) == false) {
											// check to see if the file exists.
											if (new File(fn).exists() == false) {
												localmd5s.put(oldmd5, cp[x]);
											} else {
												ArrayList al = new ArrayList();
												al.add(si);
												al.add(cp[x]);
												localmd5s.put(oldmd5, al);
											} // end if
										} else {
											localmd5s.put(oldmd5, cp[x]);
										} // end if
									} else if (o1 instanceof ArrayList) {
										ArrayList al = (ArrayList) o1;
										boolean found = false;
										// Items with the same name, ignoring case, are dropped
										// from the list and the newest is appended.
										for (int i = 0; i < al.size(); i++) {
											SyncItem si = (SyncItem) al.get(i);
											if (si.getFileName().equalsIgnoreCase(cp[x].getFileName())) {
												al.remove(i);
												al.add(cp[x]);
												found = true;
											} // end if
										} // end for
										if (found == false) {
											al.add(cp[x]);
										} // end if
									} // end if
								} // end if
							} // end for
						} // end if
					} // end if
				} // end if

				if (par.equals(this.lastlocalidslocation)) {

					SyncItem cv = (SyncItem) localids.get(lp.toLowerCase());

					// Second lookup with the path re-decoded from its UTF-8 bytes in the default
					// charset, for names stored in that form.
					if (cv == null) {
						String conv = new String(lp.getBytes("UTF-8"));
						cv = (SyncItem) localids.get(conv.toLowerCase());
					} // end if

					// the map was cached.  delete the given file id locally.
					if (cv == null && cp == null) {
						cp = new SyncItem[localids.size()];
					} // end if
					// The array is always rebuilt from the map, in the map's key order, so the
					// saved file reflects any earlier in-memory removals.
					cp = new SyncItem[localids.size()];
					Set keys = localids.keySet();
					String[] ks = (String[]) keys.toArray(new String[0]);
					for (int y = 0; y < ks.length; y++) {
						SyncItem old = (SyncItem) localids.get(ks[y]);
						cp[y] = old;
					} // end for

					if (cp != null) {
						for (int y = 0; y < cp.length; y++) {
							if (cp[y] != null) {
								String id = cp[y].getId();
								// Every item carrying this id is removed, not just the first. The
								// y-- re-examines the slot that shifted down after removal.
								if (id.equals(fileId)) {
									cv = cp[y];
									lp = cp[y].getFileName();
									cp = (SyncItem[]) ArrayUtility.removeFromArray(cp, y);
									y--;
									localids.remove(lp.toLowerCase());
								} // end if
							} // end if
						} // end for
					} // end if
					// save the array out.
					SyncItem[] cloned = (SyncItem[]) SerialUtility.copy(cp);
					if (cloned != null) {
						for (int z = 0; z < cloned.length; z++) {
							String fn = cloned[z].getFileName();
							fn = XMLUtility.encodeString(fn);
							cloned[z].setFileName(fn);
						} // end for
					} // end if

					// An empty result deletes an existing cache file. A file is written only when
					// items remain or no file exists yet.
					if ((cloned != null && cloned.length > 0) || FileUtility.exists(par) == false) {
						String res = XMLUtility.encodeUnicodeUTF8(cloned);
						FileUtility.write(par, res.getBytes("UTF-8"));
					} else {
						FileUtility.delete(par);
					} // end if

					// Set whether or not an item matched, so a returned id does not prove an entry
					// was removed.
					removed = true;

				} // end if
			} // end sync
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		} // end try/catch
		if (removed) {
			return fileId;
		} // end if
		return null;

	} // end removeLocalFileId(File,String,String)

	// this method copies a local file or folder to the given destination if the
	// source is newer than the destination.
	private boolean pushFileSystemIfLocalNewer(File f, FileSystemStorageSyncSourceItem item, File dest, boolean localAlwaysPushed, boolean recursive, String startTag, IntValue counter) throws DataResourceException {

		if (isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		if (dest.isDirectory() && f.isDirectory()) {
			// go thru its local files.
			File[] sources = null;
			try {
				sources = FileUtility.getFiles(f);
				if (sources == null || sources.length <= 0)
					return false;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch

			for (int x = 0; x < sources.length; x++) {
				File nd = null;
				try {
					// Each child maps to the same name under the destination, and the recursion
					// picks the file or folder branch from that.
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				this.pushFileSystemIfLocalNewer(sources[x], item, nd, localAlwaysPushed, recursive, startTag, counter);
			} // end for
			if (recursive) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				for (int x = 0; x < sources.length; x++) {
					File nd = null;
					try {
						nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					} // end try/catch
					this.pushFileSystemIfLocalNewer(sources[x], item, nd, localAlwaysPushed, recursive, startTag, counter);
				} // end for
			} // end if
			return true;
		} else if (dest.isDirectory() && f.isFile()) {
			File[] sources = new File[] { f };
			for (int x = 0; x < sources.length; x++) {
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				} // end try/catch
				this.pushFileSystemIfLocalNewer(sources[x], item, nd, localAlwaysPushed, recursive, startTag, counter);
			} // end for
			return true;
		} else if (dest.isFile() && f.isDirectory()) {
			try {
				// Thrown inside the try so a failure resolving either path is still wrapped as a
				// DataResourceException.
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch
		} // end if

		// This date is never null. A missing destination reports 0, so any local file with a
		// positive time is copied.
		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));
		boolean push = false;
		long localtime = f.lastModified();
		if (tv == null) {
			push = true;
		} else {
			long remotetime = tv.getValue().getTime();
			if (remotetime >= localtime) {
				push = false;
			} else {
				push = true;
			} // end if
		} // end if

		// if the push is false and the local is set to always push, then
		// check the size.
		if (push == false && localAlwaysPushed == true) {
			// A missing destination reports length 0, so any non-empty file differs.
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) {
				push = true;
			} // end if
		} // end if

		// do one more check for availability.
		if (this.isAvailable() == false) {
			debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		} // end if

		// wait if paused.
		this.pauseCheck();

		// push it.
		if (push) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(f, dest);
				// record the sync event and notify.
				lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				this.notifyFilesSynced();
				// update the counter.
				counter.setValue(counter.getValue() + 1);
				// update the system tray tooltip to show the count.
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

				// update the last modified date.
				if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
					// Matching the times keeps the next pass from copying the file again.
					dest.setLastModified(f.lastModified());
				} // end if
				return true;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			} // end try/catch
		} // end if
		return false;
	} // end pushFileSystemIfLocalNewer(File,FileSystemStorageSyncSourceItem,File,boolean,boolean,String,IntValue)

	/**
	 * Walks f and mirrors each entry by name under dest. Files are visited first, and
	 * subdirectories only when recursive is set. The results of the recursive calls are not
	 * checked, so the directory branches return true whatever the children did.
	 */
	private boolean pullFileSystemIfRemoteNewer(java.io.File f, FileSystemStorageSyncSourceItem item, java.io.File dest, boolean remoteAlwaysPushed, boolean recursive, String startTag, com.brivolor.data.IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (dest.isDirectory() && f.isDirectory()) {
			java.io.File sources[] = null;
			try {
				sources = FileUtility.getFiles(f);
				// When f lists no files, the call returns false here and the subdirectory pass
				// below is never reached for this directory.
				if (sources == null || sources.length <= 0)
					return false;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
			for (int x = 0; x < sources.length; x++) {
				java.io.File nd = null;
				try {
					// Each child maps to dest's canonical path plus the child's own name. For
					// example, f/x.doc maps to dest/x.doc.
					nd = new java.io.File(dest.getCanonicalPath() + java.io.File.separator + sources[x].getName());
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], item, nd, remoteAlwaysPushed, recursive, startTag, counter);
			}
			if (recursive == true) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				for (int x = 0; x < sources.length; x++) {
					java.io.File nd = null;
					try {
						nd = new java.io.File(dest.getCanonicalPath() + java.io.File.separator + sources[x].getName());
					}
					catch (java.io.IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
					pullFileSystemIfRemoteNewer(sources[x], item, nd, remoteAlwaysPushed, recursive, startTag, counter);
				}
				return true;
			}
			else
				return true;
		}
		else if (dest.isDirectory() && f.isFile()) {
			// A single source file aimed at a directory is redirected to the same-named entry
			// inside it. The recursive call then compares the two files.
			java.io.File sources[] = { f };
			for (int x = 0; x < sources.length; x++) {
				java.io.File nd = null;
				try {
					nd = new java.io.File(dest.getCanonicalPath() + java.io.File.separator + sources[x].getName());
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], item, nd, remoteAlwaysPushed, recursive, startTag, counter);
			}
			return true;
		}

		else if (dest.isFile() && f.isDirectory()) {
			try {
				// The throw sits inside the try only so that an IOException from getCanonicalPath
				// is also wrapped. Either way the caller gets DataResourceException.
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}

		TimestampValue tv = new TimestampValue(new java.sql.Timestamp(f.lastModified()));
		boolean push = false;
		long remotetime;
		long localtime;
		localtime = dest.lastModified();

		if (tv == null)
			push = true;
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime >= localtime)
				push = false;
			else
				push = true;
		}
		// A destination that does not exist reports length 0, so a non-empty source is copied on
		// this size check.
		if (push == false && remoteAlwaysPushed == true) {
			long remotesize;
			long localsize;
			remotesize = dest.length();
			localsize = f.length();
			if (remotesize != localsize)
				push = true;
		}

		// Availability is checked again between the comparison and the copy, so a stop requested
		// meanwhile aborts before anything is written.
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (push == true) {
			try {
				// The tooltip shows the count before this file; it is incremented only after the
				// copy succeeds.
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				updateSystemTrayToolTip(st);
				com.brivolor.io.FileUtility.copy(f, dest);

				lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null) {
					// Copying the source's modification time onto the copy makes the two times
					// equal on the next run.
					if (item.getUpdateLocalModifiedDateOnPush() == true)
						dest.setLastModified(f.lastModified());
				}
				return true;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Prompts only when encryption and prompting are both enabled and the item has no stored
	 * password; otherwise returns null. Returns null when the dialog is cancelled or closed. Only
	 * a password mismatch loops back to the prompt; an empty password, an empty verify field or a
	 * password over 32 characters throws VetoException instead.
	 */
	private String promptForEncryptionPassword(FileSystemStorageSyncSourceItem item) throws com.brivolor.exception.VetoException, com.brivolor.exception.DataResourceException {

		String pwd = null;

		if (item.getEncryptionEnabled() && item.getPromptForEncryptionPassword() && item.getEncryptionPassword() == null) {

			/* Prompt the user for the password (if necessary) */
			debug(this, "Prompting for encryption password...");
			while (true) {
				javax.swing.JPanel msg = new javax.swing.JPanel();
				msg.setLayout(new java.awt.BorderLayout());
				javax.swing.JLabel ip2 = new javax.swing.JLabel("Password:           ");
				msg.add("West", ip2);
				javax.swing.JPasswordField jt = new javax.swing.JPasswordField();
				jt.setColumns(32);
				msg.add("East", jt);

				javax.swing.JPanel msg2 = new javax.swing.JPanel();
				msg2.setLayout(new java.awt.BorderLayout());
				javax.swing.JLabel ip3 = new javax.swing.JLabel("Verify Password:           ");
				msg2.add("West", ip3);
				javax.swing.JPasswordField jt3 = new javax.swing.JPasswordField();
				jt3.setColumns(32);
				msg2.add("East", jt3);

				javax.swing.JPanel msg3 = new javax.swing.JPanel();
				msg3.setLayout(new java.awt.BorderLayout());
				msg3.add("North", msg2);
				msg3.add("South", msg);

				javax.swing.JOptionPane c = new javax.swing.JOptionPane(msg3);
				String buttons[] = { "Ok", "Cancel" };
				c.setOptions(buttons);
				javax.swing.JDialog jd2 = c.createDialog(null, "ES File Sync Encryption");
				jd2.setModal(true);
				jd2.setVisible(true);

				Object o = c.getValue();
				jd2.dispose();

				// getValue yields null when the dialog is closed without a choice, and the equals
				// test also rejects "Cancel".
				if (o == null || !o.equals(buttons[0]))
					return pwd;

				pwd = jt.getText();

				if (pwd == null || pwd.length() <= 0)
					throw new com.brivolor.exception.VetoException("Encryption requires a password.");
				else {
					String pwd2 = jt3.getText();
					if (pwd2 == null || pwd2.length() <= 0)
						throw new com.brivolor.exception.VetoException("Please re-type the password.  The verify didn't match.");
					else {
						int lgth = pwd.length();
						// Only the first field is length-checked, which is enough because the two
						// fields must also be equal.
						if (lgth > 32)
							throw new com.brivolor.exception.VetoException("The maximum length allowed is 32 characters.");
						else {
							if (pwd.equals(pwd2)) {
								// The password is stored on the item, so later calls skip the
								// prompt entirely.
								item.setEncryptionPassword(pwd);
								return pwd;
							}
							else
								GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Try Again", null, 300, 100, true);
						}
					}
				}

			}
		}
		return pwd;
	}

	/**
	 * Pulls when the remote date differs in either direction, or when the dates match but the
	 * sizes differ. A missing remote date means there is no remote file; in sync mode the local
	 * file is then deleted, and the call still returns false.
	 */
	private boolean pullIfRemoteDifferent(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, boolean addEncryptExtension, java.io.File f, String fileId, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			pull = false;
			if (syncMode == true) {
				/* No remote file: sync on, delete from local source */
				try {
					FileUtility.delete(f, false, false);

					lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
				catch (ThreadDeath tdd) {
					throw tdd;
				}
				catch (Throwable fnf) {
					try {
						log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(), "warning", re);
					}
					catch (java.io.IOException ioe) {
						// the warning is skipped if the path cannot be resolved
					}
				}
			}
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime != localtime)
				pull = true;
			else
				pull = false;
		}
		if (pull == false) {
			/* Check the file sizes too */
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				// The download goes to a sibling ".estmp" file so that a failed or partial
				// transfer never overwrites f. The finally block below deletes that temp file
				// unless the move has already cleared tmpFile.
				java.io.File tmpFile = new java.io.File(f.getCanonicalPath() + ".estmp"); // temp file to download to
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);

					pauseCheck();

					// Encryption is detected from the downloaded bytes, not from the name. f is
					// then reassigned, so the logging, date update and id cache below all use the
					// new name. For example, "a.txt" becomes "a.txt.esenc", while "b.ESENC" keeps
					// its name.
					if (addEncryptExtension == true && isESEncrypted(tmpFile) == true) {
						/* The downloaded file is ES encrypted */
						String suf = FileUtility.getSuffix(f); /* Get the file extension (without the '.') */
						java.io.File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							/* The original file did not have the esenc suffix.  Add it. */
							f = new java.io.File(f.getCanonicalPath() + ".esenc");
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}
					else {
						FileUtility.move(tmpFile, f, true); // rename the file to match the initial file that was requested to be pulled
						tmpFile = null;
					}
					lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					// Either the local date is set to the remote date or the remote date is set to
					// the local date. In both cases the two times match afterwards, so the next
					// pass sees no date difference for this file.
					if (item != null && item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(remotetime);
					else
						re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified())); /* Keep in sync */
					// item is dereferenced here without a null check, so reaching a completed pull
					// requires a non-null item.
					putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
					return true;
				}
				finally {
					if (tmpFile != null && tmpFile.exists()) {
						try {
							FileUtility.delete(tmpFile);
						}
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Pulls only when the remote date is strictly newer, so equal times are skipped. A size
	 * difference forces a pull only when remoteAlwaysPulled is set. A file with no remote date is
	 * skipped.
	 */
	private boolean pullIfRemoteNewer(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, boolean addEncryptExtension, java.io.File f, String fileId, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			try {
				debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' because no last modified date was found.");
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
			pull = false;
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime <= localtime) {
				try {
					debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' the remote file has an older last modified date than the local file.");
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pull = false;
			}
			else {
				try {
					debug(this, "Obtaining file '" + f.getCanonicalPath() + "' and id '" + fileId + "'.");
				}
				catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pull = true;
			}
		}
		if (pull == false && remoteAlwaysPulled == true) {
			/* Check the file sizes too */
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";
				updateSystemTrayToolTip(st);

				java.io.File tmpFile = new java.io.File(f.getCanonicalPath() + ".estmp"); // temp file to download to
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);

					if (addEncryptExtension == true && isESEncrypted(tmpFile) == true) {
						/* The downloaded file is ES encrypted */
						String suf = FileUtility.getSuffix(f); /* Get the file extension (without the '.') */
						java.io.File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							/* The original file did not have the esenc suffix.  Add it. */
							String oldPath = f.getCanonicalPath();
							f = new java.io.File(oldPath + ".esenc");
							debug(this, "Adding .esenc to extension of '" + oldPath + "'");
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}
					else {
						FileUtility.move(tmpFile, f, true); // rename the file to match the initial file that was requested to be pulled
						tmpFile = null;
					}
					String msg = f.getCanonicalPath() + " downloaded.";
					lastFilesSynced.add(msg);
					debug(this, msg);
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					String msg2 = startTag + ": " + counter.getValue() + " files processed.";
					updateSystemTrayToolTip(msg2);
					if (item != null && item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(remotetime);
					else {
						re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified())); /* keep in sync */
					}
					// Called before the id cache is written, so a pause here leaves the file
					// downloaded but not yet recorded.
					pauseCheck();

					putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
					return true;
				}
				finally {
					if (tmpFile != null && tmpFile.exists()) {
						try {
							FileUtility.delete(tmpFile);
						}
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Updates the file date/time based on the remote file.  It updates the local file if the item says so, else it updates the remote
	 * modified date to the local one.
	 */
	private boolean updateLocalDateFromRemote(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, java.io.File f, String fileId, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		long remotetime;
		remotetime = 0;

		if (tv == null) {
			return false;
		}
		else {
			f.lastModified();
			remotetime = tv.getValue().getTime();

			if (item != null && item.getUpdateLocalModifiedDateOnPush() == true)
				f.setLastModified(remotetime);
			else
				re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified())); /* Keep in sync */
			putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);

			String st = startTag + ": " + counter.getValue() + " files processed.  Refreshed date/time for '" + f.getName() + "'...";
			updateSystemTrayToolTip(st);
			return true;
		}
	}

	/**
	 * Here dest is the side copied from and f is the one overwritten. The copy happens when dest
	 * is strictly newer, or when the sizes differ and remoteAlwaysPulled is set.
	 */
	private boolean pullIfRemoteLocalFileSystemNewer(java.io.File f, FileSystemStorageSyncSourceItem item, java.io.File dest, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = new TimestampValue(new java.sql.Timestamp(dest.lastModified()));

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			pull = false;
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime <= localtime)
				pull = false;
			else
				pull = true;
		}
		if (pull == false && remoteAlwaysPulled == true) {
			/* Check the file sizes too */
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				updateSystemTrayToolTip(st);
				com.brivolor.io.FileUtility.copy(dest, f);

				lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null) {
					if (item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(dest.lastModified());
				}
				return true;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Copies dest over f whenever the times differ in either direction, or when the times match
	 * but the sizes differ.
	 */
	private boolean pullIfRemoteLocalFileSystemDifferent(java.io.File f, FileSystemStorageSyncSourceItem item, java.io.File dest, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		TimestampValue tv = new TimestampValue(new java.sql.Timestamp(dest.lastModified()));

		boolean pull = false;
		long remotetime;
		long localtime;
		localtime = f.lastModified();
		remotetime = 0;

		if (tv == null) {
			pull = false;
			if (syncMode == true) {
				/* No remote file: sync on, delete from local source */
				try {
					FileUtility.delete(f, false, false);

					lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				}
				catch (ThreadDeath tdd) {
					throw tdd;
				}
				catch (Throwable fnf) {
					try {
						log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(), "warning", (RemoteStorageEngine) null);
					}
					catch (java.io.IOException ioe) {
						// the warning is skipped if the path cannot be resolved
					}
				}
			}
			return false;
		}
		else {
			remotetime = tv.getValue().getTime();
			if (remotetime != localtime)
				pull = true;
			else
				pull = false;
		}
		if (pull == false) {
			/* Check the file sizes too */
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize)
				pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();

		if (pull == true) {
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				updateSystemTrayToolTip(st);
				com.brivolor.io.FileUtility.copy(dest, f);

				lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null) {
					if (item.getUpdateLocalModifiedDateOnPush() == true)
						f.setLastModified(dest.lastModified());
				}
				return true;
			}
			catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return false;
	}

	/**
	 * Pushes the local file if its modified date differs from the remote file or, when
	 * alwaysPushLocal is set, if its size differs.
	 */
	private boolean pushIfLocalDifferent(HashMap ignoreList, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folderId, File f, String fileId, boolean alwaysPushLocal, String startTag, IntValue counter, String cachemd5) throws com.brivolor.exception.DataResourceException {

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		
		if (this.ignoreFile(item, f)) {
			return false;
		}

		if (this.ignoreFolder(item, f.getParent())) {
			return false;
		}
		
		if (isInIgnoreList(ignoreList, f.getName(), fileId)) {
			return false;
		}

		pauseCheck();
		
		// A null date means no remote file exists for this id. Only in that case is fold resolved,
		// and a non-null fold later routes the upload through pushLocalFile as a new file.
		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
		
		boolean push = false;

		long localtime = f.lastModified();

		HierarchyFolder fold = null;
			
		if (tv == null) {
			
			if (folderId == null) {
				
				String rf = item.getRemoteFolder();

				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
				}

				fold = re.getRemoteFolder(rf);
			}
			else {
				
				fold = re.getRemoteFolder(folderId);
			}
			
			push = true;
		}
		else {
			
			long remotetime = tv.getValue().getTime();
			
				// Any difference in time triggers a push, including when the remote copy is newer.
				if (remotetime != localtime) {
					push = true;
				}
		}

		// Size is compared only when the times already match and alwaysPushLocal is set.
		if (!push && alwaysPushLocal) {

			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
				
			if (remotesize != localsize) {
					
				push = true;
			}
		}
		
		// Availability is checked again because the remote calls above can take a long time.
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();
		
		if (push) {
			
			//read md5 of local file and compare to existing... if the same, don't upload
			String md5 = null;
			// The checksum is computed only when a cached one exists. If it is equal, the cache
			// entry is refreshed and nothing is uploaded.
			if (cachemd5 != null) {
				md5 = getMD5Sum(f);
			}
			
			if (cachemd5 != null && md5.equals(cachemd5)) {
				putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
		
				return false;
			}
		}
		
		if (push) {
		
			boolean ok = sizeCheck(item, f);

			if (ok) {
				
				try {

					// The remote copy is missing, so the stale cached id is dropped and the file
					// is uploaded as new, which yields a new id.
					if (fold != null) {
						
						removeLocalFileId(f, fileId, item);
						
						fileId = pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
					}
					else {
					
						String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
	
						updateSystemTrayToolTip(st);
						
						try {

							boolean compression = false;
							
							// Overwrites are compressed from 8 KB (8192 bytes) up, while new
							// uploads in pushLocalFile use 512 KB.
							if (f.length() >= (8 * 1024)) {
							
								compression = true;
							}

							try {
								re.streamSaveFile(fileId, f.getName(), f.getCanonicalPath(), compression);
							}
							catch (DataResourceException dl) {
								
								String dlm = dl.getMessage();
								
								// A server message mentioning "ignore list" records the name and
								// id so later passes skip this file, and the method returns
								// without an error.
								if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
					
									addToIgnoreList(ignoreList, f.getName(), fileId);
									
									return false;
								}	
								
								throw dl;
							}
						}
						catch (DataResourceException ex) {

							String m = ex.getMessage();
							boolean resave = false;
							
							if (m != null) {
								
								m = m.toLowerCase();
								
								// Only this combined message falls back to creating the file anew
								// in its folder. Every other error is rethrown.
								if (m.indexOf("in order to save the bytes.") >= 0 && m.indexOf("could not obtain file") >= 0) {
									
									resave = true;
								}
							}
							
							if (!resave) {

								throw ex;
							}

							// fold is still null here when a remote date existed, so the folder is
							// resolved now.
							if (fold == null) {
							
								if (folderId == null) {
									
									String rf = item.getRemoteFolder();

									if (rf != null) {
										rf = StringValue.expandString(rf, true, null, null);
									}

									fold = re.getRemoteFolder(rf);
								}
								else {
									
									fold = re.getRemoteFolder(folderId);
								}
							}

							if (fold != null) {

								removeLocalFileId(f, fileId, item);
								
								fileId = pushLocalFile(ignoreList, re, f, fold.getId().toString(), startTag, counter, item);
							}
							else {
								
								throw new DataResourceException("Could not obtain the remote folder with id '" + folderId + "'.");
							}
						}
					}
					
					this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
					
					notifyFilesSynced();
					
		//transfer time from local to updated file in remote storage...
					
		counter.setValue(counter.getValue() + 1);

		updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
		
		// Aligning the times means the next comparison finds them equal. Either the local time
		// takes the remote value, or the remote time is set from the local one.
		TimestampValue tv2 = re.getRemoteFileLastModifiedDate(fileId);
		
		if (tv2 != null) {
			if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
				
				f.setLastModified(tv2.getValue().getTime());
			}
			else {
				re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
			}
		}
				
		// pushLocalFile already cached the new id, so caching is needed here only after an
		// in-place overwrite.
		if (fold == null) {
			putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);
		}
		
		return true;		
				
				} catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
			else {
				
				try {
					debug(this, "Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
				} catch (java.io.IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
		}
		
		return false;
	}
	
	private boolean isESEncrypted(byte[] bytes) throws IOException {
		return EncryptionUtility.isESEncrypted(bytes);
	}

	private boolean isESEncrypted(File file) throws IOException {
		return EncryptionUtility.isESEncrypted(FileUtility.read(file, 6));
	}
	
	private String pushLocalFile(HashMap ignoreList, RemoteStorageEngine re, File f, String folderId, String startTag, IntValue counter, FileSystemStorageSyncSourceItem item) throws DataResourceException {
		
		boolean ok = sizeCheck(item, f);
		
		// Here the ignore list is keyed by folder id instead of by file id.
		if (isInIgnoreList(ignoreList, f.getName(), folderId)) {

			return null;
		}
		
		if (ok) {
			
			pauseCheck();

			try {

				// Only the first 6 bytes are read to detect the encryption header. Encrypted files
				// get ".esenc" added to the remote name unless it is already there, and the local
				// name is unchanged.
				byte[] bs = FileUtility.read(f, 6L);
				
				String nm = f.getName();
				
				if (isESEncrypted(bs)) {
					
					String suf = FileUtility.getSuffix(f);
					
					if (suf == null || !suf.equalsIgnoreCase("esenc")) {

						nm = nm + ".esenc";
					}
				}
						
				debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
				
				String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";

				updateSystemTrayToolTip(st);

				boolean compression = false;
				
				// New uploads are compressed from 512 KB (524288 bytes) up.
				if (f.length() >= (512 * 1024)) {
				
					compression = true;
				}
				
				String fileId = null;
				
				try {
					
					fileId = re.streamSaveNewFile(folderId, null, nm, f.getCanonicalPath(), false, null, compression);
				}
				catch (DataResourceException dl) {
					
					String dlm = dl.getMessage();
					
					if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
		
						addToIgnoreList(ignoreList, f.getName(), folderId);
						
						return null;
					}	
					
					throw dl;
				}

				this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
				
				notifyFilesSynced();
				
	//transfer time from local to updated file in remote storage...
						
	counter.setValue(counter.getValue() + 1);

	updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
	
	pauseCheck();
	
	TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
	
	if (tv != null) {
		long local = f.lastModified();
		long rem = tv.getValue().getTime();
		
		if (item != null && item.getUpdateLocalModifiedDateOnPush()) {

			f.setLastModified(rem);
		}
		else {
			re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
		}				
	}

	putLocalFileId(f, fileId, null, item.getIdCacheFile(), true, item);

	pauseCheck();
	
	return fileId;
			} catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		else {
			
			try {
				debug(this, "Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
			} catch (java.io.IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}

		// Null means nothing was uploaded, either because of the size limit or the ignore list.
		return null;
	}
	
	private String pullRemoteFile(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File f, String fileId, String startTag, IntValue counter, boolean outputToDisk) throws DataResourceException {
		
		pauseCheck();
			
		try {

			// Content goes into a ".estmp" sibling first, which fileChanged ignores, so a partial
			// download is never pushed back.
			if (this.ignoreFolder(item, f.getParent())) {
				
				return null;
			}
			
			String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";

			updateSystemTrayToolTip(st);
			
			// below, read directly from remote to temp file, get remote modified date... 
				
				File tmpFile = new File(f.getCanonicalPath() + ".estmp");
	
	try {
		re.getRemoteFileBytesInPieces(tmpFile, fileId);
			
				TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
				
				// Returning here leaves the temp file for the finally block to delete.
				if (tv == null) {
					return null;
				}
				
				long remotetime = tv.getValue().getTime();
								
				FileUtility.move(tmpFile, f, true);
				
				// Clearing the reference keeps the finally block from deleting the file after it
				// has been moved into place.
				tmpFile = null;
				
				this.lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
				
				notifyFilesSynced();
				
				counter.setValue(counter.getValue() + 1);
				
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				
				// The same push flag also decides which side's time wins after a pull.
				if (item != null && item.getUpdateLocalModifiedDateOnPush()) {

					f.setLastModified(remotetime);
				}
				else {
					re.updateRemoteFileLastModifiedDate(fileId, String.valueOf(f.lastModified()));
				}				
				
				pauseCheck();
				
				putLocalFileId(f, fileId, null, item.getIdCacheFile(), outputToDisk, item);

				return fileId;

	}
	finally { 

			// A temp file left over after any exception or early return is removed. A failed
			// delete is only logged.
			if (tmpFile != null && tmpFile.exists()) {
				try {
				
					FileUtility.delete(tmpFile);
				}
				catch (Exception ex) {
					
					log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
				}
			}
	}
		} catch (IOException ioe) {

			throw new DataResourceException("Error pulling file with absolute local path '" + f.getAbsolutePath() + "': " + ioe.getMessage(), ioe);
		}
	}	
		
	private boolean promptForSave(String fn) {
		
		Object[] options = {"OK", "CANCEL"};

		java.awt.Component parent = null;

		javax.swing.JLabel panel = new javax.swing.JLabel("Do you want to process '" + fn + "'?");

		javax.swing.JOptionPane jpz = new javax.swing.JOptionPane(panel);

		jpz.setMessageType(javax.swing.JOptionPane.PLAIN_MESSAGE);

		jpz.setOptionType(javax.swing.JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);

		jpz.setInitialValue(options[0]);

		javax.swing.JDialog jd = jpz.createDialog((java.awt.Component)null, "ES File Sync");

		com.brivolor.gui.swing.GUIUtility.setAlwaysOnTop(jd, true);

		jd.setVisible(true);

		Object reslt = jpz.getValue();
		
		int result = 1;

		if (reslt != null && reslt.equals(options[0])) {

			result = 0;
		}
		
		// The sense is inverted: the result is true when the user did not choose OK, including
		// when the dialog is closed.
		if (result != JOptionPane.YES_OPTION) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * While paused, this polls once a second. It returns early if the engine becomes unavailable
	 * or the thread is interrupted.
	 */
	private void pauseCheck() {
		
		if (paused) {
			
			do {
				
				if (!isAvailable()) {
					return;
				}
				
				try {
					Thread.sleep(1000l);
				}
				catch (InterruptedException ie) {
					return;
				}
				catch (ThreadDeath tdd) {
					// ThreadDeath is rethrown so the thread can stop, while any other throwable
					// during the sleep is ignored.
					throw tdd;
				}
				catch (Throwable t) {
					//ignore
				}
				
			} while (paused);
		}
	}
	
	private void debug(FileSystemStorageSyncEngine me, String value) {
				
				if (me.getDebugMode()) {
						
						if (localDebugLog != null) {
							
							localDebugLog.add(value);
						}

					String[] levels = me.getLogLevels();
					
					boolean found = false;

					if (levels == null) {
						levels = new String[0];
					}

					for (int i = 0; i < levels.length; i++) {

						if (levels[i] != null && levels[i].equalsIgnoreCase("debug")) {

							found = true;

							break;
						}
					}

					// "Debug" is added to the log levels when it is absent, so the message logged
					// below is not filtered out.
					if (!found) {
					
						levels = (String[]) com.brivolor.io.ArrayUtility.incrementArraySize(levels);
						
						levels[levels.length - 1] = "Debug";
						
						me.setLogLevels(levels);
					}

					me.log(value, "Debug");
				}
	}
	
	public void fileChanged(HashMap ignoreList, String value) throws DataResourceException {
		
		fileChanged(ignoreList, value, false);
	}
	
	/**
	 * This will be called when a file is changed/added to the file system from one of the synchronization sources.
	 * 
	 * @param value - The full pathname to the file being added/changed.
	 */
	
	public void fileChanged(HashMap ignoreList, String value, boolean newFile) throws com.brivolor.exception.DataResourceException {

    	// Names ending in these suffixes are skipped before any lookup, so the engine's own temp
    	// downloads (".estmp" from pullRemoteFile) and similar work files never trigger a push.
    	if (value.endsWith(".estmp") || value.endsWith(".essync") || value.endsWith(".tmp") || value.endsWith(".esold") || value.endsWith(".writing")) {
    		return;
    	}
			
		try {
		
			FileSystemStorageSyncSourceItem[] items = this.getSyncItems();

			boolean alreadyPushed = false;
			boolean alreadySynced = false;
			
			for (int x = 0; x < items.length; x++) {
				
				String id = items[x].getFilePath();
				
				if (id != null) {
					id = StringValue.expandString(id, true, null, null);
				}
				
				String mode = items[x].getMode();				

				if (mode == null || mode.equalsIgnoreCase("")) {
				
					continue;
				}
				
				boolean push = false;
				boolean synchronize = false;
				
				debug(this, "Using mode '" + mode + "' for '" + items[x].toString() + "'...");
				
				if (mode.equalsIgnoreCase("pull") || mode.equalsIgnoreCase("smart pull")) {
					
					//pull modes do nothing on a local change
				}
				else if (mode.equalsIgnoreCase("push")) {
					
					push = true;
				}
				else if (mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("pull and push")) {
					
					push = true;
				}
				else if (mode.equalsIgnoreCase("push and smart pull") || mode.equalsIgnoreCase("smart pull and push")) {
					
					push = true;
				}
				else if (mode.equalsIgnoreCase("synchronize")) {
					
					synchronize = true;
				}
				
				// After one item has pushed this change, later push-only items are skipped but
				// synchronize items still run, and the reverse holds after a synchronize.
				if ((alreadyPushed && (!synchronize)) || (alreadySynced && (!push))) {
					continue;
				}
																
				File f = new File(id);

				boolean ok = false;
				
				if (f.exists()) {
					
					debug(this, "Found '" + id + "' on file system.  Ready to process.");

					try {
						// The item matches when its path equals the changed path, or when the
						// changed file's parent directory is the item's path or one of its
						// ancestors. Both comparisons ignore case.
						if (!value.equalsIgnoreCase(f.getCanonicalPath())) {

							File fchanged = new File(value).getParentFile();
							File pf = f;

							do {

								if (pf.getCanonicalPath().equalsIgnoreCase(fchanged.getCanonicalPath())) {

									ok = true;
									
									break;
								}

								pf = pf.getParentFile();

							} while (pf != null);
						}
						else {

							ok = true;													
						}
						
					} catch (java.io.IOException ioe) {
						log(ioe);
					}
					
					if (ok) {
		
						if (push || synchronize) {
							HashMap hm = new HashMap();
							
							String fullpath = null;
							
							try {
								fullpath = f.getCanonicalPath();
							} catch (IOException ioe) {
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
							
							String startTag = "ES File Sync - Detected change for '" + value + "'.";
							
							IntValue counter = new IntValue(0);
							
							String pe = items[x].getRemoteStorageEngineName();
							
							if (pe != null) {
								pe = StringValue.expandString(pe, true, null, null);
							}
							
							// A registry name given as a file name loses its suffix, so
							// "Remote.xml" is looked up as "Remote".
							if (pe.toLowerCase().endsWith(".xml")) {
								pe = pe.substring(0, pe.length() - 4);
							}
							
							Engine en = com.brivolor.engine.EngineRegistry.getEngine(pe);
								
							RemoteStorageEngine re = null;
							
							if (en == null) {
								
								debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");
								
								try {									
									// The auto license exists only while the engine is
									// constructed, because the finally block removes it even if
									// construction fails.
									com.brivolor.security.LicenseEngine.addAutoLicense(pe);
									
									try {
	
										en = new RemoteStorageEngine(pe);
										
										re = (RemoteStorageEngine) en;
										
										debug(this, pe + " has been started.");
									}
									finally {
										com.brivolor.security.LicenseEngine.removeAutoLicense(pe);
									}
									
								} catch (com.brivolor.exception.InitializeException ie) {
									throw new DataResourceException(ie.getMessage(), ie);
								}
								
							}
							else {
								re = (RemoteStorageEngine) en;
							}
							
							try {

							LongValue cacheSize = new LongValue(0L);
							long localCacheSize = 0;
							long localCacheLastModified = 0;
							TimestampValue cacheTS = new TimestampValue();
							StringValue md5sv = new StringValue();
							
							String oldFileId = getLocalFileId(re, items[x], new File(value), false, cacheTS, cacheSize, md5sv);
							
							if (oldFileId != null) {
								localCacheLastModified = cacheTS.getValue().getTime();							
								localCacheSize = cacheSize.getValue();
								
								// The checksum is compared only when the cached size equals the
								// current size. A matching checksum cached for this same path
								// means the content is unchanged, and the whole method returns
								// without visiting any remaining items.
								if (localCacheSize == new File(value).length()) {
									String md5 = getMD5Sum(new File(value));
									
									if (md5 != null) {
										SyncItem si = doesMD5Exist(re, new File(value), false, cacheTS, cacheSize, md5, id);
										
										if (si != null && si.getFileName().equalsIgnoreCase(value)) {
								      
									  //the cached md5 still matches this path, so the content has not changed
										return;
										}
									  
									}
								}
							}
							else {
								
								// A file with no cached remote id is handled as new. A cached id
								// whose remote file no longer reports a date is handled the same
								// way.
								newFile = true;								
							}
							
							if (push) {
								  
								if (newFile == false) {
									TimestampValue tv = null;
									tv = re.getRemoteFileLastModifiedDate(oldFileId);
									
									if (tv == null) {
										newFile = true;
									}
								}
								
								if (newFile) {
									
									HashMap pulledFolders = new HashMap();
						
									String rf = items[x].getRemoteFolder();
									
									if (rf == null || rf.length() <= 0) {
										throw new DataResourceException("A valid remote folder must be specified for '" + items[x].toString() + "'");
									}

									if (rf != null) {
										rf = StringValue.expandString(rf, true, null, null);
									}
									
									checkDirectoryForFilePush(ignoreList, hm, re, items[x], rf, fullpath, f, startTag, counter, pulledFolders, new File(value));
								}
								else {
									checkForFilePush(ignoreList, hm, re, items[x], fullpath, new File(value), startTag, counter);
								}
								
								alreadyPushed = true;
							}
							else {
								String rf = items[x].getRemoteFolder();								

								if (rf == null || rf.length() <= 0) {
									throw new DataResourceException("A valid remote folder must be specified for '" + items[x].toString() + "'");
								}

								if (rf != null) {
									rf = StringValue.expandString(rf, true, null, null);
								}
								
								
								// A synchronize item pushes only when it is set to use the local
								// side, but it is marked as synced either way.
								if (items[x].getSynchronizeUsingLocal()) {
									checkDirectoryForFileSynchronizePush(ignoreList, hm, re, items[x], rf, fullpath, f, startTag, counter);
								}
								
								alreadySynced = true;								
							}
							
							} catch (Exception ex) {
								
								log(ex);
							}
						}
					}
				}
			}
		}
		catch (ThreadDeath tdd) {
			throw tdd;
		}
		catch (Throwable t) {
			log(t);
		}
	}	

  /******************
   * FILE DELETED ACTION
   * **************** */
  public void fileDeleted(String
      value) throws DataResourceException {

    // Check for extensions
    if( value.endsWith(".estmp")
     || value.endsWith(".essync")
     || value.endsWith(".tmp")
     || value.endsWith(".esold")
     || value.endsWith(".writing") ) {

      // Do not process
      return;
    }

    try {

      FileSystemStorageSyncSourceItem[] items =
        getSyncItems();

      // Once one source has handled the deletion, later sources are skipped, so a path covered by
      // several sources is handled by the first matching one in list order.
      boolean alreadySynced = false;

      // Loop through sync sources
      for( int x = 0; x < items.length; x++ ) {

        // Get file path
        String id = items[x].getFilePath();
        if( id != null ) {
          id = com.brivolor.data.StringValue.expandString(id, true, null, null);
        }

        // Get sync mode
        String mode = items[x].getMode();
        if( mode == null || mode.equalsIgnoreCase("") ) {

          // Skip
          continue;
        }

        // Determine whether or not to synch
        boolean synchronize = false;

        debug(this,"Using mode '"+mode+"' for '"+items[x].toString()+"'...");

        // Every mode except "synchronize", including any unrecognized mode, leaves synchronize
        // false, so only "synchronize" sources delete remote copies.
        if( mode.equalsIgnoreCase("pull")
         || mode.equalsIgnoreCase("smart pull")
         || mode.equalsIgnoreCase("push")
         || mode.equalsIgnoreCase("push and pull")
         || mode.equalsIgnoreCase("pull and push")
         || mode.equalsIgnoreCase("push and smart pull")
         || mode.equalsIgnoreCase("smart pull and push") ) {

           // Do not synchronize
           synchronize = false;
         }
         else if( mode.equalsIgnoreCase("synchronize") ) {

           synchronize = true;
         }


        // Check if synced
        if( alreadySynced ) {

          // Skip
          continue;
        }

        // Determine local file/folder for this local file system resource
        File f = new File(id);


        // Ensure file/folder exists
        boolean ok = false;
        if( f.exists() ) {

          // Sync
          debug(this,"Found '"+id+"' on file system."+
            "  Ready to process.");

          try {

            // ok becomes true when value equals the source's canonical path, or when the folder
            // holding value is the source folder or one of its ancestors, compared without regard
            // to case. A file nested in a subfolder below the source does not match. value is
            // compared as given, so it has to be in canonical form to match the source itself.
            if( !value.equalsIgnoreCase(f.getCanonicalPath()) ) {

              File fchanged = new File(value).getParentFile();

              // Determine if file is in the folder path
              File pf = f;
              while( true ) {

                if( pf.getCanonicalPath().equalsIgnoreCase(
                    fchanged.getCanonicalPath()) ) {

                  ok = true;
                  break;
                }

                pf = pf.getParentFile();
                if( pf == null ) {

                  break;
                }

                // continue
              }

            }
            else {

              ok = true;
            }
          }
          catch(java.io.IOException ioe) {

            // If a path cannot be canonicalized, ok stays false and this source is skipped.
            log(ioe);
          }

          if( !ok || !synchronize ) {

            // Skip
            continue;
          }

          /** Prepare bridges and other objects **/
          HashMap newBridges = new HashMap();

          // Get Canonical of sync source
          String fullpath = null;
          try {

            fullpath =
              f.getCanonicalPath();
          }
          catch(java.io.IOException ioe) {

            // This exception and the one from engine start-up below are caught by the Throwable
            // handler at the end of the method and only logged; they never reach the caller.
            throw new DataResourceException(
              ioe.getMessage(), ioe);
          }


          String startTag = "ES File Sync - Detected change for '"+value+"'.";
          IntValue currentSortStage = new IntValue(0);

          // Resolve the remote storage engine name
          String pe = items[x].getRemoteStorageEngineName();

          if( pe != null ) {

            pe = com.brivolor.data.StringValue.expandString(pe, true, null, null);
          }

          // Adjust engine name as necessary
          if( pe.toLowerCase().endsWith(".xml") ) {

            // Remove .xml extension
            pe = pe.substring(0, pe.length()-4);
          }

          // A trailing ".xml" in any case has already been removed, so "Remote.XML" and "Remote"
          // look up the same engine.
          Engine en = EngineRegistry.getEngine(pe);
          RemoteStorageEngine re = null;

          if( en == null ) {

            debug(FileSystemStorageSyncEngine.this, pe+" is not currently registered "+
              "in the Engine Registry.  Starting Remote Storage Engine...");

            try {

              // The auto license is held only while the engine is constructed; the finally removes
              // it even when the constructor throws.
              LicenseEngine.addAutoLicense(pe);

              try {

                en =
                  new RemoteStorageEngine(
                    pe);


                re = (RemoteStorageEngine)en;
                debug(FileSystemStorageSyncEngine.this,
                  pe+" has been started.");
              }
              finally {

                LicenseEngine.removeAutoLicense(pe);
              }
            }
            catch(com.brivolor.exception.
              InitializeException ie) {

              throw new DataResourceException(ie.getMessage(),
                ie);
            }

          }
          else {

            // The engine registered under this name is assumed to be a RemoteStorageEngine; any
            // other type fails the cast and the error is logged by the outer handler.
            re = (RemoteStorageEngine)en;
          }


          // alreadySynced is set even when getSynchronizeUsingLocal is false and nothing is
          // deleted; if the delete throws, it stays false and the next source gets a try.
          try {

            // Delete the remote copy using the locally cached id
            if( items[x].getSynchronizeUsingLocal() ) {


              LongValue cacheSize = new LongValue(0L);
              long localCacheSize = 0;
                long localCacheLastModified = 0;

              TimestampValue cacheTS =
                new TimestampValue();

              StringValue md5sv = new StringValue();
              String oldFileId = getLocalFileId( re, items[x], f,
                false, cacheTS, cacheSize, md5sv);
              if( oldFileId != null ) {

                re.deleteRemoteObject(oldFileId);
              }
            }

            //
            // All done if file was found
            //
            alreadySynced = true;
          }
          catch(Exception ex) {

            log(ex);
          }
        }
      }
    }
    catch(ThreadDeath tdd) {

      // ThreadDeath is rethrown so that stopping the thread is not swallowed by the Throwable
      // handler below.
      throw tdd;
    }
    catch(Throwable
        throwable) {

      log(throwable);
    }

  }

  /******************
   * FILE CREATED ACTION
   * **************** */
  public void fileCreated(HashMap ignoreList, String
      value) throws DataResourceException {

    // Creation is handled as a change, with the third argument set to true.
    fileChanged( ignoreList, value, true);
  }


  /*************************
   * fileRenamed
   ***********************/
  public void fileRenamed(HashMap ignoreList,
                          String value, String oldValue) throws DataResourceException {


    // Check for extensions
    if( value.endsWith(".estmp")
     || value.endsWith(".essync")
     || value.endsWith(".tmp")
     || value.endsWith(".esold")
     || value.endsWith(".writing") ) {

      // Do not process
      return;
    }


    try {

      TimestampValue cacheTS = new TimestampValue();
      LongValue cacheSize = new LongValue(0L);
      StringValue md5sv = new StringValue();
      long localCacheSize = 0;
        long localCacheLastModified = 0;

      FileSystemStorageSyncSourceItem[] items =
        getSyncItems();


      boolean alreadySynced = false;

      // Loop through sync sources
      for( int x = 0; x < items.length; x++ ) {


        // Get file path
        String id = items[x].getFilePath();
        if( id != null ) {
          id = com.brivolor.data.StringValue.expandString(id, true, null, null);
        }

        // Get sync mode
        String mode = items[x].getMode();
        if( mode == null || mode.equalsIgnoreCase("") ) {

          // Skip
          continue;
        }


        // Determine whether or not to synch
        boolean synchronize = false;

        debug(this,"Using mode '"+mode+"' for '"+items[x].toString()+"'...");

        // Pull-only modes skip; push modes run only when updates are pushed and are pushed either
        // always or by date; "synchronize" always runs; any other mode leaves synchronize false
        // and is skipped below.
        if( mode.equalsIgnoreCase("pull")
         || mode.equalsIgnoreCase("smart pull") ) {

           // Do not synchronize
           synchronize = false;
         }
         else if( mode.equalsIgnoreCase("push") ) {

           // Push only when updates are pushed, always or by date
           if( !items[x].getPushUpdates() ||
             (!items[x].getPushRemoteAlways() && !items[x].getPushByDate()) ) {

             // Skip
             continue;
           }

           synchronize = true;
         }
         else if( mode.equalsIgnoreCase("push and pull")
           || mode.equalsIgnoreCase("pull and push") ) {

           // Push only when updates are pushed, always or by date
           if( !items[x].getPushUpdates() ||
             (!items[x].getPushRemoteAlways() && !items[x].getPushByDate()) ) {

             // Skip
             continue;
           }

           synchronize = true;
         }
         else if( mode.equalsIgnoreCase(
           "push and smart pull") || mode.equalsIgnoreCase("smart pull and push") ) {

           // Push only when updates are pushed, always or by date
           if( !items[x].getPushUpdates() ||
             (!items[x].getPushRemoteAlways() && !items[x].getPushByDate()) ) {

             // Skip
             continue;
           }

           synchronize = true;
         }
         else if( mode.equalsIgnoreCase("synchronize") ) {

           synchronize = true;
         }


        // Check if synced
        if( alreadySynced ) {

          // Skip
          continue;
        }

        // Determine local file/folder for this sync source
        File f = new File(id);


        // Ensure file/folder exists
        boolean ok = false;
        if( f.exists() ) {

          // Sync
          debug(this,"Found '"+id+"' on file system."+
            "  Ready to process.");

          try {

            if( !value.equalsIgnoreCase(f.getCanonicalPath()) ) {

              File fchanged = new File(value).getParentFile();

              // Determine if file is in the folder path
              File pf = f;
              while( true ) {

                if( pf.getCanonicalPath().equalsIgnoreCase(
                    fchanged.getCanonicalPath()) ) {

                  ok = true;
                  break;
                }

                pf = pf.getParentFile();
                if( pf == null ) {

                  break;
                }

                // continue
              }

            }
            else {

              ok = true;
            }
          }
          catch(java.io.IOException ioe) {

            log(ioe);
          }

          if( !ok || !synchronize ) {

            // Skip
            continue;
          }


          String pe = items[x].getRemoteStorageEngineName();

          if( pe != null ) {

            pe = com.brivolor.data.StringValue.expandString(pe, true, null, null);
          }

          // Adjust engine name as necessary
          if( pe.toLowerCase().endsWith(".xml") ) {

            // Remove .xml extension
            pe = pe.substring(0, pe.length()-4);
          }

          Engine en = EngineRegistry.getEngine(pe);
          RemoteStorageEngine re = null;

          if( en == null ) {

            debug(FileSystemStorageSyncEngine.this, pe+" is not currently registered "+
              "in the Engine Registry.  Starting Remote Storage Engine...");

            try {

              LicenseEngine.addAutoLicense(pe);

              try {

                en =
                  new RemoteStorageEngine(
                    pe);

                re = (RemoteStorageEngine)en;
                debug(FileSystemStorageSyncEngine.this,
                  pe+" has been started.");

              }
              finally {

                LicenseEngine.removeAutoLicense(pe);

              }

            }
            catch(com.brivolor.exception.
              InitializeException ie) {

              throw new DataResourceException(ie.getMessage(),
                ie);

            }

          }
          else {

            re = (RemoteStorageEngine)en;

          }




          File oldf = new File(oldValue);

          // The cached id is looked up under the old path; the cache entry is moved to the new
          // path only after the remote rename returns a result.
          String oldFileId = getLocalFileId( re, items[x], oldf,
            false, cacheTS, cacheSize, md5sv, oldValue);

          if( oldFileId != null ) {

            // Create new file ref and set stuff
            File newFile = new File(value);

            // Only the new file's name, not its folder, is passed to the remote rename.
            String result = re.renameFile(oldFileId, newFile.getName());

            // A null result drops the old cache entry without adding a new one.
            if( result != null ) {

              removeLocalFileId(oldf, oldFileId, items[x]);

              putLocalFileId(newFile, oldFileId,
                null, items[x].getIdCacheFile(), true, items[x]);

            }
            else {

              removeLocalFileId(oldf, oldFileId, items[x]);

            }

            // Handling stops at the first source with a cached id for the old path, whatever the
            // rename returned; sources without one fall through to the next.
            return;

          }

        }

      }
    }
    catch(ThreadDeath tdd) {

      throw tdd;
    }
    catch(Throwable
        throwable) {

      log(throwable);
    }

  }


  /***********
   * SAVE IGNORE LIST
   * ********** */
  private String saveIgnoreList(HashMap ignoreList) throws
    DataResourceException {


    // Writes only the keys of ignoreList. A name without / or \ is placed in the working
    // directory, so ignore.xml becomes the working directory plus ignore.xml. A null list deletes
    // the file and an empty one writes an empty array. Returns the resolved file name, or null
    // when no file name is configured or the list is null.
    String fileName = null;

    // Get file name
    fileName = getIgnoreListFile();


    // Ensure not null
    if( fileName != null && fileName.length() > 0 ) {

      // Expand string
      fileName =
        com.brivolor.data.StringValue.
          expandString(fileName, true, null, null);

      // Adjust if necessary
      if( fileName.indexOf("\\") < 0 &&
         fileName.indexOf("/") < 0 ) {

        // Place in working directory
        fileName = getWorkingDirectory()+File.separator+
          fileName;
      }

      // Prepare file
      File f = new File(fileName);

      // Check if null
      if( ignoreList == null ) {

        // Destroy
        if( f.exists() ) {

          f.delete();
        }

        return null;
      }

      // Get all keys
      Set ks = ignoreList.keySet();
      if( ks != null ) {

        // Prepare array
        String[] vals = (String[])
          ks.toArray( new String[0]);

        // Encode
        String xml =
          com.brivolor.io.xml.
            XMLUtility.encode(vals);

        // getBytes() with no argument uses the platform default charset.
        try {

          // Write
          com.brivolor.io.FileUtility.write(
            f, xml.getBytes());
        }
        catch(java.io.IOException ioe) {

          throw new DataResourceException(ioe.getMessage(),
            ioe);
        }
      }

      return fileName;
    }

    return null;
  }


  /*****************
  * LOAD IGNORE LIST
  * **************** */
  private HashMap loadIgnoreList() throws
    DataResourceException {

    // Returns null only when no file name is configured; a missing, empty, undecodable or
    // non-String[] file yields an empty map.
    HashMap ignoreList = new HashMap();
    byte[] fileBytes = null;
    String fileName = null;


    // Get file name
    fileName = getIgnoreListFile();

    // Ensure not null
    if( fileName != null && fileName.length() > 0 ) {


      // Expand string
      fileName =
        com.brivolor.data.StringValue.
          expandString(fileName, true, null, null);

      // Adjust if necessary
      if( fileName.indexOf("\\") < 0 &&
         fileName.indexOf("/") < 0 ) {

        // Place in working directory
        fileName = getWorkingDirectory()+File.separator+
          fileName;
      }

      File f = new File(fileName);

      if( f.exists() ) {


        try {

          fileBytes =
            com.brivolor.io.FileUtility.
              read(f);
        }
        catch(java.io.IOException ioe) {

          throw new DataResourceException(ioe.getMessage(),
            ioe);
        }
      }

      if( fileBytes != null &&
         fileBytes.length > 0 ) {


        try {

          // Unserialize
          Object res = com.brivolor.io.xml.
            XMLUtility.decode(fileBytes);

          if( res instanceof String[] ) {

            String[] vals = (String[])res;

            // Loop through entries
            for ( int i = 0; i < vals.length;
                  i++ ) {

              // Skip null entries
              if( vals[i] != null ) {

                // Add to ignore list lowercase
                String key = vals[i].toLowerCase();
                // Keys are stored lowercased and mapped to themselves, so lookups must lowercase
                // the path first; saveIgnoreList writes keys back unchanged.
                ignoreList.put(key, key);
              }
            }
          }
        }
        catch(ThreadDeath tdd) {

          throw tdd;
        }
        catch(Throwable t) {

          log(new
            DataResourceException(
            "Error loading ignore list: "+
            t.getMessage()+
            ".  Continuing to load and skipping ignore list...",
            t));
        }

      }

      return ignoreList;

    }

    return null;
  }



  /****************
   * Update Local File Paths
   * ***************** */
  private long updateLocalFilePaths(RemoteStorageEngine re,
                                    FileSystemStorageSyncSourceItem item,
                                    IntValue counter) throws DataResourceException {

     // Sources marked with an immutable local path never have files relocated.
     if( item.getImmutableLocalPath() ) {

       return 0;
     }

     long count = 0;
     HierarchyFolder fold = null;
     HierarchyObject foundFile = null;
     TimestampValue cacheTS =
       new TimestampValue();
     LongValue cacheSize = new LongValue(0L);
     StringValue md5sv = new StringValue();
     long localCacheSize = 0;
        long localCacheLastModified = 0;

     File bf = new File(" ");
     // The returned id is not used; localids, checked next, is what the loop below works from.
     getLocalFileId( re, item, bf,
         false, cacheTS, cacheSize, md5sv);

     if(localids == null) {

       return 0;
     }

     Collection c = localids.values();
     // This local array shadows the lastSyncItems field; removals and the saves below act on this
     // copy, and the field is left as it was.
     SyncItem[] lastSyncItems = (SyncItem[])c.toArray( new SyncItem[0] );


     if( lastSyncItems != null ) {

       boolean changed = false;
       String startPath = item.getFilePath();
       File tf = new File(startPath);
       String startPar = tf.getParent();

       // Loop through sync items
       startPath = startPar;
       for( int i = 0; i < lastSyncItems.length; i++ ) {

         // Check if paused
         pauseCheck();

         // At every 1000, commit update (if necessary)
         if( changed && (lastSyncItems.length % 1000) == 0  ) {

           changed = false;

           // Save
           String res = com.brivolor.io.xml.
             XMLUtility.encodeUnicodeUTF8(lastSyncItems);

           // Attempt softly
           int icount = 0;

           // Only a FileNotFoundException whose message contains "access is denied" is retried;
           // any other message, or none, is rethrown. After the tenth failure the loop gives up
           // without writing and without an error, having slept nine times for 500 ms, about 4.5
           // seconds in all.
           while( true ) {

             try {

               // Save
               com.brivolor.io.FileUtility.
                write(item.getIdCacheFile(),
                  res.getBytes("UTF-8"));

               break;
             }
             catch(java.io.FileNotFoundException ioe) {

               String m =
                 ioe.getMessage();

               if( m == null ||
                   m.toLowerCase().indexOf(
                       "access is denied") < 0 ) {

                 throw new
                   com.brivolor.exception.
                   DataResourceException(ioe.getMessage(), ioe);

               }

               // Check count
               icount++;
               if( icount >= 10 ) {

                 break;
               }

               // Wait a moment and try again...
               try {

                 Thread.sleep(500);
               }
               catch(InterruptedException ie) {

                 throw new DataResourceException(
                   ie.getMessage(), ie);

               }
               catch(ThreadDeath tdd) {

                 throw tdd;
               }
               catch(Exception de) { }

             }
             catch(java.io.IOException ioe) {

               throw new
                 com.brivolor.exception.
                 DataResourceException(ioe.getMessage(), ioe);
             }

           }

         }

         String id = null;

         try {

           // Pull up sync item
           SyncItem si = lastSyncItems[i];
           if( si != null ) {

             // Gather id
             id = si.getId();

             // Ensure id is not null
             if( id != null && id.length() > 0 ) {

               // Pull up file name
               String p = si.getFileName();

               // Check if encoded
               boolean encoded = false;

               File f = new File(p);
               boolean exist = false;

               // When the stored name does not exist, the XML-encoded form of the name is tried; p
               // then holds that encoded form for the comparisons below.
               if( f.exists() ) {

                 exist = true;
               }
               else {

                 // Check if encoded
                 p =
                   com.brivolor.io.xml.
                     XMLUtility.encodeString(p);

                 f = new File(p);

                 if( f.exists() ) {

                   encoded = true;
                   exist = true;
                 }
               }

               if( exist ) {

                 // Pull up file
                 HierarchyFile hf =
                   re.getRemoteFileUsingFields(
                     id, null);

                 // Ensure file exists
                 if( hf != null ) {

                   // Pull out path
                   String path = hf.getPath();

                   // Check parent folder
                   HierarchyObject parp =
                     hf.getParent();

                   if( parp != null ) {

                     // Pull up ID
                     Id pid = parp.getId();
                     if( pid != null ) {

                       // Override path to get remote file path
                       path =
                         re.getRemoteFilePath(pid.toString());

                       if( path == null ) {

                         // Use default
                         path = hf.getPath();
                       }
                     }
                   }

                    if( path != null ) {

                      // Append this path to start path
                      String appendedPath =
                        startPath+File.separator+path+
                          File.separator+f.getName();

                      appendedPath =
                        com.brivolor.io.FileUtility.
                         getSafeFullDirectoryName(
                           appendedPath);

                      String encodedPath =
                        com.brivolor.io.xml.XMLUtility.encodeString(appendedPath);

                      File localtest = new
                        File(appendedPath);

                      File localencodedtest = new
                        File(encodedPath);

                      // Determine if this is changed
                      if( isInsideFolder(
                           new File(String.valueOf(startPath)), localtest) &&
                       !localtest.equals(f) &&
                       !localencodedtest.equals(f) &&
                       !appendedPath.equalsIgnoreCase(p) &&
                       !encodedPath.equalsIgnoreCase(p) ) {

                        // Force create
                        com.brivolor.io.FileUtility.
                          createDirectory(localtest, false);

                        // Now force move
                        com.brivolor.io.FileUtility.
                          move(f, localtest);

                        // Set change
                        si.setFileName(
                          localtest.getCanonicalPath());

                        changed = true;
                        count++;

                        // counter is optional; count, the return value, is tracked separately.
                        if( counter != null ) {

                          counter.setValue(
                             counter.getValue()+1);
                        }

                        // Now look at parent and see if
                        //  need to remove
                        File pf = f.getParentFile();

                        // After a move the old folder is deleted if it is now empty. list() also
                        // returns null when pf is not a readable directory, and then a delete is
                        // attempted as well. File.delete reports failure by returning false, so a
                        // folder that cannot be deleted is left in place without notice.
                        String[] children = pf.list();
                        if( children == null ||
                             children.length <= 0 ) {

                          // Delete
                          try {

                            pf.delete();
                          }
                          catch(Exception e) { }

                        }

                      }

                    }

                  }

               }

             }

           }

         }
         catch(ThreadDeath tdd) {

           throw tdd;
         }
         catch(Throwable t) {

           String m = t.getMessage();
           if( m != null ) {

             // The remote object for this cached id is gone, which is recognized only by this
             // message text, matched without regard to case. The entry is dropped from the local
             // array, i is stepped back so the element shifted into slot i is still visited, and
             // changed forces the shortened list to be saved.
             int index = m.toLowerCase().indexOf("there is no object with id ");
             if( index >= 0 ) {

               // Remove from list
               lastSyncItems = (SyncItem[])ArrayUtility.removeFromArray( lastSyncItems, i );

               // Set removal
               i = i -1;

               // Indicate change occurred
               changed = true;

               continue;
             }
           }

           DataResourceException nr = new  DataResourceException( "An error occurred while trying " +
             "to check on file path for file id '"+id+"'," +
             " but sync is continuing: "+t.getMessage(), t);

           log(nr, "error", re);
         }
       }

       if( changed ) {

         // Save
         String res = com.brivolor.io.xml.
           XMLUtility.encodeUnicodeUTF8(lastSyncItems);

         // Attempt softly
         int icount = 0;

         // Same retry rule as the periodic save: up to ten attempts 500 ms apart, giving up
         // silently on repeated "access is denied".
         while( true ) {

           try {

             // Save
             com.brivolor.io.FileUtility.
              write(item.getIdCacheFile(),
                res.getBytes("UTF-8"));

             break;
           }
           catch(java.io.FileNotFoundException ioe) {

             String m =
               ioe.getMessage();

             if( m == null ||
                 m.toLowerCase().indexOf(
                     "access is denied") < 0 ) {

               throw new
                 com.brivolor.exception.
                 DataResourceException(ioe.getMessage(), ioe);

             }

             // Check count
             icount++;
             if( icount >= 10 ) {

               break;
             }

             // Wait a moment and try again...
             try {

               Thread.sleep(500);
             }
             catch(InterruptedException ie) {

               throw new DataResourceException(
                 ie.getMessage(), ie);

             }
             catch(ThreadDeath tdd) {

               throw tdd;
             }
             catch(Exception de) { }

           }
           catch(java.io.IOException ioe) {

             throw new
               com.brivolor.exception.
               DataResourceException(ioe.getMessage(), ioe);
           }

         }

       }
     }


     return count;
  }

  /****************
   * Determine whether a file lies within a folder
   * ***************** */
  private static boolean isInsideFolder(File base, File target)
    throws java.io.IOException {

    // Both paths are canonicalized and base gets a trailing separator, so /data/sync2/a.txt does
    // not count as inside /data/sync, and base itself is not inside base. The prefix test is
    // case-sensitive, unlike the equalsIgnoreCase path checks elsewhere in this class.
    String basePath = base.getCanonicalPath();
    if( !basePath.endsWith(File.separator) ) {

      basePath = basePath+File.separator;
    }

    return target.getCanonicalPath().startsWith(basePath);
  }

	/**
	 * Runs one synchronization pass over all sync items while holding criticalSection. It returns
	 * false when the engine becomes unavailable at any checkpoint. Otherwise it returns whatever
	 * the last sync call produced.
	 */
	public boolean checkFileSystem() throws DataResourceException
	{
		// The local debug log is cleared so it holds only this pass.
		if(localDebugLog != null) localDebugLog.clear();

		try
		{
			try
			{
				// The main log is reopened on every pass. Failure to open it is logged and does
				// not stop the pass.
				String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
				Log.initialize(lftmp);
			}
			catch(IOException ioe)
			{
				log(ioe);
			}

			boolean processed = false;

			/////////////////////////////////////////////////////////////////////////
			//	Ready to begin.
			/////////////////////////////////////////////////////////////////////////
			if(isAvailable() == false)
			{
				debug(this, getName() + " is not available.  Process aborted.");
				return false;
			}
			pauseCheck();

			//	Set this so we don't keep annoying the user.
			boolean showQuota = true;

			//	Log folders for remote logs.
			HashMap logFolders = new HashMap();
			String startTag = "";

			// The open-file copy path is detected and handed to FileUtility before any file is
			// touched.
			String op = detectOpenFileCopyAppPath();
			FileUtility.setOpenFileCopyAppPath(op);

			// Final reference the anonymous status thread uses to reach this engine.
			final FileSystemStorageSyncEngine me = this;

			try
			{
				synchronized(criticalSection)
				{
					// Listeners are told the list is empty before this run adds to it.
					lastFilesSynced.clear();
					notifyFilesSynced();

					// Set before the status thread starts. Every exit path clears it again in the
					// finally below.
					running = true;

					// These are mutable holders so the status thread and the helpers share the
					// count and current path.
					final IntValue counter = new IntValue(0);
					final StringValue lastExamined = new StringValue("");
					try
					{
						long seconds;
						long tmp;

						long start = System.currentTimeMillis();

						try
						{
							updateSystemTrayToolTip("");

							// Every 5 seconds the status thread rewrites the tray tip with the
							// file count, elapsed minutes and current path. It skips the rewrite
							// while the tip mentions uploading or downloading, so per-transfer
							// messages stay visible.
							Thread statusUpdate = new Thread(){
								public void run()
								{
									while(me.isRunning())
									{
										try
										{
											Thread.sleep(5000);
											if(!me.isRunning()) {continue;}

											String tip = me.getSystemTrayToolTip();
											boolean ok = true;
											if(tip != null)
											{
												tip = tip.toLowerCase();
												if((tip.indexOf("uploading") >= 0) || (tip.indexOf("downloading") >= 0))
												{
													ok = false;
												}
											}

											if(ok)
											{
												// Elapsed minutes are truncated. For example, 150000
												// ms gives 150 s, which gives 2.5, shown as 2.
												long now = (int) (((System.currentTimeMillis() - start) / 1000.0) / 60.0);
												me.updateSystemTrayToolTip(": " + counter.getValue() + " files processed. Minute: " + now + ". Current: " + lastExamined.toString() + ".", true);
											}
										}
										catch(InterruptedException ie)
										{
											// An interrupt ends the thread. Any other exception
											// only skips one update.
											break;
										}
										catch(Exception e)
										{
											continue;
										}
										catch(ThreadDeath tdd)
										{
											throw tdd;
										}
									}
								}
							};
							statusUpdate.setName("Status Update");
							// Daemon, so it never keeps the JVM alive after the pass.
							statusUpdate.setDaemon(true);
							statusUpdate.start();

							FileSystemStorageSyncSourceItem[] items = getSyncItems();

							HashMap hm = new HashMap();
							HashMap pulledFolders = new HashMap();

							if((items != null) && (items.length > 0))
							{
								// The size is recorded so the finally saves the ignore list only
								// when its entry count changed.
								HashMap ignoreList = loadIgnoreList();
								int ignoreListCount = ignoreList.size();
								try
								{
									debug(this, "Ready to process " + items.length + " Sync Source Items...");

									FileSystemStorageSyncSourceItem[] rscopy = null;
									try
									{
										// The loop below mutates the items. They are replaced by
										// the result of SerialUtility.copy, and changes reach the
										// stored settings only through setSyncItems.
										rscopy = (FileSystemStorageSyncSourceItem[]) SerialUtility.copy(items);
									}
									catch (IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(), ioe);
									}
									items = rscopy;

									// One password is shared across the whole run. The first
									// encryption-enabled item without its own password takes the
									// decrypted stored value. While pwd is still null, every item,
									// encrypted or not, reaches promptForEncryptionPassword. Once
									// pwd is set, it is written into every later
									// encryption-enabled item.
									String pwd = null;
									for(int i=0; i<items.length; ++i)
									{
										if(items[i].getEncryptionEnabled())
										{
											//	The stored password is only used when no password has been found yet
											//	and the Sync Item does not have one of its own.
											if(pwd == null)
											{
												if(items[i].getEncryptionPassword() == null)
												{
													if((ep != null) && (ep.length() > 0))
													{
														// The stored value is decrypted with a fixed key
														// before use.
														pwd = EncryptionUtility.decryptString(ep, "49d22039aa354d14a2c4385e87d66213");
														items[i].setEncryptionPassword(ep);
													}
												}
											}
										}
										if(pwd == null) {pwd = promptForEncryptionPassword(items[i]);}
										if((pwd != null) && items[i].getEncryptionEnabled())
										{
											debug(this, "Setting encryption password for '" + items[i].toString() + "'.");
											items[i].setEncryptionPassword(pwd);
										}
									}

									for(int i=0; i<items.length; ++i)
									{
										/////////////////////////////////////////////////////////////////////////
										//	Initialize the log for the remote storage engine of this item.
										/////////////////////////////////////////////////////////////////////////
										String rs = items[i].getRemoteStorageEngineName();
										// Each remote engine gets its own log under logs/<last
										// path element>/main.log in the XML directory. For
										// example, "cfg/remote1.xml" uses
										// logs/remote1.xml/main.log.
										if((rs != null) && (rs.length() > 0))
										{
											File f = new File(rs);
											String fn = f.getName();
											String lftmp = FileUtility.getSafeFullDirectoryName(XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + fn + File.separator + "main" + ".log");
											Log.initialize(lftmp);
										}

										/////////////////////////////////////////////////////////////////////////
										//	First of all, check if you need to run the item based on schedule.
										/////////////////////////////////////////////////////////////////////////
										boolean runIt = exceededLastRunSetting(items, i);
										if(runIt == false)
										{
											debug(this, "Skipping '" + items[i].toString() + "' because the run frequency has been exceeded yet.");
											continue;
										}

										lastExamined.setValue(items[i].getFilePath());

										debug(this, "Getting ready to process '" + items[i].toString() + "'...");
										// Re-arms the quota dialog for each item.
										showQuota = true;
										if(isAvailable() == false)
										{
											debug(this, getName() + " is not available.  Process aborted.");
											return false;
										}

										try
										{
											pauseCheck();

											boolean skipPush = false;
											String id = items[i].getFilePath();
											if(id != null) {id = StringValue.expandString(id, true, null, null);}
											String mode = items[i].getMode();
											// An item with an empty mode is skipped without saving
											// its last run.
											if((mode == null) || mode.equalsIgnoreCase("")) {continue;}
											boolean pull = false;
											boolean smartPull = false;
											boolean push = false;
											boolean synchronize = false;
											debug(this, "Using mode '" + mode + "' for '" + items[i].toString() + "'...");
											// Modes are matched case-insensitively. An
											// unrecognised mode leaves every flag false, so only
											// the path update and log upload can run.
											if(mode.equalsIgnoreCase("pull"))
											{
												pull = true;
											}
											else if(mode.equalsIgnoreCase("smart pull"))
											{
												smartPull = true;
											}
											else if(mode.equalsIgnoreCase("push"))
											{
												push = true;
											}
											else if(mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("pull and push"))
											{
												push = true;
												pull = true;
											}
											else if(mode.equalsIgnoreCase("push and smart pull") || mode.equalsIgnoreCase("smart pull and push"))
											{
												push = true;
												smartPull = true;
											}
											else if(mode.equalsIgnoreCase("synchronize"))
											{
												synchronize = true;
											}

											File f = new File(id);
											if(f.exists())
											{
												debug(this, "Found '" + id + "' on file system.  Ready to process.");
											}
											else
											{
												debug(this, "Did not find '" + id + "' on file system.  Skipping push.");
												skipPush = true;
											}

											// Remote work starts if the local path exists or the
											// mode pulls in any form. A missing path with push as
											// the only mode does nothing for this item.
											if(!skipPush || pull || synchronize || smartPull)
											{
												String pe = items[i].getRemoteStorageEngineName();
												if((pe != null) && (pe.length() > 0))
												{
													if(pe != null) {pe = StringValue.expandString(pe, true, null, null);}
													// An ".xml" suffix is dropped so the name matches
													// the registry. For example, "remote1.xml" becomes
													// "remote1".
													if(pe.toLowerCase().endsWith(".xml")) {pe = pe.substring(0, pe.length() - 4);}
													debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process '" + items[i].toString() + "'...");
													String fullpath = null;
													try {fullpath = f.getCanonicalPath();}
													catch(IOException ioe) {throw new DataResourceException(ioe.getMessage(), ioe);}

													if(isAvailable() == false)
													{
														debug(this, getName() + " is not available.  Process aborted.");
														return false;
													}
													pauseCheck();

													//	Create the remote storage engine on demand.
													Engine en = EngineRegistry.getEngine(pe);
													RemoteStorageEngine re = null;

													try
													{
														if(en == null)
														{
															debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");

															try
															{
																//	Provide the module name so auto licensing can continue on.
																LicenseEngine.addAutoLicense(pe);
																try
																{
																	en = new RemoteStorageEngine(pe);
																	re = (RemoteStorageEngine) en;
																	debug(this, pe + " has been started.");
																}
																finally
																{
																	//	Can remove the module name now that engine is initialized.
																	LicenseEngine.removeAutoLicense(pe);
																}
															}
															catch(InitializeException ie)
															{
																throw new DataResourceException(ie.getMessage(), ie);
															}
														}
														else
														{
															re = (RemoteStorageEngine) en;
														}

														/////////////////////////////////////////////////////////////////////////
														//	Check if there are any logs to upload in case there were file errors.
														/////////////////////////////////////////////////////////////////////////
														String remoteLogFolder = null;
														boolean uploadLogs = false;
														// A failure listing the log directory is only
														// logged, and log upload is skipped for this item.
														try
														{
															String lfpath = Log.getLogDirectory();
															if((lfpath != null) && (lfpath.length() > 0))
															{
																debug(this, "Examining '" + lfpath + "' for log files to upload...");
																File[] fs = FileUtility.getFiles(lfpath);
																if((fs != null) && (fs.length > 0))
																{
																	uploadLogs = true;
																	debug(this, fs.length + " potential log files found for processing...");
																}
																else
																{
																	debug(this, "No log files found.");
																}
															}
														}
														catch(Exception ex)
														{
															log(ex, "error", re);
														}

														if(uploadLogs)
														{
															//	Remote log folders are cached per sync item.
															String key = items[i].toString();

															// Resolved folders are cached per run, keyed by the
															// item's toString.
															remoteLogFolder = (String) logFolders.get(key);
															if(remoteLogFolder == null)
															{
																String lf = items[i].getRemoteLogFolder();
																if((lf != null) && (lf.length() > 0))
																{
																	String before = lf;
																	// The log folder is expanded on the remote side. A
																	// result of "null", an empty result, or an unchanged
																	// %NAME% string counts as unresolved. An unresolved
																	// folder is not cached, so it is resolved again for
																	// the next item with the same key.
																	remoteLogFolder = re.getRemoteExpandedString(lf, "~");
																	if((remoteLogFolder != null) && (remoteLogFolder.equalsIgnoreCase("null") == false) && (remoteLogFolder.length() > 0))
																	{
																		debug(this, "Using remote log file '" + remoteLogFolder + "' for log uploads for '" + items[i].toString() + "'.");
																		boolean ok = true;
																		//	An unexpanded %variable% cannot be used as a folder.
																		if(remoteLogFolder.equals(before))
																		{
																			if((remoteLogFolder.charAt(0) == '%') && (remoteLogFolder.charAt(remoteLogFolder.length() - 1) == '%'))
																			{
																				ok = false;
																			}
																		}

																		if(ok)
																		{
																			logFolders.put(key, remoteLogFolder);
																		}
																		else
																		{
																			remoteLogFolder = null;
																		}
																	}
																}
															}
														}

														boolean updateLocalFilePaths = items[i].getUpdateLocalFilePaths();
														if(updateLocalFilePaths)
														{
															long ucount = updateLocalFilePaths(re, items[i], counter);
															debug(this, ucount + " files moved to new location for '" + items[i].toString() + "'.");
														}

														/////////////////////////////////////////////////////////////////////////
														//	Smart Pull.
														/////////////////////////////////////////////////////////////////////////
														try
														{
															// The stages run in a fixed order: smart pull, push,
															// pull, synchronize. A successful single-file stage
															// continues to the next item, but continue still
															// runs the finally blocks below, so logs are
															// uploaded and the engine is shut down.
															if(smartPull)
															{
																if(f.isFile())
																{
																	debug(this, "Performing Smart Pull for local file '" + f.getCanonicalPath() + "'...");
																	processed = checkForFilePull(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																	if(processed)
																	{
																		// For single files the last run is saved only when
																		// something was processed. The directory branches of
																		// push, pull and synchronize save it
																		// unconditionally.
																		saveLastRun(items, i);
																		continue;
																	}
																}
																else
																{
																	debug(this, "Performing Smart Pull for local directory '" + f.getCanonicalPath() + "'...");
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}
																	try
																	{
																		processed = checkDirectoryForFileSmartPull(hm, re, items[i], rf, fullpath, f, 0, "", counter);
																	}
																	finally
																	{
																		//	Flush Cache to Disk after each item.
																		//	This way, if there is a failure, you don't have to start again.
																		flushCacheToDisk(items[i].getIdCacheFile());
																	}
																	if(processed)
																	{
																		saveLastRun(items, i);

																		//	Save the updated settings.
																		setSyncItems(items);
																		saveProperties();
																	}
																}
															}

															/////////////////////////////////////////////////////////////////////////
															//	Push.
															/////////////////////////////////////////////////////////////////////////
															if(push)
															{
																if(f.isFile())
																{
																	debug(this, "Performing Push for local file '" + f.getCanonicalPath() + "'...");
																	processed = checkForFilePush(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																	if(processed)
																	{
																		saveLastRun(items, i);
																		continue;
																	}
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

																	debug(this, "Performing Push for local directory '" + f.getCanonicalPath() + "'...");
																	processed = checkDirectoryForFilePush(ignoreList, hm, re, items[i], rf, fullpath, f, "", counter, pulledFolders, null);
																	saveLastRun(items, i);
																}
															}

															/////////////////////////////////////////////////////////////////////////
															//	Pull.
															/////////////////////////////////////////////////////////////////////////
															if(pull)
															{
																if(f.isFile())
																{
																	debug(this, "Performing Pull for local file '" + f.getCanonicalPath() + "'...");
																	processed = checkForFilePull(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																	if(processed)
																	{
																		saveLastRun(items, i);
																		continue;
																	}
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

																	debug(this, "Performing Pull for local directory '" + f.getCanonicalPath() + "'...");
																	processed = checkDirectoryForFilePull(hm, re, items[i], rf, fullpath, f, 0, "", counter);
																	saveLastRun(items, i);
																}
															}

															/////////////////////////////////////////////////////////////////////////
															//	Sync.
															/////////////////////////////////////////////////////////////////////////
															if(synchronize)
															{
																//	If the source file path does not exist, do not try to pull everything down.
																//	Don't treat that like a deleted file.
																if(f.exists())
																{
																	if(f.isFile())
																	{
																		if(items[i].getSynchronizeUsingLocal() == false)
																		{
																			debug(this, "Performing Synchronize for local file '" + f.getCanonicalPath() + "'...");
																			processed = checkForFileSynchronizePull(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																		}
																		else
																		{
																			debug(this, "Performing Synchronize for local file '" + f.getCanonicalPath() + "'...");
																			processed = checkForFileSynchronizePush(ignoreList, hm, re, items[i], fullpath, f, "", counter);
																		}
																		saveLastRun(items, i);
																	}
																	else
																	{
																		debug(this, "Performing Synchronize for local directory '" + f.getCanonicalPath() + "'...");
																		String rf = items[i].getRemoteFolder();
																		if((rf == null) || (rf.length() <= 0))
																		{
																			throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																		}
																		if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

																		if(items[i].getSynchronizeUsingLocal() == false)
																		{
																			processed = checkDirectoryForFileSynchronizePull(ignoreList, hm, re, items[i], rf, fullpath, f, 0, "", counter);
																		}
																		else
																		{
																			processed = checkDirectoryForFileSynchronizePush(ignoreList, hm, re, items[i], rf, fullpath, f, "", counter);
																		}
																		saveLastRun(items, i);
																	}
																}
															}
														}
														finally
														{
															/////////////////////////////////////////////////////////////////////////
															//	Check log folder if log files have been accummlated.
															/////////////////////////////////////////////////////////////////////////
															if((remoteLogFolder != null) && (remoteLogFolder.length() > 0) && (re != null))
															{
																HierarchyFolder hf = null;
																try
																{
																	hf = re.getRemoteFolder(remoteLogFolder);
																}
																catch(DataResourceException dre)
																{
																	String m = dre.getMessage();
																	// A missing remote log folder is recognised only by
																	// this message text. Any other failure is rethrown,
																	// and because this runs in a finally it replaces any
																	// exception already propagating from the sync
																	// stages.
																	if((m == null) || (m.toLowerCase().indexOf(("is not a folder or cannot be found.").toLowerCase()) < 0))
																	{
																		throw dre;
																	}
																}
																if(hf != null)
																{
																	String folderId = hf.getId().toString();

																	String lfpath = Log.getLogDirectory();
																	if(lfpath != null)
																	{
																		// At most 10 log files are kept. Files at index 10
																		// and above, in the order getFiles returns them, are
																		// deleted before uploading. For example, 14 files
																		// means 4 are deleted. The list is then read again.
																		int maxFiles = 10;
																		File[] fs = FileUtility.getFiles(lfpath, (byte) 1);
																		if((fs != null) && (fs.length > 0))
																		{
																			if(fs.length > maxFiles)
																			{
																				debug(this, "Removing extra log files...");
																				for(int l=maxFiles; l<fs.length; ++l)
																				{
																					try {FileUtility.delete(fs[l]);}
																					catch(ThreadDeath tdd) {throw tdd;}
																					catch(Throwable t) {}
																				}
																				fs = FileUtility.getFiles(lfpath);
																			}

																			if(fs != null)
																			{
																				for(int j=0; j<fs.length; ++j)
																				{
																					try
																					{
																						if(fs[j].isFile() && fs[j].canRead())
																						{
																							debug(this, "Processing log file '" + fs[j].getCanonicalPath() + "'...");

																							byte[] bs = FileUtility.read(fs[j]);
																							String msg = new String(bs);
																							boolean skip = false;
																							msg = msg.toLowerCase();
																							// Files holding only routine connection or lock
																							// messages, and files containing "<password>", are
																							// never uploaded. They are still deleted below.
																							if((msg.indexOf("connection timed out: connect") >= 0) || (msg.indexOf("another process has locked a portion of the file") >= 0))
																							{
																								skip = true;
																								debug(this, "Skipping log file '" + fs[j].getCanonicalPath() + "' because it contains normal log messages.");
																							}

																							if(skip == false)
																							{
																								if(msg.indexOf("<password>") >= 0)
																								{
																									skip = true;
																									debug(this, "Skipping log file '" + fs[j].getCanonicalPath() + "' because it contains potential passwords.");
																								}
																							}

																							String fileId = null;
																							if(skip == false)
																							{
																								debug(this, "Uploading log file '" + fs[j].getCanonicalPath() + "'...");
																								boolean compression = true;
																								fileId = re.streamSaveNewFile(folderId, null, fs[j].getName(), fs[j].getCanonicalPath(), false, null, compression);
																							}

																							// A log file is deleted when it was skipped, or when
																							// the upload returned an id exactly 36 characters
																							// long. Any other result keeps the file so the next
																							// pass tries it again.
																							if((skip == true) || ((fileId != null) && (fileId.length() == 36)))
																							{
																								try {fs[j].delete();}
																								catch(Exception e) {}
																							}
																						}
																					}
																					catch(Exception e)
																					{
																						// A failure on one log file skips only that file.
																						continue;
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
													finally
													{
														// Shutdown errors are ignored so they cannot mask
														// the result of the item.
														if((re != null) && re.isAvailable())
														{
															try {re.shutDown();}
															catch(Exception e) {}
														}
													}
												}
												else
												{
													debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Using file system processing.");
													String fullpath = null;
													try {fullpath = f.getCanonicalPath();}
													catch(IOException ioe) {throw new DataResourceException(ioe.getMessage(), ioe);}

													if(isAvailable() == false)
													{
														return false;
													}
													pauseCheck();

													// With no engine, the same helpers are called with a
													// null engine and a null remote folder.
													RemoteStorageEngine re = null;

													if(push)
													{
														if(f.isFile())
														{
															processed = checkForFilePush(ignoreList, hm, re, items[i], fullpath, f, "", counter);
															if(processed)
															{
																saveLastRun(items, i);
																continue;
															}
														}
														else
														{
															processed = checkDirectoryForFilePush(ignoreList, hm, re, items[i], null, fullpath, f, "", counter, pulledFolders, null);
															saveLastRun(items, i);
														}
													}

													// Without a remote engine, pull runs as a
													// file-system copy in the other direction. The
													// remote folder is walked as the source. File path
													// and remote folder are canonicalized for the call
													// and restored in the finally, so the altered values
													// never reach setSyncItems.
													if(pull || smartPull)
													{
														//	Flip around the source and destination paths.
														//	And in this case would do pull with filesystem copy as push.
														String oldrf = items[i].getRemoteFolder();
														String oldfp = items[i].getFilePath();
														try
														{
															String rf = items[i].getRemoteFolder();
															if((rf == null) || (rf.length() <= 0))
															{
																throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
															}
															if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}

															String source = f.getCanonicalPath();
															items[i].setFilePath(source);
															File ns = new File(rf);
															try {items[i].setRemoteFolder(ns.getCanonicalPath());}
															catch(IOException ioe) {throw new DataResourceException(ioe.getMessage(), ioe);}

															if(f.isFile() == false)
															{
																processed = checkDirectoryForFilePull(ignoreList, hm, re, items[i], null, rf, ns, "", counter, pulledFolders);
																saveLastRun(items, i);
															}
															else
															{
																processed = checkForFilePush(ignoreList, hm, re, items[i], rf, ns, "", counter);
																if(processed)
																{
																	saveLastRun(items, i);
																	continue;
																}
															}
														}
														finally
														{
															items[i].setRemoteFolder(oldrf);
															items[i].setFilePath(oldfp);
														}
													}

													// The recursion below points the item at each child, so its remote folder is put back
													// before the last run is saved with it.
													String oldrf = items[i].getRemoteFolder();
													try
													{
														//	If the source file path does not exist, do not try to pull everything down.
														//	Don't treat that like a deleted file.
														if(synchronize && f.exists())
														{
															if(f.isFile())
															{
																if(items[i].getSynchronizeUsingLocal() == false)
																{
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], fullpath, f, "", counter);
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}
																	File nf = new File(rf);
																	// With getSynchronizeUsingLocal set, the remote
																	// folder is pointed at the local path and the remote
																	// path is passed as the source. The same pull helper
																	// then copies the other way.
																	items[i].setRemoteFolder(f.getCanonicalPath());
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], nf.getCanonicalPath(), nf, "", counter);
																}
																items[i].setRemoteFolder(oldrf);
																saveLastRun(items, i);
															}
															else
															{
																if(items[i].getSynchronizeUsingLocal() == false)
																{
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], fullpath, f, "", counter);
																	items[i].setRemoteFolder(oldrf);
																	saveLastRun(items, i);
																}
																else
																{
																	String rf = items[i].getRemoteFolder();
																	if((rf == null) || (rf.length() <= 0))
																	{
																		throw new DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
																	}
																	if(rf != null) {rf = StringValue.expandString(rf, true, null, null);}
																	File nf = new File(rf);
																	items[i].setRemoteFolder(f.getCanonicalPath());
																	processed = checkForLocalFileSystemSynchronizePull(hm, items[i], nf.getCanonicalPath(), nf, "", counter);
																	items[i].setRemoteFolder(oldrf);
																	saveLastRun(items, i);
																}
															}
														}
													}
													catch(IOException ioe)
													{
														throw new DataResourceException(ioe.getMessage(), ioe);
													}
													finally
													{
														items[i].setRemoteFolder(oldrf);
													}
												}
											}
										}
										catch(ThreadDeath tdd)
										{
											throw tdd;
										}
										catch(Throwable t)
										{
											// Quota is detected by message text. In service mode
											// the tray is updated for every failing item.
											// Interactively, the dialog appears at most once per
											// item, because showQuota is reset before each item.
											String msg = t.getMessage();
											if((msg != null) && (msg.toLowerCase().indexOf("maximum space quota") >= 0))
											{
												debug(this, "Maximum quota has been hit on server.");
												if(showQuota)
												{
													if(getServiceMode() == true)
													{
														updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
													}
													else
													{
														GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
														showQuota = false;
													}
												}
											}

											// With abort-on-error set, the error leaves the item
											// loop. The outer catch logs it and the method returns
											// normally. The ignore list finally still runs.
											if(items[i].getAbortOnError() == true) {throw t;}

											DataResourceException nr = new DataResourceException("An error occurred for '" + items[i].toString() + "', but sync is continuing: " + t.getMessage(), t);
											log(nr, "error", (RemoteStorageEngine) null);
										}
									}
								}
								finally
								{
									// A failed save is only logged, so it cannot replace an
									// exception already in flight.
									if(ignoreList.size() != ignoreListCount)
									{
										try
										{
											saveIgnoreList(ignoreList);
										}
										catch(ThreadDeath tdd)
										{
											throw tdd;
										}
										catch(Throwable t)
										{
											log(t);
										}
									}
								}
							}

							//	See if any settings need to be reverted.
							//	This allows you to force a folder to be re-examined.
							if((items != null) && (items.length > 0))
							{
								boolean changed = false;
								for(int x=0; x<items.length; ++x)
								{
									if(items[x].getRefreshLocalDatesFromServer())
									{
										items[x].setRefreshLocalDatesFromServer(false);
										changed = true;
									}
								}

								if(changed)
								{
									//	Persist the updated settings.
									setSyncItems(items);
									saveProperties();
								}
							}
						}
						finally
						{
							// Elapsed time is shown in seconds. For example, 12345 ms becomes
							// "12.345".
							tmp = System.currentTimeMillis();
							seconds = tmp - start;
							String elapsedTime = String.valueOf(((double) seconds / 1000.0));

							updateSystemTrayToolTip("ES File Sync - Last synchronization was at " + (new TimestampValue(new Timestamp(tmp))) + " and took " + elapsedTime + " seconds to complete.  " + counter.getValue() + " files processed.");
						}
					}
					catch(ThreadDeath tdd)
					{
						// running is cleared before the tray message, and ThreadDeath is always
						// rethrown.
						running = false;
						updateSystemTray("ES File Sync Error", tdd.getMessage(), getServiceMode());
						throw tdd;
					}
					catch(Throwable t)
					{
						running = false;

						String msg = t.getMessage();
						if((msg != null) && (msg.toLowerCase().indexOf("maximum space quota") >= 0))
						{
							debug(this, "Maximum quota has been hit on server.");
							if(showQuota)
							{
								if(getServiceMode() == true)
								{
									updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
								}
								else
								{
									GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
									showQuota = false;
								}
							}
						}

						// Failures other than ThreadDeath are logged here and not rethrown. The
						// method then returns processed.
						log(t, "error", (RemoteStorageEngine) null);
					}
					// This reflects only the last handler call. Results of earlier items are
					// overwritten.
					return processed;
				}
			}
			finally
			{
				running = false;
			}
		}
		finally
		{
			debug(this, "The processing function is done.");
			if(isAvailable() == false)
			{
			}
		}
	}

	/**
	 * This functions forces a refresh of a sync configuration item.
	 * 
	 * @param item The sync item to refresh.
	 * @throws DataResourceException If a storage error occurs.
	 */
	public boolean forceRefresh(final FileSystemStorageSyncSourceItem item)
		throws DataResourceException {
		if (item == null) return false;

		// These resets apply to the passed object. The matching entry in the copied array is reset
		// again below.
		item.setLastRun(0);
		item.setLastSmartPullDate(0);

		if (localDebugLog != null) localDebugLog.clear();

		try {
			try {
				// Logging starts in logs/main.log. A failure to open it is logged, and the run
				// continues.
				String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";

				Log.initialize(lftmp);
			} catch (IOException ioe) {
				log(ioe);
			}

			boolean processed = false;

			if (!isAvailable()) {
				debug(this, this.getName() + " is not available.  Process aborted.");
				return false;
			}

			pauseCheck();

			boolean showQuota = true;

			// Used to keep track of the log folders for each sync item.
			//   <String> Sync Item Name
			//   <String> Remote Log Folder
			HashMap logFolders = new HashMap();

			final String startTag = "";

			// The open-file copy application path is set globally before any file is touched.
			final String op = detectOpenFileCopyAppPath();

			FileUtility.setOpenFileCopyAppPath(op);

			final FileSystemStorageSyncEngine me = this;

			try {

				// criticalSection lets only one run proceed at a time. running is set inside it
				// and cleared on every exit in the outer finally.
				synchronized (criticalSection) {
					// The synced-files list is emptied and listeners notified first, so it
					// reflects only this run.
					lastFilesSynced.clear();
					notifyFilesSynced();
					running = true;

					final IntValue counter = new IntValue(0);

					final StringValue lastExamined = new StringValue("");

					try {
						final long start = System.currentTimeMillis();

						try {
							updateSystemTrayToolTip("");

							// Every 5 seconds this daemon thread rewrites the tooltip with the
							// count, elapsed minutes and current path. It skips the update while
							// the tooltip mentions uploading or downloading, and stops once
							// running is false or it is interrupted.
							Thread statusUpdate = new Thread() {
								public void run() {
									while (me.isRunning()) {
										try {
											Thread.sleep(5000L);
											if (me.isRunning()) {
												String tip = me.getSystemTrayToolTip();
												
												boolean ok = true; // Note that we don't put tips when we are uploading a file or downloading a file.
												if (tip != null) {
													tip = tip.toLowerCase();
													if (tip.indexOf("uploading") >= 0 || tip.indexOf("downloading") >= 0) {
														ok = false;
													}
												}
												
												if (ok) {
													// Elapsed whole minutes, truncated. For example,
													// 150,000 ms gives 2.5, which becomes 2.
													long now = (int) (((double) (System.currentTimeMillis() - start) / 1000.0 / 60.0));

													me.updateSystemTrayToolTip(": " + counter.getValue() + " files processed. Minute: " + now
														+ ". Current: " + lastExamined.toString() + ".", true);
												}
											}
										} catch (InterruptedException ie) {
											// Do nothing
											return;
										} catch (Exception e) {
											// Do nothing
										} catch (ThreadDeath tdd) {
											throw tdd;
										}
									}
								}
							};

							statusUpdate.setName("Status Update");
							statusUpdate.setDaemon(true);
							statusUpdate.start();

							FileSystemStorageSyncSourceItem[] items = getSyncItems();

							HashMap hm = new HashMap();

							// Used to keep track of the remote folders that we have
							// pulled/ re-directed.
							//
							// <String> remote folder
							// <String> local folder
							HashMap pulledFolders = new HashMap();

							if (items != null && items.length > 0) {
								HashMap ignoreList = loadIgnoreList();

								int ignoreListCount = ignoreList.size();

								try {
									debug(this, "Ready to process " + items.length + " Sync Source Items...");

									try {
										// Items are processed as returned by SerialUtility.copy.
										// Changes reach the stored configuration only through
										// setSyncItems, after a directory smart pull and after the
										// date-refresh flag is cleared.
										items = (FileSystemStorageSyncSourceItem[]) SerialUtility.copy(items);
									} catch (IOException ioe) {
										throw new DataResourceException(ioe.getMessage(), ioe);
									}

									// Set up the encryption password, if need be, for the current item.
									String pwd = null;

									// A password, once obtained, is reused for later matching
									// items. The prompt runs for any matching item while pwd is
									// still null, but the password is set only when encryption is
									// enabled.
									for (int x = 0; x < items.length; x++) {
										if (item.equals(items[x])) {
											items[x].setLastRun(0);
											items[x].setLastSmartPullDate(0);

											if (items[x].getEncryptionEnabled() && pwd == null && items[x].getEncryptionPassword() == null
												&& ep != null && ep.length() > 0) {
												// The stored password is decrypted with a static key.
												pwd = EncryptionUtility.decryptString(ep, "ENCRYPTION_KEY_PLACEHOLDER");
												items[x].setEncryptionPassword(ep);
											}

											if (pwd == null) pwd = promptForEncryptionPassword(items[x]);

											if (pwd != null && items[x].getEncryptionEnabled()) {
												debug(this, "Setting encryption password for '" + items[x].toString() + "'.");

												items[x].setEncryptionPassword(pwd);
											}
										}
									}

									for (int x = 0; x < items.length; x++) {
										if (item.equals(items[x])) {
											String rs = items[x].getRemoteStorageEngineName();

											if (rs != null && rs.length() > 0) {
												File f = new File(rs);

												String fn = f.getName();

												// Each item logs to a folder named after the last
												// path component of its remote engine name. For
												// example, "cfg/remote.xml" gives
												// logs/remote.xml/main.log.
												String lftmp = FileUtility.getSafeFullDirectoryName(XMLEngine.getXMLDirectory() + File.separator + "logs"
													+ File.separator + fn + File.separator + "main" + ".log");

												Log.initialize(lftmp);
											}

											// This is checked against the copied item whose
											// last-run value was zeroed above.
											boolean runIt = exceededLastRunSetting(items, x);

											if (runIt == false) {
												debug(this, "Skipping '" + items[x].toString() + "' because the run frequency has been exceeded yet.");
											} else {
												lastExamined.setValue(items[x].getFilePath());

												debug(this, "Getting ready to process '" + items[x].toString() + "'...");

												// Reset the quota message flag for each item.
												showQuota = true;

												if (!isAvailable()) {
													debug(this, this.getName()
														+ " is not available.  Process aborted.");
													return false;
												}

												try {
													pauseCheck();

													boolean skipPush = false;

													String id = items[x].getFilePath();

													if (id != null) {
														id = StringValue.expandString(id, true, null, null);
													}

													String mode = items[x].getMode();

													// Mode names match case-insensitively. An
													// unrecognised mode leaves every flag false; if the
													// path exists, the engine is still set up and logs
													// uploaded, but nothing is synced.
													if (mode != null && !mode.equalsIgnoreCase("")) {

														boolean pull = false;
														boolean smartPull = false;
														boolean push = false;
														boolean synchronize = false;

														debug(this, "Using mode '" + mode + "' for '" + items[x].toString() + "'...");

														if (mode.equalsIgnoreCase("pull")) {
															pull = true;
														} else if (mode.equalsIgnoreCase("smart pull")) {
															smartPull = true;
														} else if (mode.equalsIgnoreCase("push")) {
															push = true;
														} else if (mode.equalsIgnoreCase("push and pull")
															|| mode.equalsIgnoreCase("pull and push")) {
															push = true;
															pull = true;
														} else if (mode.equalsIgnoreCase("push and smart pull")
															|| mode.equalsIgnoreCase("smart pull and push")) {
															push = true;
															smartPull = true;
														} else if (mode.equalsIgnoreCase("synchronize")) {
															synchronize = true;
														}

														File f = new File(id);

														// PUSH ============================================================================
														if (f.exists()) {
															debug(this, "Found '" + id + "' on file system.  Ready to process.");
														} else {
															debug(this, "Did not find '" + id + "' on file system.  Skipping push.");
															skipPush = true;
														}

														// With no pull-type mode and no local path there is
														// nothing to do. The item is skipped without saving
														// its last run.
														if (skipPush && !pull && !synchronize && !smartPull) {
															// We can't do anything.
															continue;
														}

														String pe = items[x].getRemoteStorageEngineName();

														if (pe != null && pe.length() > 0) {
															if (pe != null) {
																pe = StringValue.expandString(pe, true, null, null);
															}

															// The ".xml" suffix is dropped before the registry
															// lookup, so "remote.xml" looks up "remote".
															if (pe.toLowerCase().endsWith(".xml")) {
																pe = pe.substring(0, pe.length() - 4);
															}

															debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process '" + items[x].toString() + "'...");

															String fullpath = null;

															try {
																fullpath = f.getCanonicalPath();
															} catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}

															if (!isAvailable()) {
																debug(this, this.getName()
																	+ " is not available.  Process aborted.");
																return false;
															}

															pauseCheck();

															Engine en = EngineRegistry.getEngine(pe);

															RemoteStorageEngine re = null;

															try {
																// Do we need to start a remote engine for this
																// file?
																if (en == null) {
																	debug(this, pe
																		+ " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");

																	// The auto license is added only around
																	// construction. It is removed in the finally block
																	// even when the constructor throws.
																	try {
																		LicenseEngine.addAutoLicense(pe);

																		try {
																			// We don't have one.. create one.
																			en = new RemoteStorageEngine(pe);

																			re = (RemoteStorageEngine) en;
																			debug(this, pe + " has been started.");
																		} finally {
																			// We must forget the license
																			// afterward.
																			LicenseEngine.removeAutoLicense(pe);
																		}
																	} catch (InitializeException ie) {
																		throw new DataResourceException(ie.getMessage(), ie);
																	}
																} else {
																	// We have a registered engine
																	re = (RemoteStorageEngine) en;
																}

																String remoteLogFolder = null;
																boolean uploadLogs = false;

																try {
																	String lfpath = Log.getLogDirectory();

																	if (lfpath != null && lfpath.length() > 0) {
																		debug(this, "Examining '" + lfpath
																			+ "' for log files to upload...");

																		File[] fs = FileUtility.getFiles(lfpath);

																		if (fs != null && fs.length > 0) {
																			uploadLogs = true;

																			debug(this, fs.length
																				+ " potential log files found for processing...");
																		} else {
																			debug(this, "No log files found.");
																		}
																	}
																} catch (Exception ex) {
																	log(ex, "error", re);
																}

																if (uploadLogs) {
																	String key = items[x].toString();

																	// Remote log folders are cached per item name for
																	// this call only.
																	remoteLogFolder = (String) logFolders.get(key);

																	if (remoteLogFolder == null) {
																		String lf = items[x].getRemoteLogFolder();

																		if (lf != null && lf.length() > 0) {
																			String before = lf;

																			remoteLogFolder = re.getRemoteExpandedString(
																				lf, "~");

																			if (remoteLogFolder != null
																				&& !remoteLogFolder
																					.equalsIgnoreCase("null")
																				&& remoteLogFolder.length() > 0) {
																				debug(this,
																					"Using remote log file '"
																						+ remoteLogFolder
																						+ "' for log uploads for '"
																						+ items[x].toString() + "'.");

																				// Verify that remoteLogFolder is
																				// what it should be.
																				boolean ok = true;
																				// An unexpanded variable comes back unchanged, e.g.
																				// "%LOGS%" returns "%LOGS%". That value is not
																				// cached, and remoteLogFolder is cleared so no logs
																				// are uploaded for this item.
																				if (remoteLogFolder.equals(before)
																					&& remoteLogFolder.charAt(0) == '%'
																					&& remoteLogFolder
																						.charAt(remoteLogFolder.length() - 1) == '%') {
																					ok = false;
																				}

																				if (ok) {
																					logFolders
																						.put(key, remoteLogFolder);
																				} else {
																					// The log folder name was not
																					// expanded.
																					remoteLogFolder = null;
																				}
																			}
																		}
																	}
																}

																boolean updateLocalFilePaths = items[x].getUpdateLocalFilePaths();

																if (updateLocalFilePaths) {
																	long ucount = updateLocalFilePaths(re, items[x],
																		counter);

																	debug(this, ucount
																		+ " files moved to new location for '"
																		+ items[x].toString() + "'.");
																}

																try {
																	// Modes run in a fixed order: smart pull, push,
																	// pull, then synchronize. A successful single-file
																	// step does `continue`, which skips the later modes
																	// for this item. The enclosing finally blocks still
																	// run, so logs are uploaded and the engine is shut
																	// down.
																	if (smartPull) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Smart Pull for local file '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkForFilePull(ignoreList,
																				hm, re, items[x], fullpath, f, "", counter);

																			if (processed) {
																				saveLastRun(items, x);
																				continue;
																			}
																		} else {
																			debug(this,
																				"Performing Smart Pull for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			try {
																				processed = checkDirectoryForFileSmartPull(
																					hm, re, items[x], rf, fullpath, f, 0,
																					"", counter);
																			} finally {
																				flushCacheToDisk(items[x]
																					.getIdCacheFile());
																			}

																			// Only a directory smart pull saves the items and
																			// properties right away. The id cache is flushed in
																			// the finally block, even when the pull fails.
																			if (processed) {
																				saveLastRun(items, x);
																				setSyncItems(items);
																				this.saveProperties();
																			}
																		}
																	}

																	if (push) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Push for local file '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkForFilePush(ignoreList, hm,
																				re, items[x], fullpath, f, "", counter);

																			if (processed) {
																				saveLastRun(items, x);
																				continue;
																			}
																		} else {
																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			debug(this,
																				"Performing Push for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkDirectoryForFilePush(
																				ignoreList, hm, re, items[x], rf,
																				fullpath, f, "", counter, pulledFolders,
																				null);

																			// Directory steps save the last run regardless of
																			// whether anything was processed.
																			saveLastRun(items, x);
																		}
																	}

																	if (pull) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Pull for local file '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkForFilePull(ignoreList, hm,
																				re, items[x], fullpath, f, "", counter);

																			if (processed) {
																				saveLastRun(items, x);
																				continue;
																			}
																		} else {
																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			debug(this,
																				"Performing Pull for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			processed = checkDirectoryForFilePull(hm,
																				re, items[x], rf, fullpath, f, 0, "",
																				counter);

																			saveLastRun(items, x);
																		}
																	}

																	if (synchronize && f.exists()) {
																		if (f.isFile()) {
																			debug(this,
																				"Performing Synchronize for local file '"
																					+ f.getCanonicalPath() + "'...");

																			if (items[x].getSynchronizeUsingLocal() == false) {
																				processed = checkForFileSynchronizePull(
																					ignoreList, hm, re, items[x],
																					fullpath, f, "", counter);
																			} else {
																				processed = checkForFileSynchronizePush(
																					ignoreList, hm, re, items[x],
																					fullpath, f, "", counter);
																			}

																			saveLastRun(items, x);
																		} else {
																			debug(this,
																				"Performing Synchronize for local directory '"
																					+ f.getCanonicalPath() + "'...");

																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			if (items[x].getSynchronizeUsingLocal() == false) {
																				processed = checkDirectoryForFileSynchronizePull(
																					ignoreList, hm, re, items[x], rf,
																					fullpath, f, 0, "", counter);
																			} else {
																				processed = checkDirectoryForFileSynchronizePush(
																					ignoreList, hm, re, items[x], rf,
																					fullpath, f, "", counter);
																			}

																			saveLastRun(items, x);
																		}
																	}
																} finally {
																	// Log upload runs even when the sync steps above
																	// threw. A remote log folder that cannot be found is
																	// tolerated; any other lookup error propagates.
																	if (remoteLogFolder != null
																		&& remoteLogFolder.length() > 0 && re != null) {
																		// We can upload our log files.
																		HierarchyFolder hf = null;

																		try {
																			hf = re.getRemoteFolder(remoteLogFolder);
																		} catch (DataResourceException dre) {
																			String m = dre.getMessage();

																			if (m != null
																				&& m
																					.toLowerCase()
																					.indexOf(
																						"is not a folder or cannot be found."
																							.toLowerCase()) >= 0) {
																				// This is OK.  The folder does not exist.
																			} else {
																				throw dre;
																			}
																		}

																		if (hf != null) {
																			String folderId = hf.getId().toString();

																			String lfpath = Log.getLogDirectory();

																			if (lfpath != null) {
																				// At most ten log files are kept. Entries past index
																				// 9 in the order returned by getFiles(lfpath, 1) are
																				// deleted, then the list is reread. For example, 14
																				// files means indices 10 to 13 are deleted.
																				int maxFiles = 10;

																				File[] fs = FileUtility.getFiles(lfpath,
																					(byte) 1);

																				if (fs != null && fs.length > 0) {
																					if (fs.length > maxFiles) {
																						debug(this,
																							"Removing extra log files...");

																						for (int z = maxFiles; z < fs.length; z++) {
																							try {
																								FileUtility.delete(fs[z]);
																							} catch (ThreadDeath tdd) {
																								throw tdd;
																							} catch (Throwable tttt) {
																								// Ignored.
																							}
																						}

																						fs = FileUtility.getFiles(lfpath);
																					}

																					if (fs != null) {
																						for (int z = 0; z < fs.length; z++) {
																							try {
																								if (fs[z].isFile()
																									&& fs[z].canRead()) {
																									debug(this,
																										"Processing log file '"
																											+ fs[z]
																												.getCanonicalPath()
																											+ "'...");

																									byte[] bs = FileUtility
																										.read(fs[z]);

																									// This decodes with the platform default charset. It
																									// is only used for the substring checks below.
																									String msg = new String(
																										bs);

																									boolean skip = false;

																									// Skip log files that only
																									// hold normal messages or
																									// that may contain passwords.
																									msg = msg.toLowerCase();
																									// The text is lowercased before matching. A file
																									// holding either connection or lock message counts
																									// as normal and is skipped. Otherwise, any
																									// "<password>" text causes it to be skipped.
																									if (msg
																										.indexOf("connection timed out: connect") < 0
																										&& msg
																											.indexOf("another process has locked a portion of the file") < 0) {
																										if (msg
																											.indexOf("<password>") >= 0) {
																											skip = true;

																											debug(this,
																												"Skipping log file '"
																													+ fs[z]
																														.getCanonicalPath()
																													+ "' because it contains potential passwords.");
																										}
																									} else {
																										skip = true;

																										debug(this,
																											"Skipping log file '"
																												+ fs[z]
																													.getCanonicalPath()
																												+ "' because it contains normal log messages.");
																									}

																									String fileId = null;

																									if (!skip) {
																										debug(this,
																											"Uploading log file '"
																												+ fs[z]
																													.getCanonicalPath()
																												+ "'...");

																										boolean compression = true;

																										fileId = re
																											.streamSaveNewFile(
																												folderId,
																												null,
																												fs[z].getName(),
																												fs[z]
																													.getCanonicalPath(),
																												false,
																												null,
																												compression);
																									}

																									// Skipped files are deleted. Uploaded files are
																									// deleted only when the returned id is exactly 36
																									// characters; any other result leaves the file for a
																									// later run.
																									if (skip
																										|| (fileId != null && fileId
																											.length() == 36)) {
																										try {
																											fs[z].delete();
																										} catch (Exception ex) {
																											// Ignored.
																										}
																									}
																								}
																							} catch (Exception ex) {

																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															} finally {
																// The engine is shut down whether it was started
																// above or already registered. Both paths cast it to
																// RemoteStorageEngine, so a registered engine of
																// another type fails with ClassCastException.
																if (re != null) {
																	try {
																		re.shutDown();
																	} catch (Exception ex) {

																	}
																}
															}
														} else {
															debug(this,
																"No Remote Storage Engine name specified for '"
																	+ items[x].toString()
																	+ "'.  Using file system processing.");

															String fullpath = null;

															try {
																fullpath = f.getCanonicalPath();
															} catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}

															if (!isAvailable()) {
																return false;
															}

															pauseCheck();

															// We pass a "null" here because that's what's used
															// to designate "Local File System Only".
															RemoteStorageEngine re = null;

															if (push) {
																if (f.isFile()) {
																	processed = checkForFilePush(ignoreList, hm, re,
																		items[x], fullpath, f, "", counter);

																	if (processed) {
																		saveLastRun(items, x);
																		continue;
																	}
																} else {
																	processed = checkDirectoryForFilePush(ignoreList,
																		hm, re, items[x], null, fullpath, f, "",
																		counter, pulledFolders, null);

																	saveLastRun(items, x);
																}
															}

															// Pulling without a remote engine copies from the
															// expanded remote folder into the local path. The
															// item's file path and remote folder are swapped in
															// for the processors and restored in the finally
															// block, even on error.
															if (pull || smartPull) {
																// PULL WITHOUT REMOTE ENGINE

																String oldrf = items[x].getRemoteFolder();
																String oldfp = items[x].getFilePath();

																try {
																	String rf = items[x].getRemoteFolder();

																	if (rf == null || rf.length() <= 0) {
																		throw new DataResourceException(
																			"A valid remote folder must be specified for '"
																				+ items[x].toString() + "'");
																	}

																	if (rf != null) {
																		rf = StringValue.expandString(rf, true, null,
																			null);
																	}

																	// f contains the directory we will be pulling from.

																	// The item's paths are set here for the processors;
																	// the original values are restored in the finally block.

																	String source = f.getCanonicalPath();

																	items[x].setFilePath(source);

																	File ns = new File(rf);

																	try {
																		items[x].setRemoteFolder(ns.getCanonicalPath());
																	} catch (IOException ioe) {
																		throw new DataResourceException(ioe.getMessage(),
																			ioe);
																	}

																	if (!f.isFile()) {
																		processed = checkDirectoryForFilePull(ignoreList,
																			hm, re, items[x], null, rf, ns, "", counter,
																			pulledFolders);

																		saveLastRun(items, x);
																	} else {
																		processed = checkForFilePush(ignoreList, hm, re,
																			items[x], rf, ns, "", counter);

																		if (processed) {
																			saveLastRun(items, x);
																			continue;
																		}
																	}
																} finally {
																	items[x].setRemoteFolder(oldrf);
																	items[x].setFilePath(oldfp);
																}

																// This item always moves on here, so synchronize
																// never runs for an item whose mode includes pull or
																// smart pull.
																continue;
															}

															try {
																if (synchronize && f.exists()) {
																	// SYNCHRONIZE  W/O REMOTE ENGINE
																	if (f.isFile()) {
																		String rf = null;

																		if (items[x].getSynchronizeUsingLocal() == false) {
																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], fullpath, f, "", counter);
																		} else {
																			rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			// For synchronize using local, the roles are
																			// reversed. The expanded remote folder becomes the
																			// path passed in, and the local path is stored as
																			// the item's remote folder.
																			File nf = new File(rf);

																			items[x].setRemoteFolder(f
																				.getCanonicalPath());

																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], nf.getCanonicalPath(), nf,
																				"", counter);
																		}

																		saveLastRun(items, x);
																	} else {
																		if (items[x]
																			.getSynchronizeUsingLocal() == false) {
																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], fullpath, f, "", counter);

																			saveLastRun(items, x);
																		} else {
																			// f is already the local file.
																			String rf = items[x].getRemoteFolder();

																			if (rf == null || rf.length() <= 0) {
																				throw new DataResourceException(
																					"A valid remote folder must be specified for '"
																						+ items[x].toString() + "'");
																			}

																			if (rf != null) {
																				rf = StringValue.expandString(rf, true,
																					null, null);
																			}

																			File nf = new File(rf);

																			items[x].setRemoteFolder(f
																				.getCanonicalPath());

																			processed = checkForLocalFileSystemSynchronizePull(
																				hm, items[x], nf.getCanonicalPath(), nf,
																				"", counter);

																			saveLastRun(items, x);
																		}
																	}
																}
															} catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}
														}
													}
												} catch (ThreadDeath tdd) {
													throw tdd;
												} catch (Throwable t) {
													String msg = t.getMessage();

													if (msg != null
														&& msg.toLowerCase().indexOf("maximum space quota") >= 0) {
														debug(this, "Maximum quota has been hit on server.");

														// showQuota is reset per item at the start of its
														// processing. In GUI mode the dialog appears at most
														// once per item; in service mode it is not cleared,
														// so the tray message repeats.
														if (showQuota) {
															if (this.getServiceMode()) {
																updateSystemTray(
																	"ES File Sync Error",
																	"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
																	this.getServiceMode());
															} else {
																GUIEngine
																	.showMessageDialog(
																		"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
																		"ES File Sync Failure", null, 300, 100, false);
																showQuota = false;
															}
														}
													}

													// Aborting on error rethrows out of the item loop.
													// The whole run is then logged by the outer catch,
													// not propagated to the caller.
													if (items[x].getAbortOnError()) {
														throw t;
													} else {
														DataResourceException nr = new DataResourceException(
															"An error occurred for '" + items[x].toString()
																+ "', but sync is continuing: " + t.getMessage(), t);

														log(nr, "error", (RemoteStorageEngine) null);
													}
												}
											}
										}
									}
								} finally {
									// Save the ignore list if it has changed.
									if (ignoreList.size() != ignoreListCount) {
										try {
											saveIgnoreList(ignoreList);
										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable t) {
											log(t);
										}
									}
								}

								// Clear the flag that requests refreshing local dates from the server.
								boolean changed = false;

								// After processing, the refresh-local-dates flag is cleared on
								// matching items. The configuration is saved once, and only if a
								// flag was actually set.
								for (int x = 0; x < items.length; x++) {
									if (item.equals(items[x])) {
										if (items[x].getRefreshLocalDatesFromServer()) {
											items[x].setRefreshLocalDatesFromServer(false);
											changed = true;
										}
									}
								}

								if (changed) {
									setSyncItems(items);
									this.saveProperties();
								}
							}
						} finally {
							// The final tooltip reports seconds with fractions. For example,
							// 12,345 ms shows as 12.345 seconds.
							final long stop = System.currentTimeMillis();
							updateSystemTrayToolTip(startTag + "ES File Sync - Last force refresh was at "
								+ new TimestampValue(new Timestamp(stop)) + " and took " + String.valueOf(((double) (stop - start) / 1000.0)) + " seconds to complete.  " + counter.getValue() + " files processed.");
						}
					} catch (ThreadDeath tdd) {
						running = false;
						updateSystemTray("ES File Sync Error", tdd.getMessage(), this.getServiceMode());
						throw tdd;
					} catch (Throwable t) {
						running = false;
						String msg = t.getMessage();

						if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
							debug(this, "Maximum quota has been hit on server.");
							if (showQuota) {
								if (this.getServiceMode()) {
									updateSystemTray(
										"ES File Sync Error",
										"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
										this.getServiceMode());
								} else {
									GUIEngine
										.showMessageDialog(
											"The maximum space quota has been reached.  Please contact the system administrator for increased storage space.",
											"ES File Sync Failure", null, 300, 100, false);
									showQuota = false;
								}
							}
						}

						log(t, "error", (RemoteStorageEngine) null);
					}
				}

				return processed;
			} finally {
				// Clearing running here also stops the status thread within about five seconds.
				running = false;
			}
		} finally {
			debug(this, "The processing function is done.");
			if (!isAvailable()) {
			}
		}
	}

/**
* This is the main functionality code for the engine.
*/

public boolean refreshLocalFileLocations() throws DataResourceException {
    return this.refreshLocalFileLocations((FileSystemStorageSyncSourceItem) null);
}

/**
* This is the main functionality code for the engine.
*/

public boolean refreshLocalFileLocations(FileSystemStorageSyncSourceItem item) throws DataResourceException {

	// Cleared on each run, so it holds only messages that log() gathers in debug mode during this
	// run.
	if (this.localDebugLog != null) {
		this.localDebugLog.clear();
	}

	try {

		try {
			// The main log is reopened before any work. An IOException is logged and the run
			// continues.
			String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
			Log.initialize(lftmp);
		}
		catch (IOException ioe) {
			log(ioe);
		}

		boolean processed = false;

		if (!isAvailable())
		{
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}

		pauseCheck();
		
		boolean showQuota = true;
		HashMap ignoreList = new HashMap();
		final String startTag = "Refreshing local file locations...";
		// Detected on every run and handed to FileUtility before any file is moved.
		String op = detectOpenFileCopyAppPath();
		FileUtility.setOpenFileCopyAppPath(op);

		final FileSystemStorageSyncEngine me = this;

		try {
			// Only one refresh runs at a time per engine. The outer finally clears running even on
			// an early return, and that stops the status thread's loop.
			synchronized (this.criticalSection) {
				this.lastFilesSynced.clear();
				notifyFilesSynced();
				this.running = true;

				// These are mutable holders, so the status thread can read progress. The counter
				// adds up across all items.
				final IntValue counter = new IntValue(0);
				final StringValue lastExamined = new StringValue("");

				try {

					final long start = System.currentTimeMillis();

					try {
						updateSystemTrayToolTip(startTag);

						// Refreshes the tray tooltip every 5 seconds. It skips the refresh while
						// the current tip mentions uploading or downloading, so transfer messages
						// are not overwritten. An interrupt ends the thread, other exceptions are
						// ignored, and ThreadDeath is rethrown.
						Thread statusUpdate = new Thread() {
							public void run() {
								while (me.isRunning()) {
									try {
										Thread.sleep(5000);
										if (me.isRunning()) {
											String tip = me.getSystemTrayToolTip();
											boolean ok = true;
											if (tip != null) {
												tip = tip.toLowerCase();
												if (tip.indexOf("uploading") >= 0 ||
														tip.indexOf("downloading") >= 0) {
													ok = false;
												}
											}
											if (ok) {
												// Elapsed whole minutes. For example, 150000 ms is
												// 150 s, which is 2.5 minutes, truncated to 2.
												long now = (int) (((System.currentTimeMillis() - start) / 1000.0) / 60.0);
												me.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " total files moved. Minute: " + now + ". Current: " + lastExamined.toString() + ".", true);
											}
										}
									}
									catch (InterruptedException ie) {
										return;
									}
									catch (Exception e) {}
									catch (ThreadDeath tdd) {
										throw tdd;
									}
								}
							}
						};

						statusUpdate.setName("Status Update");
						// A daemon thread, so it never keeps the JVM alive.
						statusUpdate.setDaemon(true);
						statusUpdate.start();

						FileSystemStorageSyncSourceItem[] items = getSyncItems();
						if ((items != null) && (items.length > 0)) {

							if (item != null) {
								debug(this, "Ready to process/move 1 Sync Source Items...");
							}
							else {
								debug(this, "Ready to process/move " + items.length + " Sync Source Items...");
							}

							String pwd = null;
							
							// Ask for password
							try {
								// work on a copy of the items
								items = (FileSystemStorageSyncSourceItem[]) SerialUtility.copy(items);
							}
							catch (IOException ioe) {
								throw new DataResourceException(ioe.getMessage(), ioe);
							}
							// First pass: passwords are settled for all selected items before any
							// move. A prompt happens while pwd is still null, whatever the item's
							// encryption setting. Once found, pwd is reused for all later items.
							for (int i=0; i<items.length; i++)
							{
								boolean ok = true;
								// if we are syncing this particular item...
								if (item != null && !items[i].equals(item)) {
									ok = false;
								}

								if (ok) {

									if (items[i].getEncryptionEnabled() && pwd == null && items[i].getEncryptionPassword() == null)
									{
										if (this.ep != null && this.ep.length() > 0)
										{
											pwd = EncryptionUtility.decryptString(this.ep, "ENCRYPTION_KEY_PLACEHOLDER");
											items[i].setEncryptionPassword(this.ep); 
										}
									}

									// if we have not found a password to use, then prompt for one...
									if (pwd==null)
									{
										pwd = promptForEncryptionPassword(items[i]);
									}
									
									if (pwd != null && items[i].getEncryptionEnabled())
									{
										debug(this, "Setting encryption password for '" + items[i].toString() + "'.");
										items[i].setEncryptionPassword(pwd);
									}
								}
							}

							// Second pass: the move check for each selected item, in array order.
							for (int i=0; i<items.length; i++) {

								boolean ok = true;
								// if we are syncing this particular item...
								if (item != null && !items[i].equals(item)) {
									ok = false;
								}
								
								if (ok) {
									// Later log lines for this item go to logs/<engine file
									// name>/main.log.
									String rs = items[i].getRemoteStorageEngineName();
									if (rs != null) {
										if (rs.length() > 0) {
											File f = new File(rs);
											String fn = f.getName();
											String lftmp = FileUtility.getSafeFullDirectoryName(XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + fn + File.separator + "main" + ".log");
											Log.initialize(lftmp);
										}
									}

							lastExamined.setValue(items[i].getFilePath());
							debug(this, "Getting ready to process/move '" + items[i].toString() + "'...");
							showQuota = true;

							// Returning here still runs the finally blocks, so the final tooltip
							// is written and running is cleared.
							if (!isAvailable())
							{
								debug(this, getName() + " is not available.  Process aborted.");
								return false;
							}

							try {

									pauseCheck();
									
										boolean skipPush = false;

										// Variables in the path are expanded before the existence
										// check.
										String id = items[i].getFilePath();
										if (id != null) {
											id = StringValue.expandString(id, true, null, null);
										}

										// Mode names match case-insensitively. "push" alone skips
										// the item. An unknown mode leaves every flag false, so
										// the item is still processed when its local path exists.
										// A null or empty mode skips the move check.
										String mode = items[i].getMode();
										if (mode != null) {
											if (!mode.equalsIgnoreCase("")) {

												boolean pull = false;
												boolean smartPull = false;
												boolean push = false;
												boolean synchronize = false;

												debug(this, "Using move mode '" + mode + "' for '" + items[i].toString() + "'...");

												if (mode.equalsIgnoreCase("pull")) {
													pull = true;
												}
												else if (mode.equalsIgnoreCase("smart pull")) {
													smartPull = true;
												}
												else if (mode.equalsIgnoreCase("push")) {
													// skip to the next item...
													continue;
												}
												else if (mode.equalsIgnoreCase("push and pull") || 
																mode.equalsIgnoreCase("pull and push")) {
													pull = true;
													push = true;
												}
												else if (mode.equalsIgnoreCase("push and smart pull") ||
																	mode.equalsIgnoreCase("smart pull and push")) {
													smartPull = true;
													push = true;
												}
												else if (mode.equalsIgnoreCase("synchronize")) {
													synchronize = true;
												}

												File f = new File(id);
												if (f.exists()) {
													debug(this, "Found '" + id + "' on file system.  Ready to process/move.");
												}
												else {
													skipPush = true;
												}

												// Proceeds when the local path exists, or with any
												// pull or synchronize mode even when it does not.
												if (!skipPush || pull || synchronize || smartPull) {

													String pe = items[i].getRemoteStorageEngineName();
													if (pe != null) {
														if (pe.length() > 0) {

															if (pe != null) {
																pe = StringValue.expandString(pe, true, null, null);
															}

															// strip the .xml extension from the engine name
															if (pe.toLowerCase().endsWith(".xml")) {
																pe = pe.substring(0, pe.length() - ".xml".length());
															}

															debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process/move '" + items[i].toString() + "'...");

															String fullpath = null;
															try {
																fullpath = f.getCanonicalPath();
															}
															catch (IOException ioe) {
																throw new DataResourceException(ioe.getMessage(), ioe);
															}

															if (!isAvailable())
															{
																debug(this, getName() + " is not available.  Process aborted.");
																return false;
															}


															pauseCheck();
															// A registered engine is reused. Otherwise one is
															// started under a temporary auto license, which is
															// removed in finally whether construction succeeds
															// or not.
															Engine en = EngineRegistry.getEngine(pe);

															RemoteStorageEngine re = null;
															if (en == null) {
																debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");
																try {
																	LicenseEngine.addAutoLicense(pe);
																	try {
																		en = new RemoteStorageEngine(pe);
																		re = (RemoteStorageEngine) en;
																		debug(this, pe + " has been started.");
																	}
																	finally {
																		LicenseEngine.removeAutoLicense(pe);
																	}
																}
																catch (InitializeException ie) {
																	throw new DataResourceException(ie.getMessage(), ie);
																}
															}
															else {
																re = (RemoteStorageEngine) en;
															}

															String remoteLogFolder = null;
															boolean uploadLogs = false;

															long ucount = updateLocalFilePaths(re, items[i], counter);
															
															String s = ucount + " files moved to new location for '" + items[i].toString() + "'.";
															debug(this, s);

															// The long count is added and the sum is cast to
															// int.
															counter.setValue((int)(counter.getValue() + ucount));

															updateSystemTrayToolTip("ES File Sync - " + s);
														}
														else {
															debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Skipping move check.");
														}
													}
													else {
														debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Skipping move check.");
													}
												}
											}
										}
							}
							catch (ThreadDeath tdd) {
								throw tdd;
							}
							catch (Throwable t) {

								String msg = t.getMessage();
								if (msg != null)
								{
									msg = msg.toLowerCase();
									// A quota error is recognised only by this message text.
									// showQuota is reset for each item, so the dialog shows at
									// most once per item. In service mode the tray message
									// repeats, because showQuota stays true.
									if (msg.indexOf("maximum space quota") >= 0) {
										debug(this, "Maximum quota has been hit on server.");
										if (showQuota) {
											if (getServiceMode()) {
												updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
											}
											else {
												GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
												showQuota = false;
											}
										}
									}
								}

								// With abort-on-error, the outer handler logs the failure and ends
								// the run. Otherwise the error is logged and the next item is
								// processed.
								if (items[i].getAbortOnError()) {
									throw t;
								}
								else {
									DataResourceException nr = new DataResourceException("An error occurred for '" + items[i].toString() + "', but sync is continuing: " + t.getMessage(), t);
									log(nr, "error", (RemoteStorageEngine) null);
								}
							}
								}
							}
						}
					}
					finally {
						// Always runs. For example, 12345 ms is reported as "12.345 seconds".
						long stop = System.currentTimeMillis();
						updateSystemTrayToolTip("ES File Sync - Last move synchronization was at " + new TimestampValue(new Timestamp(stop)) + " and took " + String.valueOf((((double) (stop-start)) / 1000.0)) + " seconds to complete.  " + counter.getValue() + " files moved.");
					}
				}
				catch (ThreadDeath tdd) {
					this.running = false;
					updateSystemTray("ES File Sync Error", tdd.getMessage(), this.getServiceMode());
					throw tdd;
				}
				catch (Throwable outerFailure) {
					this.running = false;

					String msg = outerFailure.getMessage();
					if (msg != null)
					{
						msg = msg.toLowerCase();
						if (msg.indexOf("maximum space quota") >= 0) {
							debug(this, "Maximum quota has been hit on server.");
							if (showQuota) {
								if (getServiceMode()) {
									updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
								}
								else {
									GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
									showQuota = false;
								}
							}
						}
					}	
					
					log(outerFailure, "error", (RemoteStorageEngine) null);
				}

				return processed;
			}
		}
		finally {
			this.running = false;
		}
	}
	finally {
		debug(this, "The move processing function is done.");
		if (!isAvailable())
		{
		}
	}
}

/**
* This method allows you to log error messages
* or debugging messages for the general engine.
* It writes the output to the log file as well
* as to the system tray.
*/

public void log(Object value, String logLevel, RemoteStorageEngine rse)
{

	// Text holding "<password>" is kept out of the log file, but it still reaches the tray and, in
	// debug mode, the local debug log.
	boolean safe = true;

	if (value instanceof Throwable)
	{
		String msgex = BaseException.getStringFromThrowable((Throwable) value);

		if (msgex != null) {
			if (msgex.indexOf("<password>") >= 0) {
				safe = false;
			}
			if (this.localDebugLog != null && this.getDebugMode()) {
				this.localDebugLog.add(msgex);
			}
		}

	}
	else {
		if (this.localDebugLog != null && value != null) {
			String s = value.toString();
			if (s != null && this.getDebugMode()) {
				this.localDebugLog.add(s);
			}
		}
	}

	log(value, logLevel, rse, safe);
}

/**
 * writeToLogFile controls only the file write. Tray output depends on the message text.
 */
public void log(Object value, String logLevel, RemoteStorageEngine rse, boolean writeToLogFile)
{
	if (writeToLogFile) {
		super.log(value, logLevel, "in version " + getVersion() + " of " + getClass().getName());
	}

	if (value != null) {
		String title = "ES File Sync";
		if (logLevel != null) {
			if (logLevel.equalsIgnoreCase("error")) {
				title = "ES File Sync Error";
			}
		}
		String vs = value.toString();
		String vl = vs.toLowerCase();
		boolean systray = true;
		// Network and access-denied errors are never shown in the tray.
		if ((vl.indexOf("socket write error") >= 0) ||
			(vl.indexOf("java.net.UnknownHostException".toLowerCase()) >= 0) ||
			(vl.indexOf("connection reset") >= 0) ||
			(vl.indexOf("access is denied") >= 0)) {
				systray = false;
		}
		else if (rse != null) {
			// A lock-out notice goes to the remote system at most once per 8 hours (28,800,000
			// ms). The timestamp is set before sending, so a failed send also waits out the
			// interval.
			if (vl.indexOf("has been locked out") >= 0) {
				try {
					long now = System.currentTimeMillis();
					if (this.lastSystemMessageSend <= 0 ||
						(now - this.lastSystemMessageSend) >= (1000 * 60 * 60 * 8)) {  // 8 hours
						this.lastSystemMessageSend = now;
						rse.sendSystemMessage("ES File Sync Account Lock Out", vs);
					}
				}
				catch (DataResourceException dre) {
					// ignored
				}
			}
		}

		if (systray) {
			updateSystemTray(title, vs, this.getServiceMode());
		}
	}
}

/**
 * A run frequency of zero or less means the item is always due. Otherwise it is due only when
 * lastRun + frequency is strictly before now. For example, with lastRun 1000 and frequency 500 it
 * is not due at 1500, but it is due at 1501.
 */
public boolean exceededLastRunSetting(FileSystemStorageSyncSourceItem[] items, int x) throws DataResourceException {

	long rf = items[x].getRunFrequency();
	if (rf <= 0) {
		return true;
	}

	long lastRun = items[x].getLastRun();
	long now = System.currentTimeMillis();
	if ((lastRun+rf) < now) {
		return true;
	}

	return false;
}

/**
 * Stamps the item with the current time, then stores the whole array and saves properties.
 */
private void saveLastRun(FileSystemStorageSyncSourceItem[] items, int x) throws DataResourceException {
	long rf = items[x].getRunFrequency();
	items[x].setLastRun(System.currentTimeMillis());
	setSyncItems(items);
	saveProperties();
}

/**
 * The key is "name-parent" in lower case. name and parent must not be null.
 */
private boolean isInIgnoreList(HashMap ignoreList, String name, String parent) {
	if (ignoreList.containsKey(name.toLowerCase() + "-" + parent.toLowerCase())) {
		return true;
	}
	return false;
}

/**
 * ".estmp" files are always ignored, whatever the item lists. Names are expanded, then exact names
 * match case-insensitively and like-names match as case-insensitive substrings. Null entries are
 * skipped.
 */
private boolean ignoreFile(FileSystemStorageSyncSourceItem item, File f) {
	if (f.getName().toLowerCase().endsWith(".estmp")) {
		return true;
	}

	String[] names = item.getFileNamesToIgnore();
	if (names != null && names.length > 0) {
		for (int i=0; i<names.length; i++) {
			if (names[i] != null) {
				String rf = names[i];
				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
					if (rf.equalsIgnoreCase(f.getName())) {
						return true;
					}
				}
			}
		}
	}

    names = item.getLikeFileNamesToIgnore();
	if (names != null && names.length > 0) {
        String fl = f.getName().toLowerCase();
		for (int i=0; i<names.length; i++) {
			if (names[i] != null) {
				String rf = names[i];
				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
					if (fl.indexOf(rf.toLowerCase()) >= 0) {
						return true;
					}
				}
			}
		}
	}

	return false;
}

/**
 * The mode defaults to EQUAL. LIKE matches a case-insensitive substring, and any other mode
 * matches the exact name case-insensitively.
 */
private boolean ignoreFolder(FileSystemStorageSyncSourceItem item, String folderName) {
	String[] names = item.getFoldersToIgnore();
	if (names != null && names.length > 0) {
		String mode = item.getFoldersToIgnoreMode();
		if (mode == null || mode.length() <= 0) {
			mode = OperatorType.EQUAL.toString();
		}
		String fnl = null;
		for (int i=0; i<names.length; i++) {
			if (names[i] != null) {
				String rf = names[i];
				if (rf != null) {
					rf = StringValue.expandString(rf, true, null, null);
				}

				if (mode.equalsIgnoreCase(OperatorType.LIKE.toString())) {
					if (fnl == null) {
						fnl = folderName.toLowerCase();
					}
					if (fnl.indexOf(rf.toLowerCase()) >= 0) {
						return true;
					}
				}
				else {
					if (rf.equalsIgnoreCase(folderName)) {
						return true;
					}
				}
			}
		}
	}
	return false;
}

/**
 * Any failure, including opening the file, is wrapped in DataResourceException. Close failures are
 * ignored.
 */
private String getMD5Sum(File f) throws DataResourceException {
	String md5 = null;
	try {
		FileInputStream fis = new FileInputStream(f);
		BufferedInputStream bs = new BufferedInputStream(fis);
		try {
			md5 = MD5SumUtility.getSum(bs);
		}
		finally {
			try {
				bs.close();
			}
			catch (ThreadDeath tdd) {
				throw tdd;
			}
			catch (Throwable t) {}

			try {
				fis.close();
			}
			catch (ThreadDeath tdd) {
				throw tdd;
			}
			catch (Throwable t) {}
		}
	}
	catch (Exception ex) {
		throw new DataResourceException(ex.getMessage(), ex);
	}
	return md5;
}

	/** Checks to see if a file needs to be pushed. */
	private boolean checkForFilePush(HashMap ignoreList, HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException
	{
		// Availability and pauseCheck are re-checked between slow steps throughout, so a stop or
		// pause takes effect before the next copy.
		if(!isAvailable()) return false;
		if(ignoreFile(item, f)) return false;
		if(ignoreFolder(item, f.getParent())) return false;
		// Local files are keyed by canonical path with an empty second key; remote folder entries
		// use the root id instead.
		try { if(isInIgnoreList(ignoreList, f.getCanonicalPath(), "")) return false; } catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		pauseCheck();

		boolean found = false;

		if(re == null)
		{
			String rf = item.getRemoteFolder();
			if(rf != null)
				rf = StringValue.expandString(rf, true, null, null);

			File dest = new File(rf);
			try
			{
				// When the destination does not exist and the source is a file, the remote folder
				// path is the target file itself, and exactly one file is counted.
				if((!dest.exists()) && f.isDirectory())
				{
					if(item.getPushNew()) FileUtility.createDirectory(dest);
				}
				else if((!dest.exists()) && f.isFile())
				{
					if(!item.getPushNew()) return false;
					String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
					updateSystemTrayToolTip(st);
					FileUtility.copy(f, dest);
					// The entry is added before notifyFilesSynced so listeners can see it.
					lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					if(item != null && item.getUpdateLocalModifiedDateOnPush())
					{
						dest.setLastModified(f.lastModified());
					}
					return true;
				}
			} catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

			if(!isAvailable()) return false;
			pauseCheck();

			if((dest.exists()) && dest.isFile())
			{
				// A file destination only accepts a file source.
				if(!f.isFile()) throw new DataResourceException("A source directory cannot point to a single file for a destination.  The destination must be a directory.");

				if(!item.getPushUpdates())
				{
					return false;
				}
				else
				{
					boolean skip = false;
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if(localAlwaysPushed || item.getPushByDate())
						{
							return pushFileSystemIfLocalNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter);
						}
					}
				}
			}
			else
			{
				if(!dest.exists())
				{
					try { FileUtility.createDirectory(dest); }
					catch(ThreadDeath tdd) { throw tdd; }
					catch(Throwable t2) { throw new DataResourceException(t2.getMessage(), t2); }
					dest.mkdirs();
				}

				File[] children = dest.listFiles();
				if(!isAvailable()) return false;
				pauseCheck();

				// A source directory recurses into each child, a sub-directory against its folder
				// under the destination (below). The children's results are ignored and true is
				// returned even if nothing was pushed.
				if(!f.isFile())
				{
					File[] schildren = f.listFiles();
					if(schildren != null)
					{
						for(int y = 0; y < schildren.length; y++)
						{
							if(schildren[y] != null)
							{
								// fullpath is reassigned so any save prompt names the child, not
								// the directory.
								try { fullpath = schildren[y].getCanonicalPath(); } catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
								// A sub-directory goes to the folder of its name under the destination
								// (only with useSubDirectories), so the tree is kept, not flattened.
								String oldrf = item.getRemoteFolder();
								if(schildren[y].isDirectory()) { if(!item.getUseSubDirectories()) continue; item.setRemoteFolder(new File(dest, schildren[y].getName()).getPath()); }
								try { checkForFilePush(ignoreList, hm, re, item, fullpath, schildren[y], startTag, counter); }
								finally { item.setRemoteFolder(oldrf); }
							}
						}
					}
					return true;
				}


				if(children != null)
				{
					for(int y = 0; y < children.length; y++)
					{
						if(children[y] != null)
						{
							String nm = children[y].getName();
							// Names match case-insensitively, so 'Report.TXT' in the destination
							// counts as 'report.txt'.
							if(nm.equalsIgnoreCase(f.getName()))
							{
								found = true;
								break;
							}
						}
					}
				}

				boolean skip = false;
				if(!found)
				{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						if(!isAvailable()) return false;
						pauseCheck();
						try
						{
							if(!item.getPushNew())
							{
								return false;
							}
							else if(f.isFile())
							{
								File out = new File(dest.getCanonicalPath() + File.separator + f.getName());
								String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
								updateSystemTrayToolTip(st);
								FileUtility.copy(f, out);
								lastFilesSynced.add(f.getCanonicalPath() + " copied to " + out.getCanonicalPath());
								notifyFilesSynced();
								counter.setValue(counter.getValue() + 1);
								updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
								if(item != null && item.getUpdateLocalModifiedDateOnPush())
								{
									out.setLastModified(f.lastModified());
								}
								return true;
							}
							else if(f.isDirectory())
							{
								String st = startTag + ": " + counter.getValue() + " files processed.  Copying directory '" + f.getName() + "'...";
								updateSystemTrayToolTip(st);
								// The counter grows by the number of files the directory copy
								// reports, not by one.
								int count = FileUtility.copyDirectoryReturnCount(f, dest.getCanonicalPath(), item.getUseSubDirectories(), true);
								lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
								notifyFilesSynced();
								counter.setValue(counter.getValue() + count);
								updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
								return true;
							}
							else
							{
								return false;
							}
						} catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
					}
				}
				else
				{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if((localAlwaysPushed || item.getPushByDate()) && item.getPushUpdates())
						{
							return pushFileSystemIfLocalNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter);
						}
					}
				}
			}
		}
		else
		{
			HierarchyFolder fold = null;
			HierarchyObject foundFile = null;

			TimestampValue cacheTS = new TimestampValue();
			LongValue cacheSize = new LongValue(0);
			StringValue md5sv = new StringValue();
			long localCacheSize = 0;
			long localCacheLastModified = 0;
			// The local id cache is tried first and fills cacheTS, cacheSize and md5sv as out
			// values. On a hit, fold stays null and the remote folder is never looked up.
			String oldFileId = getLocalFileId(re, item, f, false, cacheTS, cacheSize, md5sv);
			if(oldFileId != null)
			{
				foundFile = new HierarchyFile(new GUIDId(oldFileId));
				localCacheLastModified = cacheTS.getValue().getTime();
				localCacheSize = cacheSize.getValue();
				found = true;
			}
			else
			{
				String rf = item.getRemoteFolder();
				if(rf != null)
					rf = StringValue.expandString(rf, true, null, null);
				fold = re.getRemoteFolder(rf);
			}
			// Only fails when there is neither a cached id nor a remote folder.
			if(fold == null && (!found))
			{
				String rf = item.getRemoteFolder();
				if(rf != null)
					rf = StringValue.expandString(rf, true, null, null);
				throw new DataResourceException("There is no remote folder '" + rf + "'");
			}

			if(!isAvailable()) return false;
			pauseCheck();

			//look for the file by name in the target folder
			if(!found)
			{
				// Reached only with fold set, because the check above throws when both are
				// missing.
				foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
				if(foundFile != null)
				{
					found = true;
				}
			}

			String md5 = null;
			boolean skip = false; //check to see if the local file exists in the remote storage
			// Content match by MD5: the remote id is cached locally and the path is ignored from
			// now on. False is returned because nothing was pushed.
			if(!found && item.getSyncFileIds())
			{
				md5 = getMD5Sum(f);
				String fileId = re.getRemoteFileIdByByteHash(md5);
				if(fileId != null && fileId.length() > 0)
				{
					foundFile = re.getRemoteFileUsingFields(fileId, null);
					if(foundFile != null)
					{
						found = true;
						try { addToIgnoreList(ignoreList, f.getCanonicalPath(), ""); } catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
						putLocalFileId(f, fileId, md5, item.getIdCacheFile(), true, item);
						return false;
					}
				}
			}

			if(!found)
			{
		    	if(item.getPushNew())
		    	{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip && item.getDuplicateDetection())
					{
						//duplicate detection
						try
						{
							// Reuses the MD5 already computed for the id lookup, if any.
							if(md5 == null)
								md5 = getMD5Sum(f);
							if(md5 != null)
							{
								String fp = item.getFilePath();
								if(fp != null)
									fp = StringValue.expandString(fp, true, null, null);
								SyncItem si = doesMD5Exist(re, f, false, cacheTS, cacheSize, md5, fp);

								boolean exists = false;
								if(si != null) exists = true;
								if(exists) skip = true;
							}
						} catch(Exception ioe)
						{
							try
							{
								DataResourceException dr = new DataResourceException("Could not determine the MD5 sum for '" + f.getCanonicalPath() + "'.  Continuing...", ioe);
								log(dr, "Error");
							} catch(IOException ioe2) { }
						}
					}
					if(!skip)
					{
						String folderType = item.getFolderType();
						if(folderType != null)
							folderType = StringValue.expandString(folderType, true, null, null);
						HierarchyFolderType hft = re.getRemoteFolderType(folderType);
						if(hft == null)
							throw new DataResourceException("There is no folder type '" + folderType + "'");

						HierarchyFolder[] roots = re.getRemoteRootFolders();
						if(roots == null || roots.length <= 0)
							throw new DataResourceException("No root folders could be found.");
						String rootId = null;
						// New folders are always created under the first root folder.
						rootId = roots[0].getId().toString();

						if(!isAvailable()) return false;
						pauseCheck();

						String folderId = null;
						if(fold == null)
						{
							String rf = item.getRemoteFolder();
							if(rf != null)
								rf = StringValue.expandString(rf, true, null, null);

							if(isInIgnoreList(ignoreList, rf, rootId)) return false;
							try { folderId = re.saveNewFolder(rf, rootId, hft.getId().toString()); }
							catch(DataResourceException dl)
							{
								String dlm = dl.getMessage();
								if(dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0)
								{
									addToIgnoreList(ignoreList, rf, rootId);
									return false;
								}
								else throw dl;
							}
							fold = re.getRemoteFolder(folderId);
						}
						else
						{
							folderId = fold.getId().toString();
						}
						String fileId = pushLocalFile(ignoreList, re, f, folderId, startTag, counter, item);
						// A null file id means nothing was pushed, so the method falls through to
						// false.
						if(fileId != null)
						{
							return true;
						}
					}
				}
			}
			else
			{
				if(item.getPushUpdates())
				{
					if(item.getConfirmFileSystemCapture()) skip = promptForSave(fullpath);
					if(!skip)
					{
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if(localAlwaysPushed || item.getPushByDate())
						{
							String folderId = null;
							// folderId stays null when the file was found through the id cache.
							if(fold != null)
								folderId = fold.getId().toString();
							// Cached modification time, size and MD5 are passed on so the
							// newer-check can use them.
							return pushIfLocalNewer(ignoreList, re, item, folderId, f, foundFile.getId().toString(), localAlwaysPushed, startTag, counter, item.getPushUsingRemoteDataCheck(), localCacheLastModified, localCacheSize, md5sv.getValue());
						}
					}
		    	}
			}
		}
		return false;
	}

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

	private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, boolean checkRemoteLastModified,
								  TimestampValue cacheTS, LongValue cacheSize, String md5,
								  String filePath) throws DataResourceException {
		String wd = this.getWorkingDirectory();
		String par = wd + File.separator + "ids.essync";
		return(doesMD5Exist(re, f, checkRemoteLastModified, cacheTS, cacheSize, md5, par, filePath));
	}

	/**
	 * Keeps one ids file in memory, keyed by its path. It is reloaded only when a different path
	 * is asked for, so later edits to the same file are not picked up. All three cache fields are
	 * read and replaced under criticalSection.
	 */
	private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, boolean checkRemoteLastModified,
								  TimestampValue cacheTS, LongValue cacheSize, String md5, String file,
								  String filePath)
		throws DataResourceException {
		String par = file;
		synchronized (criticalSection) {
			try
			{
				if (par.equals(lastlocalidslocation) == false) {
					// If the ids file does not exist, lastlocalidslocation keeps its old value, so
					// the check below fails and the lookup returns null.
					if (FileUtility.exists(par) == true) {
						lastlocalidslocation = par;
						localids = new HashMap();
						localmd5s = new HashMap();
						byte[] bs = FileUtility.read(par);
						SyncItem[] cp = (SyncItem[]) XMLUtility.decode(bs);
						if (cp != null) {
							for (int x = 0; x < cp.length; x++) {
								String cpfn = cp[x].getFileName();
								try {
									// Stored names may or may not be encoded. If decoding fails,
									// the raw name is kept.
									cpfn = XMLUtility.decodeString(cpfn);
									cp[x].setFileName(cpfn);
								} catch (Exception e) {
									// We don't care if it was encoded or not.
								}
								// Names are keyed in lower case, so lookups ignore case. A later
								// entry with the same name replaces an earlier one.
								localids.put(cpfn.toLowerCase(), cp[x]);
								String oldmd5 = cp[x].getMD5Sum();
								if (oldmd5 != null && oldmd5.length() > 0) {
									// Items with no MD5 can only be found by name. When two items
									// share an MD5, the last one read wins.
									localmd5s.put(oldmd5, cp[x]);
								}
							}
						}
					}
				}
				if (par.equals(lastlocalidslocation) == true) {
					Object o = localmd5s.get(md5);
					if (o != null) {
						if (o instanceof SyncItem) {
							SyncItem item = (SyncItem) o;
							return(null);
						} else if (o instanceof ArrayList) {
							// Picks the first item whose lower-cased name starts with the
							// lower-cased filePath. A null filePath matches nothing. Because this
							// is a plain prefix test, "C:\Data" matches both "c:\data\a.txt" and
							// "c:\database\b.txt".
							ArrayList al = (ArrayList) o;
							String fpl = null;
							if (filePath != null) {
								fpl = filePath.toLowerCase();
							}
							for (int i = 0; i < al.size(); i++) {
								SyncItem si = (SyncItem) al.get(i);
								String fn = si.getFileName();
								if (fn != null && filePath != null) {
									String fl = fn.toLowerCase();
									if (fl.indexOf(fpl) == 0) {
										return(si);
									}
								}
							}
							return(null);
						}
					}
					return(null);
				}
				return(null);
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
	}

	private String getLocalFileId(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File f,
								  boolean checkRemoteLastModified, TimestampValue cacheTS,
								  LongValue cacheSize, StringValue md5)
		throws DataResourceException {
		// n.b. the f file obj can be a directory.
		String conpath = null;
		try {
			// The canonical path is the lookup key, so different spellings of one file resolve to
			// the same entry.
			conpath = f.getCanonicalPath();
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		return(getLocalFileId(re, item, f, checkRemoteLastModified, cacheTS, cacheSize, md5, conpath));
	}

	/**
	 * Lookup order is the global cache first, then the item's own cache file, and otherwise the
	 * ids.essync beside the file. An id found in a cache file is moved into the item's cache.
	 */
	private String getLocalFileId(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File f,
								  boolean checkRemoteLastModified, TimestampValue cacheTS,
								  LongValue cacheSize, StringValue md5, String conpath)
		throws DataResourceException {
		String fileId = null;
		fileId = getLocalFileIdFromGlobalCache(item.getIdCacheFile(), re, checkRemoteLastModified,
											   cacheTS, cacheSize, md5, conpath);
		if (fileId != null) {
			return(fileId);
		}
		String par = null;
		String cacheFile = item.getIdCacheFile();
		// An empty cache file name is treated the same as null.
		if (cacheFile != null && cacheFile.length() > 0) {
			par = cacheFile;
		} else {
			// Fall back to the ids file next to the local file.
			par = f.getParent() + File.separator + "ids.essync";
		}
		// The lock covers only the read. The remove and put below run outside it.
		synchronized (criticalSection) {
			fileId = getLocalFileIdFromCacheFileInner(re, checkRemoteLastModified, cacheTS, cacheSize,
													  md5, par, conpath);
		}
		if (fileId != null) {
			// Move the id entry out of that cache file and into the item's cache.
			removeLocalFileId(f, fileId, par);
			putLocalFileId(f, fileId, null, null, true, item);
		}
		return(fileId);
	}

	/**
	 * Order is the cached local id, then a remote lookup by name, and only then pushing into the
	 * remote folder. A missing remote folder is an error, not a skip.
	 */
	private boolean checkForFileSynchronizePush(HashMap ignoreList, HashMap hm,
												RemoteStorageEngine re,
												FileSystemStorageSyncSourceItem item,
												String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException {
		// isAvailable and pauseCheck are repeated between remote calls so a stop request ends the
		// pass early with false.
		if (isAvailable() == false) {
			return(false);
		}
		pauseCheck();
		boolean found = false;
		HierarchyObject foundFile = null;
		HierarchyFolder fold = null;
		if (ignoreFile(item, f) == true) {
			return(false);
		}
		if (ignoreFolder(item, f.getParent()) == true) {
			return(false);
		}
		TimestampValue cacheTS = new TimestampValue();
		long localCacheLastModified = 0;
		LongValue cacheSize = new LongValue(0L);
		StringValue md5sv = new StringValue();
		long localCacheSize = 0;
		// When a cached id is found, fold stays null, so the folderId passed on for updates is
		// null.
		String oldFileId = this.getLocalFileId(re, item, f, true, cacheTS, cacheSize, md5sv);
		if (oldFileId != null) {
			foundFile = new HierarchyFile(new GUIDId(oldFileId));
			found = true;
		} else {
			String rf = item.getRemoteFolder();
			if (rf != null) {
				rf = StringValue.expandString(rf, true, null, null);
			}
			fold = re.getRemoteFolder(rf);
		}
		if (fold == null && found == false) {
			String rf = item.getRemoteFolder();
			if (rf != null) {
				rf = StringValue.expandString(rf, true, null, null);
			}
			throw new DataResourceException("There is no remote folder '" + rf + "'");
		}
		if (found == false) {
			// Matching is by file name only, and takes the most recent remote child with that
			// name.
			foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
			if (foundFile != null) {
				found = true;
			}
		}
		if (isAvailable() == false) {
			return(false);
		}
		pauseCheck();
		boolean skip = false;
		if (found == false) {
			if (item.getConfirmFileSystemCapture() == true) {
				// A true result from promptForSave means the file is skipped.
				skip = promptForSave(fullpath);
			}
			// Save file to remote dir.
			if (skip == false) {
				// Add new file to remote folder.
				String folderType = item.getFolderType();
				if (folderType != null) {
					folderType = StringValue.expandString(folderType, true, null, null);
				}
				HierarchyFolderType hft = re.getRemoteFolderType(folderType);
				if (hft == null) {
					throw new DataResourceException("There is no folder type '" + folderType + "'");
				}
				// The file goes into the existing remote folder. It fails when there are no roots.
				HierarchyFolder[] roots = re.getRemoteRootFolders();
				if (roots != null && roots.length > 0) {
					String rootId = null;
					rootId = roots[0].getId().toString();
					String rf = item.getRemoteFolder();
					if (rf != null) {
						rf = StringValue.expandString(rf, true, null, null);
					}
					if (isInIgnoreList(ignoreList, rf, rootId) == true) {
						return(false);
					}
					String folderId = fold.getId().toString();
					if (isAvailable() == false) {
						return(false);
					}
					pauseCheck();
					fold = re.getRemoteFolder(folderId);
					String fileId = pushLocalFile(ignoreList, re, f, folderId, startTag, counter, item);
					// A null id means nothing was pushed, so false is returned.
					if (fileId == null) {
						return(false);
					}
					return(true);
				} else {
					throw new DataResourceException("No root folders could be found.");
				}
			}
		} else {
			// Check if remote is updated.
			// Push if local is newer.
			String folderId = null;
			if (fold != null) {
				folderId = fold.getId().toString();
			}
			if (item.getSynchronizeUpdatesByDate() == true) {
				return(pushIfLocalNewer(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true,
								 startTag, counter, true, localCacheLastModified,
								 localCacheSize, md5sv.getValue()));
			} else {
				return(pushIfLocalDifferent(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true,
								 startTag, counter, md5sv.getValue()));
			}

		}
		// Reached only when the user chose to skip a new file.
		return(false);
	}

	/**
	 * With no remote engine, fullpath is a local destination and files are copied between
	 * directories. Otherwise the file is looked up by name in the remote folder and pulled from
	 * there.
	 */
	private boolean checkForFilePull(HashMap ignoreList, HashMap hm,
									 RemoteStorageEngine re,
									 FileSystemStorageSyncSourceItem item,
									 String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException {
		// 'f' files may be directories, so the code has to take that into account.
		if (isAvailable() == false) {
			return(false);
		}
		if (ignoreFile(item, f) == true) {
			return(false);
		}
		if (ignoreFolder(item, f.getParent()) == true) {
			return(false);
		}
		pauseCheck();
		boolean found = false;
		String rf = item.getRemoteFolder();
		if (rf != null) {
			rf = StringValue.expandString(rf, true, null, null);
		}
		if (re == null) {
			// Without a remote engine, pull by copying between local directories.
			File dest = new File(fullpath);
			try {

				// New destination items are created only when getPullNew is set.
				if (dest.exists() == false && f.isDirectory() == true) {
					if (item.getPullNew() == true) {
						FileUtility.createDirectory(dest);
					}
				} else if (dest.exists() == false && f.isFile() == true) {
					if (item.getPullNew() == true) {
						String st = startTag + ": " + counter.getValue() + " files processed.  Copying '"
								+ f.getName() + "'...";
						updateSystemTrayToolTip(st);
						FileUtility.copy(f, dest);
						lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
						notifyFilesSynced();
						counter.setValue(counter.getValue() + 1);
						updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
						if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
							// Preserve source last modified date.
							dest.setLastModified(f.lastModified());
						}
						return(true);
					}
					// A new file is not copied when getPullNew is off.
					return(false);
				}
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
			if (isAvailable() == false) {
				return(false);
			}
			pauseCheck();

			if (dest.exists() && dest.isFile()) {
				// Sample scenario: File to file switch.
				if (f.isFile() == false) {
					throw new DataResourceException("A source directory cannot point to a single file for a destination.  The destination must be a directory.");
				}
				if (item.getPullUpdates() == true) {
					boolean skip = false;
					if (item.getConfirmFileSystemCapture() == true) {
						skip = promptForSave(fullpath);
					}
					if (skip == false) {
						boolean localAlwaysPushed = item.getPullLocalAlways();
						if (localAlwaysPushed || item.getPullByDate()) {
							return(pullFileSystemIfRemoteNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter));
						}
					}
				}
			} else {
				if (dest.exists() == false) {
					try {
						FileUtility.createDirectory(dest);
					} catch (ThreadDeath tdd) {
						// ThreadDeath is rethrown so the catch of Throwable below does not swallow
						// a thread stop.
						throw tdd;
					} catch (Throwable t2) {
						throw new DataResourceException(t2.getMessage(), t2);
					}
					dest.mkdirs();
				}
				File[] children = dest.listFiles();
				if (isAvailable() == false) {
					return(false);
				}
				pauseCheck();
				String fp2 = null;
				// For a source directory, each child is pulled into fullpath plus the child name.
				// True is returned whatever the children did.
				if (f.isFile() == false) {
					// If it is a directory, pull each of its children.
					File[] schildren = f.listFiles();
					if (schildren != null) {
						for (int y = 0; y < schildren.length; y++) {
							fp2 = null;
							if (schildren[y] != null) {
								fp2 = schildren[y].getName();
								checkForFilePull(ignoreList, hm, re, item,
												 fullpath + File.separator + fp2, schildren[y],
												 startTag, counter);
							}
						}
					}
					return(true);
				}
				
				// The destination is searched for the source name, ignoring case.
				if (children != null) {
					for (int y = 0; y < children.length; y++) {
						if (children[y] != null) {
							String nm = children[y].getName();
							if (nm.equalsIgnoreCase(f.getName()) == true) {
								found = true;
								break;
							}
						}
					}
				}
				boolean skip = false;
				if (found == false) {
					// File does not exist in the destination.
					// Copy the file in only if pushNew is enabled.
					if (item.getConfirmFileSystemCapture() == true) {
						skip = promptForSave(fullpath);
					}
					if (skip == false) {
						if (isAvailable() == false) {
							return(false);
						}
						pauseCheck();
						// We need to create the destination file now.
						// File[] children did not contain an item with f.getName().
						try {
							if (item.getPushNew() == true) {
								if (f.isFile()) {
									File out = new File(dest.getCanonicalPath() + File.separator + f.getName());
									String st = startTag + ": " + counter.getValue() + " files processed.  Copying '"
											+ f.getName() + "'...";
									updateSystemTrayToolTip(st);
									FileUtility.copy(f, out);
									lastFilesSynced.add(f.getCanonicalPath() + " copied to " + out.getCanonicalPath());
									notifyFilesSynced();
									counter.setValue(counter.getValue() + 1);
									updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
									if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
										// Preserve source last modified date.
										out.setLastModified(f.lastModified());
									}
									return(true);
								} else if (f.isDirectory()) {
									String st = startTag + ": " + counter.getValue() + " files processed.  Copying directory '"
											+ f.getName() + "'...";
									updateSystemTrayToolTip(st);
									int count = FileUtility.copyDirectoryReturnCount(f, dest.getCanonicalPath(), item.getUseSubDirectories(), true);
									lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
									notifyFilesSynced();
									// The counter grows by the number of files the directory copy
									// reports.
									counter.setValue(counter.getValue() + count);
									updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
									return(true);
								}

							}
						} catch (IOException ioe) {
							throw new DataResourceException(ioe.getMessage(), ioe);
						}
					}
				} else {
					if (item.getConfirmFileSystemCapture() == true) {
						skip = promptForSave(fullpath);
					}
					if (skip == false) {
						boolean localAlwaysPushed = item.getPushLocalAlways();
						if (localAlwaysPushed || item.getPushByDate()) {
							if (item.getPushUpdates()) {
								return(pushFileSystemIfLocalNewer(f, item, dest, localAlwaysPushed, item.getUseSubDirectories(), startTag, counter));
							}
						}
					}
				}
			}
		} else {
			HierarchyFolder fold = re.getRemoteFolder(rf);
			if (fold == null) {
				throw new DataResourceException("There is no remote folder '" + rf + "'");
			}
			debug(this, "Obtained remote folder '" + rf + "'.");
			HierarchyObject foundFile = null;
			foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
			if (foundFile != null) {
				found = true;
			}
			if (isAvailable() == false) {
				return(false);
			}
			pauseCheck();
			if (found == false) {
				debug(this, "No file with name '" + f.getName() + "' could be found in remote folder '" + rf + "'.");
			} else {
				debug(this, "Found file with name '" + f.getName() + "' in remote folder '" + rf + "'.");
				// File exists!
				// Check if remote is updated.
				// Pull if remote is newer.
				boolean remoteAlwaysPulled = item.getPullRemoteAlways();
				// Pulls only when always-pull or pull-by-date is set. Otherwise the file is just
				// logged as skipped.
				if (remoteAlwaysPulled || item.getPullByDate()) {
					return(pullIfRemoteNewer(re, item, item.getAddEncryptExtension(), f,
									  foundFile.getId().toString(), remoteAlwaysPulled,
									  startTag, counter));
				} else {
					try {
						debug(this, "Skipping file '" + f.getCanonicalPath() + "' in remote folder '" + rf
							  + "' based on flags.");
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
				}
			}
		}
		return(false);
	}

	/**
	 * Mirrors the remote side onto the local side. A local file missing from the remote folder is
	 * deleted, and the whole parent directory is deleted when the remote folder itself is gone.
	 */
	private boolean checkForFileSynchronizePull(HashMap ignoreList, HashMap hm,
												RemoteStorageEngine re,
												FileSystemStorageSyncSourceItem item,
												String fullpath, File f, String startTag, IntValue counter)
		throws DataResourceException {
		if (isAvailable() == false) {
			return(false);
		}
		pauseCheck();
		if (ignoreFile(item, f) == true) {
			return(false);
		}
		if (ignoreFolder(item, f.getParent()) == true) {
			return(false);
		}
		boolean found = false;
		if (re != null) {
			String rf = item.getRemoteFolder();
			if (rf != null) {
				rf = StringValue.expandString(rf, true, null, null);
			}
			HierarchyFolder fold = re.getRemoteFolder(rf);
			if (fold != null) {
				HierarchyObject foundFile = re.getRemoteMostRecentFileChildByName(fold.getId().toString(), f.getName());
				if (foundFile != null) {
					found = true;
				}
				if (isAvailable() == false) {
					return(false);
				}
				pauseCheck();
				if (found == false) {
					// If the local file is not in the remote, then delete it.
					try {
						// A delete failure is logged; a locked file stays and nothing is
						// counted.
						FileUtility.delete(f, false, false);
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable e) {
						// Probably locked.
						try {
							this.log("Could not delete '" + f.getCanonicalPath() + "': " + e.getMessage(),"warning",(RemoteStorageEngine)null);
						} catch (IOException ioe) {
						}
					}
				} else {
					// A remote object that is not a HierarchyFile is treated as a directory and
					// walked.
					if ((foundFile instanceof HierarchyFile) == false) {
						String rf2 = item.getRemoteFolder();
						if (rf2 != null) {
							rf2 = StringValue.expandString(rf, true, null, null);
						}
						boolean processed = checkDirectoryForFileSynchronizePull(ignoreList, hm, re, item, rf2,
																				 fullpath, f, 0, startTag, counter);
						return(processed);
					} else {
						// The pull result is not used, so this path always returns false.
						if (item.getSynchronizeUpdatesByDate() == true) {
							pullIfRemoteNewer(re, item, item.getAddEncryptExtension(), f,
											  foundFile.getId().toString(), true, startTag, counter);
						} else {
							pullIfRemoteDifferent(re, item, item.getAddEncryptExtension(), f,
												  foundFile.getId().toString(), true, startTag, counter);
						}
					}
				}
			} else {
				// If the remote folder no longer exists, then delete the local folder.
				try {
					// Deletes the parent directory of f, not just f, and counts it as one
					// processed item.
					FileUtility.delete(f.getParentFile(), false, false);
					lastFilesSynced.add(f.getParentFile().getCanonicalPath() + " deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable e) {
					// Probably locked.
				}
			}
		}
		return(false);
	}

	/**
	 * Pulls one local entry toward its remote counterpart, which is item's expanded remote folder.
	 * It returns false only when the engine is unavailable, the file or its parent folder is
	 * ignored, or a folder whose remote side is gone cannot be deleted, and true once the entry
	 * has been handled. Folders recurse into their children.
	 */
	private boolean checkForLocalFileSystemSynchronizePull(HashMap hm, FileSystemStorageSyncSourceItem item, String fullpath, File f, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable())  return false;
		this.pauseCheck();
		boolean in = this.ignoreFile(item, f);
		if (in)  return false;
		in = this.ignoreFolder(item,f.getParent());
		if (in)  return false;
		boolean found = false;
		String rf = item.getRemoteFolder();
		if (rf != null) {
			rf = StringValue.expandString(rf, true, null, null);
		}
		File dest = new File(rf);
		// If the remote side is gone, the local copy is deleted. A failed folder delete is logged
		// and returns false; a failed file delete is logged and still returns true.
		if (dest.exists() == false && f.isDirectory()) {
			try {
				// remote folder missing, delete the local folder
				FileUtility.delete(f, item.getUseSubDirectories(), false);
			} catch (ThreadDeath tdd) {
				// ThreadDeath is rethrown so that stopping the thread is not swallowed by the
				// Throwable catch below.
				throw tdd;
			} catch (Throwable t) {
				try {
					this.log("Could not delete '" + f.getCanonicalPath() + "': " + t.getMessage(),"warning",(RemoteStorageEngine)null);
				} catch (IOException ioe) {
				}
				return false;
			}
			return true;
		} else if (dest.exists() == false && f.isFile()) {
			try {
				FileUtility.delete(f, false, false);
				lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
				this.notifyFilesSynced();
				counter.setValue(counter.getValue()+1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
			} catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable fnf) {
				try {
					this.log("Count not delete '" + f.getCanonicalPath() + "': " + fnf.getMessage(),"warning",(RemoteStorageEngine)null);
				} catch (IOException ioe) {
				}
			}
			return true;
		}
		try {
			if (f.isFile() && dest.isFile()) {
				if (item.getSynchronizeUpdatesByDate()) {
					this.pullIfRemoteLocalFileSystemNewer(f, item, dest, true, startTag, counter);
				}
				// When updates by date are off, a file present on both sides is left alone.
				return true;
			} else if (f.isFile() && dest.isDirectory()) {
				// local file, remote folder
				FileUtility.delete(f, false, false);
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				updateSystemTrayToolTip(st);
				FileUtility.copy(dest, f);
				lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue()+1);
				updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
					dest.setLastModified(f.lastModified());
				}
				return true;
			} else if (dest.isFile()) {
				if (f.exists() && f.isDirectory()) {
					// local folder, remote file
					FileUtility.delete(f, false, false);
					int count = FileUtility.copyDirectoryReturnCount(dest, f.getCanonicalPath(), item.getUseSubDirectories(), true);
					lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
					this.notifyFilesSynced();
					// A folder copy adds the number of files copied, not one.
					counter.setValue(counter.getValue()+count);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					return true;
				} else if (f.exists() == false && f.isDirectory()) {
					// new directory
					int count = FileUtility.copyDirectoryReturnCount(dest, f.getCanonicalPath(), item.getUseSubDirectories(), true);
					lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
					this.notifyFilesSynced();
					counter.setValue(counter.getValue()+count);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					return true;
				} else if (f.exists() == false) {
					String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
					updateSystemTrayToolTip(st);
					FileUtility.copy(dest, f);
					lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
					this.notifyFilesSynced();
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					if (item != null && item.getUpdateLocalModifiedDateOnPush()) {
						f.setLastModified(dest.lastModified());
					} else return true;
				}
				return true;
			} else {
				// The remote side is listed before the local folder is created, so creating it
				// cannot change this listing.
				File[] destch = dest.listFiles();
				if (f.exists() == false) {
					FileUtility.createDirectory(f, false);
					f.mkdirs();
				}
				// Local children are handled first, then remote children. An entry present on both
				// sides is visited by both loops.
				File[] fz = f.listFiles();
				if (fz != null) {
					for (int x = 0; x < fz.length; x++) {
						try {
							File nf = new File(dest.getCanonicalPath() + File.separator + fz[x].getName());
							if (nf.exists() == false) {
								// The recursive call reads the remote counterpart from item, not
								// from a parameter, so item must be repointed before every call.
								item.setRemoteFolder(nf.getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, fz[x].getCanonicalPath(), fz[x], startTag, counter);
							} else if ((nf.isDirectory() && item.getUseSubDirectories()) || nf.isFile()) {
								item.setRemoteFolder(nf.getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, fz[x].getCanonicalPath(), fz[x], startTag, counter);
					    	}
		                } catch (ThreadDeath tdd) {
		                	throw tdd;
		                } catch (DataResourceException dre) {
		                	// With abort on error, the failure ends the whole sync. Otherwise it
		                	// is logged and the next child is tried.
		                	if (item.getAbortOnError()) throw dre;
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + fz[x].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(),dre);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                } catch (Throwable t) {
		                	if (item.getAbortOnError()) throw new DataResourceException(t.getMessage(),t);
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + fz[x].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(),t);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                }
					}
				}
				if (destch != null) {
					for (int x = 0; x < destch.length; x++) {
						try {
							if (destch[x].isFile()) {
								File nf = new File(f.getCanonicalPath() + File.separator + destch[x].getName());
								item.setRemoteFolder(destch[x].getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, nf.getCanonicalPath(), nf, startTag, counter);
							} else if (destch[x].isDirectory() && item.getUseSubDirectories()) {
								File nf = new File(f.getCanonicalPath() + File.separator + destch[x].getName());
								item.setRemoteFolder(destch[x].getCanonicalPath());
						    	this.checkForLocalFileSystemSynchronizePull(hm, item, nf.getCanonicalPath(), nf, startTag, counter);
							}
		                } catch (ThreadDeath tdd) {
		                	throw tdd;
		                } catch (DataResourceException dre) {
		                	if (item.getAbortOnError()) throw dre;
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + destch[x].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(),dre);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                } catch (Throwable t) {
		                	if (item.getAbortOnError()) throw new DataResourceException(t.getMessage(),t);
		        			DataResourceException nr = new DataResourceException("An error occurred for '" + destch[x].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(),t);
		        			this.log(nr, "error", (RemoteStorageEngine)null);
		                }
					}
				}
				return true;
			}
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
	}
	/**
	 * True if any marker named by a GUID in guids exists in directory.
	 */
	private boolean alreadyProcessed(HashMap guids, File directory) throws DataResourceException {
		Collection c = guids.values();
		if (c != null) {
			String vs[] = (String []) c.toArray(new String[0]);
			if (vs != null) {
				for (int i=0; i<vs.length; i++) {
					String g = vs[i];
					if (g != null) {
						try {
							if (FileUtility.exists(directory.getCanonicalPath() + File.separator + g + ".estmp")) {
								return true;
							}
						} catch (IOException ioe) {
							throw new DataResourceException(ioe.getMessage(), ioe);
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * Generates a GUID, records it in guids as both key and value, and writes a one-byte
	 * "<guid>.estmp" marker. Returns false only after an IOException has been logged as a warning.
	 * fn is still null if the failure came before the write.
	 */
	private boolean setProcessing(HashMap guids, File directory, boolean useRecursionDetection) throws DataResourceException {
		String guid = null;
		if (useRecursionDetection) {
			guid = GUIDUtility.generateGUIDString();
			guids.put(guid,guid);
		}
		String fn = null;
		try {
			File ff[] = FileUtility.getFiles(directory);
			if (ff != null) {
				for (int x=0; x<ff.length; x++) {
					try {
						String n = ff[x].getName();
						if (n != null && n.endsWith(".estmp")) {
							long lm = ff[x].lastModified();
							long now = System.currentTimeMillis();
							// 1000*60*60*16 is 57,600,000 ms, or 16 hours, which still fits in an
							// int. Markers older than that are removed here, whichever run wrote
							// them.
							if ( (now - lm) > (1000*60*60*16)) {
								// old file
								ff[x].delete();
							}
						}
					} catch (Exception e) {}
				}
			}
			if (useRecursionDetection) {
				fn = directory.getCanonicalPath() + File.separator + guid + ".estmp";
				byte bs[] = new byte[1];
				FileUtility.write(fn, bs);
			}
			return true;
		} catch (IOException ioe) {
			String m = ioe.getMessage();
			// An access-denied message is matched without regard to case and logged with a shorter
			// warning.
			if (m != null && m.toLowerCase().indexOf("(access is denied)".toLowerCase()) >= 0) {
				String msg = "Warning: Could not write temp file '" + fn + "'.  Access denied, but process unaffected.";
				debug(this, msg);
				log(msg,"warning",(RemoteStorageEngine)null);
			} else {
				String msg = "Warning: Could not write temp file '" + fn + "': " + ioe.getMessage() + ". Process continuing...";
				debug(this, msg);
				DataResourceException d = new DataResourceException(msg,ioe);
				log(d.getMessage(),"warning",(RemoteStorageEngine)null);
			}
		}
		return false;
	}
	/**
	 * Deletes only the first marker found and then returns true. A marker that vanishes between
	 * the check and the delete is ignored.
	 */
	private boolean removeProcessing(HashMap guids, File directory) throws DataResourceException {
		Collection c = guids.values();
		if (c != null) {
			String vs[] = (String []) c.toArray(new String[0]);
			if (vs != null) {
				for (int i=0; i<vs.length; i++) {
					String g = vs[i];
					if (g != null) {
						try {
							String ss = directory.getCanonicalPath() + File.separator + g + ".estmp";
							if (FileUtility.exists(ss)) {
								FileUtility.delete(ss);
								return true;
							}
						} catch (FileNotFoundException fnf) {
							// already deleted, do nothing
						} catch (IOException ioe) {
							throw new DataResourceException(ioe.getMessage(), ioe);
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * With targetFile set, only that file counts: other files are skipped without consulting the
	 * cache, and true means it was found in the tree.
	 */
	private boolean hasChangedOrNewFile(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File[] fs, File targetFile) throws DataResourceException {
		// returns true as soon as a changed or new file is found, searching folders recursively
		for (int w=0; w<fs.length; w++) {
			File f = fs[w];
			if (f.isFile()) {
				String value = f.getName();
				if (value.endsWith(".estmp") == false &&
					value.endsWith(".essync") == false &&
					value.endsWith(".tmp") == false &&
					value.endsWith(".esold") == false &&
					value.endsWith(".writing") == false) { // skip internal files
					if (targetFile != null) {
						if (targetFile.equals(f)) {
							return true;
						} else continue;
					}
					TimestampValue cacheTS = new TimestampValue();
					long localCacheLastModified = 0;
					LongValue cacheSize = new LongValue(0L);
					StringValue md5sv = new StringValue();
					long localtime;
					long localCacheSize = 0;
					String oldFileId = getLocalFileId(re, item, f, false, cacheTS, cacheSize, md5sv);
					if (oldFileId != null) {
						localCacheLastModified = cacheTS.getValue().getTime();
						localCacheSize = cacheSize.getValue();
						// Changed when the cached timestamp is older than the file's last-modified
						// time.
						if (item.getPushByDate()) {
							localtime = f.lastModified();
							if (localCacheLastModified < localtime) {
								return true;
							}
						}
						// Changed when the cached size differs from the current length, for
						// example 1024 cached against 2048 on disk.
						if (item.getPushLocalAlways()) {
							long remotesize = 0;
							remotesize = localCacheSize;
							long localsize = f.length();
							if (remotesize != localsize) {
								// size mismatch
								return true;
							}
						}
					} else {
						// The lowercase check keeps internal files with uppercase extensions, such
						// as "A.TMP", from counting as new.
						String nl = f.getName().toLowerCase();
						if (nl.endsWith(".estmp") == false &&
							nl.endsWith(".essync") == false &&
							nl.endsWith(".tmp") == false &&
							nl.endsWith(".esold") == false &&
							nl.endsWith(".writing") == false) /* skip internal files */ {
							// is new file
							return true;
						}
					}
				}
			} else {
				// Any entry that is not a file is treated as a folder. Empty or unreadable folders
				// are skipped.
				File more[] = f.listFiles();
				if (more != null && more.length > 0) {
					boolean res = hasChangedOrNewFile(re, item, more, targetFile);
					if (res == true) return true;
				}
			}
		}
		return false;
	}
	private boolean hasIgnoreFile(File fs[]) throws IOException {
		if (fs != null) {
			for (int i=0; i<fs.length; i++) {
				// An exclude.essync file matches in any letter case.
				if (fs[i].getName().equalsIgnoreCase("exclude.essync")) return true;
			}
		}
		return false;
	}
	private void addToIgnoreList(HashMap ignoreList, String name, String parent) throws DataResourceException {
		// Both parts are lowercased so matching ignores case. For example, "Report.txt" under
		// "C:\Docs" becomes "report.txt-c:\docs".
		String key = name.toLowerCase() + "-" + parent.toLowerCase();
		ignoreList.put(key,key);
	}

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

	/*
	 * Walks a local directory and pushes its new or changed files to the matching remote folder,
	 * creating that folder if needed, then descends into the subdirectories.
	 */
	private boolean checkDirectoryForFilePull(HashMap ignoreList, HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String parentId, String fullpath, File directory, String startTag, IntValue counter, HashMap pulledFolders)
			throws DataResourceException
	{
		if (isAvailable() == false)
		{
			debug(this, this.getName()+" is not available.  Process aborted.");
			return false;
		}
		pauseCheck();
		boolean processed = false;
		if (alreadyProcessed(hm, directory) == true)
		{
			return false;
		}
		if (ignoreFile(item, directory) == true)
		{
			return false;
		}
		if (ignoreFolder(item, directory.getAbsolutePath()) == true)
		{
			
			return false;
		}
		
		try{
			boolean rec = getUseRecursionDetection();
			setProcessing(hm, directory,rec);
			File[] fs = null;
			try
			{
				fs = FileUtility.getFiles(directory, (byte) 1, false);
			}
			catch (IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}				
			File[] subs = null;
			if (item.getUseSubDirectories() == true)
			{
				try
				{
					subs = FileUtility.getDirectories(directory, false);
				}
				catch (IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
			}
			// An empty directory returns false and creates no remote folder.
			if ((fs != null) && (fs.length>0) || ((subs != null) && (subs.length > 0)) )
			{


			// An ignore marker among the files skips this directory and all of its subdirectories.
			boolean ignore = hasIgnoreFile(fs);
			if (ignore == true)
			{
				return false;
			}
			// Availability is checked again between remote calls so that a stop takes effect at
			// the next step, with false returned.
			if (isAvailable() == false)
			{
				debug(this, this.getName()+" is not available.  Process aborted.");
				return false;
			}
			pauseCheck();
			
			boolean found = false;
			HierarchyFolder fold = null;
			// Without a remote engine the pull path is used from the item's configured file path,
			// and none of the remote steps below run.
			if (re == null)
			{
				fullpath = item.getFilePath();
				return checkForFilePull(ignoreList, hm, re, item, fullpath, directory, startTag, counter);
			}
			if (isAvailable() == false)
			{
				debug(this, this.getName()+" is not available.  Process aborted.");
				return false;
			}
			//Test for processing.
			boolean newOrChangedLocal = false;
			boolean subCheck = false;
			HashMap changedFolders = new HashMap();
			HashMap changedFiles = new HashMap();
			
			if (item.getPushUsingRemoteDataCheck() == false)
			{
				if (item.getUseSubDirectories() == true)
				{
					subCheck = true;
					if (subs != null && subs.length > 0)
					{
						for (int x=0; x < subs.length; x++)
						{
							File[] fm = {subs[x]};
							// Each entry is tested on its own so that only changed names end up in
							// the maps.
							newOrChangedLocal = hasChangedOrNewFile(re, item, fm, null);
							if (newOrChangedLocal)
							{
								// Keys are lower-cased so later lookups ignore case; names
								// differing only in case share one entry.
								changedFolders.put(subs[x].getName().toLowerCase(), subs[x]);
							}
						}
					}
				}
				if (fs != null)
				{
					for (int x=0; x < fs.length; x++)
					{
						File[] fm = {fs[x]};
						newOrChangedLocal = hasChangedOrNewFile(re, item, fm, null);
						if (newOrChangedLocal)
						{
							changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
						}
					}
				}
			}
			else
			{
				newOrChangedLocal = true;
			}
			
			// Remote lookups and folder creation happen only when at least one file or
			// subdirectory was marked changed; otherwise nothing below runs and false is returned.
			if (changedFiles.size()>0 || changedFolders.size()>0)
			{
			
			if (fold == null)
			{
				// Remote folders are cached by id for the whole walk. A null result is stored as
				// well, but get returns null for it, so it is fetched again next time.
				fold = (HierarchyFolder)pulledFolders.get(parentId);
			}
			
			if (fold == null)
			{
				fold = re.getRemoteFolder(parentId);
				pulledFolders.put(parentId, fold);
				
			}
		
			if (fold != null)
			{

				if (isInIgnoreList(ignoreList, directory.getName(), parentId)==true)
				{
					return false;
				}
				// fold is the parent here. It becomes the child folder named like this directory
				// if one exists; otherwise a folder is created below.
				HierarchyObject fold2 = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
				if ((fold2 != null) && (fold2 instanceof HierarchyFolder))
				{
					fold = (HierarchyFolder)fold2;
					found = true;				
				}
				HierarchyObject[] children= null;
				if (isAvailable() == false)
				{
					debug(this, this.getName()+" is not available.  Process aborted.");
					return false;
				}
				pauseCheck();

				if (found == false)
				{
					//Folder does not exist in cache...
					String folderType = item.getFolderType();
					// The configured type is expanded before lookup; a type that does not resolve
					// aborts with an exception.
					if (folderType != null)
					{
						folderType = StringValue.expandString(folderType, true, null, null);
					}
					HierarchyFolderType hft = re.getRemoteFolderType(folderType);
					if (hft == null)
					{
						throw new DataResourceException("There is no folder type '"+folderType+"'");
					}
					else
					{
						String dirName = directory.getName();
						String folderId = null;
						try{
							folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
						}
						catch (DataResourceException dl)
						{
							// A refusal mentioning the ignore list records the name under this
							// parent, so isInIgnoreList skips it on later passes. The directory is
							// then left alone without an error; any other failure propagates.
							String dlm = dl.getMessage();
							if (dlm != null && dlm.toLowerCase().indexOf("ignore list")>=0)
							{
								addToIgnoreList(ignoreList, dirName, fold.getId().toString());
								return false;
							}
							else
							{
								throw dl;
							}
						}
						if (isAvailable() == false)
						{
							debug(this, this.getName()+" is not available.  Process aborted.");
							return false;
						}
						pauseCheck();
						fold = re.getRemoteFolder(folderId);						
						HierarchyObject[] flds = {fold};
						// A folder just created has no children, so each file goes down the "not
						// found" path unless the local cache already holds an id for it.
						children = null;//because we know nothing is there.
						if (isAvailable() == false)
						{
							debug(this, this.getName()+" is not available.  Process aborted.");
							return false;
						}
						pauseCheck();
					}
				}
				else
				{
						children = re.getRemoteFolderChildren(fold.getId().toString());
				}

				for (int w=0; w < fs.length; w++)
				{
					if (isAvailable() == false)
					{
						debug(this, this.getName()+" is not available.  Process aborted.");
						return false;
					}
					if (ignoreFile(item, fs[w]) == false && ignoreFolder(item, fs[w].getParent())==false)
					{
						if (item.getPushUsingRemoteDataCheck() || changedFiles.containsKey(fs[w].getName().toLowerCase())==true
							)
						{
						pauseCheck();
						try
						{
							boolean skip = false;
							found = false;
							File f = fs[w];
							
							try
							{
								fullpath = f.getCanonicalPath();
							}
							catch (IOException ioe)
							{
								throw new DataResourceException(ioe.getMessage(),ioe);
							}	
							int cnt = 0;
							HierarchyObject foundFile = null;
							if (children !=null)
							{
							for (int y=0; y < children.length; y++)
							{
								if (children[y] != null)
								{
									String nm = children[y].getName();
									if (nm.equalsIgnoreCase(f.getName()))
									{
										if (children[y] instanceof HierarchyFile)
										{
											found = true;
											foundFile = children[y];
											cnt++;
										}
									}
								}
							}
							}
							// Two remote files whose names differ only in case make the target
							// ambiguous. This throws inside the try, so it is handled like any
							// other per-file error.
							if (cnt>1)
							{
								throw new DataResourceException("Push failed: There is more than one child named '"+foundFile.getName()+"' in '"+fold.getId()+"'");
							}
							TimestampValue cacheTS = new TimestampValue(); 
							long localCacheLastModified = 0L;
							LongValue cacheSize = new LongValue(0L);
							StringValue md5sv = new StringValue();
							long localCacheSize = 0;
							// A file id from the local cache takes precedence over the remote name
							// match; its cached timestamp, size and MD5 are then passed on for the
							// newer-than check.
							String oldFileId = getLocalFileId(re,item,f, false, cacheTS, cacheSize, md5sv);
							if (oldFileId != null)
							{
								foundFile = new HierarchyFile(new GUIDId(oldFileId));
								localCacheLastModified = cacheTS.getValue().getTime();
								localCacheSize = cacheSize.getValue();
								found = true;
							}
							if (found == false)
							{
								if (item.getPushNew() == true)
								{
									String ext = FileUtility.getSuffix(f);
									boolean ok = true;
									// Working and temporary suffixes are never pushed as new
									// files; an existing remote file with such a name still takes
									// the update path.
									if ((ext != null)
											&& (ext.equalsIgnoreCase("estmp")||ext.equalsIgnoreCase("esold")||ext.equalsIgnoreCase("writing")||
												ext.equalsIgnoreCase("essync")	|| ext.equalsIgnoreCase("tmp")))
											{
									   ok = false;
									   
										}
									if (ok)
									{
										String folderId = fold.getId().toString();
										if (item.getConfirmFileSystemCapture()== true)
										{
											// A true result from the prompt means the file is
											// skipped.
											skip = promptForSave(fullpath);
										}
										if (skip == false)
										{
											String fileId = pushLocalFile(ignoreList, re, f,folderId,startTag, counter, item);
											if (fileId != null)
											{
												processed = true;
											}
										}
									}
								}
							}
							else
							{
								boolean skippush = false;
								item.getPullRemoteAlways();
								
								if (item.getRefreshLocalDatesFromServer())
								{
									// A true result means the local date was taken from the server
									// and no push follows.
									skippush = updateLocalDateFromRemote(re, item, f, foundFile.getId().toString(), startTag, counter);
								}
								if (skippush == false && item.getPushUpdates() == true)
								{
									if (item.getConfirmFileSystemCapture()== true)
									{
										skip = promptForSave(fullpath);
									}
									if (skip == false)
									{
										boolean localAlwaysPushed = item.getPushLocalAlways();
										// Updates are pushed only when push-always or push-by-date
										// is set; the always flag is also passed through to
										// pushIfLocalNewer.
										if ((localAlwaysPushed == true) || (item.getPushByDate() == true))
										{
											String folderId = null;
											if (fold != null)
											{
												folderId = fold.getId().toString();
											}
											else
											{
												folderId = parentId;
											}
											processed = pushIfLocalNewer(ignoreList, re, item,folderId,f,foundFile.getId().toString(),localAlwaysPushed,startTag, counter,item.getPushUsingRemoteDataCheck(),localCacheLastModified,localCacheSize, md5sv.getValue());
				
										}
									}
								}
			
							}
							
						}
						catch (ThreadDeath tdd)
						{
							// Rethrown before the Throwable catch so that a stopped thread is
							// never logged and carried on past.
							throw tdd;
						}
						catch (DataResourceException dre)
						{
							if (item.getAbortOnError() == true)
							{
								throw dre;
							}
							else
							{
								String msg = dre.getMessage();
								if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
								{
									throw new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre); 
									log(nr,"error",re);
								}
							}
						}
						catch (Throwable t)
						{
							if (item.getAbortOnError() == true)
							{
								throw new DataResourceException(t.getMessage(),t);
							}
							else
							{
								String msg = t.getMessage();
								if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
								{
									throw new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '"+fs[w].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t); 
									log(nr,"error",re);
								}
							}
						}
						}
					}
				}
				if (item.getUseSubDirectories() == true)
				{
					
					//first let's make sure we have parent:
					if (fold == null)
					{
						fold = (HierarchyFolder)pulledFolders.get(parentId);
					}
					
					if (fold == null)
					{
						fold = re.getRemoteFolder(parentId);
						pulledFolders.put(parentId, fold);
					}
					if (fold != null)
					{
						if (subs != null && subs.length > 0)
						{
							for (int z=0; z < subs.length; z++)
							{
								String nfp = null;
								try
								{
									try
									{
										nfp = subs[z].getCanonicalPath();
									}
									catch (IOException ioe)
									{
										throw new DataResourceException(ioe.getMessage(),ioe);
									}	
									boolean foundsub = false;
									boolean skipSub = false;
									
									if (children != null)
									{
										for (int i=0; i < children.length; i++)
										{
											if ((children[i] instanceof HierarchyFolder) && children[i].getName().equalsIgnoreCase(subs[z].getName()))
											{
												// With per-entry checks on, a subdirectory that
												// already has a remote folder is skipped unless it
												// was marked changed; the loop stops at the first
												// folder with a matching name.
												if ((subCheck == true)
														
														&& (changedFolders.get(subs[z].getName().toLowerCase()) == null)
														) 
													{
														skipSub = true;
													}
												if (skipSub == false)
												{
												processed = checkDirectoryForFilePush(ignoreList, hm, re, item, fold.getId().toString(), nfp, subs[z], startTag,counter,pulledFolders,null);
												foundsub = true;
												}
												break;
											}
										}
									}
									// A subdirectory with no matching remote folder, including
									// every one under a newly created folder, is always recursed
									// into.
									if ((foundsub == false) && (skipSub == false))
									{
										processed = checkDirectoryForFilePush(ignoreList, hm, re, item, fold.getId().toString(), nfp, subs[z], startTag,counter,pulledFolders,null);
									}
									
								}
								catch (ThreadDeath tdd)
								{
									throw tdd;
								}
								catch (DataResourceException dre)
								{
									if (item.getAbortOnError() == true)
									{
										throw dre;
									}
									else
									{
										String msg = dre.getMessage();
										if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
										{
											throw new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre);
										}
										else
										{
											DataResourceException nr = new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+dre.getMessage(),dre); 
											log(nr,"error",re);
										}
									}
								}
								catch (Throwable t)
								{
									if (item.getAbortOnError() == true)
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										String msg = t.getMessage();
										if (msg != null && msg.toLowerCase().indexOf("maximum space quota")>=0)
										{
											throw new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
										}
										else
										{
											DataResourceException nr = new DataResourceException("An error occurred for '"+subs[z].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t); 
											log(nr,"error",re);
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// The parent id did not resolve to a remote folder; the error names the expanded
				// configured remote folder.
				String rf = item.getRemoteFolder();
				if (rf != null)
				{
					rf = StringValue.expandString(rf, true, null, null);
				}
				throw new DataResourceException("There is no remote folder '"+rf+"'");
			}
			}//end 'if changedfiles.size()>0 || changedFolders.size()>0
		}
		}
		catch (IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		finally
		{
			// Clears the mark set by setProcessing on every exit, including early returns and
			// exceptions, so that later alreadyProcessed checks do not skip this directory.
			removeProcessing(hm, directory);	
		}
		return processed;
		
	}

private boolean checkDirectoryForFileSynchronizePush(HashMap ignoreList, HashMap folderHash, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String remoteParentId, String fullpath, File directory, String startTag, IntValue counter) throws DataResourceException {
if (!isAvailable()) {
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();
if (ignoreFile(item, directory)) {
return false;
}
if (ignoreFolder(item, directory.getAbsolutePath())) {
return false;
}
if (isInIgnoreList(ignoreList, directory.getName(), remoteParentId)) {
return false;
}

boolean processed = false; 
try {
File[] fs = null;
try {
fs = FileUtility.getFiles(directory, (byte) 1, false);
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}

if ((fs != null && fs.length > 0) || (item.getUseSubDirectories() && FileUtility.getDirectories(directory, false).length > 0)) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}

boolean ignore = hasIgnoreFile(fs);

if (ignore) {
return false;
}

pauseCheck();

File[] subs = null;
if (item.getUseSubDirectories()) {
try {
subs = FileUtility.getDirectories(directory, false);
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}
}

if ((fs != null && fs.length > 0) || (subs != null && subs.length > 0)) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

boolean found = false;
HierarchyFolder fold = re.getRemoteFolder(remoteParentId);
if (fold != null) {
HierarchyObject child = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());

HierarchyObject[] children = null;

if (fs != null) {

if (child != null) { 
found = true;
fold = (HierarchyFolder) child;			
}

if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

if (!found) {
String folderType = item.getFolderType();
if (folderType != null) {
folderType = StringValue.expandString(folderType, true, null, null);
}
HierarchyFolderType hft = re.getRemoteFolderType(folderType);
if (hft == null) {
throw new DataResourceException("There is no folder type '" + folderType + "'");
}
String dirName = directory.getName();
String folderId = null;
try {
folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
} catch (DataResourceException dl) {
String dlm = dl.getMessage();
if (dlm != null && dlm.toLowerCase().indexOf("ignore list") >= 0) {
addToIgnoreList(ignoreList, dirName, fold.getId().toString());
return false;
} else {
throw dl;
}
}
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

fold = re.getRemoteFolder(folderId);
HierarchyObject[] flds = { fold };
children = null;
} else {
children = re.getRemoteFolderChildren(fold.getId().toString());
} 

for (int w = 0; w < fs.length; w++) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
if (ignoreFile(item, fs[w])) {
continue;
}
if (ignoreFolder(item, fs[w].getParent())) {
continue;
}
pauseCheck();

try {
boolean skip = false;
found = false;
File f = fs[w];
try {
fullpath = f.getCanonicalPath();
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}

HierarchyObject foundFile = null;
int cnt = 0;
if (children != null) {
for (int y = 0; y < children.length; y++) {
if (children[y] != null) {
String nm = children[y].getName();
if (nm.equalsIgnoreCase(f.getName()) && (children[y] instanceof HierarchyFile)) {
found = true;
foundFile = children[y];
cnt++;
break;
}
}
}
}
if (cnt > 1) {
throw new DataResourceException("Push failed: There is more than one child named '" + foundFile.getName() + "' in '" + fold.getId() + "'");
}

long localCacheLastModified = 0;
long localCacheSize = 0;
String md5 = null;

// If still not found, check the local cache.
if (!found) {
TimestampValue cacheTS = new TimestampValue();
LongValue cacheSize = new LongValue(0L);
StringValue md5sv = new StringValue();
String oldFileId = getLocalFileId(re, item, f, true, cacheTS, cacheSize, md5sv);
if (oldFileId != null) {
// Found in the local cache; keep its cached size, date and checksum.
localCacheSize = cacheSize.getValue();
if (cacheTS.getValue() != null) {
localCacheLastModified = cacheTS.getValue().getTime();
}
md5 = md5sv.getValue();
foundFile = new HierarchyFile(new GUIDId(oldFileId));
found = true;
}
}

if (!found) { 
boolean ok = true;
String ext = FileUtility.getSuffix(f);
if (ext != null) {
if (ext.equalsIgnoreCase("estmp") || ext.equalsIgnoreCase("esold") || ext.equalsIgnoreCase("writing") || ext.equalsIgnoreCase("essync") || ext.equalsIgnoreCase("tmp")) {
ok = false;
}
}
if (ok) {
String folderId = fold.getId().toString();
String fileId = pushLocalFile(ignoreList, re, f, folderId, startTag, counter, item);

if (fileId != null) {
processed = true;
}
}
} else {
String folderId = null;
if (fold != null) {
folderId = fold.getId().toString();
} else {
folderId = remoteParentId;
}
if (item.getSynchronizeUpdatesByDate()) {
processed = pushIfLocalNewer(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true, startTag, counter, true, localCacheLastModified, localCacheSize, md5);
} else {
processed = pushIfLocalDifferent(ignoreList, re, item, folderId, f, foundFile.getId().toString(), true, startTag, counter, md5);
}
} 
} catch (ThreadDeath tdd) {
throw tdd;
} catch (DataResourceException dre) {
if (item.getAbortOnError()) {
throw dre;
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(), dre);
log(nr, "error", re);
}
} catch (Throwable t) {
if (item.getAbortOnError()) {
throw new DataResourceException(t.getMessage(), t);
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(), t);
log(nr, "error", re);
}
}
}


if (children != null) {
for (int y = 0; y < children.length; y++) {
if (children[y] != null) {
try {
String nm = children[y].getName();
found = false;
if (children[y] instanceof HierarchyFile) {
for (int w = 0; w < fs.length; w++) {
File f = fs[w];
if (nm.equalsIgnoreCase(f.getName())) {
found = true;
break;
}
}

if (!found) {
re.deleteRemoteObject(children[y].getId().toString());
lastFilesSynced.add(children[y].getId() + " deleted from the server.");
notifyFilesSynced();
counter.setValue(counter.getValue() + 1);
updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();
}

} else if (subs != null) { // it's a folder
for (int w = 0; w < subs.length; w++) {
File f = subs[w];
if (nm.equalsIgnoreCase(f.getName())) {
found = true;
break;
}
}

if (!found) {
re.deleteRemoteObject(children[y].getId().toString());
lastFilesSynced.add(children[y].getId() + " deleted from the server.");
notifyFilesSynced();
counter.setValue(counter.getValue() + 1);
updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();
}
}
} catch (ThreadDeath tdd) {
throw tdd;
} catch (DataResourceException dre) {
if (item.getAbortOnError()) {
throw dre;
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + children[y].getId() + "', but sync is continuing: " + dre.getMessage(), dre);
log(nr, "error", re);
}
} catch (Throwable t) {
if (item.getAbortOnError()) {
throw new DataResourceException(t.getMessage(), t);
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + children[y].getId() + "', but sync is continuing: " + t.getMessage(), t);
log(nr, "error", re);
}
}
}
}
}
}

if (item.getUseSubDirectories()) {
if (subs != null && subs.length > 0) {

for (int z = 0; z < subs.length; z++) {
if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

String nfp = null;

try {
try {
nfp = subs[z].getCanonicalPath();
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}

boolean foundsub = false;

if (children != null) {
for (int i = 0; i < children.length; i++) {
if (children[i] instanceof HierarchyFolder) {
if (((HierarchyFolder) children[i]).getName().equalsIgnoreCase(subs[z].getName())) {
processed = checkDirectoryForFileSynchronizePush(ignoreList, folderHash, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
foundsub = true;
break;
}
}
}
}

if (!foundsub) {
processed = checkDirectoryForFileSynchronizePush(ignoreList, folderHash, re, item, fold.getId().toString(), nfp, subs[z], startTag, counter);
}
} catch (ThreadDeath tdd) {
throw tdd;
} catch (DataResourceException dre) {
if (item.getAbortOnError()) {
throw dre;
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + dre.getMessage(), dre);
log(nr, "error", re);
}
} catch (Throwable t) {
if (item.getAbortOnError()) {
throw new DataResourceException(t.getMessage(), t);
} else {
DataResourceException nr = new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " + t.getMessage(), t);
log(nr, "error", re);
}
}


}
}
}

return processed;
} else { // else for if there is a remote folder.
String rf = item.getRemoteFolder();
if (rf != null) {
rf = StringValue.expandString(rf, true, null, null);
}
throw new DataResourceException("There is no remote folder '" + rf + "'");
}
} else {
return false;
}
} else {

HierarchyFolder fold = re.getRemoteFolder(remoteParentId);
if (fold != null) {
HierarchyObject child = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
if (child != null && (child instanceof HierarchyFolder)) {
fold = (HierarchyFolder) child;

if (!isAvailable()) { 
debug(this, getName() + " is not available.  Process aborted.");
return false;
}
pauseCheck();

re.deleteRemoteObject(fold.getId().toString());
lastFilesSynced.add(fold.getId() + " deleted from the server.");
notifyFilesSynced();
counter.setValue(counter.getValue() + 1);
updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
return true;
}
}

return false;
}
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}
}


@SuppressWarnings("unchecked")
private HashMap getLocalFileIds(FileSystemStorageSyncSourceItem item, File directory, HashMap ids, HashMap rids, int level, boolean removeUnmatched) throws DataResourceException {
String par = null;
String cacheFile = item.getIdCacheFile();
try {
if (cacheFile != null && cacheFile.length() > 0) {
par = cacheFile;
} else {
par = getWorkingDirectory() + File.separator + "ids.essync";
}
} catch (Exception ex) {
throw new DataResourceException(ex.getMessage(), ex);
}
ids = getLocalFileIds(directory, ids, rids, level, removeUnmatched, false, par);
try {
par = directory.getCanonicalPath() + File.separator + "ids.essync";
} catch (Exception ex) {
throw new DataResourceException(ex.getMessage(), ex);
}
ids = getLocalFileIds(directory, ids, rids, level, removeUnmatched, true, par);
return ids;
}

/**
Reads the id cache file par and adds its entries to ids, or to rids when their file
no longer exists. When keepProcessing is set, the ids.essync files of the subdirectories
are read too, down to 30 levels.

@param	directory The directory to be processed.
@param	ids The existing ID TO FILE HASH.
@returns The ids that were added to.
*/
@SuppressWarnings("unchecked")
private HashMap getLocalFileIds(File directory, HashMap ids, HashMap rids, int level, boolean removeUnmatched, boolean keepProcessing, String par) throws DataResourceException {
if (level >= 30) {
return ids;
}

try {

synchronized (criticalSection) {

if (FileUtility.exists(par)) {
byte[] bs = FileUtility.read(par);
SyncItem[] cp = (SyncItem[]) XMLUtility.decode(bs);
if (cp == null) {
				
} else {
File pf = new File(par);
boolean exists = false;
for (int x = 0; x < cp.length; x++) {
String fn = cp[x].getFileName();
if (FileUtility.exists(fn)) {
exists = true;
} 

try {
fn = XMLUtility.decodeString(fn);
cp[x].setFileName(fn);
} catch (Exception de) {
}

if (!FileUtility.exists(fn) && !exists) {
rids.put(cp[x].getId(), cp[x]);
if (removeUnmatched) {
removeLocalFileId(pf, cp[x].getId(), par);
}
} else {
ids.put(cp[x].getId(), cp[x]);
}
}
}
}
if (keepProcessing) {
File[] fs = directory.listFiles();
if (fs != null) {
for (int z = 0; z < fs.length; z++) {
if (fs[z].isDirectory()) {
String par2 = fs[z].getCanonicalPath() + File.separator + "ids.essync";

getLocalFileIds(fs[z], ids, rids, level + 1, removeUnmatched, keepProcessing, par2);
}
}
}
}
}

return ids;
} catch (IOException ioe) {
throw new DataResourceException(ioe.getMessage(), ioe);
}
}

	/**
	 * Smart-pull check for one local directory: compares remote file ids and dates with the
	 * local cache and pulls the files that are new, updated, or missing.
	 */
	private boolean checkDirectoryForFileSmartPull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter)throws DataResourceException {
		if (ignoreFile(item, directory))
			return false;
		if (ignoreFolder(item, directory.getAbsolutePath()))
			return false;
		// A stored date of zero or less means this item has never been smart-pulled. Using 1 ms
		// asks the remote for every file, and firstCheck turns on the full comparison further
		// down.
		long lastDate = item.getLastSmartPullDate();
		boolean anyErrors = false;
		boolean firstCheck = false;
		if (lastDate <= 0L) {
			lastDate = 1;
			firstCheck = true;
		}
		Timestamp ld = new Timestamp(lastDate);
		// Taken before any remote query, so files changed on the remote while this pass runs are
		// still newer than the saved date and get picked up next time.
		long newTimeAfter = System.currentTimeMillis();
		debug(this, "Looking for remote folder '" + folder + "'...");
		HierarchyFolder fold = re.getRemoteFolder(folder);
		//Skip directories that contain an ignore file.
		try {
			File[] fs = directory.listFiles();
			boolean ignore = hasIgnoreFile(fs);
			if (ignore)
				return false;
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
		if (fold != null) {
			debug(this, "Found remote folder '" + fold.getName() + "'.");
			HashMap localIds2 = new HashMap();
			HashMap deletedIds = new HashMap();
			debug(this, "Getting local file ids from cache...");
			getLocalFileIds(item, directory, localIds2, deletedIds, 0, true);
			String folderId = fold.getId().toString();
			debug(this, "Checking for remote file ids modified after '" + ld.toString() + "'.");
			// Flat array of pairs: the file id is at even indexes and its date in milliseconds at
			// the following odd index. For example {"7","5000","9","6200"} holds two files. An odd
			// length makes ids[i+1] throw inside the per-file try.
			String[] ids = re.getRemoteFileIdsAndDatesModifiedAfter(folderId, ld, true);
			if(ids != null && ids.length > 0) {
				debug(this, "Found '" + (ids.length / 2) + "' files modified after '" + ld + "'.");
				int processed = 0;
				for(int i = 0; i < ids.length; i+=2) {
					try {
						String dateTime = ids[i+1];
						//Determine if this is a new file.
						SyncItem si = (SyncItem)localIds2.get(ids[i]);
						if (si == null) {
							debug(this, "New remote file with id '" + ids[i] + "' found that wasn't in local cache.");
							if (item.getPullNew()) {
								String fileId = ids[i];
								String path = re.getRemoteFilePath(fileId);
								if (path != null) {
									String fn = fold.getName();
									// Drops everything up to and including the first
									// case-insensitive match of the remote folder name. With path
									// "/root/Docs/sub" and folder "Docs": idx=6, end=10, and the
									// result is "/sub". A match at index 0, or one leaving at most
									// one character after it, leaves the path unchanged.
									int idx = path.toLowerCase().indexOf(fn.toLowerCase());
									if (idx > 0) {
										int end = idx + fn.length();
										if (end < (path.length() - 1)) {
											path = path.substring(end);
										}
									}
								}
								//Check ignore folder/file
								if (ignoreFolder(item, path)) {
									//Ignore file/folder.
								}
								else {
									debug(this, "Comparing remote file with id '" + ids[i] + "'...");
									HierarchyFile hf = null;
									try {
										hf = re.getRemoteFileUsingFields(fileId, null);
									} catch(DataResourceException dre) {
										String m = dre.getMessage();
										// Recognised only by the message text. A remote file that
										// vanished between listing and fetch is skipped, and any
										// other failure propagates.
										if(m != null && m.toLowerCase().indexOf("there is no object with id") >= 0) {
											//File might have been deleted. Just skip it.
											debug(this, m);
											//Skip this file.
											continue;
										} else {
											throw dre;
										}
									}
									if (path == null)
										path = "";
									try {
										// Local paths are built under the directory's parent. A
										// directory with no parent is used as its own base.
										File par = directory.getParentFile();
										if (par == null)
											par = directory;
										String s = par.getCanonicalPath() + File.separator + path + File.separator + FileUtility.getSafeFileName(hf.getName());
										s = FileUtility.getSafeFullDirectoryName(s);
										File f = new File(s);
										// Rejects a remote path or name that resolves outside the
										// base, for example through "..". The IOException becomes
										// a DataResourceException below.
										checkInsideFolder(par, f);
										boolean skip = false;
										if (f != null && f.exists() && f.isFile()) {
											//The file exists locally too, but we have to determine whether to pull the file.
											long localmod = f.lastModified();
											long ldtime = Long.parseLong(dateTime);
											//Remember to skip this below.
											skip = true;
											// pullRemoteAlways wins regardless of dates. Otherwise
											// the remote copy replaces the local one only with
											// pullByDate and an older local file.
											if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
												//Override the local file with the remote file.
												debug(this, "Overriding local file '" + f.getCanonicalPath() + "' with remote file with id '" + ids[i] + "' and name '" + hf.getName() + "'.");
												try {
													pullRemoteFile(re, item, f, fileId, startTag, counter, false);
												} catch(DataResourceException ex) {
													String m = ex.getMessage();
													// A remote file with no content is logged and
													// skipped instead of failing the file.
													if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
														debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
													}
													else {
														throw ex;
													}
												}
											} else {
												if(localmod != ldtime) {
													debug(this, "Skipping remote file with id '" + ids[i] + "' and name '" + hf.getName() + "' because an existing local file is newer, and flags are set to give local priority.");
												}
												// A local file kept in preference to the remote is
												// still recorded in the id cache, so later passes
												// treat it as an existing file.
												putLocalFileId(f, fileId, null, item.getIdCacheFile(), false, item);
												// processed starts at 0, so the cache is flushed
												// before the first counted file and then at 100,
												// 200, and so on.
												if(((processed % 100) == 0)) {
													//Flush to disk.
													flushCacheToDisk(item.getIdCacheFile());
												}
												processed++;
											}
										}
										if (!skip) {
											//Pull the file locally.
											try {
												pullRemoteFile(re, item, f, fileId, startTag, counter, false);
											} catch(DataResourceException ex) {
												String m = ex.getMessage();
												if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
													debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
												}
												else {
													throw ex;
												}
											}
											if(((processed % 100) == 0)) {
												//Flush to disk.
												flushCacheToDisk(item.getIdCacheFile());
											}
											processed++;
										}
									} catch(IOException ioe) {
										throw new DataResourceException(ioe.getMessage(), ioe);
									}
								}
							} else {
								debug(this, "Skipping new remote file with id '" + ids[i] + "' because getPullNew=false.");
							}
						}
						else {
							//This is an existing file.
							if (item.getPullUpdates()) {
								//Determine whether remote version is newer and overwrite.
								String fn = si.getFileName();
								// Cached names are XML-encoded. If decoding fails, the raw stored
								// name is used.
								try { fn = XMLUtility.decodeString(fn); } catch(Exception iec) {};
								File f = new File(fn);
								if (f != null && f.exists() && f.isFile()) {
									long localmod = f.lastModified();
									long ldtime = Long.parseLong(dateTime);
									if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
										String fileId = ids[i];
										try {
											pullRemoteFile(re, item, f, fileId, startTag, counter, false);
										} catch(DataResourceException ex) {
											String m = ex.getMessage();
											if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
												debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
											}
											else {
												throw ex;
											}
										}
										if(((processed % 100) == 0)) {
											//Flush to disk.
											flushCacheToDisk(item.getIdCacheFile());
										}
										processed++;
									} else {
										//It's possible the local file is newer than the remote file and we won't want to overwrite that.
										if (localmod != ldtime) {
											debug(this, "Skipping remote file with id '" + ids[i] + "' and name '" + fn + "' because an existing local file is newer, and flags are set to give local priority.");
										}
									}
								}
							} else {
								debug(this, "Skipping existing remote file with id '" + ids[i] + "' because getPullUpdates=false.");
							}
						}
					} catch(Exception ex) {
						if (item.getAbortOnError()) {
							if (ex instanceof DataResourceException) {
								throw (DataResourceException)ex;
							} else {
								throw new DataResourceException(ex.getMessage(), ex);
							}
						}
						//otherwise, just report the error and continue.
						DataResourceException nr = new DataResourceException("An error occurred for file id '" + ids[i] + "' with '" + item.toString() + "', but sync is continuing: " + ex.getMessage(), ex);
						anyErrors = true;
						log(nr, "error", re);
					}
				}
			}
			// The first check goes through every id returned by getRemoteFileIds. It runs only
			// when the local cache already holds at least one id.
			if (firstCheck) {
				//On the first check, compare all remote files with the existing local files.
				debug(this, "Performing first time check of missing file ids for local cache for '" + item.toString() + "'...");
				if (item.getPullNew()) {
					StringBuilder sb = new StringBuilder();
					String[] keys = (String[])localIds2.keySet().toArray(new String[0]);
					if(keys != null && keys.length > 0) {
						for(int i = 0; i < keys.length; i++) {
							if(i > 0)
								sb.append(",");
							sb.append(keys[i]);
						}
						String keystring = sb.toString();
						updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed - Grabbing remote ids.");
						Timestamp newld = null;
						ids = re.getRemoteFileIds();
						if(ids != null) {
							debug(this, "Found '" + ids.length + " missing local cache file ids.");
							int processed = 0;
							for(int i = 0; i < ids.length; i ++) {
								try {
									String fileId = ids[i];
									String path = re.getRemoteFilePath(fileId);
									if (path != null) {
										String fn = fold.getName();
										int idx = path.toLowerCase().indexOf(fn.toLowerCase());
										if (idx > 0) {
											int end = idx + fn.length();
											if (end < (path.length() - 1)) {
												path = path.substring(end);
											}
										}
									}
									HierarchyFile hf = re.getRemoteFileUsingFields(fileId, null);
									if (path == null)
										path = "";
									File par = directory.getParentFile();
									if (par == null)
										par = directory;
									String safeDir = par.getCanonicalPath() + File.separator + path + File.separator;
									String safeFile = FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkInsideFolder(par, f);
									// This first-time loop only overwrites files that already
									// exist locally. Missing files are not pulled here.
									if (f != null && f.exists() && f.isFile()) {
										long localmod = f.lastModified();
										TimestampValue dateTime = null;
										// The remote date comes from the last update time, then
										// the create time, then a separate remote query. If none
										// is found, ldtime stays 0, so a date comparison cannot
										// pull and only pullRemoteAlways does.
										if (hf.getLastUpdateTime() != null && hf.getLastUpdateTime().length() > 0) {
											dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getLastUpdateTime()));
										} else if (hf.getCreateTime() != null && hf.getCreateTime().length() > 0){
											dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getCreateTime()));
										}
										if (dateTime == null) {
											dateTime = re.getRemoteFileLastModifiedDate(fileId);
										}
										long ldtime = 0;
										if (dateTime != null) {
											ldtime = dateTime.getValue().getTime();
										}
										if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
											//Override the local file with the remote file.
											debug(this, "Overriding local file '" + f.getCanonicalPath() + "' with remote file with id '" + ids[i] + "' and name '" + hf.getName() + "'.");
											try {
												pullRemoteFile(re, item, f, fileId, startTag, counter, false);
											} catch(DataResourceException ex) {
												String m = ex.getMessage();
												if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
													debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
												}
												else {
													throw ex;
												}
											}
											if(((processed % 100) == 0)) {
												//Flush to disk.
												flushCacheToDisk(item.getIdCacheFile());
											}
											processed++;
										}
									}
								} catch(ThreadDeath tdd) {
									throw tdd;
								} catch(DataResourceException dre) {
									if (item.getAbortOnError()) {
										throw dre;
									} else {
										anyErrors = true;
										DataResourceException nr = new DataResourceException("An error occurred for file id '" + ids[i] + "' with '" + item.toString() + "', but sync is continuing: " + dre.getMessage(), dre);
										log(nr, "error", re);
									}
								} catch(Throwable t) {
									if (item.getAbortOnError()) {
										throw new DataResourceException(t.getMessage(), t);
									} else {
										anyErrors = true;
										DataResourceException nr = new DataResourceException("An error occurred for '" + ids[i] + "', but sync is continuing: " + t.getMessage(), t);
										log(nr, "error", re);
									}
								}
							}
						}
					}
				}
			}
			else if (deletedIds.keySet().size() > 0 && item.getPullDeleted()) {
				//Get the file ids of the remote deleted files and determine whether to resurrect the file by comparing the date on the deleted file in remote with the local file.
				int processed = 0;
				StringBuilder sb = new StringBuilder();
				String[] keys = (String[])deletedIds.keySet().toArray(new String[0]);
				if(keys != null && keys.length > 0) {
					String[] newids = new String[keys.length];
					for(int i = 0; i < keys.length; i++) {
						// With pullOldDeleted, every deleted id is checked regardless of date.
						// Otherwise the ids are joined, for example "4,9", and the remote returns
						// only those modified after the last pull.
						if (item.getPullOldDeleted()) {
							newids[i] = keys[i];
						} else {
							if(i > 0)
								sb.append(",");
							sb.append(keys[i]);
						}
					}
					String keystring = sb.toString();
					Timestamp newld = null;
					if (!item.getPullOldDeleted())
						newids = re.getRemoteMissingFileIdsModifiedAfter(folderId, keystring, ld, true);
					if(newids != null) {
						debug(this, "Found '" + newids.length + " missing local cache file ids modified after '" + ld + "'.");
						for(int i = 0; i < newids.length; i ++) {
							try {
								String fileId = newids[i];
								String path = re.getRemoteFilePath(fileId);
								if (path != null) {
									String fn = fold.getName();
									int idx = path.toLowerCase().indexOf(fn.toLowerCase());
									if (idx > 0) {
										int end = idx + fn.length();
										if (end < (path.length() - 1)) {
											path = path.substring(end);
										}
									}
								}
								HierarchyFile hf = re.getRemoteFileUsingFields(fileId, null);
								// A null remote file is skipped without an error.
								if (hf != null) {
									if (path == null)
										path = "";
									File par = directory.getParentFile();
									if (par == null)
										par = directory;
									String safeDir = par.getCanonicalPath() + File.separator + path + File.separator;
									String safeFile = FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkInsideFolder(par, f);
									if (f != null && f.exists() && f.isFile()) {
										long ldtime = 0;
										long localmod = f.lastModified();
										TimestampValue dateTime = null;
										// Dates are resolved only for pullByDate. Otherwise ldtime
										// stays 0 and only pullRemoteAlways overwrites.
										if (item.getPullByDate()) {
											if (hf.getLastUpdateTime() != null && hf.getLastUpdateTime().length() > 0) {
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getLastUpdateTime()));
											} else if (hf.getCreateTime() != null && hf.getCreateTime().length() > 0){
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getCreateTime()));
											}
											if (dateTime == null) {
												dateTime = re.getRemoteFileLastModifiedDate(fileId);
											}
											if (dateTime != null) {
												ldtime = dateTime.getValue().getTime();
											}
										}
										if ((item.getPullByDate() && localmod < ldtime) || item.getPullRemoteAlways()) {
											//Override the local file with the remote file.
											try {
												pullRemoteFile(re, item, f, fileId, startTag, counter, false);
											} catch(DataResourceException ex) {
												String m = ex.getMessage();
												if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
													debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
												}
												else {
													throw ex;
												}
											}
											if(((processed % 100) == 0)) {
												//Flush to disk.
												flushCacheToDisk(item.getIdCacheFile());
											}
											processed++;
										}
									} else {
										//File doesn't exist locally. Resurrect it.
										try {
											pullRemoteFile(re, item, f, fileId, startTag, counter, false);
										} catch(DataResourceException ex) {
											String m = ex.getMessage();
											if(m != null && m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) {
												debug(this, "There were no bytes set for remote file with id '" + fileId + "', so it was skipped.");
											}
											else {
												throw ex;
											}
										}
										if(((processed % 100) == 0)) {
											//Flush to disk.
											flushCacheToDisk(item.getIdCacheFile());
										}
										processed++;
									}
								}
							} catch(ThreadDeath tdd) {
								throw tdd;
							} catch(DataResourceException dre) {
								if (item.getAbortOnError()) {
									throw dre;
								} else {
									anyErrors = true;
									DataResourceException nr = new DataResourceException("An error occurred for file id '" + newids[i] + "' with '" + item.toString() + "', but sync is continuing: " + dre.getMessage(), dre);
									log(nr, "error", re);
								}
							} catch(Throwable t) {
								if (item.getAbortOnError()) {
									throw new DataResourceException(t.getMessage(), t);
								} else {
									anyErrors = true;
									DataResourceException nr = new DataResourceException("An error occurred for file id '" + newids[i] + "' with '" + item.toString() + "', but sync is continuing: " + t.getMessage(), t);
									log(nr, "error", re);
								}
							}
						}
					}
				}
			}
			// The date advances only after a pass with no errors.
			if (!anyErrors) {
				//Update date for last smart pull of this item.
				debug(this, "Updating last smart pull date to '" + newTimeAfter + "' for '" + item.toString() + "'...");
				item.setLastSmartPullDate(newTimeAfter);
			}
			// True whenever the remote folder exists, even if some files failed. False means the
			// directory was ignored or has no remote folder.
			return true;
		}
		return false;

	}

	/**
	 * Ensures that a local file resolved from a remote path lies within the given base folder.
	 */
	private static void checkInsideFolder(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling sharing the prefix, such as "/data/ab" against
		// "/data/a", from passing. It also rejects the base folder itself.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		// Canonical form resolves ".." and links before the prefix test.
		String filePath = f.getCanonicalPath();
		if (!filePath.startsWith(basePath))
			throw new IOException("File path '" + filePath + "' is outside of folder '" + basePath + "'.");
	}

    private boolean checkDirectoryForFilePull ( HashMap hm,
                                                RemoteStorageEngine re,
                                                FileSystemStorageSyncSourceItem item,
                                                String folder,
                                                String fullpath,
                                                File directory,
                                                int count,
                                                String startTag,
                                                IntValue counter )
                                       throws DataResourceException
    {
        boolean found = false;
        if ( !isAvailable() )
        {
            debug( this, getName() + " is not available.  Process aborted." );
            return false;
        }
        if ( ignoreFile( item, directory ) )
        {
            return false;
        }
        if ( ignoreFolder( item, directory.getAbsolutePath() ) )
        {
            return false;
        }
        pauseCheck();

        try
        {
            File[] fs = directory.listFiles();
            boolean ignore = hasIgnoreFile( fs );
            if ( ignore )
            {
                return false;
            }
        }
        catch ( IOException ioe )
        {
            throw new DataResourceException( ioe.getMessage(), ioe );
        }

        HierarchyFolder fold = re.getRemoteFolder( folder );
        // At the top the remote folder is the parent, as for push, smart pull and synchronize: its
        // child named like the local directory is pulled when there is one.
        if ( (fold != null) && (count == 0) )
        {
            HierarchyObject fold2 = re.getRemoteMostRecentFolderChildByName( fold.getId().toString(), directory.getName() );
            if ( fold2 instanceof HierarchyFolder )
            {
                fold = (HierarchyFolder)fold2;
            }
        }
        if ( fold != null )
        {
            HierarchyObject[] children = re.getRemoteFolderChildren( fold.getId().toString() );
            File[] fs = null;
            try
            {
                if ( item.getPullNew() )
                {
                    if ( !directory.exists() )
                    {
                        directory.mkdir();
                    }
                    fs = FileUtility.getFiles( directory, (byte)1, false );
                }
                else
                {
                    fs = new File[0];
                }
            }
            catch ( IOException ioe )
            {
                throw new DataResourceException( ioe.getMessage(), ioe );
            }
            if ( children != null )
            {
                if ( !isAvailable() )
                {
                    debug( this, getName() + " is not available.  Process aborted." );
                    return false;
                }
                pauseCheck();

                try
                {
                    found = false;
                    File curdir = directory;
                    HierarchyObject[] filechildren = null;
                    filechildren = children;
                    if ( filechildren != null )
                    {
                        for ( int a=0; a < filechildren.length; a++ )
                        {
                            if ( !isAvailable() )
                            {
                                debug( this, getName() + " is not available.  Process aborted." );
                                return false;
                            }
                            pauseCheck();

                            try
                            {
                                String nm = filechildren[a].getName();
                                found = false;
                                File foundLocal = null;
                                if ( filechildren[a] instanceof HierarchyFile )
                                {
                                    if ( fs != null )
                                    {
                                        for ( int w=0; w < fs.length; w++ )
                                        {
                                            File f = fs[w];
                                            try
                                            {
                                                fullpath = f.getCanonicalPath();
                                            }
                                            catch ( IOException ioe )
                                            {
                                                throw new DataResourceException( ioe.getMessage(), ioe );
                                            }
                                            if ( nm.equalsIgnoreCase( f.getName() ) )
                                            {
                                                found = true;
                                                foundLocal = f;
                                                break;
                                            }
                                            // A local copy with the encryption extension matches only an encrypted remote file.
                                            else if ( String.valueOf(nm + ".esenc").equalsIgnoreCase(f.getName()) )
                                            {
                                                boolean encrypted = re.isEncrypted( filechildren[a].getId().toString() );
                                                if ( encrypted )
                                                {
                                                    found = true;
                                                    foundLocal = f;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if ( !found )
                                    {
                                        if ( item.getPullNew() )
                                        {
                                            try
                                            {
                                                String safeDir = curdir.getCanonicalPath() + File.separator;
                                                String safeFile = FileUtility.getSafeFileName( nm );
                                                String fulls = safeDir + safeFile;
                                                File f = new File( fulls );
                                                try
                                                {
                                                    pullRemoteFile( re, item, f, filechildren[a].getId().toString(), startTag, counter, true );
                                                }
                                                catch ( DataResourceException ex )
                                                {
                                                    String m = ex.getMessage();
                                                    if ( (m != null) && (m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) )
                                                    {
                                                        debug( this, "There were no bytes set for remote file with id '" + filechildren[a].getId().toString() + "', so it was skipped." );
                                                    }
                                                    else
                                                    {
                                                        throw ex;
                                                    }
                                                }
                                            }
                                            catch ( IOException ioe )
                                            {
                                                throw new DataResourceException( ioe.getMessage(), ioe );
                                            }
                                        }
                                    }
                                    else
                                    {
                                        boolean skip = false;
                                        boolean remoteAlwaysPulled = item.getPullRemoteAlways();
                                        if ( item.getRefreshLocalDatesFromServer() )
                                        {
                                            skip = updateLocalDateFromRemote( re, item, foundLocal, filechildren[a].getId().toString(), startTag, counter );
                                        }

                                        if ( !skip )
                                        {
                                            if ( item.getPullUpdates() )
                                            {
                                                if ( (remoteAlwaysPulled) || (item.getPullByDate()) )
                                                {
                                                    pullIfRemoteNewer( re, item, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), remoteAlwaysPulled, startTag, counter );
                                                }
                                            }
                                        }
                                    }
                                }
                                else if ( ((filechildren[a] instanceof HierarchyFolder)) && (item.getUseSubDirectories()) && (!found) )
                                {
                                    String subfullpath = null;
                                    File subcurdir = null;
                                    try
                                    {
                                        subfullpath = curdir.getCanonicalPath() + File.separator + filechildren[a].getName();
                                        subcurdir = new File( subfullpath );
                                    }
                                    catch ( IOException ioe )
                                    {
                                        throw new DataResourceException( ioe.getMessage(), ioe );
                                    }

                                    checkDirectoryForFilePull( hm, re, item, filechildren[a].getId().toString(), subfullpath, subcurdir, count+1, startTag, counter );
                                }
                            }
                            catch ( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch ( DataResourceException dre )
                            {
                                if ( item.getAbortOnError() )
                                {
                                    throw dre;
                                }
                                else
                                {
                                    DataResourceException nr = new DataResourceException( "An error occurred for '" + filechildren[a].getId() + "', but sync is continuing: " + dre.getMessage(), dre );
                                    log( nr, "error", re );
                                }
                            }
                            catch ( Throwable t )
                            {
                                if ( item.getAbortOnError() )
                                {
                                    throw new DataResourceException( t.getMessage(), t );
                                }
                                else
                                {
                                    DataResourceException nr = new DataResourceException( "An error occurred for '" + filechildren[a].getId() + "', but sync is continuing: " + t.getMessage(), t );
                                    log( nr, "error", re );
                                }
                            }
                        }
                    }
                    if ( count < 1 )
                    {
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                }
                catch ( ThreadDeath tdd )
                {
                    throw tdd;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            String rf = item.getRemoteFolder();
            if ( rf != null )
            {
                rf = StringValue.expandString( rf, true, null, null );
            }
            throw new DataResourceException( "There is no remote folder '" + rf + "'" );
        }
    }

    private boolean checkDirectoryForFileSynchronizePull ( HashMap ignoreList,
                                                           HashMap hm,
                                                           RemoteStorageEngine re,
                                                           FileSystemStorageSyncSourceItem item,
                                                           String folder,
                                                           String fullpath,
                                                           File directory,
                                                           int count,
                                                           String startTag,
                                                           IntValue counter )
                   throws DataResourceException
    {
        boolean found = false;

        if ( ignoreFile( item, directory ) )
        {
            return false;
        }
        if ( ignoreFolder( item, directory.getAbsolutePath() ) )
        {
            return false;
        }

        try
        {
            File[] fs = directory.listFiles();
            boolean ignore = hasIgnoreFile( fs );
            if ( ignore )
            {
                return false;
            }
        }
        catch ( IOException ioe )
        {
            throw new DataResourceException( ioe.getMessage(), ioe );
        }
        HierarchyFolder fold = re.getRemoteFolder( folder );
        if ( fold != null )
        {
            HierarchyObject[] children = re.getRemoteFolderChildren( fold.getId().toString() );
            File[] fs = null;
            File[] subs = null;
            // At the top level, local entries are compared against the children of every child
            // folder together, so one child's pass keeps the entries of the others.
            HierarchyObject[] allchildren = children;
            if ( (count <= 0) && (children != null) )
            {
                ArrayList all = new ArrayList();
                for ( int y=0; y < children.length; y++ )
                {
                    HierarchyObject[] sub = re.getRemoteFolderChildren( children[y].getId().toString() );
                    if ( sub != null )
                    {
                        all.addAll( java.util.Arrays.asList( sub ) );
                    }
                }
                allchildren = (HierarchyObject[]) all.toArray( new HierarchyObject[all.size()] );
            }
            try
            {
                if ( !directory.exists() )
                {
                    directory.mkdir();
                }
                fs = FileUtility.getFiles( directory, (byte)1, false );
                subs = FileUtility.getDirectories( directory, false );
            }
            catch ( IOException ioe )
            {
                throw new DataResourceException( ioe.getMessage(), ioe );
            }

            if ( children != null )
            {
                for ( int y=0; y < children.length; y++ )
                {
                    found = false;
                    File curdir = directory;
                    HierarchyObject[] filechildren = null;
                    if ( count <= 0 )
                    {
                        filechildren = re.getRemoteFolderChildren( children[y].getId().toString() );
                    }
                    else
                    {
                        filechildren = children;
                    }

                    if ( (filechildren != null) && (filechildren.length > 0) )
                    {
                        for ( int a=0; a < filechildren.length; a++ )
                        {
                            String nm = filechildren[a].getName();
                            found = false;
                            File foundLocal = null;
                            if ( filechildren[a] instanceof HierarchyFile )
                            {
                                if ( fs != null )
                                {
                                    for ( int w=0; w < fs.length; w++ )
                                    {
                                        File f = fs[w];
                                        try
                                        {
                                            fullpath = f.getCanonicalPath();
                                        }
                                        catch ( IOException ioe )
                                        {
                                            throw new DataResourceException( ioe.getMessage(), ioe );
                                        }
                                        HierarchyObject foundFile = null;
                                        if ( nm.equalsIgnoreCase( f.getName() ) )
                                        {
                                            found = true;
                                            foundFile = filechildren[a];
                                            foundLocal = f;
                                            break;
                                        }
                                    }
                                }

                                if ( !found )
                                {
                                    try
                                    {
                                        String safeDir = curdir.getCanonicalPath() + File.separator;
                                        String safeFile = FileUtility.getSafeFileName( nm );
                                        String fulls = safeDir + safeFile;
                                        File f = new File( fulls );
                                        try
                                        {
                                            pullRemoteFile( re, item, f, filechildren[a].getId().toString(), startTag, counter, true );
                                        }
                                        catch ( DataResourceException ex )
                                        {
                                            String m = ex.getMessage();
                                            if ( (m != null) && (m.toLowerCase().indexOf("there were no bytes for file with id") >= 0) )
                                            {
                                                debug( this, "There were no bytes set for remote file with id '" + filechildren[a].getId().toString() + "', so it was skipped." );
                                            }
                                            else
                                            {
                                                throw ex;
                                            }
                                        }
                                    }
                                    catch ( IOException ioe )
                                    {
                                        throw new DataResourceException( ioe.getMessage(), ioe );
                                    }
                                }
                                else
                                {
                                    if ( item.getSynchronizeUpdatesByDate() )
                                    {
                                        pullIfRemoteNewer( re, item, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter );
                                    }
                                    else
                                    {
                                        pullIfRemoteDifferent( re, item, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter );
                                    }

                                }
                            }
                            else if ( ((filechildren[a] instanceof HierarchyFolder)) && (item.getUseSubDirectories()) && (!found) )
                            {
                                String subfullpath = null;
                                File subcurdir = null;
                                try
                                {
                                    subfullpath = curdir.getCanonicalPath() + File.separator + filechildren[a].getName();
                                    subcurdir = new File( subfullpath );
                                }
                                catch ( IOException ioe )
                                {
                                    throw new DataResourceException( ioe.getMessage(), ioe );
                                }

                                checkDirectoryForFileSynchronizePull( ignoreList, hm, re, item, filechildren[a].getId().toString(), subfullpath, subcurdir, count+1, startTag, counter );
                            }
                        }

                        // Delete local files and folders that no longer exist remotely.
                        filechildren = allchildren;
                        for ( int w=0; w < fs.length; w++ )
                        {
                            File f = fs[w];
                            try
                            {
                                fullpath = f.getCanonicalPath();
                            }
                            catch ( IOException ioe )
                            {
                                throw new DataResourceException( ioe.getMessage(), ioe );
                            }
                            found = !f.exists();
                            for ( int a=0; a < filechildren.length; a++ )
                            {
                                String nm = filechildren[a].getName();

                                try
                                {
                                    fullpath = f.getCanonicalPath();
                                }
                                catch ( IOException ioe )
                                {
                                    throw new DataResourceException( ioe.getMessage(), ioe );
                                }
                                if ( nm.equalsIgnoreCase( f.getName() ) )
                                {
                                    if ( filechildren[a] instanceof HierarchyFile )
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if ( !found )
                            {
                                try
                                {
                                    FileUtility.delete( f, false, false );
                                    lastFilesSynced.add( f.getCanonicalPath() + " deleted." );
                                    notifyFilesSynced();
                                    counter.setValue( counter.getValue() + 1 );
                                    updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                                }
                                catch ( ThreadDeath tdd )
                                {
                                    throw tdd;
                                }
                                catch ( Throwable t )
                                {
                                    log( t, "error", re );
                                }
                            }
                        }
                        for ( int w=0; w < subs.length; w++ )
                        {
                            File f = subs[w];
                            try
                            {
                                fullpath = f.getCanonicalPath();
                            }
                            catch ( IOException ioe )
                            {
                                throw new DataResourceException( ioe.getMessage(), ioe );
                            }
                            found = !f.exists();
                            for ( int a=0; a < filechildren.length; a++ )
                            {
                                String nm = filechildren[a].getName();

                                try
                                {
                                    fullpath = f.getCanonicalPath();
                                }
                                catch ( IOException ioe )
                                {
                                    throw new DataResourceException( ioe.getMessage(), ioe );
                                }
                                if ( nm.equalsIgnoreCase( f.getName() ) )
                                {
                                    if ( filechildren[a] instanceof HierarchyFolder )
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if ( !found )
                            {
                                try
                                {
                                    FileUtility.delete( f, false, false );
                                    lastFilesSynced.add( f.getCanonicalPath() + " deleted." );
                                    notifyFilesSynced();
                                    counter.setValue( counter.getValue() + 1 );
                                    updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                                }
                                catch ( ThreadDeath tdd )
                                {
                                    throw tdd;
                                }
                                catch ( Throwable t )
                                {
                                    log( t, "error", re );
                                }
                            }
                        }
                    }
                    else if ( (allchildren == null) || (allchildren.length <= 0) )
                    {
                        // Delete them all.
                        for ( int w=0; w < fs.length; w++ )
                        {
                            try
                            {
                                FileUtility.delete( fs[w], false, false );
                                lastFilesSynced.add( fs[w].getCanonicalPath() + " deleted." );
                                notifyFilesSynced();
                                counter.setValue( counter.getValue() + 1 );
                                updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                            }
                            catch ( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch ( Throwable t )
                            {
                                log( t, "error", re );
                            }
                        }
                        for ( int w=0; w < subs.length; w++ )
                        {
                            try
                            {
                                FileUtility.delete( subs[w], false, false );
                                lastFilesSynced.add( subs[w].getCanonicalPath() + " deleted." );
                                notifyFilesSynced();
                                counter.setValue( counter.getValue() + 1 );
                                updateSystemTrayToolTip( startTag + ": " + counter.getValue() + " files processed." );
                            }
                            catch ( ThreadDeath tdd )
                            {
                                throw tdd;
                            }
                            catch ( Throwable t )
                            {
                                log( t, "error", re );
                            }
                        }
                    }
                    if ( count >= 1 )
                    {
                        return true;
                    }
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            String rf = item.getRemoteFolder();
            if ( rf != null )
            {
                rf = StringValue.expandString( rf, true, null, null );
            }
            throw new DataResourceException( "There is no remote folder '" + rf + "'" );
        }

        return false;
    }

    private void removeFilesSafely ( String[] fileNames )
    {
        for ( int i=0; i < fileNames.length; i++ )
        {
            if ( fileNames[i] != null )
            {
                boolean exists = FileUtility.exists( fileNames[i] );
                if ( exists )
                {
                    try
                    {
                        FileUtility.delete( fileNames[i], false, false );
                    }
                    catch ( Throwable t )
                    {
                        log( t, "warning", (RemoteStorageEngine)null );
                    }
                }
            }
        }
    }

    public static String getStaticInitializerString ( )
    {
        try
        {
            EngineInitializer ei = null;
            ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
            return XMLUtility.encode( ei );
        }
        catch ( BaseException ie )
        {
            return null;
        }
    }

    public static EngineInitializer getStaticInitializer ( )
    {
        try
        {
            EngineInitializer ei = null;
            ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
            return ei;
        }
        catch ( BaseException ie )
        {
            return null;
        }
    }

    public static String getVersion ( )
    {
        return "1.6.4";
    }

    public boolean checkForNewVersion ( )
                   throws DataResourceException
    {
        if ( getCheckForUpdates() )
        {
            boolean updateCheck = true;
            String installerFile = getRemoteInstallerFileURL();
            if ( (installerFile != null) && (installerFile.length() > 0) )
            {
                boolean newVersion = false;
                try
                {
                    newVersion = hasNewVersion();
                }
                catch ( Exception ex )
                {
                    String m = BaseException.getStringFromThrowable( ex );
                    if ( (m != null) && (m.toLowerCase().indexOf( "filenotfound" ) >= 0) )
                    {
                        setLastUpdateCheck( System.currentTimeMillis() );
                        saveProperties();
                        return false;
                    }
                    updateCheck = false;
                    log( ex, "warning", (RemoteStorageEngine)null );
                }

                if ( newVersion )
                {
                    HyperTextTransferProtocol hp = new HyperTextTransferProtocol( installerFile, installerFile );
                    boolean installerExists = false;
                    int con = 0;
                    try
                    {
                        con = hp.getContentLength( installerFile, null, null );
                    }
                    catch ( DataResourceException ex )
                    {
                        String m = ex.getMessage();
                        if ( (m == null) || (m.toLowerCase().indexOf( "404" ) < 0) )
                        {
                            throw ex;
                        }
                    }
                    if ( con > 0 )
                    {
                        installerExists = true;
                    }

                    if ( installerExists )
                    {
                        JPanel msg = new JPanel();
                        msg.setLayout( new BorderLayout() );
                        JLabel ip2 = new JLabel( "A new version of ES File Sync exists.  Do you want to download and install the new version?" );
                        msg.add( "Center", ip2 );
                        JPanel msg3 = new JPanel();
                        msg3.setLayout( new BorderLayout() );
                        msg3.add( "South", msg );
                        WindowlessWindow ww2 = new WindowlessWindow( "ES File Sync Update" );
                        JOptionPane c = new JOptionPane( msg3 );
                        String[] buttons2 = { "Ok", "Cancel" };
                        c.setOptions( buttons2 );
                        JDialog jd2 = c.createDialog( ww2, "ES File Sync Update" );
                        jd2.setModal( true );
                        jd2.setVisible( true );
                        Object o = c.getValue();
                        jd2.dispose();
                        try
                        {
                            if ( (o != null) && (o.equals( buttons2[0] )) )
                            {
                                updateCheck = false;
                                byte[] bs = hp.doGet();
                                if ( (bs != null) && (bs.length > 0) )
                                {
                                    String tf = FileUtility.getTempDirectory();
                                    try
                                    {
                                        int last = installerFile.lastIndexOf( '/' );
                                        if ( (last > 0) && (last < installerFile.length() - 1) )
                                        {
                                            String fileName = installerFile.substring( last + 1 );
                                            tf = tf + File.separator + fileName;
                                        }
                                        else
                                        {
                                            tf = tf + File.separator + "es_file_sync_update";
                                        }
                                        FileUtility.write( tf, bs );
                                        try
                                        {
                                            setLastUpdateCheck( System.currentTimeMillis() );
                                            saveProperties();
                                            // Launch the downloaded installer and quit so it can replace this program.
                                            Desktop.getDesktop().open( new File( tf ) );
                                            System.exit( 0 );
                                        }
                                        catch ( Exception ex )
                                        {
                                            log( ex, "error", (RemoteStorageEngine)null );
                                        }
                                    }
                                    catch ( IOException ioe )
                                    {
                                        throw new DataResourceException( ioe.getMessage(), ioe );
                                    }
                                }
                                return true;
                            }
                        }
                        finally
                        {
                            ww2.dispose();
                        }
                    }
                }
            }

            if ( updateCheck )
            {
                setLastUpdateCheck( System.currentTimeMillis() );
                saveProperties();
            }
        }
        return false;
    }

	public boolean hasNewVersion()
	throws DataResourceException {
		boolean result = false;
		
		String versionFile = getRemoteVersionFileURL(); 
		
		// A missing or empty URL, or an empty response, also reports no new version.
		if (   (versionFile != null)
			&& (versionFile.length() > 0) 
		) {
			HyperTextTransferProtocol hp = new HyperTextTransferProtocol(versionFile, versionFile);
			
			byte[] bs = hp.doGet();
			if (bs != null) {
				if (bs.length > 0) {
					String s = new String(bs);
					
					String thisVersion = this.getVersion();
					thisVersion = StringValue.replaceAll(thisVersion, "v", "");
					thisVersion = StringValue.replaceAll(thisVersion, " ", "");
					thisVersion = StringValue.replaceAll(thisVersion, "a", "");
					thisVersion = StringValue.replaceAll(thisVersion, "b", "");
					thisVersion = StringValue.replaceAll(thisVersion, "beta", "");
					thisVersion = StringValue.replaceAll(thisVersion, "alpha", "");

					s = StringValue.replaceAll(s, "v", "");
					s = StringValue.replaceAll(s, " ", "");
					s = StringValue.replaceAll(s, "a", "");
					s = StringValue.replaceAll(s, "b", "");
					s = StringValue.replaceAll(s, "beta", "");
					s = StringValue.replaceAll(s, "alpha", "");
					
					// Letters, spaces and the "beta"/"alpha" tags are stripped from both strings
					// first, so "v2.0.1 beta" and "2.0.1" both split into the parts 2, 0 and 1.
					String[] split = StringValue.splitIntoSubstrings(s, ".");
					String[] thisSplit = StringValue.splitIntoSubstrings(thisVersion, ".");
					
					int thisMajor = 1;
					int thisMinor = 1;
					int thisMinorMinor = 1;
					int remoteMajor = 0;
					int remoteMinor = 0;
					int remoteMinorMinor = 0;
					
					// Any parse failure, or a version with fewer than three dot parts, lands in
					// the catch and reports no new version.
					try {
						thisMajor = Integer.parseInt(thisSplit[0]);
						thisMinor = Integer.parseInt(thisSplit[1]);
						thisMinorMinor = Integer.parseInt(thisSplit[2]);
						
						remoteMajor = Integer.parseInt(split[0]);
						remoteMinor = Integer.parseInt(split[1]);
						remoteMinorMinor = Integer.parseInt(split[2]);
						
						// Parts are compared in order: major, then minor, then minor-minor. Remote
						// 2.1.0 against local 2.0.9 gives true, and equal versions give false.
						if (remoteMajor > thisMajor) {
							result = true;
						} else if (remoteMajor != thisMajor) {
							result = false;
						} else {
							/* remoteMajor == thisMajor */
							if (remoteMinor > thisMinor) {
								result = true;
							} else if (remoteMinor != thisMinor) {
								result = false;
							} else {
								/* remoteMinor == thisMinor */
								if (remoteMinorMinor > thisMinorMinor) {
									result = true;
								} else {
									result = false;
								}
							}
						}
						
						
					} catch (Exception e) {
						result = false;
					}
					
					
				}
			}
		}
		
		
		
		return result;
	}
	
   
  /**
    * Return the license name of this program.
    *
    */
   @Override
   public String getLicenseName() {
      return("File System Storage Sync Engine");
   }
	
	
	
    public static void main(String[] args) {
        try {
        	System.setProperty("apple.awt.textantialiasing", "on");
        	
        	
        	
        	
        	XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
        	SkinLookAndFeelObject.init();
        	
        	// With no arguments, main runs again with the default engine name and exits once that
        	// run is done.
        	if (    (args == null)
        			|| (args.length < 1) 
        	) {
        		String[] defaultName = { "File System Storage Sync Engine" };
        		FileSystemStorageSyncEngine.main(defaultName);
        		System.exit(0);
        	}
        	boolean quitAfter = false;
            String outputDir = null;
        	boolean importDialog = false;
        	boolean settings = false;
            boolean monitor = false;
            
        	if (args.length > 0) {
               // See if there is a command-line flag
            	
        		for (int i = 0; i < args.length; i++) {
                    if (args[i] != null) {
                        if (args[i].equalsIgnoreCase("-process")) {
                            args = (String[]) ArrayUtility.removeFromArray(args, i);
                            quitAfter = true;
                            if (args.length > i) {
                                outputDir = args[i];
                                args = (String[]) ArrayUtility.removeFromArray(args, i);
                                }
                            break;
                         } else if (args[i].equalsIgnoreCase("-processdialog")) {
                            args = (String[]) ArrayUtility.removeFromArray(args, i);
                            importDialog = true;
                            break;
                         } else if (args[i].equalsIgnoreCase("-settings")) {
                             args = (String[]) ArrayUtility.removeFromArray(args, i);
                             // "-settings" sets quitAfter, so the program exits once the dialog
                             // closes.
                             settings = true;
                             quitAfter = true;
                             break;
                         } else if (args[i].equalsIgnoreCase("-monitor")) {
                        	 args = (String[]) ArrayUtility.removeFromArray(args, i);
                        	 monitor = true;
                             break;
                         }
                     }
                 }
            }
        	
        	LicenseEngine.mp = "pde";
			LicenseEngine.productVersion = FileSystemStorageSyncEngine.getVersion();
			
			String np = XMLEngine.getEngineXMLFullPathName(args[0]);
			if (np != null) {
				XMLEngine.setXMLDirectory(np);
			}
			
			// Startup goes to main.log until the engine name is known. Logging then switches to a
			// per-engine log.
			String lftmp = XMLEngine.getXMLDirectory()
				+ File.separator
				+ "logs"
				+ File.separator
				+ "main"
				+ ".log"
				;
			Log.initialize(lftmp);
			
        	SkinLookAndFeelObject.init();
        	
        	
            
        	try {
        		
                // A failure to hide the splash is ignored so that it cannot stop startup.
                try {
                    Splash.hide();
                } catch (Throwable tt) {

                }
				
				LicenseEngine.addAutoLicense(args[0]);
				FileSystemStorageSyncEngine ie = null;
				// The auto license is held only while the engine is being built. The finally
				// removes it even if the constructor throws.
				try {
					ie = new FileSystemStorageSyncEngine(args[0]);
				} finally {
					LicenseEngine.removeAutoLicense(args[0]);
				}
				
				
				String lf = XMLEngine.getXMLDirectory()
    				+ File.separator
    				+ "logs"
    				+ File.separator
    				+ ie.getName()
    				+ ".log"
    				;

				Log.initialize(lf);
				
				if (monitor) {
					ie.monitor();
					System.exit(0);
				}
				
				if (settings) {
					ie.showPropertiesDialog();
					if (quitAfter) {
						System.exit(0);
					}
				}
				
				if (quitAfter) {
					ie.startFileSystemStorageSync(true, false);
				} else {
					ie.startFileSystemStorageSync(true);
				}
				
			} catch (FriendlyException fe) {
				// Rethrown errors reach the outer catch, which logs them and shows an error
				// dialog.
				throw(fe);
			}
        	
        	System.exit(0);
        	
            
        } catch(Throwable e) {
        	Engine.log(e);
            GUIEngine.showFriendlyErrorDialog(e, "ES File Sync");
        }
    }

} // end FileSystemStorageSyncEngine class
