package com.brivolor.hierarchy;

/**
 * HierarchyUserProfileData is the profile data of a storage server's user (a JavaBean).
 */
public class HierarchyUserProfileData extends HierarchyObject
{
    static final long serialVersionUID = 1L;
}
