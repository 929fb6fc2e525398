package com.brivolor.data;

import java.sql.Timestamp;
import java.util.Date;

/**
 * TimestampValue is a date and time value.
 */
public class TimestampValue extends Value
{
    static final long serialVersionUID = 1L;

    private Timestamp value = null;

    /**
     * Constructs an empty value.
     */
    public TimestampValue()
    {
        this((Date) null);
    }

    /**
     * Constructs a value.
     *
     * @param value the date and time (a Timestamp, or any Date)
     */
    public TimestampValue(Date value)
    {
        setType(TIMESTAMP);
        setValue(value);
    }

    /**
     * Constructs a named value.
     *
     * @param name the name of the value (a column name)
     * @param value the date and time (a Timestamp, or any Date)
     */
    public TimestampValue(String name, Date value)
    {
        this(value);
        this.name = name;
    }

    /**
     * @return the date and time, or null
     */
    public Timestamp getValue()
    {
        return value;
    }

    /**
     * @param value the date and time (a Timestamp, or any Date)
     */
    public void setValue(Date value)
    {
        if (value == null || value instanceof Timestamp)
        {
            this.value = (Timestamp) value;
        }
        else
        {
            this.value = new Timestamp(value.getTime());
        }
    }

    /**
     * Equal only to another TimestampValue holding the same date and time.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof TimestampValue))
        {
            return false;
        }
        Timestamp other = ((TimestampValue) o).getValue();
        return value == null ? other == null : value.equals(other);
    }

    public int hashCode()
    {
        return value == null ? 0 : value.hashCode();
    }

    public String toString()
    {
        return value == null ? null : value.toString();
    }

    /**
     * Reads a date and time written as "yyyy-mm-dd hh:mm:ss[.f...]" (the form toString writes),
     * as "yyyy-mm-dd", or as milliseconds since 1970.
     *
     * @param text the text
     * @return the date and time
     * @throws IllegalArgumentException if the text is in none of those forms
     */
    public static Timestamp parsedTimestamp(String text)
    {
        String t = text.trim();
        if (t.matches("-?\\d+"))
        {
            return new Timestamp(Long.parseLong(t));
        }
        if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
        {
            t = t + " 00:00:00";
        }
        return Timestamp.valueOf(t);
    }

    /**
     * @return the input mask of "yyyy-mm-dd hh:mm:ss" ('~' marks the fixed characters an input
     *         field skips)
     */
    public String getMask()
    {
        return "####~##~##~##~##~##";
    }

    /**
     * @return what an input field shows before a date and time is typed
     */
    public String getDisplayMask()
    {
        return "____-__-__ __:__:__";
    }
}
