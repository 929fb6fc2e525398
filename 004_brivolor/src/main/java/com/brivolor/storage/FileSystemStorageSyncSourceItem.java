/*
 * Describes one pairing between a local folder and a folder on a named remote storage engine, with
 * a direction mode and flags for how pulls, pushes, encryption, logging and scheduling behave.
 * Instances are Java-serializable, but the encryption password is transient, so it is left out of
 * the serialized form and comes back null. Each getter and setter reads or writes a single field
 * without checks. toString builds a short label from the local path, an arrow that getStringMode
 * picks from the mode, the engine name in parentheses and the remote folder.
 */
package com.brivolor.storage;

import java.io.Serializable;

public class FileSystemStorageSyncSourceItem implements Serializable {
   /**
    * Pinned so serialized items stay readable as the class changes in compatible ways.
    */
   private static final long serialVersionUID = 2440606384045651805L;

   private String remoteStorageEngineName = null;

   private boolean confirmFileSystemCapture = false;

   /** here is the folder we will sync from local */
   private String filePath = null;

   private boolean useSubDirectories = true;

   /** here is the directory we will sync with remote */
   private String remoteFolder = null;

   /**
    * Default mode; getStringMode matches it without regard to case and shows it as <->.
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

   /**
    * pushLocalAlways and pullLocalAlways default to true, while their Remote counterparts below
    * default to false.
    */
   private boolean pushLocalAlways = true;

   /** this option will check remote file if same file already exists (allows you to ignore differences in dates) */
   private boolean pushUsingRemoteDataCheck = false;

   private boolean pullLocalAlways = true;

   private boolean pushRemoteAlways = false;

   private boolean pullRemoteAlways = false;

   private boolean synchronizeUsingLocal = true;

   private boolean synchronizeUpdatesByDate = false;

   private String folderType = "Unknown";

   private boolean autoVersion = false;

   private boolean encryptionEnabled = false;

   private boolean promptForEncryptionPassword = false;

   /**
    * Transient: Java serialization skips it, so a deserialized item has a null password until
    * setEncryptionPassword runs again.
    */
   private transient String encryptionPassword = null;

   private boolean abortOnError = false;

   /**
    * Both remote folder defaults are literal placeholder tokens; nothing in this class substitutes
    * a value for them.
    */
   private String remoteLogFolder = "%essynclogfolder%";

   private String remoteSettingsBackupFolder = "%essyncsettingsbackupfolder%";

   /**
    * Zero until setLastSmartPullDate is called; the class never updates it by itself.
    */
   private long lastSmartPullDate = 0;

   private boolean addEncryptExtension = true;

   /**
    * Null rather than empty by default, so readers must check for null before looping; the setter
    * stores the given array itself.
    */
   private String[] fileNamesToIgnore = null;

   private boolean refreshLocalDatesFromServer = false;

   /**
    * This field, runFrequency and lastRun start at 0 and change only through their setters.
    */
   private long fileSizeLimit = 0;

   private long runFrequency = 0;

   private long lastRun = 0;

   /**
    * Try to determine if file already exists.
    */
   private boolean duplicateDetection = true;

   /**
    * Leaves every field at its declared default; values are filled in afterwards through the
    * setters.
    */
   public FileSystemStorageSyncSourceItem() {

   }

   public String getRemoteStorageEngineName() {
      return remoteStorageEngineName;
   }

   public void setRemoteStorageEngineName(String value) {
      this.remoteStorageEngineName = value;
   }

   public String getMode() {
      return mode;
   }

   public void setMode(String value) {
      this.mode = value;
   }

   public String getFolderType() {
      return folderType;
   }

   public void setFolderType(String value) {
      this.folderType = value;
   }

   public String getRemoteFolder() {
      return remoteFolder;
   }

   public void setRemoteFolder(String value) {
      this.remoteFolder = value;
   }

   public String getFilePath() {
      return filePath;
   }

   public void setFilePath(String value) {
      this.filePath = value;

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
      this.pushByDate = value;
   }

   public boolean getPushUpdates() {
      return pushUpdates;
   }

   public void setPushUpdates(boolean value) {
      this.pushUpdates = value;
   }

   public boolean getPullUpdates() {
      return pullUpdates;
   }

   public void setPullUpdates(boolean value) {
      this.pullUpdates = value;
   }

   public boolean getPushNew() {
      return pushNew;
   }

   public void setPushNew(boolean value) {
      this.pushNew = value;
   }

   public boolean getPullNew() {
      return pullNew;
   }

   public void setPullNew(boolean value) {
      this.pullNew = value;
   }

   public boolean getPullDeleted() {
      return pullDeleted;
   }

   public void setPullDeleted(boolean value) {
      this.pullDeleted = value;
   }

   public boolean getPullOldDeleted() {
      return pullOldDeleted;
   }

   public void setPullOldDeleted(boolean value) {
      this.pullOldDeleted = value;
   }

   public boolean getPullByDate() {
      return pullByDate;
   }

   /**
    * Setters and getters here are not in pairs: setPullByDate sits further down, and
    * setPullLocalAlways and setPullRemoteAlways each follow an unrelated getter, so look members
    * up by name when editing.
    */
   public void setPullLocalAlways(boolean value) {
      this.pullLocalAlways = value;
   }

   public boolean getPushLocalAlways() {
      return pushLocalAlways;
   }

   public void setPushLocalAlways(boolean value) {
      this.pushLocalAlways = value;
   }

   public boolean getPushUsingRemoteDataCheck() {
      return pushUsingRemoteDataCheck;
   }

   public void setPushUsingRemoteDataCheck(boolean value) {
      this.pushUsingRemoteDataCheck = value;
   }

   public boolean getPullLocalAlways() {
      return pullLocalAlways;
   }

   public void setPullRemoteAlways(boolean value) {
      this.pullRemoteAlways = value;
   }

   public boolean getPushRemoteAlways() {
      return pushRemoteAlways;
   }

   public void setPushRemoteAlways(boolean value) {
      this.pushRemoteAlways = value;
   }

   public boolean getPullRemoteAlways() {
      return pullRemoteAlways;
   }

   public void setPullByDate(boolean value) {
      this.pullByDate = value;
   }

   public boolean getSynchronizeUsingLocal() {
      return synchronizeUsingLocal;
   }

   public void setSynchronizeUsingLocal(boolean value) {
      this.synchronizeUsingLocal = value;
   }

   public boolean getSynchronizeUpdatesByDate() {
      return synchronizeUpdatesByDate;
   }

   public void setSynchronizeUpdatesByDate(boolean value) {
      this.synchronizeUpdatesByDate = value;
   }

   public void setEncryptionEnabled(boolean value) {
      this.encryptionEnabled = value;
   }

   public boolean getEncryptionEnabled() {
      return this.encryptionEnabled;
   }

   public void setPromptForEncryptionPassword(boolean value) {
      this.promptForEncryptionPassword = value;
   }

   public boolean getPromptForEncryptionPassword() {
      return promptForEncryptionPassword;
   }

   public void setEncryptionPassword(String value) {
      this.encryptionPassword = value;
   }

   public String getEncryptionPassword() {
      return encryptionPassword;
   }

   public void setAbortOnError(boolean value) {
      this.abortOnError = value;
   }

   public boolean getAbortOnError() {
      return abortOnError;
   }

   public String getRemoteLogFolder() {
      return remoteLogFolder;
   }

   public void setRemoteLogFolder(String value) {
      this.remoteLogFolder = value;
   }

   public String getRemoteSettingsBackupFolder() {
      return remoteSettingsBackupFolder;
   }

   public void setRemoteSettingsBackupFolder(String value) {
      this.remoteSettingsBackupFolder = value;
   }

   public long getLastSmartPullDate() {
      return lastSmartPullDate;
   }

   public void setLastSmartPullDate(long value) {
      this.lastSmartPullDate = value;
   }

   public void setAddEncryptExtension(boolean value) {
      this.addEncryptExtension = value;
   }

   public boolean getAddEncryptExtension() {
      return this.addEncryptExtension;
   }

   public String[] getFileNamesToIgnore() {
      return fileNamesToIgnore;
   }

   public void setFileNamesToIgnore(String[] value) {
      this.fileNamesToIgnore = value;
   }

   public boolean getRefreshLocalDatesFromServer() {
      return refreshLocalDatesFromServer;
   }

   public void setRefreshLocalDatesFromServer(boolean value) {

      this.refreshLocalDatesFromServer = value;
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
      this.lastRun = value;
   }

   public boolean getDuplicateDetection() {
      return duplicateDetection;
   }

   public void setDuplicateDetection(boolean value) {
      duplicateDetection = value;
   }

   /**
    * Maps the mode to an arrow, ignoring case: push gives ->, pull or smart pull gives <-, any of
    * the four combined pull and push wordings gives <->, and synchronize gives => or <=. A null or
    * unmatched mode, such as sync, gives -, so the result is never empty.
    */
   private String getStringMode() {
      if (mode != null) {

         if (mode.equalsIgnoreCase("push")) {
            return "->";
         }
         if (mode.equalsIgnoreCase("pull") || mode.equalsIgnoreCase("smart pull")) {
            return "<-";
         }
         if (mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("push and smart pull") || mode.equalsIgnoreCase("pull and push") || mode.equalsIgnoreCase("smart pull and push")) {
            return "<->";
         }
         if (mode.equalsIgnoreCase("synchronize")) {
            // synchronizeUsingLocal decides only the arrow here; with its default of true a
            // synchronize item shows =>.
            if (synchronizeUsingLocal) {
               return "=>";
            }
            return "<=";
         }

      }

      return "-";
   }

   /**
    * Builds the label by appending parts in order. With filePath docs, mode push, engine main and
    * remoteFolder backup, it goes docs, then docs->, then docs->(main) followed by a space, then
    * docs->(main) backup.
    */
   public String toString() {
      String val = "";
      if (filePath != null) {
         val = filePath;
      }

      // An empty or null filePath leaves only the arrow, so an item with nothing set but the
      // default mode reads <->.
      if (val.length() > 0) {
         val = val + getStringMode();
      } else {
         val = getStringMode();
      }

      if (remoteStorageEngineName != null) {
         // An empty engine name adds nothing, and a non-empty name is always followed by a space
         // before the remote folder.
         if (remoteStorageEngineName.length() > 0) {
            if (val.length() > 0) {
               val = val + "(" + remoteStorageEngineName + ") ";
            } else {
               val = "(" + remoteStorageEngineName + ") ";
            }
         }
      }

      // A null remote folder is left out entirely, so the label can end with the trailing space
      // added above.
      if (remoteFolder != null) {
         if (val.length() > 0) {
            val = val + remoteFolder;
         } else {
            val = remoteFolder;
         }
      }

      return val;
   }
}
