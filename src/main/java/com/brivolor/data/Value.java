package com.brivolor.data;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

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

    /** The type of a plain text field. */
    public static final Value STRING_VALUE = new StringValue();
    /** The type of a date field (yyyy-mm-dd). */
    public static final Value DATE_VALUE = new DateValue();
    /** The type of a whole number field. */
    public static final Value INT_VALUE = new IntValue();
    /** The type of a true/false field. */
    public static final Value BOOLEAN_VALUE = new BooleanValue();
    /** The type of a date and time field (yyyy-mm-dd hh:mm:ss). */
    public static final Value TIMESTAMP_VALUE = new TimestampValue();
    /** The type of a decimal number field. */
    public static final Value FLOAT_VALUE = new FloatValue();
    /** The type of a phone number field (###-###-####), a text value. */
    public static final Value PHONE_NUMBER_VALUE = new MaskedStringValue("###~###~####", "___-___-____");
    /** The type of a social security number field (###-##-####), a text value. */
    public static final Value SSN_VALUE = new MaskedStringValue("###~##~####", "___-__-____");

    protected int type = STRING;        //the type code
    protected String name = null;       //the name of the value, or null

    /**
     * @return the type code of the value
     */
    public int getType()
    {
        return type;
    }

    /**
     * @param value the type code of the value
     */
    public void setType(int value)
    {
        type = value;
    }

    /**
     * @return the name of the value, or null
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param value the name of the value
     */
    public void setName(String value)
    {
        name = value;
    }

    /**
     * @return the input mask of the value, or null when any text may be typed
     */
    public String getMask()
    {
        return null;
    }

    /**
     * @return what an input field shows where nothing has been typed yet, or null
     */
    public String getDisplayMask()
    {
        return null;
    }

    /**
     * @return the only texts the value may take, or null when it is not limited to a list
     */
    public String[] getAvailableMaskValues()
    {
        return null;
    }

    /**
     * @return true if the value checks each character as it is typed (isContextSensitiveValid)
     */
    public boolean isContextSensitiveMaskEnabled()
    {
        return false;
    }

    /**
     * Tells whether a character typed at a position leaves a text that can still become a value:
     * the whole text must read as a value of this kind (see getValue), with no spaces around it.
     * Only called for values whose isContextSensitiveMaskEnabled is true.
     *
     * @param text the text the field checks
     * @param newChar the character typed
     * @param newPosition where it is typed
     * @return true if the character is accepted
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition)
    {
        try
        {
            return text.equals(text.trim()) && getValue(this, text) != null;
        }
        catch (RuntimeException notAValue)
        {
            return false;
        }
    }

    /**
     * Reads a value of the same kind as a type from the text an input field holds.
     *
     * @param type the type (one of the *_VALUE types, or any value of the kind wanted)
     * @param text the text
     * @return the new value
     * @throws IllegalArgumentException if the text is not a value of that kind (a number that does
     *         not parse, a date that does not exist...)
     */
    public static Value getValue(Value type, String text)
    {
        String t = text == null ? null : text.trim();
        switch (type.getType())
        {
            case BYTE:
                return new ByteValue(Byte.parseByte(t));
            case INT:
                return new IntValue(Integer.parseInt(t));
            case LONG:
                return new LongValue(Long.parseLong(t));
            case FLOAT:
                return new FloatValue(Float.parseFloat(t));
            case BOOLEAN:
                if (!"true".equalsIgnoreCase(t) && !"false".equalsIgnoreCase(t))
                {
                    throw new IllegalArgumentException("'" + text + "' is not true or false.");
                }
                return new BooleanValue(Boolean.parseBoolean(t));
            case BYTE_ARRAY:
                return new ByteArrayValue(text == null ? null : text.getBytes());
            case DATE:
                return new DateValue(parseDate(t, "yyyy-MM-dd"));
            case TIMESTAMP:
                String whole = t == null || t.indexOf('.') < 0 ? t : t.substring(0, t.indexOf('.'));
                Date seconds = parseDate(whole, "yyyy-MM-dd HH:mm:ss");
                return new TimestampValue(whole == t ? seconds : Timestamp.valueOf(t));
            default:
                return new StringValue(text);
        }
    }

    /**
     * Reads a date strictly: the whole text must match the pattern and name a day that exists.
     */
    private static Date parseDate(String text, String pattern)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        ParsePosition pp = new ParsePosition(0);
        Date d = text == null ? null : sdf.parse(text, pp);
        if (d == null || pp.getIndex() != text.length())
        {
            throw new IllegalArgumentException("'" + text + "' is not a valid date (" + pattern + ").");
        }
        return d;
    }

    /**
     * A text value typed through a fixed mask (phone numbers, social security numbers).
     */
    private static class MaskedStringValue extends StringValue
    {
        static final long serialVersionUID = 1L;

        private final String mask;          //the mask: '#' a digit, SKIP_CHAR '~' a fixed character
        private final String displayMask;   //what the field shows before anything is typed

        MaskedStringValue(String mask, String displayMask)
        {
            this.mask = mask;
            this.displayMask = displayMask;
        }

        public String getMask()
        {
            return mask;
        }

        public String getDisplayMask()
        {
            return displayMask;
        }
    }

}
