package com.brivolor.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of objects to bytes and back, and deep copies made that way.
 */
public class SerialUtility
{
    /**
     * Serializes an object.
     *
     * @param object the object
     * @return its serialized bytes
     * @throws IOException if the object cannot be serialized
     */
    public static byte[] serialize(Serializable object) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        oos.close();
        return bos.toByteArray();
    }

    /**
     * Rebuilds an object from its serialized bytes.
     *
     * @param bytes the serialized bytes
     * @return the object
     * @throws IOException if the bytes cannot be read
     * @throws ClassNotFoundException if the object's class is unknown
     */
    public static Serializable deserialize(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try
        {
            return (Serializable) ois.readObject();
        }
        finally
        {
            ois.close();
        }
    }

    /**
     * Rebuilds an object from its serialized bytes, admitting only the classes a filter pattern
     * allows (see {@link ObjectInputFilter.Config#createFilter(String)}).
     *
     * @param bytes the serialized bytes
     * @param filterPattern the pattern of the classes allowed, e.g. "java.lang.String;!*"
     * @return the object
     * @throws IOException if the bytes cannot be read or hold a class the pattern refuses
     * @throws ClassNotFoundException if the object's class is unknown
     */
    public static Serializable deserialize(byte[] bytes, String filterPattern) throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(filterPattern));
        try
        {
            return (Serializable) ois.readObject();
        }
        finally
        {
            ois.close();
        }
    }

    /**
     * Makes a deep copy of an object by serializing it and reading it back.
     *
     * @param object the object to copy
     * @return the copy
     * @throws IOException if the object cannot be copied
     */
    public static Serializable copy(Serializable object) throws IOException
    {
        try
        {
            return deserialize(serialize(object));
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}
