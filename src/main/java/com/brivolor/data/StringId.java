package com.brivolor.data;

/**
 * StringId is an id given by a text, such as a file name.
 */
public class StringId extends Id
{
    static final long serialVersionUID = 1L;

    private String value = null;

    /**
     * Constructs an id.
     *
     * @param value the text of the id
     */
    public StringId(String value)
    {
        this.value = value;
    }

    /**
     * Equal only to another StringId with the same text.
     */
    public boolean equals(Object o)
    {
        return o instanceof StringId && String.valueOf(value).equals(String.valueOf(((StringId) o).value));
    }

    public int hashCode()
    {
        return String.valueOf(value).hashCode();
    }

    public String toString()
    {
        return value;
    }
}
