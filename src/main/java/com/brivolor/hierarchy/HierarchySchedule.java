package com.brivolor.hierarchy;

/**
 * HierarchySchedule is a schedule on which the storage server runs events (a JavaBean).
 */
public class HierarchySchedule extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
