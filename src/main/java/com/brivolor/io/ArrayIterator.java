package com.brivolor.io;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the elements of an array.
 */
public class ArrayIterator implements Iterator
{
    private final Object[] array;
    private int index = 0;

    /**
     * Constructs an iterator over an array.
     *
     * @param array the array to iterate
     */
    public ArrayIterator(Object[] array)
    {
        this.array = array;
    }

    /**
     * @return true while elements remain
     */
    public boolean hasNext()
    {
        return array != null && index < array.length;
    }

    /**
     * @return the next element
     */
    public Object next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        return array[index++];
    }
}
