/*
 * Holds the settings of a file-system sync engine in plain fields, on top of what
 * DistributedEngineInitializer already carries; each setter stores its value as given, with no
 * range check or copy.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class FileSystemStorageSyncEngineInitializer extends DistributedEngineInitializer
{
    private static final long serialVersionUID = 8542309000032021754L;
    
    /**
     * In milliseconds: 60 × 60 × 1000 = 3,600,000, one hour; zero or negative values are accepted
     * unchanged.
     */
    private long sleepTime = 3600000L; // 1 hour
    private boolean quitAfterProcess = false;
    private boolean showSystemTrayIcon = true;
    private boolean resolveTimeDifference = true;
    /**
     * Starts as an empty array, so a new initializer reports zero sync items, but setSyncItems can
     * still store null.
     */
    private FileSystemStorageSyncSourceItem[] syncItems = new FileSystemStorageSyncSourceItem[0];
    private boolean processOnStartup = false;

    public FileSystemStorageSyncEngineInitializer()
    {
        
    }

    public FileSystemStorageSyncEngineInitializer(String engineName)
    {
        super(engineName);
    }
    
    public FileSystemStorageSyncSourceItem[] getSyncItems()
    {
        return this.syncItems;
    }
    
    public void setSyncItems(FileSystemStorageSyncSourceItem[] values)
    {
        this.syncItems = values;
    }
    
    public long getSleepTime()
    {
        return this.sleepTime;
    }
    
    public void setSleepTime(long value)
    {
        this.sleepTime = value;
    }
    
    public boolean getQuitAfterProcess()
    {
        return this.quitAfterProcess;
    }
    
    public void setQuitAfterProcess(boolean value)
    {
        this.quitAfterProcess = value;
    }
    
    public boolean getShowSystemTrayIcon()
    {
        return this.showSystemTrayIcon;
    }

    public void setShowSystemTrayIcon(boolean value)
    {
        this.showSystemTrayIcon = value;
    }
    
    public boolean getResolveTimeDifference()
    {
        return this.resolveTimeDifference;
    }

    public void setResolveTimeDifference(boolean value)
    {
        this.resolveTimeDifference = value;
    }
    
    public boolean getProcessOnStartup()
    {
        return this.processOnStartup;
    }

    public void setProcessOnStartup(boolean value)
    {
        this.processOnStartup = value;
    }
    
}
