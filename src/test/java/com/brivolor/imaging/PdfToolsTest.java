/*
 * Exercises the PDF conversion tools with PDFs made on the fly by PDFBox. pdf() writes one text
 * page per string, and pages() counts the images in a file through ImageIO. The command-line tests
 * run each main with a temporary folder as the working directory and check exit codes, output
 * files and the error log. One test calls PDF2TIFF.PDFToImage directly on bytes.
 */
package com.brivolor.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pdf2tiff job (PDF2TIFF's main writes a multi-page TIFF, one page per PDF page) and the
 * pdf2text job (PDF2Text's main prints the PDF's text).
 */
public class PdfToolsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a PDF with one page per text. */
    public static File pdf(File dir, String name, String... pages) throws Exception
    {
        PDDocument doc = new PDDocument();
        for (String text : pages)
        {
            PDPage page = new PDPage();
            doc.addPage(page);
            // Each page gets its own content stream, closed before the next page is added so its
            // operators end up on that page.
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 14);
            // Places the text one inch (72 points) from the left and near the top of a default
            // page.
            cs.moveTextPositionByAmount(72, 700);
            cs.drawString(text);
            cs.endText();
            cs.close();
        }
        File f = new File(dir, name);
        // Saving must come before close(), which releases the document's resources.
        doc.save(f.getPath());
        doc.close();
        return f;
    }

    /** @return the number of images (pages) in an image file */
    public static int pages(File f) throws Exception
    {
        // ImageIO picks a reader from the file's content. next() throws NoSuchElementException if
        // no installed reader recognizes the format, which fails the test.
        ImageInputStream iis = ImageIO.createImageInputStream(f);
        try
        {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            ImageReader r = readers.next();
            r.setInput(iis);
            // Passing true lets the reader scan the whole file, so every page of a multi-page TIFF
            // is counted instead of -1 possibly being returned.
            return r.getNumImages(true);
        }
        finally
        {
            // Closed in finally, so the stream is released even when no reader is found.
            iis.close();
        }
    }

    @Test
    public void pdf2tiffWritesOnePagePerPdfPage() throws Exception
    {
        File dir = tmp.newFolder();
        pdf(dir, "in.pdf", "first page", "second page", "third page");
        // in.pdf and out.tif are relative names resolved against dir, which is why the result is
        // read from there. Three PDF pages must give three TIFF images.
        Jvm r = Jvm.run(dir, "com.brivolor.imaging.PDF2TIFF", "in.pdf", "out.tif");
        assertEquals(r.toString(), 0, r.exit);
        assertEquals(3, pages(new File(dir, "out.tif")));
    }

    @Test
    public void pdfToImageGivesAMultiPageTiff() throws Exception
    {
        File dir = tmp.newFolder();
        File in = pdf(dir, "in.pdf", "first page", "second page");
        File out = new File(dir, "out.tif");
        // The in-process API takes the PDF's bytes and returns the TIFF's bytes; they are written
        // out only so pages() can count them.
        Files.write(out.toPath(), PDF2TIFF.PDFToImage(Files.readAllBytes(in.toPath())));
        assertEquals(2, pages(out));
    }

    @Test
    public void pdf2tiffLogsAMissingPdfAndExitsUnlessTold() throws Exception
    {
        File dir = tmp.newFolder();
        Jvm r = Jvm.run(dir, "com.brivolor.imaging.PDF2TIFF", "missing.pdf", "out.tif");
        // Without a third argument, a missing input ends the JVM with exit code 1 after writing a
        // log under logs in the working directory.
        assertEquals(r.toString(), 1, r.exit);
        File log = new File(dir, "logs" + File.separator + "pdf2tiff_error.log");
        assertTrue(log.exists());
        // Deleted so that the next run's assertion proves that run wrote a fresh log.
        assertTrue(log.delete());
        // A third argument "false" (as JAIDecoderUtility passes in-process) keeps the JVM alive.
        r = Jvm.run(dir, "com.brivolor.imaging.PDF2TIFF", "missing.pdf", "out.tif", "false");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(log.exists());
    }

    @Test
    public void pdf2textPrintsTheText() throws Exception
    {
        File dir = tmp.newFolder();
        pdf(dir, "in.pdf", "Hello imaging", "Second page");
        Jvm r = Jvm.run(dir, "com.brivolor.imaging.PDF2Text", "in.pdf");
        assertEquals(r.toString(), 0, r.exit);
        // Both page strings must appear, so the text of every page is printed, not just the first.
        assertTrue(r.out, r.out.contains("Hello imaging") && r.out.contains("Second page"));
    }
}
