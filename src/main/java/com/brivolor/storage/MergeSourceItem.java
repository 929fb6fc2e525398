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
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String value)
    {
        fileName = value;
    }

    /**
     * @return the path the PDF is read from
     */
    public String getFile()
    {
        return file;
    }

    public void setFile(String value)
    {
        file = value;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String value)
    {
        password = value;
    }

    public String getErrorHandling()
    {
        return errorHandling;
    }

    public void setErrorHandling(String value)
    {
        errorHandling = value;
    }

    /**
     * @return a new stream of the PDF's bytes, read from its path
     * @throws IOException if the file cannot be opened
     */
    public InputStream getInputStream() throws IOException
    {
        return new BufferedInputStream(new FileInputStream(file));
    }
}
