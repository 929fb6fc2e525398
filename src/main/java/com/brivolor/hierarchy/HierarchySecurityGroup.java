package com.brivolor.hierarchy;

/**
 * HierarchySecurityGroup is a group of the storage server's users (a JavaBean).
 */
public class HierarchySecurityGroup extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
