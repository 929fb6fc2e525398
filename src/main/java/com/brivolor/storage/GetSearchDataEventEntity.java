package com.brivolor.storage;

import com.brivolor.data.SearchGroup;

/**
 * Settings of GetSearchDataEvent, stored as XML: the search, the fields (tags or keyword names)
 * taken from each object found, the delimiter that joins them, the values (or events giving
 * values) kept out or added, and the keyword of the source that keeps the result.
 */
public class GetSearchDataEventEntity implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private SearchGroup searchValue = null; //the search
    private String[] fieldsToSelect = null; //the fields (tags or keyword names) taken from each object found
    private String delimiter = ";"; //the delimiter that joins the values
    private String[] valuesToExclude = null; //the values kept out of the result
    private String[] valuesToInclude = null; //the values added to the result
    private String[] searchValuesToExclude = null; //the events whose values are kept out of the result
    private String[] searchValuesToInclude = null; //the events whose values are added to the result
    private boolean keepOnlyMutuallyIncludedValues = false; //true to keep only the values that are also among the values to include
    private boolean keepOnlyMutuallyIncludedSearchValues = false; //true to keep only the values that the events to include give too
    private String keepResultsInKeywordValueWithName = null; //the keyword of the source that keeps the result, or null

    /**
     * @return the search
     */
    public SearchGroup getSearchValue()
    {
        return searchValue;
    }

    /**
     * @param value the search
     */
    public void setSearchValue(SearchGroup value)
    {
        searchValue = value;
    }

    /**
     * @return the fields (tags or keyword names) taken from each object found
     */
    public String[] getFieldsToSelect()
    {
        return fieldsToSelect;
    }

    /**
     * @param value the fields (tags or keyword names) taken from each object found
     */
    public void setFieldsToSelect(String[] value)
    {
        fieldsToSelect = value;
    }

    /**
     * @return the delimiter that joins the values
     */
    public String getDelimiter()
    {
        return delimiter;
    }

    /**
     * @param value the delimiter that joins the values
     */
    public void setDelimiter(String value)
    {
        delimiter = value;
    }

    /**
     * @return the values kept out of the result
     */
    public String[] getValuesToExclude()
    {
        return valuesToExclude;
    }

    /**
     * @param value the values kept out of the result
     */
    public void setValuesToExclude(String[] value)
    {
        valuesToExclude = value;
    }

    /**
     * @return the values added to the result
     */
    public String[] getValuesToInclude()
    {
        return valuesToInclude;
    }

    /**
     * @param value the values added to the result
     */
    public void setValuesToInclude(String[] value)
    {
        valuesToInclude = value;
    }

    /**
     * @return the events whose values are kept out of the result
     */
    public String[] getSearchValuesToExclude()
    {
        return searchValuesToExclude;
    }

    /**
     * @param value the events whose values are kept out of the result
     */
    public void setSearchValuesToExclude(String[] value)
    {
        searchValuesToExclude = value;
    }

    /**
     * @return the events whose values are added to the result
     */
    public String[] getSearchValuesToInclude()
    {
        return searchValuesToInclude;
    }

    /**
     * @param value the events whose values are added to the result
     */
    public void setSearchValuesToInclude(String[] value)
    {
        searchValuesToInclude = value;
    }

    /**
     * @return true to keep only the values that are also among the values to include
     */
    public boolean getKeepOnlyMutuallyIncludedValues()
    {
        return keepOnlyMutuallyIncludedValues;
    }

    /**
     * @param value true to keep only the values that are also among the values to include
     */
    public void setKeepOnlyMutuallyIncludedValues(boolean value)
    {
        keepOnlyMutuallyIncludedValues = value;
    }

    /**
     * @return true to keep only the values that the events to include give too
     */
    public boolean getKeepOnlyMutuallyIncludedSearchValues()
    {
        return keepOnlyMutuallyIncludedSearchValues;
    }

    /**
     * @param value true to keep only the values that the events to include give too
     */
    public void setKeepOnlyMutuallyIncludedSearchValues(boolean value)
    {
        keepOnlyMutuallyIncludedSearchValues = value;
    }

    /**
     * @return the keyword of the source that keeps the result, or null
     */
    public String getKeepResultsInKeywordValueWithName()
    {
        return keepResultsInKeywordValueWithName;
    }

    /**
     * @param value the keyword of the source that keeps the result, or null
     */
    public void setKeepResultsInKeywordValueWithName(String value)
    {
        keepResultsInKeywordValueWithName = value;
    }
}
