package com.brivolor.hierarchy;

/**
 * HierarchyDynamicName is a name made from tags that the storage server's folder types use
 * (a JavaBean).
 */
public class HierarchyDynamicName extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
