package com.brivolor.hierarchy;

/**
 * HierarchyFolderType is a kind of folder the storage service offers (a JavaBean).
 */
public class HierarchyFolderType extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs a folder type with no id (used by the XML decoder).
     */
    public HierarchyFolderType()
    {
    }
}
