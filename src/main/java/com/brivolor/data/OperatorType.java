package com.brivolor.data;

/**
 * OperatorType is how a search compares a field with its value. Constants are matched by their
 * text, ignoring case, so a copy made by deserialization still equals the constant here.
 */
public final class OperatorType implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    public static final transient OperatorType EQUAL = new OperatorType("=");
    public static final transient OperatorType NOT_EQUAL = new OperatorType("<>");
    public static final transient OperatorType LIKE = new OperatorType("LIKE");
    public static final transient OperatorType NOT_LIKE = new OperatorType("NOT LIKE");
    public static final transient OperatorType LESS_THAN = new OperatorType("<");
    public static final transient OperatorType GREATER_THAN = new OperatorType(">");

    private String stringRep = null;

    /**
     * @param value the text of the OperatorType
     */
    protected OperatorType(String value)
    {
        this.stringRep = value;
    }

    public String toString()
    {
        return stringRep;
    }

    /**
     * Equal to another OperatorType with the same text, ignoring case.
     */
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof OperatorType && stringRep != null && stringRep.equalsIgnoreCase(obj.toString()));
    }

    public int hashCode()
    {
        return stringRep == null ? 0 : stringRep.toLowerCase().hashCode();
    }
}
