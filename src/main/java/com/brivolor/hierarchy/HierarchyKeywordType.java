package com.brivolor.hierarchy;

/**
 * HierarchyKeywordType is a kind of keyword the storage server keeps (a JavaBean).
 */
public class HierarchyKeywordType extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
