package com.brivolor.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Static helpers that grow, shrink, copy, join and sort arrays of any component type (the
 * returned array has the component type of the one given), and that copy streams.
 */
public class ArrayUtility
{
    /**
     * Returns a copy of an array that is one element longer; the new last element is empty.
     *
     * @param array the array to grow
     * @return the longer copy
     */
    public static Object incrementArraySize(Object array)
    {
        return changeArraySizeTo(array, Array.getLength(array) + 1);
    }

    /**
     * Returns a copy of an array cut or grown to the given length.
     *
     * @param array the array to copy
     * @param size the length of the copy
     * @return the copy
     */
    public static Object changeArraySizeTo(Object array, int size)
    {
        Object result = Array.newInstance(array.getClass().getComponentType(), size);
        System.arraycopy(array, 0, result, 0, Math.min(size, Array.getLength(array)));
        return result;
    }

    /**
     * Returns a copy of an array without the element at the given index.
     *
     * @param array the array
     * @param index the index of the element to leave out
     * @return the shorter copy
     */
    public static Object removeFromArray(Object array, int index)
    {
        int length = Array.getLength(array);
        Object result = Array.newInstance(array.getClass().getComponentType(), length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, length - index - 1);
        return result;
    }

    /**
     * Returns a new array that holds the elements of the first array followed by those of the
     * second.
     *
     * @param first the first array
     * @param second the array appended to it
     * @return the joined array
     */
    public static Object appendToArray(Object first, Object second)
    {
        return insertIntoArray(first, second, Array.getLength(first));
    }

    /**
     * Returns a new array that holds the elements of an array with those of another inserted at
     * the given index.
     *
     * @param array the array
     * @param inserted the elements to insert
     * @param index where they are inserted
     * @return the new array
     */
    public static Object insertIntoArray(Object array, Object inserted, int index)
    {
        int length = Array.getLength(array);
        int count = Array.getLength(inserted);
        Object result = Array.newInstance(array.getClass().getComponentType(), length + count);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(inserted, 0, result, index, count);
        System.arraycopy(array, index, result, index + count, length - index);
        return result;
    }

    /**
     * Returns a copy of a whole array.
     *
     * @param array the array to copy
     * @return the copy
     */
    public static Object copyArray(Object array)
    {
        return copyArray(array, 0, Array.getLength(array));
    }

    /**
     * Returns a copy of part of an array.
     *
     * @param array the array to copy from
     * @param offset the index of the first element copied
     * @param length the number of elements copied
     * @return the copy
     */
    public static Object copyArray(Object array, int offset, int length)
    {
        Object result = Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, offset, result, 0, length);
        return result;
    }

    /**
     * Sorts an array of comparable objects in place.
     *
     * @param array the array to sort
     * @return the sorted array
     */
    public static Object[] sortArray(Object[] array)
    {
        Arrays.sort(array);
        return array;
    }

    /**
     * Sorts an array of ints in place.
     *
     * @param array the array to sort
     * @return the sorted array
     */
    public static int[] sortIntArray(int[] array)
    {
        Arrays.sort(array);
        return array;
    }

    /**
     * Reads a stream to its end.
     *
     * @param input the stream to read
     * @return the bytes read
     * @throws IOException if the stream cannot be read
     */
    public static byte[] inputStreamToByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyInputStream(input, bos);
        return bos.toByteArray();
    }

    /**
     * Returns a stream that reads the given bytes.
     *
     * @param bytes the bytes to read
     * @return the stream
     */
    public static InputStream byteArrayToInputStream(byte[] bytes)
    {
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Copies a stream to its end into another stream.
     *
     * @param input the stream to read
     * @param output the stream to write
     * @throws IOException if a stream fails
     */
    public static void copyInputStream(InputStream input, OutputStream output) throws IOException
    {
        copyInputStream(input, output, null, -1);
    }

    /**
     * Copies a stream into another stream, up to a number of bytes.
     *
     * @param input the stream to read
     * @param output the stream to write
     * @param lock an object to synchronize each write on, or null
     * @param maxBytesToRead the most bytes to copy; zero or less copies to the end of the stream
     * @throws IOException if a stream fails
     */
    public static void copyInputStream(InputStream input, OutputStream output, Object lock, int maxBytesToRead)
        throws IOException
    {
        byte[] buffer = new byte[65536];
        long remaining = maxBytesToRead > 0 ? maxBytesToRead : Long.MAX_VALUE;
        int read;
        while (remaining > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1)
        {
            if (lock != null)
            {
                synchronized (lock)
                {
                    output.write(buffer, 0, read);
                }
            }
            else
            {
                output.write(buffer, 0, read);
            }
            remaining -= read;
        }
        output.flush();
    }
}
