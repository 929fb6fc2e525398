package com.brivolor.nativeos.windows;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.spi.ImageWriterSpi;

/**
 * Stand-in for the Windows Image Acquisition (WIA) scanner/camera interface, a Windows device
 * reached through a native library that is not part of this project. It holds only the members
 * the project calls. Instead of scanning, captureFiles hands back the image files found in the
 * folder that the system property "wia.source" names, written into the capture folder in the
 * format asked as if they had just been scanned; with no such folder nothing is captured, as when
 * a scan is cancelled.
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
     * "Scans" into a folder: writes each image file of the source folder there in the format asked,
     * in name order.
     *
     * @param directory the folder to put the captured pages in (made if missing)
     * @param mimeType the format asked for (e.g. image/png)
     * @throws DataResourceException if a page cannot be written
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
            ImageWriterSpi format = ImageIO.getImageWritersByMIMEType(mimeType).next().getOriginatingProvider();
            for (int i = 0; i < pages.length; i++)
            {
                BufferedImage page = pages[i].isFile() ? ImageIO.read(pages[i]) : null;
                if (page != null)
                {
                    String name = pages[i].getName().replaceFirst("\\.[^.]*$", "") + "." + format.getFileSuffixes()[0];
                    ImageIO.write(page, format.getFormatNames()[0], new File(directory, name));
                }
            }
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The pages could not be captured: " + ioe.getMessage(), ioe);
        }
    }
}
