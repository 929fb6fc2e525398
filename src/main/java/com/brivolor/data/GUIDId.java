package com.brivolor.data;

/**
 * GUIDId is an id made of a GUID, the form the storage service gives its files and folders.
 */
public class GUIDId extends StringId
{
    static final long serialVersionUID = 1L;

    /**
     * @param value the GUID
     */
    public GUIDId(String value)
    {
        super(value);
    }
}
