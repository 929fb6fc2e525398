package com.apple.eio;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the Mac OS X file manager class of Apple's Java (not available off a Mac). It holds
 * only the member the project calls; findFolder knows the Applications folder, which it gives in
 * the user's domain (the folder "Applications" in the user.home folder).
 */
public class FileManager
{
    /** The folder type of the Applications folder ('apps'). */
    private static final int APPLICATION_FOLDER = ('a' << 24) | ('p' << 16) | ('p' << 8) | 's';

    /**
     * Finds a folder of the given type.
     *
     * @param folderType the four-character folder type, for example 'apps'
     * @return the path of the folder
     * @throws FileNotFoundException if the folder type is not known
     */
    public static String findFolder(int folderType) throws FileNotFoundException
    {
        if (folderType != APPLICATION_FOLDER)
        {
            throw new FileNotFoundException("No folder of type " + folderType + ".");
        }
        return System.getProperty("user.home") + File.separator + "Applications";
    }//end method
}//end class
