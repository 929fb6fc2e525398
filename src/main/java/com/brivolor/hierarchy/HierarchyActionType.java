package com.brivolor.hierarchy;

/**
 * HierarchyActionType is an action of the storage server that events are set on (saveFile,
 * getFile, searchEvent...), known by its name (a JavaBean).
 */
public class HierarchyActionType extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
