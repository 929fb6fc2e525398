/*
 * Holds the settings of a file-system sync engine: timing, update-check, tray, service, debug and
 * copy-application options, plus the list of sync sources. Each setting is a field with a default
 * and a plain getter and setter pair. No setter checks, copies or rejects its argument, so null
 * arrays or strings and any numeric value are stored as given. The class has no other logic; what
 * each setting does is decided by the code that reads it.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class FileSystemStorageSyncEngineInitializer extends
        DistributedEngineInitializer {

    /**
     * Java serialization checks this id when an instance is deserialized; changing it makes
     * previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 8542309000032021754L;
    /**
     * The value is stored and returned as is, with no floor here; FileSystemMonitorThread, by
     * contrast, raises any sleep time it is given below 100 to 100.
     */
    private long sleepTime = 3600000;
    private boolean quitAfterProcess = false;
    private boolean showSystemTrayIcon = true;
    private boolean resolveTimeDifference = true;
    /**
     * Starts as an empty array, so getSyncItems returns non-null until setSyncItems is passed
     * null.
     */
    private FileSystemStorageSyncSourceItem[] syncItems = new FileSystemStorageSyncSourceItem[0];
    private boolean processOnStartup = false;
    private boolean checkForUpdates = true;
    /**
     * Both update locations are fixed defaults that the matching setters replace; nothing in this
     * class reads or checks them.
     */
    private String remoteVersionFileURL = "http://updates.example/FileSystemStorageSyncEngine.version";
    private String remoteInstallerFileURL = "http://updates.example/downloads/filesync/upgrade_file_sync.exe";
    private long updateCheckFrequency = 86400000;
    /**
     * Stays 0 until setLastUpdateCheck is called.
     */
    private long lastUpdateCheck = 0;
    private boolean serviceMode = false;
    private boolean debugMode = false;
    /**
     * Null by default, while autoFindFileCopyApp starts as true.
     */
    private String openFileCopyAppPath = null;
    private boolean autoFindFileCopyApp = true;
    private boolean syncFileIds = true;
    private String fileSystemWatcherLogDirectory = null;
    /**
     * The default is a bare file name with no directory part.
     */
    private String ignoreListFile = "ignorelist.essync";
    private boolean useRecursionDetection = false;

    public FileSystemStorageSyncEngineInitializer() {
        super();
    }

    public FileSystemStorageSyncEngineInitializer(String engineName) {
        super(engineName);
    }

    public FileSystemStorageSyncSourceItem[] getSyncItems() {
        // The stored array itself is returned, so changing its elements changes these settings.
        return syncItems;
    }

    public void setSyncItems(FileSystemStorageSyncSourceItem[] values) {
        // Null is accepted and replaces the empty default.
        this.syncItems = values;
    }

    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(long value) {
        // Any value, zero or negative included, is stored unchanged.
        this.sleepTime = value;
    }

    public boolean getQuitAfterProcess() {
        return quitAfterProcess;
    }

    public void setQuitAfterProcess(boolean value) {
        this.quitAfterProcess = value;
    }

    public boolean getShowSystemTrayIcon() {
        return showSystemTrayIcon;
    }

    public void setShowSystemTrayIcon(boolean value) {
        this.showSystemTrayIcon = value;
    }

    public boolean getResolveTimeDifference() {
        return resolveTimeDifference;
    }

    public void setResolveTimeDifference(boolean value) {
        this.resolveTimeDifference = value;
    }

    public boolean getProcessOnStartup() {
        return processOnStartup;
    }

    public void setProcessOnStartup(boolean value) {
        this.processOnStartup = value;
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

    public String getIgnoreListFile() {
        return ignoreListFile;
    }

    public void setIgnoreListFile(String value) {
        // Any string, null included, replaces the default name.
        this.ignoreListFile = value;
    }

    public boolean getUseRecursionDetection() {
        return useRecursionDetection;
    }

    public void setUseRecursionDetection(boolean value) {
        this.useRecursionDetection = value;
    }
}
