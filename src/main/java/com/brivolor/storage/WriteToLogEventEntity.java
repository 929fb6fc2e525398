package com.brivolor.storage;

/**
 * Settings of WriteToLogEvent, stored as XML: the log file and the text appended to it (both may
 * hold tags).
 */
public class WriteToLogEventEntity implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private String logFileName = null; //the log file the text is appended to
    private String textToWrite = null; //the text appended to the log file

    /**
     * @return the log file the text is appended to
     */
    public String getLogFileName()
    {
        return logFileName;
    }

    /**
     * @param value the log file the text is appended to
     */
    public void setLogFileName(String value)
    {
        logFileName = value;
    }

    /**
     * @return the text appended to the log file
     */
    public String getTextToWrite()
    {
        return textToWrite;
    }

    /**
     * @param value the text appended to the log file
     */
    public void setTextToWrite(String value)
    {
        textToWrite = value;
    }
}
