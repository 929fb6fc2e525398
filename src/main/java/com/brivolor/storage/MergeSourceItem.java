package com.brivolor.storage;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A PDF given to a merge (PDFUtility.mergePDFPages): the source name the merge's pages refer to,
 * the PDF's file name, the path it is read from, its password and how errors are handled (text
 * such as "throw error on decryption failure").
 */
public class MergeSourceItem implements Serializable
{
    static final long serialVersionUID = 1L;

    private String name = null;
    private String fileName = null;
    private String file = null;
    private String password = null;
    private String errorHandling = null;

    public String getName()
    {
        return name;
    }//end method

    public void setName(String value)
    {
        name = value;
    }//end method

    public String getFileName()
    {
        return fileName;
    }//end method

    public void setFileName(String value)
    {
        fileName = value;
    }//end method

    /**
     * @return the path the PDF is read from
     */
    public String getFile()
    {
        return file;
    }//end method

    public void setFile(String value)
    {
        file = value;
    }//end method

    public String getPassword()
    {
        return password;
    }//end method

    public void setPassword(String value)
    {
        password = value;
    }//end method

    public String getErrorHandling()
    {
        return errorHandling;
    }//end method

    public void setErrorHandling(String value)
    {
        errorHandling = value;
    }//end method

    /**
     * @return a new stream of the PDF's bytes, read from its path
     * @throws IOException if the file cannot be opened
     */
    public InputStream getInputStream() throws IOException
    {
        return new BufferedInputStream(new FileInputStream(file));
    }//end method
}//end class
