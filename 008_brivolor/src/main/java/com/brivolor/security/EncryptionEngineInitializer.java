package com.brivolor.security;

import com.brivolor.distributed.DistributedEngineInitializer;

public class EncryptionEngineInitializer extends DistributedEngineInitializer
{
    /**
     * Serial Version.
     */
    private static final long serialVersionUID = 905549851649088162L;
    
    /**
     * Shred passes.
     */
    private int shredPasses = 1;
    
    /**
     * Delete after encryption default.
     */
    private boolean deleteAfterEncryptionDefault = false;
    
    /**
     * Overwrite encryption default.
     */
    private boolean overwriteEncryptionDefault = true;
    
    /**
     * Encrypt Recursive.
     */
    private boolean recursiveDefault = false;
    
    /**
     * Show the System Tray Icon.
     */
    private boolean showSystemTrayIcon = true;
    
    /**
     * Open the file after decryption.
     */
    private boolean openFileAfterDecryption = false;
    
    /**
     * The session expiration.
     */
    private long sessionExpiration = 0l;
    
    /**
     * Keep the masked phrases of the password list encrypted in memory.
     */
    private boolean memoryEncryption = true;
    
    /**
     * Show a dialog when an encryption completes.
     */
    private boolean showEncryptionCompleteDialog = true;
    
    /**
     * Show a dialog when a decryption completes.
     */
    private boolean showDecryptionCompleteDialog = true;
    
    /**
     * Look for a newer synchronized password list on start.
     */
    private boolean checkForPasswordSyncOnStart = false;
    
    /**
     * Milliseconds of inactivity after which the password list closes.
     */
    private long passwordTimeout = 5 * 60 * 1000l;
    
    /**
     * The folder decrypted files are written to instead of beside the encrypted ones.
     */
    private String overrideOutputPath = null;
    
    /**
     * Check for a new version on start.
     */
    private boolean checkForUpdates = false;
    
    /**
     * Milliseconds between two checks for a new version.
     */
    private long updateCheckFrequency = 24 * 60 * 60 * 1000l;
    
    /**
     * The time of the last check for a new version.
     */
    private long lastUpdateCheck = 0l;
    
    /**
     * The URL of the file that holds the newest version number.
     */
    private String remoteVersionFileURL = null;
    
    /**
     * The URL of the installer of the newest version.
     */
    private String remoteInstallerFileURL = null;
    
    /**
     * The registration id.
     */
    private String registrationId = null;
    
    /**
     * The registration key given for the registration id.
     */
    private String registered = null;
    
    /**
     * Empty Constructor.
     */
    public EncryptionEngineInitializer()
    {
        
    }
    
    /**
     * Parametrized Constructor.
     * @param engineName the engine name
     */
    public EncryptionEngineInitializer(final String engineName)
    {
        super(engineName);
    }
    
    public int getShredPasses()
    {
        return this.shredPasses;
    }
    
    public void setShredPasses(final int value)
    {
        this.shredPasses = value;
    }
    
    public boolean getDeleteAfterEncryptionDefault()
    {
        return this.deleteAfterEncryptionDefault;
    }
    
    public void setDeleteAfterEncryptionDefault(final boolean value)
    {
        this.deleteAfterEncryptionDefault = value;
    }
    
    public boolean getOverwriteEncryptionDefault()
    {
        return this.overwriteEncryptionDefault;
    }
    
    public void setOverwriteEncryptionDefault(final boolean value)
    {
        this.overwriteEncryptionDefault = value;
    }
    
    public boolean getRecursiveDefault()
    {
        return this.recursiveDefault;
    }
    
    public void setRecursiveDefault(final boolean value)
    {
        this.recursiveDefault = value;
    }
    
    public boolean getShowSystemTrayIcon()
    {
        return this.showSystemTrayIcon;
    }
    
    public void setShowSystemTrayIcon(final boolean value)
    {
        this.showSystemTrayIcon = value;
    }
    
    public boolean getOpenFileAfterDecryption()
    {
        return this.openFileAfterDecryption;
    }
    
    public void setOpenFileAfterDecryption(final boolean value)
    {
        this.openFileAfterDecryption = value;
    }
    
    public long getSessionExpiration()
    {
        return this.sessionExpiration;
    }
    
    public void setSessionExpiration(final long value)
    {
        this.sessionExpiration = value;
    }
    
    public boolean getMemoryEncryption()
    {
        return this.memoryEncryption;
    }
    
    public void setMemoryEncryption(final boolean value)
    {
        this.memoryEncryption = value;
    }
    
    public boolean getShowEncryptionCompleteDialog()
    {
        return this.showEncryptionCompleteDialog;
    }
    
    public void setShowEncryptionCompleteDialog(final boolean value)
    {
        this.showEncryptionCompleteDialog = value;
    }
    
    public boolean getShowDecryptionCompleteDialog()
    {
        return this.showDecryptionCompleteDialog;
    }
    
    public void setShowDecryptionCompleteDialog(final boolean value)
    {
        this.showDecryptionCompleteDialog = value;
    }
    
    public boolean getCheckForPasswordSyncOnStart()
    {
        return this.checkForPasswordSyncOnStart;
    }
    
    public void setCheckForPasswordSyncOnStart(final boolean value)
    {
        this.checkForPasswordSyncOnStart = value;
    }
    
    public long getPasswordTimeout()
    {
        return this.passwordTimeout;
    }
    
    public void setPasswordTimeout(final long value)
    {
        this.passwordTimeout = value;
    }
    
    public String getOverrideOutputPath()
    {
        return this.overrideOutputPath;
    }
    
    public void setOverrideOutputPath(final String value)
    {
        this.overrideOutputPath = value;
    }
    
    public boolean getCheckForUpdates()
    {
        return this.checkForUpdates;
    }
    
    public void setCheckForUpdates(final boolean value)
    {
        this.checkForUpdates = value;
    }
    
    public long getUpdateCheckFrequency()
    {
        return this.updateCheckFrequency;
    }
    
    public void setUpdateCheckFrequency(final long value)
    {
        this.updateCheckFrequency = value;
    }
    
    public long getLastUpdateCheck()
    {
        return this.lastUpdateCheck;
    }
    
    public void setLastUpdateCheck(final long value)
    {
        this.lastUpdateCheck = value;
    }
    
    public String getRemoteVersionFileURL()
    {
        return this.remoteVersionFileURL;
    }
    
    public void setRemoteVersionFileURL(final String value)
    {
        this.remoteVersionFileURL = value;
    }
    
    public String getRemoteInstallerFileURL()
    {
        return this.remoteInstallerFileURL;
    }
    
    public void setRemoteInstallerFileURL(final String value)
    {
        this.remoteInstallerFileURL = value;
    }
    
    public String getRegistrationId()
    {
        return this.registrationId;
    }
    
    public void setRegistrationId(final String value)
    {
        this.registrationId = value;
    }
    
    public String getRegistered()
    {
        return this.registered;
    }
    
    public void setRegistered(final String value)
    {
        this.registered = value;
    }

}
