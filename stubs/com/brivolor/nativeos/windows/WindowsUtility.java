package com.brivolor.nativeos.windows;

import com.brivolor.engine.Engine;
import com.brivolor.io.FileUtility;

import java.awt.Desktop;
import java.io.File;

/**
 * Stand-in for the Windows native helper (a DLL that is not part of this project). It holds only
 * the members the project calls; openFile hands the file to the desktop's default viewer through
 * java.awt.Desktop where the platform offers it, and logs why when it cannot; getTempDirectory
 * gives the system temp folder.
 */
public class WindowsUtility
{
    /**
     * Opens a file in the viewer the desktop registers for it.
     *
     * @param fileName the file to open
     * @param mimeType its MIME type (the desktop picks the viewer by the file itself)
     */
    public static void openFile(String fileName, String mimeType)
    {
        try
        {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
            {
                Engine.log("No default viewer is available to open '" + fileName + "' (" + mimeType + ").");
                return;
            }
            Desktop.getDesktop().open(new File(fileName));
        }
        catch (Exception e)
        {
            Engine.log(e);
        }
    }

    /**
     * @return the system temp folder
     */
    public static String getTempDirectory()
    {
        return FileUtility.getTempDirectory();
    }
}
