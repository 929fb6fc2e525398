package com.brivolor.data;

/**
 * Id is the identity of a stored object (a file, a folder, a folder type); its string form is
 * what the storage service takes and gives back.
 */
public class Id implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    private String value = null;

    /**
     * Constructs an empty id (used by the decoders).
     */
    public Id()
    {
    }//end method

    /**
     * @param value the string form of the id
     */
    public Id(String value)
    {
        this.value = value;
    }//end method

    /**
     * @return the string form of the id
     */
    public String getValue()
    {
        return value;
    }//end method

    /**
     * @param value the string form of the id
     */
    public void setValue(String value)
    {
        this.value = value;
    }//end method

    public String toString()
    {
        return value;
    }//end method

    /**
     * Ids are equal when their string forms are, ignoring case.
     */
    public boolean equals(Object obj)
    {
        return (obj instanceof Id) && String.valueOf(value).equalsIgnoreCase(String.valueOf(obj));
    }//end method

    public int hashCode()
    {
        return value == null ? 0 : value.toLowerCase().hashCode();
    }//end method
}//end class
