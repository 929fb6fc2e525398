package com.brivolor.storage;

import com.brivolor.data.SearchParameter;

import java.io.Serializable;

/**
 * A part of a merge's output (PDFUtility.mergePDFPages): the pages of the PDFs of one source name
 * that match the criteria, each run of pages going on until the pages that match the until
 * criteria (the stop page itself included when asked), and how errors are handled (text such as
 * "throw error on no documents").
 */
public class MergeItem implements Serializable
{
    static final long serialVersionUID = 1L;

    private String sourceName = null;
    private SearchParameter[] criteria = null;
    private SearchParameter[] untilCriteria = null;
    private boolean includeStopPage = false;
    private String errorHandling = null;

    public String getSourceName()
    {
        return sourceName;
    }//end method

    public void setSourceName(String value)
    {
        sourceName = value;
    }//end method

    public SearchParameter[] getCriteria()
    {
        return criteria;
    }//end method

    public void setCriteria(SearchParameter[] value)
    {
        criteria = value;
    }//end method

    public SearchParameter[] getUntilCriteria()
    {
        return untilCriteria;
    }//end method

    public void setUntilCriteria(SearchParameter[] value)
    {
        untilCriteria = value;
    }//end method

    public boolean getIncludeStopPage()
    {
        return includeStopPage;
    }//end method

    public void setIncludeStopPage(boolean value)
    {
        includeStopPage = value;
    }//end method

    public String getErrorHandling()
    {
        return errorHandling;
    }//end method

    public void setErrorHandling(String value)
    {
        errorHandling = value;
    }//end method
}//end class
