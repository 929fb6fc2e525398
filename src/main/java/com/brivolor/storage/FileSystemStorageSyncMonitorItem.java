package com.brivolor.storage;

import java.io.Serializable;

/**
 * FileSystemStorageSyncMonitorItem is one notice of the sync engine in service mode: the engine
 * writes it XML-encoded as a "_monitor.estmp" file and "-monitor" shows it (a JavaBean).
 */
public class FileSystemStorageSyncMonitorItem implements Serializable
{
    static final long serialVersionUID = 1L;

    private String caption = null;          //the title of the notice
    private String text = null;             //the message of the notice
    private String[] filesSynced = null;    //the files the last pass processed

    /**
     * Constructs an empty notice.
     */
    public FileSystemStorageSyncMonitorItem()
    {
    }

    /**
     * @return the title of the notice
     */
    public String getCaption()
    {
        return caption;
    }

    /**
     * @param value the title of the notice
     */
    public void setCaption(String value)
    {
        caption = value;
    }

    /**
     * @return the message of the notice
     */
    public String getText()
    {
        return text;
    }

    /**
     * @param value the message of the notice
     */
    public void setText(String value)
    {
        text = value;
    }

    /**
     * @return the files the last pass processed
     */
    public String[] getFilesSynced()
    {
        return filesSynced;
    }

    /**
     * @param value the files the last pass processed
     */
    public void setFilesSynced(String[] value)
    {
        filesSynced = value;
    }
}
