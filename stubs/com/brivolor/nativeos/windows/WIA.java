package com.brivolor.nativeos.windows;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Windows Image Acquisition (WIA) scanner/camera interface, a Windows device
 * reached through a native library that is not part of this project. It holds only the members
 * the project calls. Instead of scanning, captureFiles hands back the image files found in the
 * folder that the system property "wia.source" names, copied into the capture folder as if they
 * had just been scanned; with no such folder nothing is captured, as when a scan is cancelled.
 */
public class WIA
{
    /** The system property naming the folder whose images stand for the scanned pages. */
    public static final String SOURCE_PROPERTY = "wia.source";

    /**
     * @return the folder WIA captures into (the system temp folder)
     */
    public static String getTempDirectory()
    {
        return FileUtility.getTempDirectory();
    }

    /**
     * "Scans" into a folder: copies each image file of the source folder there, in name order.
     *
     * @param directory the folder to put the captured pages in (made if missing)
     * @param mimeType the format asked for (the pages are handed back as they are)
     * @throws DataResourceException if a page cannot be copied
     */
    public static void captureFiles(String directory, String mimeType) throws DataResourceException
    {
        String source = System.getProperty(SOURCE_PROPERTY);
        File[] pages = (source == null) ? null : new File(source).listFiles();
        if (pages == null)
        {
            Engine.log("No scanner: the folder named by -D" + SOURCE_PROPERTY + " ('" + source + "') holds no pages.");
            return;
        }
        Arrays.sort(pages);
        try
        {
            new File(directory).mkdirs();
            for (int i = 0; i < pages.length; i++)
            {
                if (pages[i].isFile() && ImageIO.read(pages[i]) != null)
                {
                    Files.copy(pages[i].toPath(), new File(directory, pages[i].getName()).toPath());
                }
            }
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The pages could not be captured: " + ioe.getMessage(), ioe);
        }
    }
}
