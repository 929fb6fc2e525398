package com.brivolor.data;

/**
 * SearchGroup is a stored search: its criteria (SearchParameter, each joined to the one before
 * it by its conjunction) and whether the objects found are given with all their data.
 */
public class SearchGroup implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private SearchParameter[] searchParameters = null;  //the criteria
    private boolean fullData = false;                   //true to give the objects with all their data

    /**
     * @return the criteria
     */
    public SearchParameter[] getSearchParameters()
    {
        return searchParameters;
    }

    /**
     * @param values the criteria
     */
    public void setSearchParameters(SearchParameter[] values)
    {
        searchParameters = values;
    }

    /**
     * @return true to give the objects found with all their data
     */
    public boolean getFullData()
    {
        return fullData;
    }

    /**
     * @param value true to give the objects found with all their data
     */
    public void setFullData(boolean value)
    {
        fullData = value;
    }
}
