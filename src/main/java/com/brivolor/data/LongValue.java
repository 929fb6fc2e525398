package com.brivolor.data;

/**
 * LongValue is a long whole number value (also used as a counter that a method can change for its
 * caller).
 */
public class LongValue extends Value
{
    static final long serialVersionUID = 1L;

    private long value = 0;

    /**
     * Constructs the value 0.
     */
    public LongValue()
    {
        this(0);
    }

    /**
     * Constructs a value.
     *
     * @param value the number
     */
    public LongValue(long value)
    {
        setType(LONG);
        this.value = value;
    }

    /**
     * Constructs a named value.
     *
     * @param name the name of the value
     * @param value the number
     */
    public LongValue(String name, long value)
    {
        this(value);
        this.name = name;
    }

    /**
     * @return the number
     */
    public long getValue()
    {
        return value;
    }

    /**
     * @param value the number
     */
    public void setValue(long value)
    {
        this.value = value;
    }

    /**
     * Equal only to another LongValue holding the same number.
     */
    public boolean equals(Object o)
    {
        return o instanceof LongValue && ((LongValue) o).getValue() == value;
    }

    public int hashCode()
    {
        return Long.hashCode(value);
    }

    public String toString()
    {
        return String.valueOf(value);
    }

    /**
     * @return true: an input field checks each character typed (see Value.isContextSensitiveValid)
     */
    public boolean isContextSensitiveMaskEnabled()
    {
        return true;
    }
}
