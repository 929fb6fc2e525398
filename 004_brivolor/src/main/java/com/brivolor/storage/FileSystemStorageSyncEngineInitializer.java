/*
 * Holds the settings of a file system storage sync engine: how long to pause between runs, the
 * list of folder pairings to sync, whether and where to look for updates, and several mode
 * switches. Values sit in mutable fields with plain getters and setters and no checks, on top of
 * what DistributedEngineInitializer keeps.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class FileSystemStorageSyncEngineInitializer extends DistributedEngineInitializer {
   private static final long serialVersionUID = 8542309000032021754L;

   /**
    * Read as milliseconds, the default of 3600000 is one hour (60 × 60 × 1000).
    */
   private long sleepTime = 3600000;
   private boolean quitAfterProcess = false;
   private boolean showSystemTrayIcon = true;
   private boolean resolveTimeDifference = true;

   /**
    * Starts as an empty array rather than null, so a default instance yields zero items;
    * setSyncItems stores whatever array it gets, null included, and getSyncItems returns that same
    * array, so changes to its elements are seen here.
    */
   private FileSystemStorageSyncSourceItem[] syncItems = new FileSystemStorageSyncSourceItem[0];

   private boolean processOnStartup = false;

   private boolean checkForUpdates = true;
   /**
    * Both update locations are plain strings; nothing in this class checks their form or that they
    * are reachable.
    */
   private String remoteVersionFileURL = "http://www.updates.example/FileSystemStorageSyncEngine.version";
   private String remoteInstallerFileURL = "http://www.updates.example/downloads/esfilesync/upgrade_es_file_sync.exe";
   /**
    * Read as milliseconds, 86400000 is 24 hours (24 × 3600000).
    */
   private long updateCheckFrequency = 86400000;
   /**
    * Stays 0 until setLastUpdateCheck is called; this class never updates it by itself.
    */
   private long lastUpdateCheck = 0;

   private boolean serviceMode = false;
   private boolean debugMode = false;

   private String openFileCopyAppPath = null;
   /**
    * openFileCopyAppPath starts null and this flag true; the two are stored independently and
    * neither setter changes the other.
    */
   private boolean autoFindFileCopyApp = true;

   private boolean syncFileIds = true;

   /**
    * Null until set, so readers must allow for no directory being given.
    */
   private String fileSystemWatcherLogDirectory = null;

   public FileSystemStorageSyncEngineInitializer() {
   }

   /**
    * Hands the engine name to the superclass; the fields keep their declared defaults.
    */
   public FileSystemStorageSyncEngineInitializer(String engineName) {
      super(engineName);

   }

   public FileSystemStorageSyncSourceItem[] getSyncItems() {
      return syncItems;
   }

   public void setSyncItems(FileSystemStorageSyncSourceItem[] values) {
      syncItems = values;
   }

   public long getSleepTime() {
      return sleepTime;
   }

   public void setSleepTime(long value) {
      sleepTime = value;
   }

   public boolean getQuitAfterProcess() {
      return quitAfterProcess;
   }

   public void setQuitAfterProcess(boolean value) {
      quitAfterProcess = value;
   }

   public boolean getShowSystemTrayIcon() {
      return showSystemTrayIcon;
   }

   public void setShowSystemTrayIcon(boolean value) {
      showSystemTrayIcon = value;
   }

   public boolean getResolveTimeDifference() {
      return resolveTimeDifference;
   }

   public void setResolveTimeDifference(boolean value) {
      resolveTimeDifference = value;
   }

   public boolean getProcessOnStartup() {
      return processOnStartup;
   }

   public void setProcessOnStartup(boolean value) {
      processOnStartup = value;
   }

   public boolean getCheckForUpdates() {
      return checkForUpdates;
   }

   public void setCheckForUpdates(boolean value) {
      this.checkForUpdates = value;
   }

   public String getRemoteVersionFileURL() {
      return remoteVersionFileURL;
   }

   public void setRemoteVersionFileURL(String value) {
      this.remoteVersionFileURL = value;
   }

   public String getRemoteInstallerFileURL() {
      return remoteInstallerFileURL;
   }

   public void setRemoteInstallerFileURL(String value) {
      this.remoteInstallerFileURL = value;
   }

   public long getUpdateCheckFrequency() {
      return updateCheckFrequency;
   }

   public void setUpdateCheckFrequency(long value) {
      this.updateCheckFrequency = value;
   }

   public long getLastUpdateCheck() {
      return lastUpdateCheck;
   }

   public void setLastUpdateCheck(long value) {
      this.lastUpdateCheck = value;
   }

   public boolean getServiceMode() {
      return serviceMode;
   }

   public void setServiceMode(boolean value) {
      this.serviceMode = value;
   }

   public boolean getDebugMode() {
      return debugMode;
   }

   public void setDebugMode(boolean value) {
      this.debugMode = value;
   }

   public String getOpenFileCopyAppPath() {
      return openFileCopyAppPath;
   }

   public void setOpenFileCopyAppPath(String value) {
      this.openFileCopyAppPath = value;
   }

   public boolean getAutoFindFileCopyApp() {
      return autoFindFileCopyApp;
   }

   public void setAutoFindFileCopyApp(boolean value) {
      this.autoFindFileCopyApp = value;
   }

   public boolean getSyncFileIds() {
      return syncFileIds;
   }

   public void setSyncFileIds(boolean value) {
      this.syncFileIds = value;
   }

   public String getFileSystemWatcherLogDirectory() {
      return fileSystemWatcherLogDirectory;
   }

   public void setFileSystemWatcherLogDirectory(String value) {
      this.fileSystemWatcherLogDirectory = value;
   }

}
