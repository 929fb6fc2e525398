package com.brivolor.hierarchy;

/**
 * HierarchyFolderIndex is a folder index of the storage server (a JavaBean).
 */
public class HierarchyFolderIndex extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
