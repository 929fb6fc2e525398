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

}
