package com.apple.eio;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Stand-in for the Mac OS X file manager class of Apple's Java (not available off a Mac). It holds
 * only the member the project calls; openURL hands the URL to the desktop's default handler
 * through java.awt.Desktop where the platform offers it.
 */
public class FileManager
{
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
    }//end method
}//end class
