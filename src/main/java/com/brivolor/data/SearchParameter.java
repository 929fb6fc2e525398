package com.brivolor.data;

/**
 * SearchParameter is one criterion of a search, with the conjunction that joins it to the
 * criterion before it (none counts as AND).
 */
public class SearchParameter implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private SearchCriteria searchCriteria = null;   //the criterion
    private Conjunction conjunction = null;         //joins it to the previous one, or null

    /**
     * @return the criterion
     */
    public SearchCriteria getSearchCriteria()
    {
        return searchCriteria;
    }

    /**
     * @param value the criterion
     */
    public void setSearchCriteria(SearchCriteria value)
    {
        searchCriteria = value;
    }

    /**
     * @return the conjunction that joins this criterion to the previous one, or null
     */
    public Conjunction getConjunction()
    {
        return conjunction;
    }

    /**
     * @param value the conjunction that joins this criterion to the previous one
     */
    public void setConjunction(Conjunction value)
    {
        conjunction = value;
    }
}
