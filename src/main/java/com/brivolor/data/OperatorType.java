package com.brivolor.data;

/**
 * OperatorType is how a search or an ignore rule compares a value. Constants are matched by their
 * string form, ignoring case.
 */
public final class OperatorType implements java.io.Serializable
{
    public static final transient OperatorType EQUAL = new OperatorType("=");
    public static final transient OperatorType LIKE = new OperatorType("LIKE");

    static final long serialVersionUID = 1L;

    private String stringRep = null;

    /**
     * Constructs an operator with no string form (used by the decoders).
     */
    public OperatorType()
    {
    }//end method

    /**
     * @param value the string form of the operator
     */
    protected OperatorType(String value)
    {
        stringRep = value;
    }//end method

    public String toString()
    {
        return stringRep;
    }//end method

    /**
     * Equality ignores case: an OperatorType built from "like" equals LIKE.
     */
    public boolean equals(Object obj)
    {
        return (obj instanceof OperatorType) && String.valueOf(stringRep).equalsIgnoreCase(String.valueOf(obj));
    }//end method

    public int hashCode()
    {
        return stringRep == null ? 0 : stringRep.toLowerCase().hashCode();
    }//end method
}//end class
