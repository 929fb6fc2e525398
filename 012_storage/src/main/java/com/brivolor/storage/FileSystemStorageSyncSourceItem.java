/*
 * Describes one pairing of a local filePath with a remoteFolder in the storage engine named by
 * remoteStorageEngineName, plus flags for pulling, pushing, synchronizing, versioning, encryption
 * and error handling. Each property is a plain getter and setter with no validation. The only
 * logic is toString, which builds a one-line label from the path, a direction arrow from
 * getStringMode, the engine name in parentheses and the remote folder.
 */
package com.brivolor.storage;

import java.io.Serializable;

public class FileSystemStorageSyncSourceItem implements Serializable
{
    /**
     * Fixed so that Java serialization keeps treating stored items as this class even when fields
     * are added.
     */
    private static final long serialVersionUID = 2440606384045651805L;

    private String remoteStorageEngineName = null;
    private boolean confirmFileSystemCapture = false;
    private String filePath = null;
    private boolean useSubDirectories = true;
    private String remoteFolder = null;
    /**
     * Only "push", "pull", "push and pull", "pull and push" and "synchronize" are recognized by
     * getStringMode, ignoring case; any other text, or null, is shown as "-".
     */
    private String mode = "pull and push";
    
    private boolean pullByDate = true; // pulls with revision check only
    private boolean pushByDate = true; // pushes with revision check only
    
    private boolean pullUpdates = true; // pulls updated items
    private boolean pullNew = true; // pulls new items
    private boolean pushUpdates = true; // pushes updated items
    private boolean pushNew = true; // pushes new items
    private boolean pushLocalAlways = true;  // pushes regardless of date
    private boolean pushUsingRemoteDataCheck = false; // (extra overhead, checks the remote data before replacing it)
    private boolean pullLocalAlways = true; // pull regardless of date
    private boolean pushRemoteAlways = false; // push regardless of date
    private boolean pullRemoteAlways = false; // pull regardless of date
     
    private boolean synchronizeUsingLocal = true;  // true means update using the local
    private boolean synchronizeUpdatesByDate = false; // syncs updated items by date

    /**
     * Free text with no checked set of values; "Unknown" is only the starting value.
     */
    private String folderType = "Unknown";
    private boolean autoVersion = false;
    
    private boolean encryptionEnabled = false;
    private boolean promptForEncryptionPassword = false;
    /**
     * Marked transient, so Java serialization does not write it and a deserialized item has null
     * here until the password is set again.
     */
    private transient String encryptionPassword = null;
    private boolean abortOnError = false;
    
    
    public String getRemoteStorageEngineName()
    {
        return this.remoteStorageEngineName;
    }
    
    public void setRemoteStorageEngineName(String value)
    {
        this.remoteStorageEngineName = value;
    }
    
    public String getMode()
    {
        return this.mode; //  pull, push and push and pull, synchronize
    }
    
    public void setMode(String value)
    {
        this.mode = value;
    }
    
    public String getFolderType()
    {
        return this.folderType;
    }
    
    public void setFolderType(String value)
    {
        this.folderType = value;
    }
    
    public String getRemoteFolder()
    {
        return this.remoteFolder;
    }
    
    public void setRemoteFolder(String value)
    {
        this.remoteFolder = value;
    }
    
    public String getFilePath()
    {
        return this.filePath;
    }
    
    public void setFilePath(String value)
    {
        this.filePath = value;
    }
    
    public boolean getConfirmFileSystemCapture()
    {
        return this.confirmFileSystemCapture;
    }
    
    public void setConfirmFileSystemCapture(boolean value)
    {
        this.confirmFileSystemCapture = value;
    }
    
    public boolean getUseSubDirectories()
    {
        return this.useSubDirectories;
    }
    
    public void setUseSubDirectories(boolean value)
    {
        this.useSubDirectories = value;
    }
    
    public boolean getPushByDate()
    {
        return this.pushByDate;
    }
    
    public void setPushByDate(boolean value)
    {
        this.pushByDate = value;
    }
    
    public boolean getPushUpdates()
    {
        return this.pushUpdates;
    }
    
    public void setPushUpdates(boolean value)
    {
        this.pushUpdates = value;
    }
    
    public boolean getPullUpdates()
    {
        return this.pullUpdates;
    }
    
    public void setPullUpdates(boolean value)
    {
        this.pullUpdates = value;
    }
    
    public boolean getPushNew()
    {
        return this.pushNew;
    }
    
    public void setPushNew(boolean value)
    {
        this.pushNew = value;
    }
    
    public boolean getPullNew()
    {
        return this.pullNew;
    }
    
    public void setPullNew(boolean value)
    {
        this.pullNew = value;
    }
    
    public boolean getPullByDate()
    {
        return this.pullByDate;
    }
    
    /**
     * Setter for pullLocalAlways; its getter, getPullLocalAlways, sits further down.
     */
    public void setPullLocalAlways(boolean value)
    {
        this.pullLocalAlways = value;    
    }
    
    public boolean getPushLocalAlways()
    {
        return this.pushLocalAlways;
    }
    
    public void setPushLocalAlways(boolean value)
    {
        this.pushLocalAlways = value;
    }
    
    public boolean getPushUsingRemoteDataCheck()
    {
        return this.pushUsingRemoteDataCheck;
    }
    
    public void setPushUsingRemoteDataCheck(boolean value)
    {
        this.pushUsingRemoteDataCheck = value;
    }
    
    public boolean getPullLocalAlways()
    {
        return this.pullLocalAlways;
    }
    
    /**
     * Setter for pullRemoteAlways; its getter is getPullRemoteAlways below.
     */
    public void setPullRemoteAlways(boolean value)
    {
        this.pullRemoteAlways = value;
    }
    
    public boolean getPushRemoteAlways()
    {
        return this.pushRemoteAlways;
    }
    
    public void setPushRemoteAlways(boolean value)
    {
        this.pushRemoteAlways = value;
    }
    
    public boolean getPullRemoteAlways()
    {
        return this.pullRemoteAlways;
    }
    
    
    /**
     * Setter for pullByDate; its getter, getPullByDate, sits further up.
     */
    public void setPullByDate(boolean value)
    {
        this.pullByDate = value;
    }
    
    public boolean getSynchronizeUsingLocal()
    {
        return this.synchronizeUsingLocal;
    }
    
    public void setSynchronizeUsingLocal(boolean value)
    {
        this.synchronizeUsingLocal = value;
    }
    
    public boolean getSynchronizeUpdatesByDate()
    {
        return this.synchronizeUpdatesByDate;
    }
    
    public void setSynchronizeUpdatesByDate(boolean value)
    {
        this.synchronizeUpdatesByDate = value;
    }
    
    public void setEncryptionEnabled(boolean value)
    {
        this.encryptionEnabled = value;
    }
 
    public boolean getEncryptionEnabled()
    {
        return this.encryptionEnabled;
    }  
    
    public void setPromptForEncryptionPassword(boolean value)
    {
        this.promptForEncryptionPassword = value;
    }
 
    public boolean getPromptForEncryptionPassword()
    {
        return this.promptForEncryptionPassword;
    }  
    
    public void setEncryptionPassword(String value)
    {
        this.encryptionPassword = value;
    }
 
    public String getEncryptionPassword()
    {
        return this.encryptionPassword;
    }  
    
    public void setAbortOnError(boolean value)
    {
        this.abortOnError = value;
    }
    
    public boolean getAbortOnError()
    {
        return this.abortOnError;
    }
    
    /**
     * Maps mode to a short direction mark: "push" gives "->", "pull" gives "<-", either order of
     * "push and pull" gives "<->", and "synchronize" gives "=>" or "<=". For example, the default
     * mode "pull and push" yields "<->".
     */
    private String getStringMode()
    {
        if(this.mode != null)
        {
            if(this.mode.equalsIgnoreCase("push"))
            {
                return "->";
            }
            else if(this.mode.equalsIgnoreCase("pull"))
            {
                return "<-";
            }
            else if(this.mode.equalsIgnoreCase("push and pull")
                || this.mode.equalsIgnoreCase("pull and push"))
            {
                return "<->";
            }
            else if(this.mode.equalsIgnoreCase("synchronize"))
            {
                // The synchronize arrow points away from the side used as the source: "=>" when
                // the local copy wins, "<=" when it does not.
                if(this.synchronizeUsingLocal)
                {
                    return "=>";
                }
                else
                {
                    return "<=";
                }
            }
        }
        // Reached for null and for any unrecognized mode, so the label always carries some mark.
        return "-";
    }
    
    /**
     * Builds the label by appending parts in order. With filePath "docs", mode "push", engine
     * "store" and remoteFolder "shared": val = "docs", then "docs->", then "docs->(store) ", then
     * "docs->(store) shared".
     */
    public String toString()
    {
        String val = "";
        if(this.filePath != null)
        {
            val = this.filePath;
        }
        // With no filePath the label starts with the arrow alone, such as "-" when mode is null.
        if(val.length() > 0)
        {
            val += this.getStringMode();
        }
        else
        {
            val = this.getStringMode();
        }
        // A null or empty engine name is left out entirely; otherwise the trailing space after the
        // closing parenthesis separates it from the remote folder.
        if(this.remoteStorageEngineName != null && this.remoteStorageEngineName.length() > 0)
        {
            if(val.length() > 0)
            {
                val += "(" + this.remoteStorageEngineName + ") ";
            }
            else
            {
                val = "(" + this.remoteStorageEngineName + ") ";
            }
        }
        // Only null leaves the remote folder out; an empty string is appended as is, so the label
        // can end with the space after the engine name.
        if(this.remoteFolder != null)
        {
            if(val.length() > 0)
            {
                val += this.remoteFolder;
            }
            else
            {
                val = this.remoteFolder;
            }
        }
        return val;
    }
    
}
