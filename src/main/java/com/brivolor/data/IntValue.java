package com.brivolor.data;

/**
 * IntValue is a whole number value (also used as a counter that a method can change for its
 * caller).
 */
public class IntValue extends Value
{
    static final long serialVersionUID = 1L;

    private int value = 0;

    /**
     * Constructs the value 0.
     */
    public IntValue()
    {
        this(0);
    }

    /**
     * Constructs a value.
     *
     * @param value the number
     */
    public IntValue(int value)
    {
        setType(INT);
        this.value = value;
    }

    /**
     * Constructs a named value.
     *
     * @param name the name of the value
     * @param value the number
     */
    public IntValue(String name, int value)
    {
        this(value);
        this.name = name;
    }

    /**
     * @return the number
     */
    public int getValue()
    {
        return value;
    }

    /**
     * @param value the number
     */
    public void setValue(int value)
    {
        this.value = value;
    }

    /**
     * Equal only to another IntValue holding the same number.
     */
    public boolean equals(Object o)
    {
        return o instanceof IntValue && ((IntValue) o).getValue() == value;
    }

    public int hashCode()
    {
        return value;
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
