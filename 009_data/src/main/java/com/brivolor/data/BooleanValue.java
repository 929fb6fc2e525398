/*
 * Wraps a single boolean as a Value of type BOOLEAN. Equality and text form depend only on that
 * boolean. getSafeBoolean turns an arbitrary object into a BooleanValue, and reads a StringValue
 * as true only when its text is exactly "1".
 */
package com.brivolor.data;

public class BooleanValue extends Value
{
    static final long serialVersionUID = 3298194902840815135L;

    private boolean value = false;

    public BooleanValue()
    {
        this(false);
    }

    public BooleanValue( boolean value )
    {
        setType(BOOLEAN);
        setValue(value);
    }

    /**
     * Sets the inherited type and name fields directly rather than through setters, unlike the
     * one-argument constructor.
     */
    public BooleanValue(String name,boolean value)
    {
        type = BOOLEAN;
        this.value = value;
        this.name = name;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean  value)
    {
        this.value = value;
    }

    /**
     * Two instances are equal when their booleans match; the name is not compared.
     */
    public boolean equals(Object value)
    {
        if (value == this)
        {
            return true;
        }

        if ( value instanceof BooleanValue )
        {
            BooleanValue sv = (BooleanValue)value;
            boolean otherValue = sv.getValue();
            boolean thisValue = this.getValue();

            // Here we can compare all the values in that object

            if (otherValue == thisValue) { return true; }
        }

        return false;
    }

    public String toString()
    {
        if (value)
        {
            return "true";
        }

        return "false";
    }

    public String getMask()
    {
        return "?????";
    }

    public String getDisplayMask()
    {
        return "     ";
    }

    public String[] getAvailableMaskValues() {
        String[] s = {"true","false"};
        return s;
    }

    /**
     * Returns the argument itself when it is already a BooleanValue, so callers may share and
     * mutate it; every other path builds a new instance.
     */
    static public BooleanValue getSafeBoolean(Object val)
    {
        BooleanValue bv = null;

        if ( val instanceof BooleanValue)
        {
            bv = (BooleanValue)val;
        }
        else
        {
            if ( val instanceof StringValue)
            {
                StringValue sv = (StringValue)val;
                String v = sv.getValue();
                bv = new BooleanValue();
                // Only the exact text "1" yields true; "true", "0", " 1" or null text all leave
                // the default false.
                if ( v != null && v.equals("1"))
                {
                    bv.setValue(true);
                }
            }
            else
            {
                // Any other object, including null, becomes false.
                bv = new BooleanValue(false);
            }
        }

        return bv;
    }

}
