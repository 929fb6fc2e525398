package com.brivolor.hierarchy;

/**
 * HierarchyDocumentIndex is a document index of the storage server (a JavaBean).
 */
public class HierarchyDocumentIndex extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
