package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.imaging.ImageConvertTest;
import com.brivolor.io.memory.ClipboardUtility;
import com.brivolor.testutil.Jvm;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clipboard-monitor job under Xvfb: ClipboardMonitorEngine's main, in a JVM of its own on the
 * same display, prints what this JVM puts on the clipboard (text, an image, a file list) through
 * the printer driver its settings name, and empties the clipboard after each capture.
 */
public class ClipboardMonitorEngineTest
{
    static final String NAME = "Clipboard Monitor Engine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Clipboard content of one flavor, as a user's copy would give it. */
    private static Transferable content(final DataFlavor flavor, final Object data)
    {
        return new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { flavor };
            }

            public boolean isDataFlavorSupported(DataFlavor f)
            {
                return flavor.equals(f);
            }

            public Object getTransferData(DataFlavor f)
            {
                return data;
            }
        };
    }

    /** Writes the settings and starts the engine in a JVM of its own, the clipboard emptied first. */
    private static Process start(File dir, boolean clear) throws Exception
    {
        XMLEngine.writeEngineInitializer("Printer Driver Engine", PrinterDriverEngineTest.settings(dir, "Printer Driver Engine", "Image Directory Import Engine", new File(dir, "out"), false), dir.getPath());
        ClipboardMonitorEngineInitializer ci = new ClipboardMonitorEngineInitializer(NAME);
        ci.setShowSystemTrayIcon(false);
        ci.setClearClipboardAfterCapture(clear);
        XMLEngine.writeEngineInitializer(NAME, ci, dir.getPath());
        ClipboardUtility.clearClipboard();
        return Jvm.start(dir, new String[0], new File(dir, "run.log"), ClipboardMonitorEngine.class.getName(), NAME);
    }

    @Test
    public void textThenAnImageThenFilesCopiedAreEachPrintedAndTheClipboardEmptied() throws Exception
    {
        File dir = tmp.newFolder("work");
        File out = new File(dir, "out");
        Process p = start(dir, true);
        try
        {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(new StringSelection("Copied text"), null);
            assertTrue(FileSystemMonitorEngineTest.appears(new File(out, "printed_1.txt")));
            assertEquals("Copied text", new String(Files.readAllBytes(new File(out, "printed_1.txt").toPath())));
            assertEquals(0, cb.getAvailableDataFlavors().length);

            cb.setContents(content(DataFlavor.imageFlavor, new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)), null);
            assertTrue(FileSystemMonitorEngineTest.appears(new File(out, "printed_2.png")));

            File page = ImageConvertTest.png(dir, "page.png");
            cb.setContents(content(DataFlavor.javaFileListFlavor, Arrays.asList(page)), null);
            assertTrue(FileSystemMonitorEngineTest.appears(new File(out, "page.png")));
            assertEquals(0, cb.getAvailableDataFlavors().length);

            // A copied folder holding a single file prints that file.
            File folder = new File(dir, "folder");
            folder.mkdirs();
            ImageConvertTest.png(folder, "single.png");
            cb.setContents(content(DataFlavor.javaFileListFlavor, Arrays.asList(folder)), null);
            assertTrue(FileSystemMonitorEngineTest.appears(new File(out, "single.png")));
        }
        finally
        {
            p.destroy();
        }
    }

    @Test
    public void withoutClearingAnImageIsPrintedOnceAndTheSameTextOnce() throws Exception
    {
        File dir = tmp.newFolder("work");
        File out = new File(dir, "out");
        Process p = start(dir, false);
        try
        {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(content(DataFlavor.imageFlavor, new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)), null);
            assertTrue(FileSystemMonitorEngineTest.appears(new File(out, "printed_1.png")));
            // The engine put the image back marked as handled: it stays on the clipboard.
            assertTrue(cb.isDataFlavorAvailable(DataFlavor.imageFlavor));
            cb.setContents(new StringSelection("Copied twice"), null);
            assertTrue(FileSystemMonitorEngineTest.appears(new File(out, "printed_2.txt")));
            cb.setContents(new StringSelection("Copied twice"), null);
            Thread.sleep(2000);
            assertEquals(Arrays.asList("printed_1.png", "printed_2.txt"), Arrays.asList(out.list()).stream().sorted().toList());
        }
        finally
        {
            p.destroy();
        }
    }
}
