package com.apple.eio;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

/**
 * Stand-in for the Mac OS X file manager class of Apple's Java (not available off a Mac). It holds
 * only the members the project calls: findFolder knows the Applications folder, which it gives in
 * the user's domain (the folder "Applications" in the user.home folder); openURL hands a URL to
 * the desktop's default handler through java.awt.Desktop where the platform offers it.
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
    }

    /**
     * Opens a URL (for example "file:///path/page_1.png") with the desktop's default handler.
     *
     * @param url the URL to open
     * @throws IOException if it cannot be opened
     */
    public static void openURL(String url) throws IOException
    {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            throw new IOException("No default handler is available to open '" + url + "'.");
        }
        Desktop.getDesktop().browse(URI.create(url.replace(" ", "%20")));
    }
}
