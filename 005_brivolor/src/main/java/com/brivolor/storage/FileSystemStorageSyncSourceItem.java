/*
 * Holds the settings for one pairing of a local file system path with a remote storage engine and
 * remote folder: the sync direction mode, per-direction push and pull flags, ignore and prune
 * lists, encryption options and run bookkeeping values. Every field is read and written through
 * plain getters and setters that neither validate nor copy their input. toString builds a short
 * label from the local path, a direction arrow derived from mode, the engine name and the remote
 * folder, and equals and hashCode both rest on that label alone. Two items that differ only in
 * their flags are therefore treated as the same item. The encryption password is transient, so
 * Java serialization does not write it and it is null after an item is deserialized.
 */
package com.brivolor.storage;

import com.brivolor.data.OperatorType;

import java.io.Serializable;

/**
 * This class represents a remote storage engine and/or folder to synchronize with a local file system path
 *
 */
public class FileSystemStorageSyncSourceItem implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps stored items readable while the field layout stays
	 * compatible; changing it makes previously serialized items fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 2440606384045651805L;
	private String remoteStorageEngineName = null;
	private boolean confirmFileSystemCapture = false;
	private String filePath = null;
	private boolean useSubDirectories = true;
	private String remoteFolder = null;
	/**
	 * getStringMode compares this value without regard to case; any value it does not list, and
	 * null, shows as "-" in the label.
	 */
	private String mode = "pull and push";	//"push", "pull", "pull and push", "smart pull and push", "synchronize", etc.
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
	 * Only read here by getStringMode, where it chooses "=>" (true) or "<=" (false) for the
	 * "synchronize" mode.
	 */
	private boolean synchronizeUsingLocal = true;
	private boolean synchronizeUpdatesByDate = false;
	private String folderType = "Unknown";
	private boolean autoVersion = false;
	private boolean encryptionEnabled = false;
	private boolean promptForEncryptionPassword = false;
	/**
	 * Transient, so the password stays in memory only and has to be set again after
	 * deserialization.
	 */
	private transient String encryptionPassword = null;
	private boolean abortOnError = false;
	private String remoteLogFolder = "%essynclogfolder%";
	private String remoteSettingsBackupFolder = "%essyncsettingsbackupfolder%";
	private long lastSmartPullDate = 0;
	private boolean addEncryptExtension = true;
	/**
	 * Each instance gets its own new default arrays from these initializers, but the getters hand
	 * out that same array, so a caller who edits an element changes this item's list.
	 */
	private String[] fileNamesToIgnore = {"Thumbs.db", "RECYCLE.BIN", "$RECYCLE.BIN", ".TMP"};
	private String[] likeFileNamesToIgnore = {".TMP"};
	private String[] foldersToIgnore = {"ES File Sync Logs"};
	/**
	 * Kept as the enum's string form rather than the enum value, so setFoldersToIgnoreMode accepts
	 * any string unchecked.
	 */
	private String foldersToIgnoreMode = OperatorType.LIKE.toString();
	/**
	 * Starts as an empty array, not null, so code that walks the default list sees zero entries.
	 */
	private String[] localFoldersToPrune = {};
	private boolean refreshLocalDatesFromServer = false;
	private long fileSizeLimit = 0;
	private long runFrequency = 0;
	private long lastRun = 0;
	private boolean duplicateDetection = true;
	private String idCacheFile = null;
	private boolean updateLocalFilePaths = false;
	private boolean syncFileIds = true;
	private boolean immutableLocalPath = false;
	private boolean updateLocalModifiedDateOnPush = false;

	public String getRemoteStorageEngineName()
	{
		return remoteStorageEngineName;
	}

	public void setRemoteStorageEngineName(String value)
	{
		this.remoteStorageEngineName = value;
	}

	public String getMode()
	{
		return mode;
	}

	public void setMode(String value)
	{
		this.mode = value;
	}

	public String getFolderType()
	{
		return folderType;
	}

	public void setFolderType(String value)
	{
		folderType = value;
	}

	public String getRemoteFolder()
	{
		return remoteFolder;
	}

	public void setRemoteFolder(String value)
	{
		this.remoteFolder = value;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String value)
	{
		this.filePath = value;
	}

	public boolean getConfirmFileSystemCapture()
	{
		return confirmFileSystemCapture;
	}

	public void setConfirmFileSystemCapture(boolean value)
	{
		this.confirmFileSystemCapture = value;
	}

	public boolean getUseSubDirectories()
	{
		return useSubDirectories;
	}

	public void setUseSubDirectories(boolean value)
	{
		this.useSubDirectories = value;
	}

	public boolean getPushByDate()
	{
		return pushByDate;
	}

	public void setPushByDate(boolean value)
	{
		this.pushByDate = value;
	}

	public boolean getPushUpdates()
	{
		return pushUpdates;
	}

	public void setPushUpdates(boolean value)
	{
		this.pushUpdates = value;
	}

	public boolean getPullUpdates()
	{
		return pullUpdates;
	}

	public void setPullUpdates(boolean value)
	{
		this.pullUpdates = value;
	}

	public boolean getPushNew()
	{
		return pushNew;
	}

	public void setPushNew(boolean value)
	{
		this.pushNew = value;
	}

	public boolean getPullNew()
	{
		return pullNew;
	}

	public void setPullNew(boolean value)
	{
		this.pullNew = value;
	}

	public boolean getPullDeleted()
	{
		return pullDeleted;
	}

	public void setPullDeleted(boolean value)
	{
		this.pullDeleted = value;
	}

	public boolean getPullOldDeleted()
	{
		return pullOldDeleted;
	}

	public void setPullOldDeleted(boolean value)
	{
		this.pullOldDeleted = value;
	}

	public boolean getPullByDate()
	{
		return pullByDate;
	}

	public void setPullLocalAlways(boolean value)
	{
		pullLocalAlways = value;
	}

	public boolean getPushLocalAlways()
	{
		return pushLocalAlways;
	}

	public void setPushLocalAlways(boolean value)
	{
		pushLocalAlways = value;
	}

	public boolean getPushUsingRemoteDataCheck()
	{
		return pushUsingRemoteDataCheck;
	}

	public void setPushUsingRemoteDataCheck(boolean value)
	{
		pushUsingRemoteDataCheck = value;
	}

	public boolean getPullLocalAlways()
	{
		return pullLocalAlways;
	}

	public void setPullRemoteAlways(boolean value)
	{
		pullRemoteAlways = value;
	}

	public boolean getPushRemoteAlways()
	{
		return pushRemoteAlways;
	}

	public void setPushRemoteAlways(boolean value)
	{
		pushRemoteAlways = value;
	}

	public boolean getPullRemoteAlways()
	{
		return pullRemoteAlways;
	}

	public void setPullByDate(boolean value)
	{
		pullByDate = value;
	}

	public boolean getSynchronizeUsingLocal()
	{
		return synchronizeUsingLocal;
	}

	public void setSynchronizeUsingLocal(boolean value)
	{
		synchronizeUsingLocal = value;
	}

	public boolean getSynchronizeUpdatesByDate()
	{
		return synchronizeUpdatesByDate;
	}

	public void setSynchronizeUpdatesByDate(boolean value)
	{
		synchronizeUpdatesByDate = value;
	}

	public void setEncryptionEnabled(boolean value)
	{
		this.encryptionEnabled = value;
		return;
	}

	public boolean getEncryptionEnabled()
	{
		return encryptionEnabled;
	}

	public void setPromptForEncryptionPassword(boolean value)
	{
		this.promptForEncryptionPassword = value;
		return;
	}

	public boolean getPromptForEncryptionPassword()
	{
		return promptForEncryptionPassword;
	}

	/**
	 * The value goes only into the transient field, so it is lost on serialization;
	 * getPromptForEncryptionPassword and getEncryptionEnabled are separate flags and are not
	 * changed here.
	 */
	public void setEncryptionPassword(String value)
	{
		this.encryptionPassword = value;
		return;
	}

	public String getEncryptionPassword()
	{
		return encryptionPassword;
	}

	public void setAbortOnError(boolean value)
	{
		this.abortOnError = value;
		return;
	}

	public boolean getAbortOnError()
	{
		return abortOnError;
	}

	public String getRemoteLogFolder()
	{
		return remoteLogFolder;
	}

	public void setRemoteLogFolder(String value)
	{
		remoteLogFolder = value;
		return;
	}

	public String getRemoteSettingsBackupFolder()
	{
		return remoteSettingsBackupFolder;
	}

	public void setRemoteSettingsBackupFolder(String value)
	{
		remoteSettingsBackupFolder = value;
		return;
	}

	public long getLastSmartPullDate()
	{
		return lastSmartPullDate;
	}

	public void setLastSmartPullDate(long value)
	{
		lastSmartPullDate = value;
		return;
	}

	public void setAddEncryptExtension(boolean value)
	{
		addEncryptExtension = value;
	}

	public boolean getAddEncryptExtension()
	{
		return addEncryptExtension;
	}

	public String[] getFileNamesToIgnore()
	{
		return fileNamesToIgnore;
	}

	/**
	 * Stores the caller's array reference as is, with null accepted, so later changes the caller
	 * makes to that array show through getFileNamesToIgnore.
	 */
	public void setFileNamesToIgnore(String[] value)
	{
		fileNamesToIgnore = value;
	}

	public String[] getLikeFileNamesToIgnore()
	{
		return likeFileNamesToIgnore;
	}

	public void setLikeFileNamesToIgnore(String[] value)
	{
		likeFileNamesToIgnore = value;
	}

	public String[] getFoldersToIgnore()
	{
		return foldersToIgnore;
	}

	public void setFoldersToIgnore(String[] value)
	{
		foldersToIgnore = value;
	}

	public String[] getLocalFoldersToPrune()
	{
		return localFoldersToPrune;
	}

	public void setLocalFoldersToPrune(String[] value)
	{
		localFoldersToPrune = value;
	}

	public String getFoldersToIgnoreMode()
	{
		return foldersToIgnoreMode;
	}

	public void setFoldersToIgnoreMode(String value)
	{
		foldersToIgnoreMode = value;
	}

	public boolean getRefreshLocalDatesFromServer()
	{
		return refreshLocalDatesFromServer;
	}

	public void setRefreshLocalDatesFromServer(boolean value)
	{
		refreshLocalDatesFromServer = value;
	}

	public long getFileSizeLimit()
	{
		return this.fileSizeLimit;
	}

	public void setFileSizeLimit(long value)
	{
		this.fileSizeLimit = value;
	}

	public long getRunFrequency()
	{
		return runFrequency;
	}

	public void setRunFrequency(long value)
	{
		runFrequency = value;
	}

	public long getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(long value)
	{
		lastRun = value;
	}

	public boolean getDuplicateDetection()
	{
		return duplicateDetection;
	}

	public void setDuplicateDetection(boolean value)
	{
		duplicateDetection = value;
		return;
	}

	public String getIdCacheFile()
	{
		return idCacheFile;
	}

	public void setIdCacheFile(String value)
	{
		idCacheFile = value;
		return;
	}

	public boolean getUpdateLocalFilePaths()
	{
		return updateLocalFilePaths;
	}

	public void setUpdateLocalFilePaths(boolean value)
	{
		updateLocalFilePaths = value;
		return;
	}

	public boolean getSyncFileIds()
	{
		return syncFileIds;
	}

	public void setSyncFileIds(boolean value)
	{
		syncFileIds = value;
		return;
	}

	public boolean getImmutableLocalPath()
	{
		return immutableLocalPath;
	}

	public void setImmutableLocalPath(boolean value)
	{
		this.immutableLocalPath = value;
	}

	public boolean getUpdateLocalModifiedDateOnPush()
	{
		return updateLocalModifiedDateOnPush;
	}

	public void setUpdateLocalModifiedDateOnPush(boolean value)
	{
		this.updateLocalModifiedDateOnPush = value;
	}

	/**
	 * Maps mode to the arrow used in toString: "push" gives "->", "pull" and "smart pull" give
	 * "<-", the four combined push and pull modes give "<->", and "synchronize" gives "=>" or "<="
	 * by synchronizeUsingLocal. For example mode "PULL" gives "<-". The result is never empty,
	 * since the fallback is "-".
	 */
	private String getStringMode()
	{
		if (mode != null)
		{
			if (mode.equalsIgnoreCase("push"))
			{
				return "->";
			}
			if (mode.equalsIgnoreCase("pull") || mode.equalsIgnoreCase("smart pull"))
			{
				return "<-";
			}
			if (mode.equalsIgnoreCase("push and pull") || mode.equalsIgnoreCase("push and smart pull")
						|| mode.equalsIgnoreCase("pull and push") || mode.equalsIgnoreCase("smart pull and push"))
			{
				return "<->";
			}
			if (mode.equalsIgnoreCase("synchronize"))
			{
				if (synchronizeUsingLocal)
				{
					return "=>";
				}
				return "<=";
			}
		}

		return "-";
	}

	/**
	 * Identity first through Object.equals, then a match of labels, and the other object can be of
	 * any type whose toString gives the same text. Example: two items with path "C:\docs", engine
	 * "eng1", folder "/backup" and modes "pull" and "smart pull" both label as "C:\docs<-(eng1)
	 * /backup" and compare equal.
	 */
	@Override
	public boolean equals(Object value)
	{
		if (value == null)
		{
			return false;
		}
		if (super.equals(value))
		{
			return true;
		}
		if (toString().equals(value.toString()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Consistent with equals because both use toString; changing the path, mode, engine name or
	 * remote folder of an item already held in a hash-based collection changes its hash and can
	 * make it unfindable there.
	 */
	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * Joins the local path, the mode arrow, the engine name in parentheses followed by a space,
	 * and the remote folder. Example: path "C:\docs", mode "push", engine "eng1", folder "/backup"
	 * gives "C:\docs->(eng1) /backup". With every field null and mode null the result is just "-".
	 */
	@Override
	public String toString()
	{
		String val = "";
		if (filePath != null)
		{
			val = filePath;
		}

		// A null or empty path leaves the label starting with the arrow, so after this step val
		// always has at least one character.
		if (val.length() > 0)
		{
			val += getStringMode();
		}
		else
		{
			val = getStringMode();
		}

		// An empty engine name is skipped like null, while the remote folder below is appended
		// when it is empty.
		if (remoteStorageEngineName != null && remoteStorageEngineName.length() > 0)
		{
			if (val.length() > 0)
			{
				val += "(" + remoteStorageEngineName + ") ";
			}
			else
			{
				val = "(" + remoteStorageEngineName + ") ";
			}
		}

		if (remoteFolder != null)
		{
			if (val.length() > 0)
			{
				val += remoteFolder;
			}
			else
			{
				val = remoteFolder;
			}
		}

		return val;
	}
}
