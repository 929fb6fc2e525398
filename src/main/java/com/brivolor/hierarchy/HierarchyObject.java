package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * HierarchyObject is an object the storage service keeps in its hierarchy (a file or a folder):
 * an id and a name, as the service's XML answers describe it (a JavaBean).
 */
public class HierarchyObject implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private Id id = null;
    private String name = null;

    /**
     * Constructs an object with no id (used by the XML decoder).
     */
    public HierarchyObject()
    {
    }

    /**
     * @param id the id of the object
     */
    public HierarchyObject(Id id)
    {
        this.id = id;
    }

    /**
     * @return the id of the object
     */
    public Id getId()
    {
        return id;
    }

    /**
     * @param value the id of the object
     */
    public void setId(Id value)
    {
        id = value;
    }

    /**
     * @return the name of the object
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param value the name of the object
     */
    public void setName(String value)
    {
        name = value;
    }

    // The keywords of a stored file or folder (read and added by the storage events).
    private HierarchyKeywordValue[] keywordValues = null;

    /**
     * @return the keywords of the object, or null
     */
    public HierarchyKeywordValue[] getKeywordValues()
    {
        return keywordValues;
    }

    /**
     * @param value a keyword to add to the object's keywords
     */
    public void addKeywordValue(HierarchyKeywordValue value)
    {
        int n = keywordValues == null ? 0 : keywordValues.length;
        HierarchyKeywordValue[] kv = new HierarchyKeywordValue[n + 1];
        for (int i = 0; i < n; i++)
        {
            kv[i] = keywordValues[i];
        }
        kv[n] = value;
        keywordValues = kv;
    }
}
