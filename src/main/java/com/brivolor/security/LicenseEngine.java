package com.brivolor.security;

import java.util.HashSet;
import java.util.Set;

/**
 * LicenseEngine knows which product runs (mp, productVersion) and which engines its start covers.
 * A main covers the engine it builds with addAutoLicense(name) and ends the cover with
 * removeAutoLicense(name); an engine is covered only between the two. No licence key exists and
 * none can be installed, so every product runs as the unlicensed demo.
 */
public class LicenseEngine
{
    /** The code of the product that runs (for example "pde" for the printer driver). */
    public static String mp = null;

    /** The version of the product that runs. */
    public static String productVersion = null;

    private static final Set<String> autoLicenses = new HashSet<String>();

    /**
     * Covers the engine of the given name while its main builds it.
     *
     * @param name the engine name
     */
    public static void addAutoLicense(String name)
    {
        synchronized (autoLicenses)
        {
            autoLicenses.add(name);
        }
    }

    /**
     * Ends the cover of the engine of the given name.
     *
     * @param name the engine name
     */
    public static void removeAutoLicense(String name)
    {
        synchronized (autoLicenses)
        {
            autoLicenses.remove(name);
        }
    }

    /**
     * @param name the engine name
     * @return true while a main covers the engine of that name
     */
    public static boolean isAutoLicensed(String name)
    {
        synchronized (autoLicenses)
        {
            return autoLicenses.contains(name);
        }
    }

    /**
     * @return true: no licence is installed, so the product runs as the demo
     */
    public static boolean isDemoLicensedStatic()
    {
        return true;
    }
}
