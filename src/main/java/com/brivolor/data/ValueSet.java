package com.brivolor.data;

import java.io.Serializable;

/**
 * ValueSet is one row of a result: its values, each named after its column.
 */
public class ValueSet implements Serializable
{
    static final long serialVersionUID = 1L;

    private Value[] values = new Value[0];      //the values of the row, in column order

    /**
     * Constructs an empty row.
     */
    public ValueSet()
    {
    }

    /**
     * Constructs a row.
     *
     * @param values the values of the row, in column order
     */
    public ValueSet(Value[] values)
    {
        setValues(values);
    }

    /**
     * @return the values of the row, in column order
     */
    public Value[] getValues()
    {
        return values;
    }

    /**
     * @param values the values of the row, in column order
     */
    public void setValues(Value[] values)
    {
        this.values = values == null ? new Value[0] : values;
    }

    /**
     * Returns the value of a column. Column names are matched ignoring case, since databases
     * change the case of names that are not quoted.
     *
     * @param name the column name
     * @return the value, or null if the row has no such column
     */
    public Value getValue(String name)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null && values[i].getName() != null && values[i].getName().equalsIgnoreCase(name))
            {
                return values[i];
            }
        }
        return null;
    }
}
