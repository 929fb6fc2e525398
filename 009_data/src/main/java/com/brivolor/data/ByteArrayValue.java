package com.brivolor.data;

public class ByteArrayValue extends Value
{
    static final long serialVersionUID = 8940642659623077182L;

    private byte[] value = null;

    public ByteArrayValue()
    {
        this(null);
    }

    /**
     * The array is kept by reference, so later changes made by the caller show through getValue
     * and equals.
     */
    public ByteArrayValue( byte[] value )
    {
        setType(BYTE_ARRAY);
        setValue(value);
    }

    public ByteArrayValue(String name,byte[] value)
    {
        type = BYTE_ARRAY;
        this.value = value;
        this.name = name;
    }

    public byte[] getValue()
    {
        return value;
    }

    public void setValue(byte[]  value)
    {
        this.value = value;
    }

    public boolean equals(Object value)
    {
        if (value == this)
        {
            return true;
        }

        // Compares contents. The same array or two nulls are equal, and one null against an array
        // is not. Otherwise any length or byte mismatch makes them differ.
        if (value instanceof ByteArrayValue)
        {
            ByteArrayValue sv = (ByteArrayValue)value;
            byte[] s1 = sv.getValue();
            byte[] s2 = this.getValue();

            // Here we can compare all the values in that object

            if (s1 == s2) { return true; }

            boolean same = false;
            if ( s1 != null && s2 != null && s1.length == s2.length)
            {
                same = true;
                for ( int i=0; i<s1.length; i++)
                {
                    if ( s1[i] != s2[i])
                    {
                        same = false;
                        break;
                    }
                }
            }
            return same;
        }

        return false;
    }

    public String toString()
    {
        if ( value != null)
        {
            // Decodes with the platform default charset.
            return new String(value);
        }

        return "null";
    }

}
