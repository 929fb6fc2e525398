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
    }

    public void setSourceName(String value)
    {
        sourceName = value;
    }

    public SearchParameter[] getCriteria()
    {
        return criteria;
    }

    public void setCriteria(SearchParameter[] value)
    {
        criteria = value;
    }

    public SearchParameter[] getUntilCriteria()
    {
        return untilCriteria;
    }

    public void setUntilCriteria(SearchParameter[] value)
    {
        untilCriteria = value;
    }

    public boolean getIncludeStopPage()
    {
        return includeStopPage;
    }

    public void setIncludeStopPage(boolean value)
    {
        includeStopPage = value;
    }

    public String getErrorHandling()
    {
        return errorHandling;
    }

    public void setErrorHandling(String value)
    {
        errorHandling = value;
    }
}
