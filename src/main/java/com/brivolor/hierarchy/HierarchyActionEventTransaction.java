package com.brivolor.hierarchy;

/**
 * HierarchyActionEventTransaction is the transaction a storage server's action event runs in
 * (a JavaBean).
 */
public class HierarchyActionEventTransaction extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
