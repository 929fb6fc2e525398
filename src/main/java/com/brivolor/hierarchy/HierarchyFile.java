package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * HierarchyFile is a file the storage service keeps (a JavaBean).
 */
public class HierarchyFile extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    private String path = null;             //the remote path of the folder that holds the file
    private HierarchyObject parent = null;  //the folder that holds the file
    private String createTime = null;       //when the file was stored, as timestamp text
    private String lastUpdateTime = null;   //when the file was last changed, as timestamp text

    /**
     * Constructs a file with no id (used by the XML decoder).
     */
    public HierarchyFile()
    {
    }//end method

    /**
     * @param id the id of the file
     */
    public HierarchyFile(Id id)
    {
        super(id);
    }//end method

    /**
     * @return the remote path of the folder that holds the file ("/A/B")
     */
    public String getPath()
    {
        return path;
    }//end method

    /**
     * @param value the remote path of the folder that holds the file
     */
    public void setPath(String value)
    {
        path = value;
    }//end method

    /**
     * @return the folder that holds the file
     */
    public HierarchyObject getParent()
    {
        return parent;
    }//end method

    /**
     * @param value the folder that holds the file
     */
    public void setParent(HierarchyObject value)
    {
        parent = value;
    }//end method

    /**
     * @return when the file was stored, as timestamp text
     */
    public String getCreateTime()
    {
        return createTime;
    }//end method

    /**
     * @param value when the file was stored, as timestamp text
     */
    public void setCreateTime(String value)
    {
        createTime = value;
    }//end method

    /**
     * @return when the file was last changed, as timestamp text
     */
    public String getLastUpdateTime()
    {
        return lastUpdateTime;
    }//end method

    /**
     * @param value when the file was last changed, as timestamp text
     */
    public void setLastUpdateTime(String value)
    {
        lastUpdateTime = value;
    }//end method
}//end class
