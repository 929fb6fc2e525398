package com.brivolor.hierarchy;

/**
 * HierarchySecurityUser is a user of the storage server (a JavaBean).
 */
public class HierarchySecurityUser extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
