/*
 * Holds a byte array as a Value of type BYTE_ARRAY, compares instances by array content and
 * renders the bytes as text. The array is stored and returned by reference, so changes made
 * through it show in the value.
 */
package com.brivolor.data;

public class ByteArrayValue extends Value
{
    static final long serialVersionUID = 8940642659623077182L;

    private byte[] value = null;

    public ByteArrayValue()
    {
        this(null);
    }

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

        if (value instanceof ByteArrayValue)
        {
            ByteArrayValue sv = (ByteArrayValue)value;
            byte[] otherValue = sv.getValue();
            byte[] thisValue = this.getValue();

            // Here we can compare all the values in that object

            if (otherValue == thisValue) { return true; }

            // The reference check above already made two null arrays, or the same array, equal.
            // Past it, the arrays are equal only if both are non-null, of equal length and equal
            // at every index, so null against a non-null array is false.
            boolean same = false;
            if ( otherValue != null && thisValue != null && otherValue.length == thisValue.length)
            {
                same = true;
                for ( int i=0; i<otherValue.length; i++)
                {
                    if ( otherValue[i] != thisValue[i])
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
            // Decodes the bytes with the platform default charset, so the text can differ between
            // machines.
            return new String(value);
        }

        return "null";
    }

}
