package com.brivolor.data;

import java.util.Date;

/**
 * DateValue is a date value (the time of day is not part of it).
 */
public class DateValue extends Value
{
    static final long serialVersionUID = 1L;

    private java.sql.Date value = null;

    /**
     * Constructs an empty value.
     */
    public DateValue()
    {
        this((Date) null);
    }

    /**
     * Constructs a value.
     *
     * @param value the date (any Date; its time of day is dropped)
     */
    public DateValue(Date value)
    {
        setType(DATE);
        setValue(value);
    }

    /**
     * @return the date, or null
     */
    public java.sql.Date getValue()
    {
        return value;
    }

    /**
     * @param value the date (any Date; its time of day is dropped)
     */
    public void setValue(Date value)
    {
        this.value = value == null ? null : java.sql.Date.valueOf(new java.sql.Date(value.getTime()).toString());
    }

    /**
     * Equal only to another DateValue holding the same date.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof DateValue))
        {
            return false;
        }
        java.sql.Date other = ((DateValue) o).getValue();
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
     * @return the input mask: four digits, '-', two digits, '-', two digits ('~' marks the fixed
     *         characters an input field skips)
     */
    public String getMask()
    {
        return "####~##~##";
    }

    /**
     * @return what an input field shows before a date is typed
     */
    public String getDisplayMask()
    {
        return "____-__-__";
    }
}
