/*
 * Holds the settings for one pairing of a local file path with a remote folder on a named remote
 * storage engine. Getters and setters read and write the fields directly, with no validation or
 * copying. The class is Serializable, but the encryption password is transient, so a deserialized
 * item has it as null. toString builds a one-line label from the local path, an arrow derived from
 * the mode, the engine name and the remote folder, and equals and hashCode are both based on that
 * label.
 */
package com.brivolor.storage;

import com.brivolor.data.OperatorType;

import java.io.Serializable;

public class FileSystemStorageSyncSourceItem implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 2440606384045651805L;
    //------------------------------------------------------------------------------
    // Variables
    //------------------------------------------------------------------------------    

    private String remoteStorageEngineName = null;
    private boolean confirmFileSystemCapture = false;
    private String filePath = null;
    private boolean useSubDirectories = true;
    private String remoteFolder = null;
    /**
     * Free-text mode matched case-insensitively by getStringMode; this default maps to the "<->"
     * arrow, and text matching no known mode shows as "-".
     */
    private String mode = "pull and push";
    private boolean pullByDate = true;
    private boolean pushByDate = true;
    private boolean pullUpdates = true;
    private boolean pullNew = true;
    private boolean pullDeleted = true;
    private boolean pullOldDeleted = false;
    private boolean pushUpdates = true;
    private boolean pushNew = true;
    private boolean pushLocalAlways = true;
    private boolean pushUsingRemoteDataCheck = false;
    private boolean pullLocalAlways = true;
    private boolean pushRemoteAlways = false;
    private boolean pullRemoteAlways = false;
    /**
     * Within this class it only changes the label when mode is "synchronize": true gives "=>" and
     * false gives "<=".
     */
    private boolean synchronizeUsingLocal = true;
    private boolean synchronizeUpdatesByDate = false;
    private String folderType = "Unknown";
    private boolean autoVersion = false;
    private boolean encryptionEnabled = false;
    private boolean promptForEncryptionPassword = false;
    /**
     * Transient, so Java serialization skips it and it comes back null after deserialization,
     * while the other encryption flags are kept.
     */
    private transient String encryptionPassword = null;
    private boolean abortOnError = false;
    /**
     * Percent-delimited placeholder defaults for the log and settings-backup folders; nothing in
     * this class expands them.
     */
    private String remoteLogFolder = "%essynclogfolder%";
    private String remoteSettingsBackupFolder = "%essyncsettingsbackupfolder%";
    private long lastSmartPullDate = 0;
    private boolean addEncryptExtension = true;
    /**
     * Default ignore lists. The getters return these same arrays and the setters store the
     * caller's array, so editing an array from outside changes this item's settings.
     */
    private String[] fileNamesToIgnore = {"Thumbs.db", "RECYCLE.BIN", "$RECYCLE.BIN", ".TMP"};
    private String[] likeFileNamesToIgnore = {".TMP"};
    private String[] foldersToIgnore = {"ES File Sync Logs"};
    /**
     * Stored as the string form of the enum constant rather than the enum itself, so the setter
     * accepts any text.
     */
    private String foldersToIgnoreMode = OperatorType.LIKE.toString();
    private boolean refreshLocalDatesFromServer = false;
    /**
     * These three longs default to 0; no units or limits are applied here.
     */
    private long fileSizeLimit = 0;
    private long runFrequency = 0;
    private long lastRun = 0;
    private boolean duplicateDetection = true;
    private String idCacheFile = null;
    private boolean updateLocalFilePaths = false;
    private boolean syncFileIds = true;
    private boolean immutableLocalPath = false;
    private boolean updateLocalModifiedDateOnPush = false;
    //------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------
    public String getRemoteStorageEngineName() {
        return remoteStorageEngineName;
    }

    public void setRemoteStorageEngineName(String value) {
        remoteStorageEngineName = value;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String value) {
        mode = value;
    }

    public String getFolderType() {
        return folderType;
    }

    public void setFolderType(String value) {
        folderType = value;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    public void setRemoteFolder(String value) {
        remoteFolder = value;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String value) {
        filePath = value;
    }

    public boolean getConfirmFileSystemCapture() {
        return confirmFileSystemCapture;
    }

    public void setConfirmFileSystemCapture(boolean value) {
        confirmFileSystemCapture = value;
    }

    public boolean getUseSubDirectories() {
        return useSubDirectories;
    }

    public void setUseSubDirectories(boolean value) {
        useSubDirectories = value;
    }

    public boolean getPushByDate() {
        return pushByDate;
    }

    public void setPushByDate(boolean value) {
        pushByDate = value;
    }

    public boolean getPushUpdates() {
        return pushUpdates;
    }

    public void setPushUpdates(boolean value) {
        pushUpdates = value;
    }

    public boolean getPullUpdates() {
        return pullUpdates;
    }

    public void setPullUpdates(boolean value) {
        pullUpdates = value;
    }

    public boolean getPushNew() {
        return pushNew;
    }

    public void setPushNew(boolean value) {
        pushNew = value;
    }

    public boolean getPullNew() {
        return pullNew;
    }

    public void setPullNew(boolean value) {
        pullNew = value;
    }

    public boolean getPullDeleted() {
        return pullDeleted;
    }

    public void setPullDeleted(boolean value) {
        pullDeleted = value;
    }

    public boolean getPullOldDeleted() {
        return pullOldDeleted;
    }

    public void setPullOldDeleted(boolean value) {
        pullOldDeleted = value;
    }

    public boolean getPullByDate() {
        return pullByDate;
    }

    public void setPullLocalAlways(boolean value) {
        pullLocalAlways = value;
    }

    public boolean getPushLocalAlways() {
        return pushLocalAlways;
    }

    public void setPushLocalAlways(boolean value) {
        pushLocalAlways = value;
    }

    public boolean getPushUsingRemoteDataCheck() {
        return pushUsingRemoteDataCheck;
    }

    public void setPushUsingRemoteDataCheck(boolean value) {
        pushUsingRemoteDataCheck = value;
    }

    public boolean getPullLocalAlways() {
        return pullLocalAlways;
    }

    public void setPullRemoteAlways(boolean value) {
        pullRemoteAlways = value;
    }

    public boolean getPushRemoteAlways() {
        return pushRemoteAlways;
    }

    public void setPushRemoteAlways(boolean value) {
        pushRemoteAlways = value;
    }

    public boolean getPullRemoteAlways() {
        return pullRemoteAlways;
    }

    public void setPullByDate(boolean value) {
        pullByDate = value;
    }

    public boolean getSynchronizeUsingLocal() {
        return synchronizeUsingLocal;
    }

    public void setSynchronizeUsingLocal(boolean value) {
        synchronizeUsingLocal = value;
    }

    public boolean getSynchronizeUpdatesByDate() {
        return synchronizeUpdatesByDate;
    }

    public void setSynchronizeUpdatesByDate(boolean value) {
        synchronizeUpdatesByDate = value;
    }

    public void setEncryptionEnabled(boolean value) {
        encryptionEnabled = value;
    }

    public boolean getEncryptionEnabled() {
        return encryptionEnabled;
    }

    public void setPromptForEncryptionPassword(boolean value) {
        promptForEncryptionPassword = value;
    }

    public boolean getPromptForEncryptionPassword() {
        return promptForEncryptionPassword;
    }

    /**
     * Held only in memory because the field is transient; it has to be set again after the item is
     * deserialized.
     */
    public void setEncryptionPassword(String value) {
        encryptionPassword = value;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public void setAbortOnError(boolean value) {
        abortOnError = value;
    }

    public boolean getAbortOnError() {
        return abortOnError;
    }

    public String getRemoteLogFolder() {
        return remoteLogFolder;
    }

    public void setRemoteLogFolder(String value) {
        remoteLogFolder = value;
    }

    public String getRemoteSettingsBackupFolder() {
        return remoteSettingsBackupFolder;
    }

    public void setRemoteSettingsBackupFolder(String value) {
        remoteSettingsBackupFolder = value;
    }

    public long getLastSmartPullDate() {
        return lastSmartPullDate;
    }

    public void setLastSmartPullDate(long value) {
        lastSmartPullDate = value;
    }

    public void setAddEncryptExtension(boolean value) {
        addEncryptExtension = value;
    }

    public boolean getAddEncryptExtension() {
        return addEncryptExtension;
    }

    public String[] getFileNamesToIgnore() {
        return fileNamesToIgnore;
    }

    /**
     * Stores the reference as given; null is accepted and returned later by the getter.
     */
    public void setFileNamesToIgnore(String[] value) {
        fileNamesToIgnore = value;
    }

    public String[] getLikeFileNamesToIgnore() {
        return likeFileNamesToIgnore;
    }

    public void setLikeFileNamesToIgnore(String[] value) {
        likeFileNamesToIgnore = value;
    }

    public String[] getFoldersToIgnore() {
        return foldersToIgnore;
    }

    public void setFoldersToIgnore(String[] value) {
        foldersToIgnore = value;
    }

    public String getFoldersToIgnoreMode() {
        return foldersToIgnoreMode;
    }

    public void setFoldersToIgnoreMode(String value) {
        foldersToIgnoreMode = value;
    }

    public boolean getRefreshLocalDatesFromServer() {
        return refreshLocalDatesFromServer;
    }

    public void setRefreshLocalDatesFromServer(boolean value) {
        refreshLocalDatesFromServer = value;
    }

    public long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public void setFileSizeLimit(long value) {
        fileSizeLimit = value;
    }

    public long getRunFrequency() {
        return runFrequency;
    }

    public void setRunFrequency(long value) {
        runFrequency = value;
    }

    public long getLastRun() {
        return lastRun;
    }

    public void setLastRun(long value) {
        lastRun = value;
    }

    public boolean getDuplicateDetection() {
        return duplicateDetection;
    }

    public void setDuplicateDetection(boolean value) {
        duplicateDetection = value;
    }

    public String getIdCacheFile() {
        return idCacheFile;
    }

    public void setIdCacheFile(String value) {
        idCacheFile = value;
    }

    public boolean getUpdateLocalFilePaths() {
        return updateLocalFilePaths;
    }

    public void setUpdateLocalFilePaths(boolean value) {
        updateLocalFilePaths = value;
    }

    public boolean getSyncFileIds() {
        return syncFileIds;
    }

    public void setSyncFileIds(boolean value) {
        syncFileIds = value;
    }

    public boolean getImmutableLocalPath() {
        return immutableLocalPath;
    }

    public void setImmutableLocalPath(boolean value) {
        immutableLocalPath = value;
    }

    public boolean getUpdateLocalModifiedDateOnPush() {
        return updateLocalModifiedDateOnPush;
    }

    public void setUpdateLocalModifiedDateOnPush(boolean value) {
        updateLocalModifiedDateOnPush = value;
    }

    // Arrow symbol showing the sync direction of the current mode
    private String getStringMode() {
        // A null mode skips every branch and falls through to "-".
        if (mode != null) {
            if (mode.equalsIgnoreCase("push")) {
                return "->";
            } else if (mode.equalsIgnoreCase("pull") || mode.equalsIgnoreCase("smart pull")) {
                // "smart pull" shows the same one-way arrow as a plain pull.
                return "<-";
            } else if (mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("push and smart pull")
                    || mode.equalsIgnoreCase("pull and push") || mode.equalsIgnoreCase("smart pull and push")) {
                // Both orderings of push and pull, with or without "smart", show the same two-way
                // arrow.
                return "<->";
            } else if (mode.equalsIgnoreCase("synchronize")) {
                // Only the synchronize mode uses the synchronizeUsingLocal flag to choose a
                // direction.
                if (synchronizeUsingLocal) {
                    return "=>";
                } else {
                    return "<=";
                }
            }
        }
        // Any unrecognised mode, for example "mirror", also ends here.
        return "-";
    }

    @Override
    public boolean equals(Object value) {
        // Checked first so the toString call on the argument below cannot throw on null.
        if (value == null) {
            return false;
        }

        // Object's equals, so this is the identity check.
        if (super.equals(value)) {
            return true;
        }

        // Equality rests on the label alone. Two items with the same path, arrow, engine name and
        // remote folder are equal even if every other flag differs, and the argument need not be
        // of this class.
        if (toString().equals(value.toString())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Derived from the same label as equals, which keeps the two consistent. Changing path,
        // mode, synchronizeUsingLocal, engine name or remote folder changes the hash, so an item
        // should not be changed while it is a key in a hash-based collection.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // The label is built in order: path, then arrow, then engine name in parentheses, then
        // remote folder.
        String val = "";

        if (filePath != null) {
            val = filePath;
        }

        // The path is empty when it is null or an empty string, and then the label starts with the
        // arrow alone. With path "/home/docs" and mode "push", val is "/home/docs->".
        if (val.length() > 0) {
            val += getStringMode();
        } else {
            val = getStringMode();
        }

        // The engine name is skipped when it is null or empty. For "store1", the example becomes
        // "/home/docs->(store1) ", with no space before the parenthesis and one space after it.
        if ((remoteStorageEngineName != null) && (remoteStorageEngineName.length() > 0)) {
            if (val.length() > 0) {
                val += "(" + remoteStorageEngineName + ") ";
            } else {
                val = "(" + remoteStorageEngineName + ") ";
            }
        }

        // The remote folder is appended as-is. With "backup" the full label is
        // "/home/docs->(store1) backup", or "/home/docs->backup" with no engine name. A null
        // folder is left out.
        if (remoteFolder != null) {
            if (val.length() > 0) {
                val += remoteFolder;
            } else {
                val = remoteFolder;
            }
        }

        return val;
    }
}
