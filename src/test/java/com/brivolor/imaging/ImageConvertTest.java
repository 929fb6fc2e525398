/*
 * Checks JAIEncoderUtility as a program run in a separate JVM with input file, output MIME type
 * and output file. It also covers its static encodeToFile and encodeAnimatedGif, then PDFUtility's
 * byte-array operations. Outputs are read back with ImageIO or PDFBox and compared by size, page
 * count, a pixel or extracted text. The png helper gives the same 120x80 input throughout, and
 * PdfToolsTest builds the PDF inputs.
 */
package com.brivolor.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Jvm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image-convert job (JAIEncoderUtility's main, with the output format given as a MIME type)
 * and the pdf-utility job (PDFUtility's text, page count, remove and merge).
 */
public class ImageConvertTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a 120x80 PNG. */
    public static File png(File dir, String name) throws Exception
    {
        // The fixed 120x80 size is what every conversion is checked against; the red oval keeps
        // the image from being one flat colour.
        BufferedImage bi = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 80);
        g.setColor(Color.RED);
        g.fillOval(10, 10, 60, 50);
        g.dispose();
        File f = new File(dir, name);
        ImageIO.write(bi, "png", f);
        return f;
    }

    private static int pdfPages(File f) throws Exception
    {
        // The document is closed in finally, so its resources are released even if counting fails.
        PDDocument d = PDDocument.load(f);
        try
        {
            return d.getNumberOfPages();
        }
        finally
        {
            d.close();
        }
    }

    @Test
    public void imageConvertWritesEachFormat() throws Exception
    {
        File dir = tmp.newFolder();
        png(dir, "in.png");
        PdfToolsTest.pdf(dir, "in.pdf", "first page", "second page");
        // Each row holds the program's three arguments: input file, output MIME type, output file
        // name.
        String[][] jobs = { { "in.png", "image/tiff", "o.tif" }, { "in.png", "image/jpeg", "o.jpg" }, { "in.png", "image/gif", "o.gif" },
                { "in.png", "image/jp2", "o.jp2" }, { "in.png", "image/bmp", "o.bmp" } };
        for (String[] job : jobs)
        {
            Jvm r = Jvm.run(dir, "com.brivolor.imaging.JAIEncoderUtility", job);
            // "Time to convert" in the output marks a finished conversion.
            assertTrue(r.toString(), r.exit == 0 && r.out.contains("Time to convert"));
            BufferedImage back = ImageIO.read(new File(dir, job[2]));
            assertEquals(job[2], 120, back.getWidth());
            assertEquals(job[2], 80, back.getHeight());
        }
        Jvm r = Jvm.run(dir, "com.brivolor.imaging.JAIEncoderUtility", "in.png", "application/pdf", "o.pdf");
        assertTrue(r.toString(), r.out.contains("Time to convert"));
        // An image written as PDF becomes a single page.
        assertEquals(1, pdfPages(new File(dir, "o.pdf")));
        // A PDF is rendered from its first page.
        r = Jvm.run(dir, "com.brivolor.imaging.JAIEncoderUtility", "in.pdf", "image/png", "page.png");
        assertTrue(r.toString(), r.out.contains("Time to convert"));
        BufferedImage page = ImageIO.read(new File(dir, "page.png"));
        // The rendered image is taller than wide, unlike the 120x80 input, so it came from the PDF
        // page.
        assertTrue(page.getHeight() > page.getWidth());
        // A rendered page (packed int pixels) keeps its white in JPEG 2000.
        r = Jvm.run(dir, "com.brivolor.imaging.JAIEncoderUtility", "in.pdf", "image/jp2", "page.jp2");
        // getRGB returns ARGB, so 0xFFFFFFFF is opaque white at the top-left corner.
        assertEquals(r.toString(), 0xFFFFFFFF, ImageIO.read(new File(dir, "page.jp2")).getRGB(0, 0));

        // With only two arguments the program prints its usage text instead of converting.
        r = Jvm.run(dir, "com.brivolor.imaging.JAIEncoderUtility", "in.png", "image/png");
        assertTrue(r.out, r.out.startsWith("Usage:"));
    }

    @Test
    public void encodeToFileWritesAPdfPageOfTheImagesSize() throws Exception
    {
        File dir = tmp.newFolder();
        File out = new File(dir, "o.pdf");
        JAIEncoderUtility.encodeToFile(ImageIO.read(png(dir, "in.png")), ImageFormat.PDF, out.getPath());
        PDDocument d = PDDocument.load(out);
        try
        {
            assertEquals(1, d.getNumberOfPages());
            PDPage page = (PDPage) d.getDocumentCatalog().getAllPages().get(0);
            // The page's media box matches the image's pixel size to within half a unit.
            assertEquals(120, page.findMediaBox().getWidth(), 0.5);
            assertEquals(80, page.findMediaBox().getHeight(), 0.5);
        }
        finally
        {
            d.close();
        }
    }

    @Test
    public void animatedGifBytesHoldEveryFrameAndTheTrailer() throws Exception
    {
        File dir = tmp.newFolder();
        byte[] gif = JAIEncoderUtility.encodeAnimatedGif(new File[] { png(dir, "a.png"), png(dir, "b.png") });
        // The last byte must be the GIF trailer, showing the stream was closed off.
        assertEquals(0x3B, gif[gif.length - 1]);
        File f = new File(dir, "o.gif");
        Files.write(f.toPath(), gif);
        // Two frames are expected, one for each input PNG.
        assertEquals(2, PdfToolsTest.pages(f));
    }

    @Test
    public void pdfUtilityCountsExtractsRemovesAndMerges() throws Exception
    {
        File dir = tmp.newFolder();
        byte[] text = PDFUtility.textToPDF("alpha\nbeta");
        assertEquals(1, PDFUtility.getNumberOfPages(text));
        assertTrue(new String(PDFUtility.extractText(text)).contains("beta"));

        File three = PdfToolsTest.pdf(dir, "three.pdf", "page one", "page two", "page three");
        // The indexes are zero-based, so removing 0 and 2 from three pages leaves only "page two".
        byte[] left = PDFUtility.removePDFPages(three.getPath(), null, new int[] { 0, 2 });
        assertEquals(1, PDFUtility.getNumberOfPages(left));
        assertEquals("page two", new String(PDFUtility.extractText(left)).trim());

        // Two pages from the first stream and one from the text PDF give three pages. The
        // assertion below expects page one before page three even though the indexes are listed as
        // 2, 0, and both before the text PDF's "alpha".
        byte[] merged = PDFUtility.mergePDFPages(new FileInputStream(three), null, new int[] { 2, 0 },
                new ByteArrayInputStream(text), null, new int[] { 0 });
        assertEquals(3, PDFUtility.getNumberOfPages(merged));
        String all = new String(PDFUtility.extractText(merged));
        assertTrue(all, all.indexOf("page one") < all.indexOf("page three") && all.indexOf("page three") < all.indexOf("alpha"));
        Files.write(new File(dir, "merged.pdf").toPath(), merged);
        // Writing the bytes out and loading them with PDFBox shows the merge result is a readable
        // PDF on its own.
        assertEquals(3, pdfPages(new File(dir, "merged.pdf")));
    }
}
