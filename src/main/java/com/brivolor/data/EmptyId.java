package com.brivolor.data;

/**
 * EmptyId is the id of an object that is not stored yet: its text is empty.
 */
public class EmptyId extends Id
{
    static final long serialVersionUID = 1L;

    public String toString()
    {
        return "";
    }
}
