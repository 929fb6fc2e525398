package com.brivolor.io;

import java.security.SecureRandom;

/**
 * A source of random numbers from a secure generator (used to overwrite files when they are
 * shredded).
 */
public class SafeRandom
{
    private final SecureRandom random = new SecureRandom();

    /**
     * Returns a random number between two bounds, both included.
     *
     * @param min the smallest number
     * @param max the largest number
     * @return the number
     */
    public int getInt(int min, int max)
    {
        return min + random.nextInt(max - min + 1);
    }
}
