package com.brivolor.data;

/**
 * FloatValue is a decimal number value.
 */
public class FloatValue extends Value
{
    static final long serialVersionUID = 1L;

    private float value = 0;

    /**
     * Constructs the value 0.
     */
    public FloatValue()
    {
        this(0);
    }

    /**
     * Constructs a value.
     *
     * @param value the number
     */
    public FloatValue(float value)
    {
        setType(FLOAT);
        this.value = value;
    }

    /**
     * @return the number
     */
    public float getValue()
    {
        return value;
    }

    /**
     * @param value the number
     */
    public void setValue(float value)
    {
        this.value = value;
    }

    /**
     * Equal only to another FloatValue holding the same number.
     */
    public boolean equals(Object o)
    {
        return o instanceof FloatValue && Float.compare(((FloatValue) o).getValue(), value) == 0;
    }

    public int hashCode()
    {
        return Float.hashCode(value);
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
