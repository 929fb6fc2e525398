/*
 * Each test builds a fresh input folder holding a PNG that is 120 pixels wide and a two-page PDF.
 * It saves settings XML into that folder and runs ImageDirectoryImportEngine's main, then reads
 * what landed in dir/out. Output numbering carries on across runs that share one out folder, which
 * is why later checks expect names such as page_4 and page_5. The last test runs main in this JVM
 * with a dialog-driving helper. That test points XMLEngine at the folder and resets it in finally
 * so other tests use the default.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.imaging.ImageConvertTest;
import com.brivolor.imaging.PdfToolsTest;
import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;

import java.io.File;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image-directory-import job (ImageDirectoryImportEngine's main converts the files into
 * outputDirectory as prefix_N.ext in the encode format) and its settings screen.
 */
public class ImageDirectoryImportEngineTest
{
    /**
     * Serves both as the name the settings are saved under and as the first argument to main.
     */
    private static final String NAME = "Image Directory Import Engine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds settings that write page_N files into dir/out. The format and the extension are set
     * separately, so each caller passes a matching pair, such as "PNG" and "png". The panel class
     * is set so the settings screen can be shown when showGUI is on.
     */
    private ImageDirectoryImportEngineInitializer settings(File dir, String format, String extension) throws Exception
    {
        ImageDirectoryImportEngineInitializer ei = new ImageDirectoryImportEngineInitializer(NAME);
        ei.setOutputDirectory(new File(dir, "out").getPath());
        ei.setEncodeFormat(format);
        ei.setAutoRenameFileNamePrefix("page");
        ei.setAutoRenameFileNameExtension(extension);
        ei.setGUIClassName(ImageDirectoryImportEnginePanel.class.getName());
        return ei;
    }

    /**
     * Yields a new folder with a.png and the two-page b.pdf; the tests hand these to main by bare
     * name.
     */
    private File inputs() throws Exception
    {
        File dir = tmp.newFolder();
        ImageConvertTest.png(dir, "a.png");
        PdfToolsTest.pdf(dir, "b.pdf", "first page", "second page");
        return dir;
    }

    @Test
    public void importConvertsSplitsKeepsAndZips() throws Exception
    {
        File dir = inputs();
        File out = new File(dir, "out");
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "PNG", "png"), dir.getPath());
        Jvm r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "a.png", "b.pdf");
        assertEquals(r.toString(), 0, r.exit);
        // The image is one file, each PDF page another.
        assertEquals(120, ImageIO.read(new File(out, "page_1.png")).getWidth());
        assertTrue(new File(out, "page_2.png").exists() && new File(out, "page_3.png").exists());
        // The source file stays where it was after converting.
        assertTrue(new File(dir, "a.png").exists());

        // PDF output keeps every page in one document, numbered after the files already there.
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "PDF", "pdf"), dir.getPath());
        r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "a.png", "b.pdf");
        // The three earlier outputs push this run's number to 4; one document holds a.png's page
        // and both PDF pages, 1 + 2 = 3.
        PDDocument d = PDDocument.load(new File(out, "page_4.pdf"));
        assertEquals(r.toString(), 3, d.getNumberOfPages());
        d.close();

        ImageDirectoryImportEngineInitializer ei = settings(dir, "Multi-Page TIFF", "tif");
        ei.setPackageInZipFile(true);
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        // b.pdf alone becomes one multi-page TIFF numbered 5. The zip takes its own name
        // page_1.zip, holds just that TIFF, and the loose TIFF is not left in out.
        r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "b.pdf");
        ZipFile zip = new ZipFile(new File(out, "page_1.zip"));
        assertEquals(r.toString(), 1, zip.size());
        assertEquals("page_5.tif", zip.entries().nextElement().getName());
        zip.close();
        assertFalse(new File(out, "page_5.tif").exists());
    }

    @Test
    public void pdfPagesBecomeGifAndWhiteJpeg2000Files() throws Exception
    {
        File dir = inputs();
        File out = new File(dir, "out");
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "GIF", "gif"), dir.getPath());
        Jvm r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "b.pdf");
        // The two PDF pages give page_1.gif and page_2.gif.
        assertTrue(r.toString(), new File(out, "page_1.gif").exists() && ImageIO.read(new File(out, "page_2.gif")).getHeight() > 0);
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "JPEG2000", "jp2"), dir.getPath());
        r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "b.pdf");
        // The JPEG2000 run continues the count to page_3 and page_4; 0xFFFFFFFF is opaque white in
        // ARGB, checked at the top-left pixel.
        assertEquals(r.toString(), 0xFFFFFFFF, ImageIO.read(new File(out, "page_4.jp2")).getRGB(0, 0));
    }

    @Test
    public void theConsoleProgramGetsTheOutputFiles() throws Exception
    {
        File dir = inputs();
        ImageDirectoryImportEngineInitializer ei = settings(dir, "JPEG2000", "jp2");
        // gzip swaps each output file for a .gz copy, so the test looks for the .gz names.
        ei.setConsoleProgramToExecute("gzip");
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        Jvm r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "b.pdf");
        assertEquals(r.toString(), 0, r.exit);
        File gz = new File(dir, "out" + File.separator + "page_2.jp2.gz");
        // The .gz files may appear only after the child JVM has returned, so this polls up to 50
        // times at 100 ms, 5 seconds in all.
        for (int i = 0; i < 50 && !gz.exists(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(r.toString(), gz.exists() && new File(dir, "out" + File.separator + "page_1.jp2.gz").exists());
    }

    @Test
    public void anUnreadableImageEndsInTheEnginesError() throws Exception
    {
        File dir = inputs();
        // bad.png holds plain text, so no image can be read from it.
        java.nio.file.Files.write(new File(dir, "bad.png").toPath(), "no image".getBytes());
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "TIFF", "tif"), dir.getPath());
        Jvm r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "bad.png", "a.png");
        // The message may go to either stream, so both are searched.
        assertTrue(r.toString(), (r.out + r.err).contains("Unrecognizable image format."));
        // a.png, listed after the bad file, does not come out as page_2.
        assertFalse(new File(dir, "out" + File.separator + "page_2.tif").exists());
    }

    @Test
    public void aFileNoReaderTakesIsLeftOutAndTheNextStillConverts() throws Exception
    {
        File dir = inputs();
        // A GIF header no image reader accepts: the file decodes to no image.
        java.nio.file.Files.write(new File(dir, "odd.gif").toPath(), "GIF00a not really an image".getBytes());
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "TIFF", "tif"), dir.getPath());
        Jvm r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "odd.gif", "a.png");
        assertEquals(r.toString(), 0, r.exit);
        // The odd file used up number 1 and left nothing behind; the image became number 2.
        File page = new File(dir, "out" + File.separator + "page_2.tif");
        assertTrue(r.toString(), page.exists());
        assertEquals(120, ImageIO.read(page).getWidth());
        // Only page_2.tif is in out, so the odd file left no output.
        assertEquals(1, new File(dir, "out").list().length);
    }

    /** Under Xvfb: the settings screen opens once before the import; OK imports with what was chosen, CANCEL stops. */
    @Test
    public void theScreenOpensFirstAndOkImportsWhatWasChosen() throws Exception
    {
        File dir = inputs();
        ImageDirectoryImportEngineInitializer ei = settings(dir, "PNG", "png");
        // With showGUI on, main shows the settings panel before it imports.
        ei.setShowGUI(true);
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        // main runs in this JVM here, so it reads its settings from the directory set here.
        XMLEngine.setXMLDirectory(dir.getPath());
        // The helper presses the named button on each dialog it sees; type replaces the "PNG"
        // entry with "TIFF".
        try (Dialogs d = new Dialogs("OK"))
        {
            // Choosing TIFF sets the extension: the page comes out as a ".tif".
            d.type("PNG", "TIFF");
            ImageDirectoryImportEngine.main(new String[] { NAME, new File(dir, "a.png").getPath() });
            assertEquals(120, ImageIO.read(new File(dir, "out" + File.separator + "page_1.tif")).getWidth());

            // After CANCEL no file is added, and the helper has seen exactly one dialog per main
            // call, 2 in all.
            d.setButton("CANCEL");
            ImageDirectoryImportEngine.main(new String[] { NAME, new File(dir, "a.png").getPath() });
            assertEquals(1, new File(dir, "out").list().length);
            assertEquals(d.seen().toString(), 2, d.seen().size());

            // Auto-rename has no widget: Cancel leaves the caller's flag off, and OK on the
            // engine's settings screen keeps it off.
            ei.setAutoRenameFiles(false);
            // The helper still presses CANCEL here, so the flag set just above must come back
            // unchanged.
            ImageDirectoryImportEnginePanel.showDialog(null, ei);
            assertFalse(ei.getAutoRenameFiles());
            XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
            d.setButton("OK");
            // A new engine reads the settings saved just above; after OK on its dialog, the flag
            // is still off.
            ImageDirectoryImportEngine e = new ImageDirectoryImportEngine(NAME);
            e.showPropertiesDialog();
            assertFalse(e.getAutoRenameFiles());
        }
        finally
        {
            XMLEngine.setXMLDirectory(null);
        }
    }
}
