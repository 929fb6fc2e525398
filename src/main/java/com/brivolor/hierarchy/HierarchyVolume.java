package com.brivolor.hierarchy;

/**
 * HierarchyVolume is a volume the storage server stores files on (a JavaBean).
 */
public class HierarchyVolume extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
