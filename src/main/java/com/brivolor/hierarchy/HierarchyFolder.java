package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * HierarchyFolder is a folder the storage service keeps (a JavaBean).
 */
public class HierarchyFolder extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs a folder with no id (used by the XML decoder).
     */
    public HierarchyFolder()
    {
    }
}
