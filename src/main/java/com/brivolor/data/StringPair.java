package com.brivolor.data;

import java.io.Serializable;

/**
 * StringPair holds two texts that belong together, such as a file extension and the name of what
 * handles files of that extension.
 */
public class StringPair implements Serializable
{
    static final long serialVersionUID = 1L;

    private String first = null;
    private String second = null;

    /**
     * @return the first text
     */
    public String getFirst()
    {
        return first;
    }

    /**
     * @param value the first text
     */
    public void setFirst(String value)
    {
        first = value;
    }

    /**
     * @return the second text
     */
    public String getSecond()
    {
        return second;
    }

    /**
     * @param value the second text
     */
    public void setSecond(String value)
    {
        second = value;
    }
}
