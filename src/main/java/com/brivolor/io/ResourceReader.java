package com.brivolor.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a resource packed with the program (found on the class path by its absolute name, such as
 * "/images/printer.png").
 */
public class ResourceReader
{
    private final String name;

    /**
     * Constructs a reader for a resource.
     *
     * @param name the absolute resource name
     */
    public ResourceReader(String name)
    {
        this.name = name;
    }

    /**
     * @return the address of the resource, or null if it is not packed with the program
     */
    public URL getURL()
    {
        return ResourceReader.class.getResource(name);
    }

    /**
     * Reads the whole resource.
     *
     * @return the bytes of the resource
     * @throws FileNotFoundException if the resource is not packed with the program or cannot be read
     */
    public byte[] getBytes() throws FileNotFoundException
    {
        InputStream is = ResourceReader.class.getResourceAsStream(name);
        if (is == null)
        {
            throw new FileNotFoundException("The resource '" + name + "' could not be found.");
        }
        try
        {
            try
            {
                return ArrayUtility.inputStreamToByteArray(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            throw new FileNotFoundException("The resource '" + name + "' could not be read: " + e.getMessage());
        }
    }

    /**
     * Reads the whole resource, as getBytes does.
     *
     * @return the bytes of the resource
     * @throws FileNotFoundException if the resource cannot be read
     */
    public byte[] getInputStream() throws FileNotFoundException
    {
        return getBytes();
    }

    /**
     * @return the line separator of this system
     */
    public static String getLineSeparator()
    {
        return System.getProperty("line.separator");
    }
}
