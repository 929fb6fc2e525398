package com.brivolor.storage;

import java.io.Serializable;

/**
 * SyncItem is one entry of the sync engine's file id cache: a local file, the id it has on the
 * other side, and the date, size and MD5 sum it had when it was last synced. The cache is kept
 * as an XML-encoded SyncItem[] (a JavaBean, so each property has a get/set pair).
 */
public class SyncItem implements Serializable
{
    static final long serialVersionUID = 1L;

    private String fileName = null;         //the local file, as a full path
    private String id = null;               //the id of the file on the other side
    private String lastModified = null;     //the local last-modified time (ms) when last synced
    private long size = 0;                  //the local size when last synced
    private String md5Sum = null;           //the MD5 sum of the local file when last synced

    /**
     * Constructs an empty entry (used by the XML decoder).
     */
    public SyncItem()
    {
    }

    /**
     * Constructs an entry.
     *
     * @param fileName the local file, as a full path
     * @param id the id of the file on the other side
     * @param lastModified the local last-modified time in ms
     * @param size the local size
     */
    public SyncItem(String fileName, String id, String lastModified, long size)
    {
        this.fileName = fileName;
        this.id = id;
        this.lastModified = lastModified;
        this.size = size;
    }

    /**
     * @return the local file, as a full path
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @param value the local file, as a full path
     */
    public void setFileName(String value)
    {
        fileName = value;
    }

    /**
     * @return the id of the file on the other side
     */
    public String getId()
    {
        return id;
    }

    /**
     * @param value the id of the file on the other side
     */
    public void setId(String value)
    {
        id = value;
    }

    /**
     * @return the local last-modified time (ms) when last synced
     */
    public String getLastModified()
    {
        return lastModified;
    }

    /**
     * @param value the local last-modified time (ms) when last synced
     */
    public void setLastModified(String value)
    {
        lastModified = value;
    }

    /**
     * @return the local size when last synced
     */
    public long getSize()
    {
        return size;
    }

    /**
     * @param value the local size when last synced
     */
    public void setSize(long value)
    {
        size = value;
    }

    /**
     * @return the MD5 sum of the local file when last synced
     */
    public String getMD5Sum()
    {
        return md5Sum;
    }

    /**
     * @param value the MD5 sum of the local file when last synced
     */
    public void setMD5Sum(String value)
    {
        md5Sum = value;
    }
}
