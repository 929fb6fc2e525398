package com.brivolor.hierarchy;

import com.brivolor.data.SearchGroup;

/**
 * HierarchySearchGroup is a stored search found by a search: the events run its search group in
 * turn (a JavaBean).
 */
public class HierarchySearchGroup extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    private SearchGroup searchGroup = null;   //the stored search

    /**
     * @return the stored search
     */
    public SearchGroup getSearchGroup()
    {
        return searchGroup;
    }

    /**
     * @param searchGroup the stored search
     */
    public void setSearchGroup(SearchGroup searchGroup)
    {
        this.searchGroup = searchGroup;
    }
}
