package com.brivolor.data;

import java.io.Serializable;

/**
 * Value is the parent of the typed values (StringValue, IntValue, LongValue, DateValue,
 * TimestampValue, BooleanValue, ByteValue, ByteArrayValue...). A value has a type code and may
 * have a name (a column or parameter name). The masks tell an input field (JInputMaskTextField)
 * how the value is typed.
 */
public abstract class Value implements Serializable
{
    static final long serialVersionUID = 1L;

    /** The type code of a StringValue. */
    public static final int STRING = 0;
    /** The type code of a ByteValue. */
    public static final int BYTE = 1;
    /** The type code of an IntValue. */
    public static final int INT = 2;
    /** The type code of a LongValue. */
    public static final int LONG = 3;
    /** The type code of a FloatValue. */
    public static final int FLOAT = 4;
    /** The type code of a BooleanValue. */
    public static final int BOOLEAN = 5;
    /** The type code of a ByteArrayValue. */
    public static final int BYTE_ARRAY = 6;
    /** The type code of a DateValue. */
    public static final int DATE = 7;
    /** The type code of a TimestampValue. */
    public static final int TIMESTAMP = 8;

    protected int type = STRING;        //the type code
    protected String name = null;       //the name of the value, or null

    /**
     * @return the type code of the value
     */
    public int getType()
    {
        return type;
    }//end method

    /**
     * @param value the type code of the value
     */
    public void setType(int value)
    {
        type = value;
    }//end method

    /**
     * @return the name of the value, or null
     */
    public String getName()
    {
        return name;
    }//end method

    /**
     * @param value the name of the value
     */
    public void setName(String value)
    {
        name = value;
    }//end method

    /**
     * @return the input mask of the value, or null when any text may be typed
     */
    public String getMask()
    {
        return null;
    }//end method

    /**
     * @return what an input field shows where nothing has been typed yet, or null
     */
    public String getDisplayMask()
    {
        return null;
    }//end method

    /**
     * @return the only texts the value may take, or null when it is not limited to a list
     */
    public String[] getAvailableMaskValues()
    {
        return null;
    }//end method

    /**
     * @return true if the value checks each character as it is typed (isContextSensitiveValid)
     */
    public boolean isContextSensitiveMaskEnabled()
    {
        return false;
    }//end method

    /**
     * Tells whether a character typed at a position leaves a text that can still become a value.
     *
     * @param text the text before the character is typed
     * @param newChar the character typed
     * @param newPosition where it is typed
     * @return true if the character is accepted
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition)
    {
        return true;
    }//end method

}//end class
