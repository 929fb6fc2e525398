/*
 * Holds a single byte as a Value of type BYTE and checks typed text by whether it parses as a
 * byte. isContextSensitiveValid delegates to the static isValid, so the check always covers the
 * whole text.
 */
package com.brivolor.data;

public class ByteValue extends Value
{
    static final long serialVersionUID = -303571373769150435L;

    private byte value = 0;

    public ByteValue()
    {
        this((byte)0);
    }

    public ByteValue( byte value )
    {
        setType(BYTE);
        setValue(value);
    }

    public ByteValue(String name,byte value)
    {
        type = BYTE;
        this.value = value;
        this.name = name;
    }

    public byte getValue()
    {
        return value;
    }

    public void setValue(byte  value)
    {
        this.value = value;
    }

    public boolean equals(Object value)
    {
        if (value == this)
        {
            return true;
        }

        if ( value instanceof ByteValue )
        {
            ByteValue sv = (ByteValue)value;
            byte otherValue = sv.getValue();
            byte thisValue = this.getValue();

            // Here we can compare all the values in that object

            if ( otherValue == thisValue ) { return true; }
        }

        return false;
    }

    public String toString()
    {
        return String.valueOf(value);
    }

    public boolean isContextSensitiveMaskEnabled()
    {
        return true;
    }

    /**
     * The result depends only on text: null is rejected, "127" passes, and "128" or a lone "-"
     * fail.
     */
    public boolean isContextSensitiveValid(String text,char newChar,int newPosition)
    {
        if ( text == null )
        {
            return false;
        }

        if (isValid(text) )
        {
            return true;
        }

        return false;
    }

    public static boolean isValid(String value)
    {
        try
        {
            // Parses in base ten within -128 to 127; any failure, including null or out-of-range
            // input, is caught and reported as false.
            new Byte(value).byteValue();
            return true;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

}
