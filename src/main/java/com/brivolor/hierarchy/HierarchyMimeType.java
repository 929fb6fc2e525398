package com.brivolor.hierarchy;

/**
 * HierarchyMimeType is a MIME type the storage server keeps files of (a JavaBean).
 */
public class HierarchyMimeType extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
