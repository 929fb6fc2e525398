package com.brivolor.hierarchy;

/**
 * HierarchyScheduleEvent is an event set on a schedule of the storage server (a JavaBean).
 */
public class HierarchyScheduleEvent extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
