package com.brivolor.data;

/**
 * Conjunction joins a search parameter to the one before it. Constants are matched by their
 * text, ignoring case, so a copy made by deserialization still equals the constant here.
 */
public final class Conjunction implements java.io.Serializable
{
    static final long serialVersionUID = 1L;

    public static final transient Conjunction AND = new Conjunction("AND");
    public static final transient Conjunction OR = new Conjunction("OR");

    private String stringRep = null;

    /**
     * @param value the text of the Conjunction
     */
    protected Conjunction(String value)
    {
        this.stringRep = value;
    }

    public String toString()
    {
        return stringRep;
    }

    /**
     * Equal to another Conjunction with the same text, ignoring case.
     */
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof Conjunction && stringRep != null && stringRep.equalsIgnoreCase(obj.toString()));
    }

    public int hashCode()
    {
        return stringRep == null ? 0 : stringRep.toLowerCase().hashCode();
    }
}
