package com.brivolor.io;

import java.util.UUID;

/**
 * Makes globally unique identifiers.
 */
public class GUIDUtility
{
    /**
     * Returns a new random globally unique identifier as text.
     *
     * @return the identifier
     */
    public static String generateGUIDString()
    {
        return UUID.randomUUID().toString();
    }
}
