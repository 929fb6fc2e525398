package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.imaging.ImageConvertTest;
import com.brivolor.imaging.PdfToolsTest;
import com.brivolor.testutil.Jvm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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
    private static final String NAME = "Image Directory Import Engine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        assertTrue(new File(dir, "a.png").exists());

        // PDF output keeps every page in one document, numbered after the files already there.
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "PDF", "pdf"), dir.getPath());
        r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "a.png", "b.pdf");
        PDDocument d = PDDocument.load(new File(out, "page_4.pdf"));
        assertEquals(r.toString(), 3, d.getNumberOfPages());
        d.close();

        ImageDirectoryImportEngineInitializer ei = settings(dir, "Multi-Page TIFF", "tif");
        ei.setPackageInZipFile(true);
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "b.pdf");
        ZipFile zip = new ZipFile(new File(out, "page_1.zip"));
        assertEquals(r.toString(), 1, zip.size());
        assertEquals("page_5.tif", zip.entries().nextElement().getName());
        zip.close();
        assertFalse(new File(out, "page_5.tif").exists());
    }

    @Test
    public void theConsoleProgramGetsTheOutputFiles() throws Exception
    {
        File dir = inputs();
        ImageDirectoryImportEngineInitializer ei = settings(dir, "JPEG2000", "jp2");
        ei.setConsoleProgramToExecute("gzip");
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        Jvm r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "b.pdf");
        assertEquals(r.toString(), 0, r.exit);
        File gz = new File(dir, "out" + File.separator + "page_2.jp2.gz");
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
        java.nio.file.Files.write(new File(dir, "bad.png").toPath(), "no image".getBytes());
        XMLEngine.writeEngineInitializer(NAME, settings(dir, "TIFF", "tif"), dir.getPath());
        Jvm r = Jvm.run(dir, ImageDirectoryImportEngine.class.getName(), NAME, "bad.png", "a.png");
        assertTrue(r.toString(), (r.out + r.err).contains("Unrecognizable image format."));
        assertFalse(new File(dir, "out" + File.separator + "page_2.tif").exists());
    }

    /** Under Xvfb: the settings screen opens once before the import; OK imports with what was chosen, CANCEL stops. */
    @Test
    public void theScreenOpensFirstAndOkImportsWhatWasChosen() throws Exception
    {
        File dir = inputs();
        ImageDirectoryImportEngineInitializer ei = settings(dir, "PNG", "png");
        ei.setShowGUI(true);
        XMLEngine.writeEngineInitializer(NAME, ei, dir.getPath());
        XMLEngine.setXMLDirectory(dir.getPath());
        try
        {
            Answerer a = new Answerer("TIFF", "OK");
            ImageDirectoryImportEngine.main(new String[] { NAME, new File(dir, "a.png").getPath() });
            a.running = false;
            assertEquals("[tif]", a.seen.toString());
            assertEquals(120, ImageIO.read(new File(dir, "out" + File.separator + "page_1.tif")).getWidth());

            a.join();
            a = new Answerer(null, "CANCEL");
            ImageDirectoryImportEngine.main(new String[] { NAME, new File(dir, "a.png").getPath() });
            a.running = false;
            assertEquals("[png]", a.seen.toString());
            assertFalse(new File(dir, "out" + File.separator + "page_2.png").exists());
        }
        finally
        {
            XMLEngine.setXMLDirectory(null);
        }
    }

    /**
     * Answers the settings dialogs from another thread until stopped: picks the format (when
     * given), records the file extension the screen then shows, and presses the button.
     */
    private static class Answerer extends Thread
    {
        final List<String> seen = new ArrayList<String>();
        volatile boolean running = true;
        private final String format;
        private final String button;

        Answerer(String format, String button)
        {
            this.format = format;
            this.button = button;
            setDaemon(true);
            start();
        }

        public void run()
        {
            while (running)
            {
                try
                {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(this::answer);
                }
                catch (Exception e)
                {
                    // try again
                }
            }
        }

        private void answer()
        {
            for (Window w : Window.getWindows())
            {
                if (running && w instanceof JDialog && w.isShowing())
                {
                    List<Component> all = new ArrayList<Component>();
                    collect(((JDialog) w).getContentPane(), all);
                    // The extension field shows the settings' "png" (or a "tif" chosen before) when the screen opens.
                    JTextField extension = (JTextField) all.stream().filter(c -> c instanceof JTextField && ((JTextField) c).getText().matches("png|tif")).findFirst().get();
                    if (format != null)
                    {
                        ((JComboBox) all.stream().filter(c -> c instanceof JComboBox).findFirst().get()).setSelectedItem(format);
                    }
                    seen.add(extension.getText());
                    all.stream().filter(c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()))
                            .forEach(c -> ((AbstractButton) c).doClick());
                }
            }
        }
    }

    private static void collect(Container c, List<Component> all)
    {
        for (Component child : c.getComponents())
        {
            all.add(child);
            if (child instanceof Container)
            {
                collect((Container) child, all);
            }
        }
    }
}
