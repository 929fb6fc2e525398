/*
 * Decodes image bytes into BufferedImages, detects an image format from the leading bytes of a
 * buffer or stream, converts images between formats through ImageIO readers and writers, and turns
 * PDFs into page images, multi-page TIFFs, animated GIFs, and TIFFs into PDFs. Several entry
 * points first call getImageFormat on up to 15 header bytes and then route PDF data to the PDF
 * paths, while other formats go through ImageIO. Three static settings are shared by every caller
 * in the process: the render DPI, the plugin name and the plugin path. The plugin name selects the
 * PDF path: "pdf2tiff" runs an external process, "pdf2tiffdirect" calls PDF2TIFF in this process,
 * and any other non-null name renders pages here with the PDF renderer at the DPI-derived scale.
 */
package com.brivolor.imaging;

import com.brivolor.engine.Engine;
import com.brivolor.exception.ImageException;
import com.brivolor.imaging.codecs.AnimatedGifEncoder;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.storage.ImportEngine;
import com.brivolor.storage.ImportListener;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileCacheImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * This class holds the code related to decoding
 * images.
 */
public abstract class JAIDecoderUtility {

    /**
     * Render resolution for PDF pages, read on every render through getPDFExtractionScale and
     * shared by all callers. Because the field is public, a direct assignment skips the setter's
     * check, which is why the scale getter keeps its own lower bound.
     */
    public static int pdfExtractionDPI = 200;

    /**
     * A value below 72 is not clamped to 72 but replaced by the default 200. For example, 50
     * becomes 200, while 72 is kept and gives a render scale of exactly 1.
     */
    public static void setPDFExtractionDPI(int x) {
        if (x < 72) x = 200;

        pdfExtractionDPI = x;
    }

    public static int getPDFExtractionDPI() {
        return pdfExtractionDPI;
    }

    /**
     * Compared case-insensitively against "pdf2tiff" and "pdf2tiffdirect" by the PDF methods. Any
     * other non-null value makes those methods render pages in this class, and a null value is
     * replaced with "pdf2tiffdirect" on the next PDF call.
     */
    private static String pdfDecoderPlugin = "pdf2tiffdirect";

    /**
     * No validation is done here, so a null or unknown name is stored as given and only
     * interpreted when a PDF method runs.
     */
    public static void setPDFDecoderPlugin(String x) {
        pdfDecoderPlugin = x;
    }

    public static String getPDFDecoderPlugin() {
        return pdfDecoderPlugin;
    }

    /**
     * Either a program path or a "java ..." command line for the external plugin. A null value is
     * replaced by the working directory the first time a plugin runs, and that replacement stays
     * in this static for later calls.
     */
    private static String pdfDecoderPluginPath = null;

    /**
     * Setting null restores the lazy working-directory default described above.
     */
    public static void setPDFDecoderPluginPath(String x) {
        pdfDecoderPluginPath = x;
    }

    public static String getPDFDecoderPluginPath() {
        return pdfDecoderPluginPath;
    }

    /**
     * Converts the DPI into a multiplier over PDF page boxes, which are measured in points at 72
     * per inch. For example, 144 DPI gives 2.0, so a 612-point-wide box renders 1224 pixels wide.
     * A DPI written directly into the public field below 72, such as 36, would give 0.5 and is
     * raised to 1.
     */
    private static float getPDFExtractionScale() {
        float v = (float) pdfExtractionDPI / 72f;

        if (v < 1) v = 1;

        return v;
    }

    /**
     * So we can determine, before decoding the bytes,
     * whether the file name has a non-standard extension or
     * not.
     *
     * @param fileName The name of the file that we are checking.
     * @return A boolean value indicating whether the file
     * extension is not valid.
     */
    public static boolean isNotValidExtension(String fileName) {
        // A null name falls through and is reported as not valid, so callers treat it like a name
        // without a known extension.
        if (fileName != null) {
            // Lowercasing first makes the test case-insensitive, so "SCAN.JPG" and "scan.jpg" are
            // treated alike.
            String l = fileName.toLowerCase();

            // Only these nine suffixes count. For example, "page.TIFF" returns false, while
            // "page.jpe" and "photo.jpg.bak" return true because the check looks only at the end
            // of the name.
            if (l.endsWith(".jpg") || l.endsWith(".jpeg")
                    || l.endsWith(".gif") || l.endsWith(".tif")
                    || l.endsWith(".tiff") || l.endsWith(".pnm")
                    || l.endsWith(".bmp") || l.endsWith(".jp2")
                    || l.endsWith(".png")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the name to see if the extension is correct
     * according to the image format.  If the extension is not
     * correct the extension is appended and returned.
     *
     * @param fileName The file whose leading bytes determine the image format.
     * @param name     The name we are trying to correct if necessary.
     * @return The corrected name.
     */
    public static String fixFileExtension(String fileName, String name) {
        // Names that already end in a known suffix are returned unchanged even when the file
        // content is a different format, so "a.png" holding JPEG bytes stays "a.png".
        if (isNotValidExtension(name)) {
            try {
                // Reads the first 15 header bytes of fileName. getImageFormat needs at least 14,
                // so a shorter or unrecognized file throws, is logged below, and leaves the name
                // as it was.
                byte[] buffer = FileUtility.read(fileName, 15);
                ImageFormat imf = getImageFormat(buffer);

                // FPX and PDF have no branch, so a recognized format of either kind adds nothing.
                // For example, "scan" whose file holds TIFF bytes becomes "scan.tif".
                if (imf == ImageFormat.JPEG)
                    name += ".jpg";
                else if (imf == ImageFormat.BMP)
                    name += ".bmp";
                else if (imf == ImageFormat.GIF)
                    name += ".gif";
                else if (imf == ImageFormat.JPEG2000)
                    name += ".jp2";
                else if (imf == ImageFormat.PNG)
                    name += ".png";
                else if (imf == ImageFormat.PNM)
                    name += ".pnm";
                else if (imf == ImageFormat.TIFF)
                    name += ".tif";
            } catch (Throwable t) {
                // Every failure, whether an unreadable file or an unknown format, is logged and
                // swallowed so that the caller always gets a name back.
                Engine.log(t);
            }
        }

        return name;
    }

    /**
     * Converts a file's contents into a BufferedImage.  The file is read
     * into a memory buffer before decoding.
     *
     * @param fileName The name of the file to open.
     * @return The BufferedImage that was created.
     */
    public static final BufferedImage decodeAsBuffered(String fileName) throws ImageException {
        try {
            // The whole file is loaded into memory first, so heap use grows with the file size. In
            // exchange, the byte-array overload can also recognize a PDF and return its first
            // page.
            byte[] bytes = FileUtility.read(fileName);

            return decodeAsBuffered(bytes, true);
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable ioe) {
            throw new ImageException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Converts a file's contents into a BufferedImage.  Images get
     * decoded as the file is streamed.  This may take longer to decode.
     *
     * @param fileName The name of the file to open.
     * @return The BufferedImage that was created.
     */
    public static final BufferedImage decodeAsBufferedFileStream(String fileName) throws ImageException {
        // Both streams are kept in locals so the finally block can close them whatever happens.
        // The buffered wrapper is needed because the stream decoder uses mark and reset to peek at
        // the header.
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(fileName);
            bis = new BufferedInputStream(fis);

            // Unlike the byte-array path, this path has no PDF branch, so PDF input goes directly
            // to the ImageIO decode.
            return decodeAsBuffered(bis, true);
        } catch (Throwable ioe) {
            throw new ImageException(ioe.getMessage(), ioe);
        } finally {
            // Closing the buffered stream normally closes the file stream too. Both closes swallow
            // errors so that a close failure cannot replace the decoded result or the original
            // exception.
            if (bis != null) {
                try {
                    bis.close();
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Public byte-array entry point, which includes the PDF handling of the private overload it
     * calls.
     */
    public static final BufferedImage decodeAsBuffered(byte[] bytes) throws ImageException {
        return decodeAsBuffered(bytes, true);
    }

    /**
     * The stream must support mark and reset, because the overload it calls peeks at the first 15
     * bytes and then rewinds.
     */
    private static final BufferedImage decodeAsBuffered(InputStream is) throws ImageException {
        return decodeAsBuffered(is, true);
    }

    /**
     * Wraps the single output name into a one-element array so that all conversions share the
     * array overload.
     */
    public static final void convertImageFormat(String inFile, String file, String outputMimeType) throws ImageException {
        String[] files = new String[1];
        files[0] = file;

        convertImageFormat(inFile, files, outputMimeType);
    }

    /**
     * Opening the input is separated from the conversion so that an open failure is reported as
     * ImageException before any reader or writer is created.
     */
    public static final void convertImageFormat(String inFile, String[] files, String outputMimeType) throws ImageException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(inFile);
            bis = new BufferedInputStream(fis);
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new ImageException(t.getMessage(), t);
        }

        // The stream overload does not close its input, so this method closes the buffered stream
        // here even when the conversion throws.
        try {
            convertImageFormat(bis, files, outputMimeType);
        } finally {
            try {
                bis.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Single-name form of the stream conversion; the caller keeps ownership of the input stream.
     */
    public static final void convertImageFormat(InputStream is, String file, String outputMimeType) throws ImageException {
        String[] files = new String[1];
        files[0] = file;

        convertImageFormat(is, files, outputMimeType);
    }

    /**
     * Non-PDF input is decoded as image 0 and written as a single image of outputMimeType to
     * files[0]. Any further names in the array are used only by the PDF branch.
     */
    public static final void convertImageFormat(InputStream is, String[] files, String outputMimeType) throws ImageException {
        ImageReader iReader = null;
        ImageInputStream iis = null;
        ImageWriter iWriter = null;
        ImageOutputStream ios = null;
        String type = null;

        try {
            // Reading 15 bytes after mark(20) stays within the read limit, so reset returns the
            // stream to byte 0. A single read may fill fewer than 15 bytes, and any unfilled slots
            // stay zero during detection.
            is.mark(20);
            byte[] bt = new byte[15];
            is.read(bt, 0, 15);
            is.reset();
            // Unrecognized data throws here, and the outer catch turns it into ImageException
            // before anything is written.
            ImageFormat fileFormat = getImageFormat(bt);

            // FPX matches none of these branches, which leaves type null. The reader lookup below
            // then fails, and the outer catch wraps that failure as ImageException.
            if (fileFormat == ImageFormat.JPEG) type = "image/jpeg";
            else if (fileFormat == ImageFormat.PNG) type = "image/png";
            else if (fileFormat == ImageFormat.PNM) type = "image/pnm";
            else if (fileFormat == ImageFormat.JPEG2000) type = "image/jpeg2000";
            else if (fileFormat == ImageFormat.TIFF) type = "image/tiff";
            else if (fileFormat == ImageFormat.BMP) type = "image/bmp";
            else if (fileFormat == ImageFormat.GIF) type = "image/gif";
            else if (fileFormat == ImageFormat.PDF) {
                // The stream was rewound, so this collects the whole PDF from its first byte into
                // memory.
                byte[] rb = ArrayUtility.inputStreamToByteArray(is);

                // TIFF output with two or more names produces one multi-page TIFF in files[0],
                // using the ImageIO format name "tiff". With a single name, the request goes to
                // PDFToFiles, which may use the plugin instead.
                if (outputMimeType.equalsIgnoreCase("image/tiff")
                        && files.length > 1) {
                    byte[] res = PDFToImage(rb, "tiff");
                    // Only files[0] receives data in this branch; the other names are ignored.
                    FileUtility.write(files[0], res);
                    return;
                }

                // Every other output type writes one file per page, naming the pages as PDFToFiles
                // does.
                PDFToFiles(rb, outputMimeType, files);
                return;
            }

            // Created after the reset, so the reader sees the data from byte 0.
            iis = ImageIO.createImageInputStream(is);
            Iterator it = ImageIO.getImageReadersByMIMEType(type);
            // Takes the first reader registered for the MIME type. If none is registered, next()
            // throws, and the outer catch wraps that as ImageException.
            iReader = (ImageReader) it.next();
            iReader.setInput(iis);
            iReader.isImageTiled(0);
            // Only image index 0 is measured and later read, so extra pages of a TIFF or extra
            // frames of a GIF are dropped.
            int w = iReader.getWidth(0);
            int h = iReader.getHeight(0);
            Rectangle rect = null;
            ImageReadParam irp = iReader.getDefaultReadParam();

            try {
                // Creates or overwrites files[0]. Failing to open it ends the conversion before
                // any writer is chosen.
                ios = new FileImageOutputStream(new File(files[0]));
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t2) {
                throw new ImageException(t2.getMessage(), t2);
            }

            Iterator it2 = ImageIO.getImageWritersByMIMEType(outputMimeType);
            // Takes the first writer for the output MIME type, so an unsupported output type fails
            // here with an exception that is wrapped below.
            iWriter = (ImageWriter) it2.next();
            iWriter.setOutput(ios);
            ImageWriteParam iwp = iWriter.getDefaultWriteParam();

            // The first region is written as a new image; later regions
            // replace pixels in that image.
            int curY = 0;
            int inc = Math.max(h, 1);
            boolean big = true;
            // The first pass reads all h rows at once, after which inc becomes 0 and the loop
            // exits. For h = 0 nothing is read or written.
            while (curY <= h) {
                if (curY + inc <= h) {
                    // nothing necessary here
                } else {
                    inc = h - curY;

                    if (inc <= 0) break;
                }

                // The arguments are x, y, width and height. On the single pass curY is 0, so the
                // height is h; for example, an 800x600 image gives the region (0, 0, 800, 600),
                // which is the whole image.
                rect = new Rectangle(0, curY, w, curY + inc);
                curY += inc;

                // Limits the read to the region just computed instead of the reader's default.
                irp.setSourceRegion(rect);
                BufferedImage bi = iReader.read(0, irp);
                IIOImage ioo = new IIOImage(bi, null, null);

                if (!big)
                    iWriter.prepareReplacePixels(0, rect);

                if (big) {
                    try {
                        // Passing null stream metadata lets the writer use its defaults. The
                        // default write parameters come from the chosen writer.
                        iWriter.write(null, ioo, iwp);
                    } catch (Throwable t2) {
                        t2.printStackTrace();
                        String s = "test";
                        throw new ImageException(t2.getMessage(), t2);
                    }
                } else
                    iWriter.replacePixels(bi, null);

                if (!big)
                    iWriter.endReplacePixels();

                // Clearing the flag after the first write sends any later pass through
                // prepareReplacePixels, replacePixels and endReplacePixels, which the writer must
                // support.
                big = false;
                // Releases the region's cached resources and pushes the written bytes to the file
                // before the next pass.
                bi.flush();
                ios.flush();
            }

            System.gc();
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new ImageException(t.getMessage(), t);
        } finally {
            // The output is closed before the writer and reader are disposed. All four steps share
            // one try, so an exception in an earlier step skips the later ones.
            try {
                if (ios != null) ios.close();

                if (iWriter != null) iWriter.dispose();

                if (iReader != null) iReader.dispose();

                if (iis != null) iis.close();
            } catch (Throwable t) {
            }
        }
    }


    /**
     * Same conversion as the file-name version, but the output goes to caller-owned streams. These
     * streams are not closed here, and only outputs[0] receives non-PDF output.
     */
    public static final void convertImageFormat(InputStream is, OutputStream[] files, String outputMimeType) throws ImageException {
        ImageReader iReader = null;
        ImageInputStream iis = null;
        ImageWriter iWriter = null;
        ImageOutputStream ios = null;
        String type = null;

        try {
            // The same mark and reset header peek as above; the stream must support mark.
            is.mark(20);
            byte[] bt = new byte[15];
            is.read(bt, 0, 15);
            is.reset();
            ImageFormat fileFormat = getImageFormat(bt);

            if (fileFormat == ImageFormat.JPEG) type = "image/jpeg";
            else if (fileFormat == ImageFormat.PNG) type = "image/png";
            else if (fileFormat == ImageFormat.PNM) type = "image/pnm";
            else if (fileFormat == ImageFormat.JPEG2000) type = "image/jpeg2000";
            else if (fileFormat == ImageFormat.TIFF) type = "image/tiff";
            else if (fileFormat == ImageFormat.BMP) type = "image/bmp";
            else if (fileFormat == ImageFormat.GIF) type = "image/gif";
            else if (fileFormat == ImageFormat.PDF) {
                // Collects the whole PDF from the rewound stream into memory for the PDF
                // converters.
                byte[] rb = ArrayUtility.inputStreamToByteArray(is);

                // Mirrors the file version: TIFF output with two or more streams becomes one
                // multi-page TIFF written to the first stream.
                if (outputMimeType.equalsIgnoreCase("image/tiff")
                        && files.length > 1) {
                    byte[] res = PDFToImage(rb, "tiff");
                    // The bytes are flushed but the stream is left open for the caller; the other
                    // streams are untouched.
                    files[0].write(res);
                    files[0].flush();
                    return;
                }

                // Passes no thumbnail limit and no colour conversion. With a plugin name
                // configured, this writes one TIFF to outputs[0]; otherwise it writes one image
                // per page to outputs[i], so the array needs at least one stream per page.
                PDFToOutputStreams(rb, outputMimeType, files, 0, null);
                return;
            }

            iis = ImageIO.createImageInputStream(is);
            Iterator it = ImageIO.getImageReadersByMIMEType(type);
            iReader = (ImageReader) it.next();
            iReader.setInput(iis);
            iReader.isImageTiled(0);
            int w = iReader.getWidth(0);
            int h = iReader.getHeight(0);
            Rectangle rect = null;
            ImageReadParam irp = iReader.getDefaultReadParam();

            try {
                // Wraps the caller's stream in an ImageIO output stream, which the finally block
                // closes without closing the underlying OutputStream.
                ios = ImageIO.createImageOutputStream(files[0]);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t2) {
                throw new ImageException(t2.getMessage(), t2);
            }

            Iterator it2 = ImageIO.getImageWritersByMIMEType(outputMimeType);
            iWriter = (ImageWriter) it2.next();
            iWriter.setOutput(ios);
            ImageWriteParam iwp = iWriter.getDefaultWriteParam();

            // The first region is written as a new image; later regions
            // replace pixels in that image.
            int curY = 0;
            // The same single-pass region loop as the file-name version: the first pass covers all
            // h rows and the next pass breaks.
            int inc = Math.max(h, 1);
            boolean big = true;
            while (curY <= h) {
                if (curY + inc <= h) {
                    // nothing necessary here
                } else {
                    inc = h - curY;

                    if (inc <= 0) break;
                }

                rect = new Rectangle(0, curY, w, curY + inc);
                curY += inc;

                irp.setSourceRegion(rect);
                BufferedImage bi = iReader.read(0, irp);
                IIOImage ioo = new IIOImage(bi, null, null);

                if (!big)
                    iWriter.prepareReplacePixels(0, rect);

                if (big) {
                    try {
                        iWriter.write(null, ioo, iwp);
                    } catch (ThreadDeath tdd) {
                        throw tdd;
                    } catch (Throwable t2) {
                        t2.printStackTrace();
                        String s = "test";
                        throw new ImageException(t2.getMessage(), t2);
                    }
                } else
                    iWriter.replacePixels(bi, null);

                if (!big)
                    iWriter.endReplacePixels();

                big = false;
                bi.flush();
                // Pushes the encoded bytes through the ImageIO stream to the caller's stream after
                // each pass.
                ios.flush();
            }
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            throw new ImageException(t.getMessage(), t);
        } finally {
            try {
                // Closing the ImageIO stream flushes what remains to the caller's stream; the
                // caller's stream itself stays open.
                if (ios != null) ios.close();

                if (iWriter != null) iWriter.dispose();

                if (iReader != null) iReader.dispose();

                if (iis != null) iis.close();
            } catch (Throwable t) {
            }
        }
    }


    /**
     * Converts a stream's contents into a BufferedImage.  The stream is
     * cached in the temporary directory while decoding.
     *
     * @param is An InputStream that needs to be decoded into an image.
     * @return The BufferedImage that was created.
     */
    private static final BufferedImage decodeAsBuffered(InputStream is, boolean checkImageFormat)
            throws ImageException {
        // Peeks at the header to learn the format, lets ImageIO decode from a file-backed cache of
        // the stream, and falls back to the AWT Toolkit decoder for JPEG and GIF when ImageIO
        // fails.
        BufferedImage bi = null;

        byte[] bt = null;
        ImageFormat imageFormat = null;

        FileCacheImageInputStream ios = null;

        try {
            // mark(20) covers the 15-byte read, so reset returns to the first byte before the
            // cache stream starts reading.
            is.mark(20);
            bt = new byte[15];
            is.read(bt, 0, 15);
            is.reset();

            // An unrecognized header throws here while imageFormat is still null, so the catch
            // below skips the Toolkit fallback and wraps the error.
            imageFormat = getImageFormat(bt);

            try {
                // The temp directory is created when missing so that the cache file has somewhere
                // to live. mkdir simply returns false if the directory already exists.
                String tmpDir = FileUtility.getTempDirectory();
                File f = new File(tmpDir);
                if (!f.exists()) {
                    FileUtility.createDirectory(tmpDir);
                    f.mkdir();
                }

                // The cache stream copies the input into a temporary file in that directory, which
                // lets the reader seek backwards over data that has already streamed past.
                ios = new FileCacheImageInputStream(is, f);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }

            // ImageIO.read returns null when no registered reader accepts the data, and that null
            // is returned to the caller unchanged. This read does not close the stream, which is
            // why the finally block does.
            bi = ImageIO.read(ios);
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable ioe) {
            // Only JPEG and GIF headers get the Toolkit fallback; every other format's failure is
            // wrapped and rethrown.
            if (imageFormat == ImageFormat.JPEG
                    || imageFormat == ImageFormat.GIF) {
                try {
                    byte[] bytes = ArrayUtility.inputStreamToByteArray(is);
                    // Toolkit images are generally not BufferedImages, so a copy is made through
                    // ImageUtility and the Toolkit image is flushed to free its resources.
                    Image im = Toolkit.getDefaultToolkit().createImage(bytes);
                    if (im instanceof BufferedImage) bi = (BufferedImage) im;
                    else {
                        bi = (BufferedImage) ImageUtility.makeCopyOfImage(im);
                        im.flush();
                    }
                    return bi;
                } catch (Throwable t) {
                    throw new ImageException(t.getMessage(), t);
                }
            }

            throw new ImageException(ioe.getMessage(), ioe);
        } finally {
            // Closing the cache stream removes its temporary file but leaves the source stream
            // open. Close errors are ignored so they cannot hide the result.
            if (ios != null) {
                try {
                    ios.close();
                } catch (Throwable t) {
                }
            }
        }

        return bi;
    }

    /**
     * Decodes a byte array in three ways: PDF data returns a rendering of page 1, other formats
     * use the ImageIO cache-stream decode, and JPEG or GIF fall back to the Toolkit decoder on the
     * full array. An unrecognized header throws before the try, so it reaches the caller directly
     * as ImageException.
     */
    private static final BufferedImage decodeAsBuffered(byte[] bytes, boolean checkImageFormat)
            throws ImageException {
        BufferedImage bi = null;
        ImageFormat imageFormat = getImageFormat(bytes);

        if (imageFormat != null && imageFormat == ImageFormat.PDF) {
            // Page numbers in PDFToBufferedImage start at 1, so this returns the first page at the
            // configured DPI.
            return PDFToBufferedImage(bytes, 1);
        }

        {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                BufferedInputStream bis = new BufferedInputStream(bais);
                FileCacheImageInputStream ios = null;

                try {
                    // The cache file needs an existing temp directory, so it is created when
                    // missing, as in the stream overload.
                    String tmpDir = FileUtility.getTempDirectory();
                    File f = new File(tmpDir);
                    if (!f.exists()) {
                        FileUtility.createDirectory(tmpDir);
                        f.mkdir();
                    }
                    // The in-memory stream is cached to a file because FileCacheImageInputStream
                    // needs a directory for its cache.
                    ios = new FileCacheImageInputStream(bis, f);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t) {
                    throw new ImageException(t.getMessage(), t);
                }

                // Returns null when no ImageIO reader accepts the bytes, instead of throwing.
                bi = ImageIO.read(ios);

                return bi;
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable ioe) {
                if (imageFormat == ImageFormat.JPEG
                        || imageFormat == ImageFormat.GIF) {
                    try {
                        // Unlike the stream overload, the fallback has the complete byte array
                        // available, so the Toolkit decodes exactly what ImageIO failed on.
                        Image im = Toolkit.getDefaultToolkit().createImage(bytes);
                        if (im instanceof BufferedImage) bi = (BufferedImage) im;
                        else {
                            bi = (BufferedImage) ImageUtility.makeCopyOfImage(im);
                            im.flush();
                        }
                        return bi;
                    } catch (Throwable t) {
                        throw new ImageException(t.getMessage(), t);
                    }
                }

                throw new ImageException(ioe.getMessage(), ioe);
            }
        }
    }


    /**
     * Checks to see if a buffer contains a recognizeable image format or not.
     *
     * @param buffer The byte[] that has compressed image data.
     * @return Whether the image format was recognized.
     */
    public static final boolean isValidImageFormat(byte[] buffer) {
        // This code needs to account for all image formats
        // supported by this package.

        if (buffer == null || buffer.length < 14) {
            // Fewer than 14 bytes are rejected up front because the JPEG test reads up to index
            // 13. This check returns false, while getImageFormat throws for the same input.
            return false;
        }

        // check for PNG
        else if (buffer[0] == (byte) 0x89 && buffer[1] == (byte) 0x50
                && buffer[2] == (byte) 0x4E && buffer[3] == (byte) 0x47) {
            // The tests run in a fixed order and the first match wins, so a buffer that meets the
            // TIFF test is accepted before the JPEG or BMP tests are reached.
            return true;
        }

            // check TIFF
        else if ((buffer[0] == (byte) 0x49 && buffer[1] == (byte) 0x49)
                || (buffer[0] == (byte) 0x4D && buffer[1] == (byte) 0x4D)) {
            // TIFF is matched on its first two bytes only.
            return true;
        }

            // check JPEG
        else if ((buffer[6] == (byte) 0x4A && buffer[7] == (byte) 0x46
                && buffer[8] == (byte) 0x49 && buffer[9] == (byte) 0x46)
                || (buffer[12] == (byte) 0x4D && buffer[13] == (byte) 0x4D)) {
            // JPEG is accepted on either of two patterns, one at offsets 6 to 9 and one at offsets
            // 12 and 13, and the next branch adds a third pattern at offsets 6 to 9.
            return true;
        } else if ((buffer[6] == (byte) 0x45 && buffer[7] == (byte) 0x78
                && buffer[8] == (byte) 0x69 && buffer[9] == (byte) 0x66)) {
            return true;
        }

            // check JPEG2000
        else if ((buffer[4] == (byte) 0x6A && buffer[5] == (byte) 0x50)
                || (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0x4F
                && buffer[2] == (byte) 0xFF && buffer[3] == (byte) 0x51)) {
            // JPEG2000 is matched either at offsets 4 and 5 or on a four-byte start marker.
            return true;
        }

            // check BMP
        else if (buffer[0] == (byte) 0x42 && buffer[1] == (byte) 0x4D) {
            return true;
        }

            // check GIF
        else if (buffer[0] == (byte) 0x47 && buffer[1] == (byte) 0x49
                && buffer[2] == (byte) 0x46) {
            return true;
        }

            // check FPX
        else if (buffer[0] == (byte) 0xd0 && buffer[1] == (byte) 0xcf
                && buffer[2] == (byte) 0x11 && buffer[3] == (byte) 0xe0) {
            return true;
        }

            // check PDF
        else if (buffer[1] == (byte) 0x50 && buffer[2] == (byte) 0x44
                && buffer[3] == (byte) 0x46) {
            // The PDF test reads bytes 1 to 3 and does not look at byte 0.
            return true;
        }

        // Anything that passes none of the tests returns false. The order and the byte tests match
        // getImageFormat, so adding a format means changing both methods.
        return false;
    }

    /**
     * Provides the image format of the input buffer.
     *
     * @param buffer The byte[] that has compressed image data.
     * @return A <code>ImageFormat</code> object for the type of image.
     */
    public static final ImageFormat getImageFormat(byte[] buffer)
            throws ImageException {
        // This code needs to account for all image formats
        // supported by this package.

        if (buffer == null || buffer.length < 14) {
            // Throws instead of returning null, so callers treat an unknown header as an error
            // that ends their work.
            throw new ImageException("Unrecognizable image format.");
        }

        // check for PNG
        if (buffer[0] == (byte) 0x89 && buffer[1] == (byte) 0x50
                && buffer[2] == (byte) 0x4E && buffer[3] == (byte) 0x47) {
            // Same order and tests as isValidImageFormat. Because TIFF comes second, its two-byte
            // test takes precedence over every later format.
            return ImageFormat.PNG;
        }

            // check TIFF
        else if ((buffer[0] == (byte) 0x49 && buffer[1] == (byte) 0x49)
                || (buffer[0] == (byte) 0x4D && buffer[1] == (byte) 0x4D)) {
            return ImageFormat.TIFF;
        }

            // check JPEG
        else if ((buffer[6] == (byte) 0x4A && buffer[7] == (byte) 0x46
                && buffer[8] == (byte) 0x49 && buffer[9] == (byte) 0x46)
                || (buffer[12] == (byte) 0x4D && buffer[13] == (byte) 0x4D)) {
            // Either JPEG pattern gives the same result; the branch after this adds the third
            // pattern.
            return ImageFormat.JPEG;
        } else if ((buffer[6] == (byte) 0x45 && buffer[7] == (byte) 0x78
                && buffer[8] == (byte) 0x69 && buffer[9] == (byte) 0x66)) {
            return ImageFormat.JPEG;
        }

            // check JPEG2000
        else if ((buffer[4] == (byte) 0x6A && buffer[5] == (byte) 0x50)
                || (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0x4F
                && buffer[2] == (byte) 0xFF && buffer[3] == (byte) 0x51)) {
            return ImageFormat.JPEG2000;
        }

            // check BMP
        else if (buffer[0] == (byte) 0x42 && buffer[1] == (byte) 0x4D) {
            return ImageFormat.BMP;
        }

            // check GIF
        else if (buffer[0] == (byte) 0x47 && buffer[1] == (byte) 0x49
                && buffer[2] == (byte) 0x46) {
            return ImageFormat.GIF;
        }

            // check FPX
        else if (buffer[0] == (byte) 0xd0 && buffer[1] == (byte) 0xcf
                && buffer[2] == (byte) 0x11 && buffer[3] == (byte) 0xe0) {
            // FPX is recognized here, but the conversion methods have no reader mapping for it.
            return ImageFormat.FPX;
        }

            // check PDF
        else if (buffer[1] == (byte) 0x50 && buffer[2] == (byte) 0x44
                && buffer[3] == (byte) 0x46) {
            // PDF is the last test and the only one that skips byte 0.
            return ImageFormat.PDF;
        }

        // Reached only when a full-length buffer matches nothing; it uses the same message as the
        // short-buffer case.
        throw new ImageException("Unrecognizable image format.");
    }


    /**
     * Counts pages with the PDF library first. On any failure it asks PDFUtility instead, and if
     * that also fails only the second error is wrapped; the first is discarded.
     */
    public static int getPDFPageCount(byte[] bai) throws ImageException {
        try {
            int pc = 0;

            // Wraps the caller's array for the parser without reading it again.
            ByteBuffer buf = ByteBuffer.wrap(bai);
            PDFFile pdffile = new PDFFile(buf);

            pc = pdffile.getNumPages();

            return pc;
        } catch (Throwable e) {
            try {
                return PDFUtility.getNumberOfPages(bai);
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }
        }
    }

    /**
     * Maps the file read-only instead of loading it onto the heap. If the library fails, the
     * fallback reads the whole file into memory for PDFUtility.
     */
    public static int getPDFPageCount(String fileName) throws ImageException {
        try {
            int pc = 0;

            File file = new File(fileName);

            RandomAccessFile raf = new RandomAccessFile(file, "r");

            try {
                FileChannel channel = raf.getChannel();
                // Maps the whole file from offset 0 to its current size.
                ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY,
                        0, channel.size());

                PDFFile pdffile = new PDFFile(buf);

                pc = pdffile.getNumPages();


                return pc;
            } finally {
                try {
                    // The file is closed in this finally, which runs before the outer catch
                    // considers the fallback.
                    raf.close();
                } catch (IOException ioe) {
                }
            }
        } catch (Throwable e) {
            try {
                byte[] bai = FileUtility.read(fileName);
                return PDFUtility.getNumberOfPages(bai);
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }

        }
    }

    /**
     * Converts a PDF into image file(s).
     *
     * @param bai       The bytes of the PDF.
     * @param imageType The MIME type of the output images.
     * @param fileNames The file name(s) to use.   If there are more pages than file name, then numbers
     *                  will be appended to the last file name specified.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToFiles(byte[] bai, String imageType,
                                  String[] fileNames) throws ImageException {
        // No thumbnail limit (0) and no colour conversion.
        PDFToFiles(bai, imageType, fileNames, 0);
    }

    /**
     * Converts a PDF into image file(s).
     *
     * @param bai       The bytes of the PDF.
     * @param imageType The MIME type of the output images.
     * @param fileNames The file name(s) to use.   If there are more pages than file name, then numbers
     *                  will be appended to the last file name specified.
     * @param maxSize   The maximum width or height of the image.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToFiles(byte[] bai, String imageType,
                                  String[] fileNames, int maxSize) throws ImageException {
        // Leaves colour conversion off by passing null.
        PDFToFiles(bai, imageType, fileNames, maxSize, null);
    }

    private static void executePDF2TIFFPlugin(byte[] bai, String imageType,
                                              String fileName, String[] fileNames, int maxSize, String colorFormat)
            throws ImageException {
        // Always runs the plugin in this process, because asProcess is false.
        executePDF2TIFFPlugin(bai, imageType, fileName, fileNames, maxSize, colorFormat, false);
    }

    /**
     * Reads the given stream to its end on a background thread and closes it.
     */
    private static void drainStream(final InputStream in) {
        // Reads a child process pipe until it ends so that the child never blocks on a full output
        // buffer, which would otherwise stall waitFor. The daemon thread does not keep the JVM
        // alive, and the pipe is closed once it reaches its end.
        Thread t = new Thread() {
            public void run() {
                try {
                    byte[] b = new byte[4096];
                    while (in.read(b) >= 0) {
                    }
                } catch (IOException ioe) {
                } finally {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Writes the PDF to a temporary input file, runs the plugin as a process or in this process to
     * produce a TIFF at fileNames[0] + ".tmp", and then either moves that TIFF to fileName or
     * splits it into one encoded image per page. The temporary files are deleted in finally
     * blocks.
     */
    private static void executePDF2TIFFPlugin(byte[] bai, String imageType,
                                              String fileName, String[] fileNames, int maxSize, String colorFormat,
                                              boolean asProcess)
            throws ImageException {
        // Temporary copy of the PDF for the plugin to read; the outer finally deletes it.
        String tf = FileUtility.getTempFileName();
        // The plugin's output TIFF path, next to the first requested name; for example,
        // "out/page.png" gives "out/page.png.tmp".
        String in = fileNames[0] + ".tmp";

        try {
            // The working-directory default is stored in the static, so later calls see it as a
            // configured path.
            if (pdfDecoderPluginPath == null) pdfDecoderPluginPath = FileUtility.getWorkingDirectory();

            // The plugin path is quoted unless it is a "java ..." command line.
            boolean doubleQuotes = true;
            // A value starting with "java " or containing "java.exe " is treated as a full command
            // line. For example, "java -cp lib Conv" is not quoted, while "/opt/tools/conv" is.
            if (pdfDecoderPluginPath.toLowerCase().indexOf("java ") == 0
                    || pdfDecoderPluginPath.toLowerCase().indexOf("java.exe ") >= 0) {
                doubleQuotes = false;
            }

            String command = "";
            if (doubleQuotes) command += "\"";
            command += pdfDecoderPluginPath;

            if (doubleQuotes) command += "\"";
            // Appends the input and output paths, each in quotes. With the command line above this
            // gives java -cp lib Conv "/tmp/a" "b.tmp".
            command += " \"" + tf + "\" \"" + in + "\"";

            // The PDF must be on disk before either way of running the plugin starts.
            FileUtility.write(tf, bai);

            // The process runs in the plugin's directory when that directory exists,
            // and otherwise in the working directory.
            File f = new File(pdfDecoderPluginPath)
                    .getParentFile();
            File parent = null;
            if (f == null || !f.exists())
                parent = new File(FileUtility
                        .getWorkingDirectory());

            else
                parent = f;

            // Split the command line into separate arguments,
            // keeping quoted parts together.
            String[] args = null;

            // Splits the command on spaces, except inside quotes. The example above becomes java,
            // -cp, lib, Conv, /tmp/a, b.tmp. Two spaces in a row add an empty argument.
            if (!doubleQuotes) {
                ArrayList al = new ArrayList();
                boolean inQuote = false;
                String current = "";
                for (int i = 0; i < command.length(); i++) {
                    if (!inQuote) {
                        if (command.charAt(i) == '\"') {
                            inQuote = true;
                            if (current.length() > 0) {
                                al.add(current);
                                current = "";
                            }
                        } else if (command.charAt(i) == ' ') {
                            al.add(current);
                            current = "";
                        } else
                            current = current
                                    + command.substring(i, i + 1);
                    } else if (command.charAt(i) == '\"') {
                        inQuote = false;
                        al.add(current);
                        current = "";

                        // Skips the character after a closing quote, normally the separating
                        // space, so that it does not add an empty argument.
                        i++;
                    } else
                        current = current
                                + command.substring(i, i + 1);
                }

                args = (String[]) al.toArray(new String[0]);
            } else {
                // A quoted program path is passed as one argument, so spaces inside the path need
                // no splitting.
                args = new String[3];
                args[0] = pdfDecoderPluginPath;
                args[1] = tf;
                args[2] = in;
            }

            // Stays 0 for the in-process run, so only an external exit code can raise the
            // exit-code error; in-process failures arrive as exceptions from PDF2TIFF.main.
            int wait = 0;
            if (asProcess) {
                String l = "Executing PDF2TIFF: '";
                for (int i = 0; i < args.length; i++)
                    l += "\n" + args[i];
                l += "' from working directory '"
                        + parent.getCanonicalPath() + "'";

                Engine.log(l);
                // A null environment makes the child inherit this process's environment, and it
                // runs in the directory chosen above.
                Process p = Runtime.getRuntime().exec(args, null, parent);
                try {
                    // Closing the child's stdin right away tells it that no input will follow.
                    p.getOutputStream().close();
                } catch (IOException ioe) {
                }
                drainStream(p.getInputStream());
                drainStream(p.getErrorStream());
                // Both output pipes are being drained, so waiting here cannot stall on a full
                // buffer.
                wait = p.waitFor();
            } else {
                // Passes the same input and output paths as the external command, plus a fixed
                // third argument.
                String[] newArgs = new String[3];
                newArgs[0] = tf;
                newArgs[1] = in;
                newArgs[2] = "false";
                PDF2TIFF.main(newArgs);
            }

            try {
                // A non-zero exit code is thrown here, caught by the outer catch, and rethrown
                // with the "Error executing" prefix.
                if (wait != 0) {
                    throw new ImageException("Execution of '"
                            + pdfDecoderPluginPath
                            + "' failed to run successfully.  Exit code: "
                            + wait);
                } else {
                    // For TIFF output, any existing fileNames[0] is deleted (failures ignored),
                    // the temporary TIFF is moved to fileName, and in is cleared so the finally
                    // block does not delete the moved file. fileName can differ from fileNames[0],
                    // as in the animated-GIF helper, which moves into a separate temp name.
                    if (imageType.equalsIgnoreCase("image/tiff")) {
                        try {
                            FileUtility.delete(fileNames[0]);
                        } catch (Throwable t2) {
                        }

                        // Then we want to move the file.
                        FileUtility.move(in, fileName);

                        in = null;
                    } else {
                        // Other output types split the TIFF page by page. Page i goes to
                        // fileNames[i] when that name exists, and otherwise to fileNames[0] + "."
                        // + i. For example, {"a.png"} with 3 pages gives a.png, a.png.1 and
                        // a.png.2.
                        byte[] bs = FileUtility.read(in);
                        // An unknown MIME type throws here, before any page is written.
                        ImageFormat imf = JAIDecoderUtility.getImageFormat(imageType);
                        for (int i = 0, pages = ImageUtility.getTIFFNumPages(bs); i < pages; i++) {
                            BufferedImage image = ImageUtility.getTIFFPageAsBufferedImage(bs, i);
                            try {
                                String s = null;
                                if (i > fileNames.length - 1)
                                    s = fileNames[0] + "." + i;
                                else
                                    s = fileNames[i];

                                JAIEncoderUtility.encodeToFile(image, imf, s);
                            } finally {
                                // Each page's image is flushed once it is encoded, so only one
                                // page is held at a time.
                                image.flush();
                            }
                        }
                    }
                }
            } finally {
                if (in != null) {
                    try {
                        // Removes the intermediate TIFF unless it was moved into place above.
                        FileUtility.delete(in);
                    } catch (Throwable t2) {
                    }
                }
            }
        } catch (Throwable ioe) {
            // Wraps every failure with the plugin path so that the log shows which command was
            // tried.
            throw new ImageException("Error executing '"
                    + pdfDecoderPluginPath + "': " + ioe.getMessage(), ioe);
        } finally {
            try {
                // The temporary PDF copy is deleted whether the plugin succeeded or not.
                FileUtility.delete(tf);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * File-based variant: the caller's PDF path is given to the plugin directly, so no temporary
     * copy is written and the input file is never deleted here.
     */
    private static void executePDF2TIFFPlugin(String inputFile, String imageType,
                                              String fileName, String[] fileNames, int maxSize, String colorFormat,
                                              boolean asProcess)
            throws ImageException {
        // The caller's own file is used as the plugin input.
        String tf = inputFile;
        String in = fileNames[0] + ".tmp";

        try {
            if (pdfDecoderPluginPath == null) pdfDecoderPluginPath = FileUtility.getWorkingDirectory();

            // The plugin path is quoted unless it is a "java ..." command line.
            boolean doubleQuotes = true;
            if (pdfDecoderPluginPath.toLowerCase().indexOf("java ") == 0
                    || pdfDecoderPluginPath.toLowerCase().indexOf("java.exe ") >= 0) {
                doubleQuotes = false;
            }

            String command = "";
            if (doubleQuotes) command += "\"";
            command += pdfDecoderPluginPath;

            if (doubleQuotes) command += "\"";
            command += " \"" + tf + "\" \"" + in + "\"";

            // Uses the same working-directory choice as the byte-array variant: the program's
            // folder if it exists, otherwise the working directory.
            File f = new File(pdfDecoderPluginPath)
                    .getParentFile();
            File parent = null;
            if (f == null || !f.exists())
                parent = new File(FileUtility
                        .getWorkingDirectory());

            else
                parent = f;

            // Split the command line into separate arguments,
            // keeping quoted parts together.
            String[] args = null;

            // Uses the same quote-aware split as the byte-array variant; see the worked example
            // there.
            if (!doubleQuotes) {
                ArrayList al = new ArrayList();
                boolean inQuote = false;
                String current = "";
                for (int i = 0; i < command.length(); i++) {
                    if (!inQuote) {
                        if (command.charAt(i) == '\"') {
                            inQuote = true;
                            if (current.length() > 0) {
                                al.add(current);
                                current = "";
                            }
                        } else if (command.charAt(i) == ' ') {
                            al.add(current);
                            current = "";
                        } else
                            current = current
                                    + command.substring(i, i + 1);
                    } else if (command.charAt(i) == '\"') {
                        inQuote = false;
                        al.add(current);
                        current = "";

                        i++;
                    } else
                        current = current
                                + command.substring(i, i + 1);
                }

                args = (String[]) al.toArray(new String[0]);
            } else {
                args = new String[3];
                args[0] = pdfDecoderPluginPath;
                args[1] = tf;
                args[2] = in;
            }

            // wait stays 0 in-process, so only an external run can fail on its exit code.
            int wait = 0;
            if (asProcess) {
                String l = "Executing PDF2TIFF: '";
                for (int i = 0; i < args.length; i++)
                    l += "\n" + args[i];
                l += "' from working directory '"
                        + parent.getCanonicalPath() + "'";

                Engine.log(l);
                Process p = Runtime.getRuntime().exec(args, null, parent);
                try {
                    p.getOutputStream().close();
                } catch (IOException ioe) {
                }
                drainStream(p.getInputStream());
                drainStream(p.getErrorStream());
                wait = p.waitFor();
            } else {
                String[] newArgs = new String[3];
                newArgs[0] = tf;
                newArgs[1] = in;
                newArgs[2] = "false";
                PDF2TIFF.main(newArgs);
            }

            try {
                if (wait != 0) {
                    throw new ImageException("Execution of '"
                            + pdfDecoderPluginPath
                            + "' failed to run successfully.  Exit code: "
                            + wait);
                } else if (imageType.equalsIgnoreCase("image/tiff")) {
                    FileUtility.move(in, fileName);

                    in = null;
                } else {
                    ImageFormat imf = JAIDecoderUtility.getImageFormat(imageType);
                    // Reads the page count and each page straight from the temporary TIFF path
                    // instead of loading its bytes first.
                    int pages = ImageUtility.getTIFFNumPages(in);
                    for (int i = 0; i < pages; i++) {
                        BufferedImage image = ImageUtility.getTIFFPageAsBufferedImage(in, i);

                        try {
                            String s = null;
                            // Extra pages use fileNames[0] + "." + i, as in the byte-array
                            // variant.
                            if (i > fileNames.length - 1)
                                s = fileNames[0] + "." + i;
                            else
                                s = fileNames[i];

                            JAIEncoderUtility.encodeToFile(image, imf, s);
                        } finally {
                            image.flush();
                        }
                    }
                }
            } finally {
                if (in != null) {
                    try {
                        // Removes the intermediate TIFF unless it was moved; this variant has no
                        // input copy to clean up.
                        FileUtility.delete(in);
                    } catch (Throwable t2) {
                    }
                }
            }
        } catch (Throwable ioe) {
            throw new ImageException("Error executing '"
                    + pdfDecoderPluginPath + "': " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Converts a PDF into image file(s).
     *
     * @param bai         The bytes of the PDF.
     * @param imageType   The MIME type of the output images.
     * @param fileNames   The names of the files to use.  If there are more pages than supplied file
     *                    names, then sequential numbers will be appended to the last filename in
     *                    the array.
     * @param maxSize     The maximum width or height of the image.
     * @param colorFormat The supported color formats include 'color', 'grayscale', and 'binary.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToFiles(byte[] bai, String imageType,
                                  String[] fileNames, int maxSize, String colorFormat)
            throws ImageException {
        // A null plugin name resets the static to "pdf2tiffdirect". Either PDF2TIFF name hands off
        // to the plugin. For TIFF output, the plugin moves its result to fileNames[0].
        if (pdfDecoderPlugin == null) pdfDecoderPlugin = "pdf2tiffdirect";

        if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff")) {
            // "pdf2tiff" runs the plugin as an external process and "pdf2tiffdirect" runs PDF2TIFF
            // in this process; both return without touching the renderer below.
            executePDF2TIFFPlugin(bai, imageType, fileNames[0], fileNames, maxSize, colorFormat, true);
            return;
        } else if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect")) {
            executePDF2TIFFPlugin(bai, imageType, fileNames[0], fileNames, maxSize, colorFormat, false);
            return;
        }

        // Number of files written so far. It goes up once per page, so it always equals the page
        // index i when a name is chosen.
        int count = 0;
        try {
            ByteBuffer buf = ByteBuffer.wrap(bai);
            // Parses the in-memory PDF; a malformed document throws and is wrapped by the catch at
            // the end.
            PDFFile pdffile = new PDFFile(buf);
            int pc = 0;
            pc = pdffile.getNumPages();

            for (int i = 0; i < pc; i++) {
                // PDF pages are numbered from 1, while the loop counts from 0.
                PDFPage page = pdffile.getPage(i + 1);

                // The box size is truncated to an int before scaling and again after. At 144 DPI a
                // 612.5 by 792 box becomes 612 by 792 and then 1224 by 1584 pixels.
                BufferedImage image = new BufferedImage((int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                        (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()), BufferedImage.TYPE_INT_RGB);

                // Drawing goes through this graphics context, which the renderer receives together
                // with the pixel rectangle.
                Graphics2D g2 = image.createGraphics();

                // Turns on antialiasing for the drawing done by the renderer below.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // The target rectangle matches the image size, and the page is drawn over a white
                // background.
                PDFRenderer renderer = new PDFRenderer(page, g2,
                        new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                                (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale())), null, Color.WHITE);

                // Blocks until the page has finished loading its commands, so that the renderer
                // draws a complete page.
                page.waitForFinish();

                // Runs the renderer directly on this thread, so the image is finished when the
                // call returns.
                renderer.run();

                try {
                    // The thumbnail is made before colour conversion, so the conversion only works
                    // on the smaller image.
                    if (maxSize > 0) {
                        image = ImageUtility.makeThumbnail(maxSize, image);
                    }

                    if (colorFormat != null) {
                        BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
                        // convertColor may return the same object; the old image is flushed only
                        // when a new one replaced it.
                        if (bim != image) {
                            image.flush();
                            image = bim;
                        }
                    }

                    // Maps the MIME type to an ImageFormat. PNM and JPEG2000 also accept the MIME
                    // string that ImageFormat reports, and an unmatched type leaves it null when
                    // passed to the encoder.
                    ImageFormat it = null;
                    if (imageType.equalsIgnoreCase("image/jpeg"))
                        it = ImageFormat.JPEG;
                    else if (imageType.equalsIgnoreCase("image/png"))
                        it = ImageFormat.PNG;
                    else if (imageType.equalsIgnoreCase("image/pnm") || imageType.equalsIgnoreCase(ImageFormat.PNM.getMimeType()))
                        it = ImageFormat.PNM;
                    else if (imageType.equalsIgnoreCase("image/jpeg2000") || imageType.equalsIgnoreCase(ImageFormat.JPEG2000.getMimeType()))
                        it = ImageFormat.JPEG2000;
                    else if (imageType.equalsIgnoreCase("image/tiff"))
                        it = ImageFormat.TIFF;
                    else if (imageType.equalsIgnoreCase("image/bmp"))
                        it = ImageFormat.BMP;
                    else if (imageType.equalsIgnoreCase("image/gif"))
                        it = ImageFormat.GIF;

                    // Pages past the supplied names reuse the last name with the page index
                    // appended. For example, {"a.png", "b.png"} with 3 pages writes a.png, b.png
                    // and b.png.2.
                    String s = null;
                    if (count < fileNames.length)
                        s = fileNames[count];
                    else
                        s = fileNames[fileNames.length - 1] + "." + String.valueOf(i);

                    JAIEncoderUtility.encodeToFile(image, it, s);
                    count++;
                } finally {
                    // Flushed in finally so that a failed encode still releases the page's
                    // resources.
                    if (image != null) image.flush();
                }
            }

            return;
        } catch (Throwable e) {
            // Every failure, including renderer errors, reaches the caller as ImageException.
            throw new ImageException(e.getMessage(), e);
        }
    }

    /**
     * Converts a PDF into images written to output streams.
     *
     * @param is          A stream with the bytes of the PDF.
     * @param imageType   The MIME type of the output images.
     * @param outputs     The output streams, one per page.  The PDF2TIFF plugins write a
     *                    single multi-page TIFF to the first stream.
     * @param thumbWidth  The maximum width or height of the image.
     * @param colorFormat The supported color formats include 'color', 'grayscale', and 'binary.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToOutputStreams(InputStream is, String imageType,
                                          OutputStream[] outputs, int thumbWidth, String colorFormat)
            throws ImageException {
        try {
            // Loads the whole stream into memory, which the PDF parser needs; the caller's stream
            // is not closed here.
            byte[] bai = ArrayUtility.inputStreamToByteArray(is);

            PDFToOutputStreams(bai, imageType, outputs, thumbWidth, colorFormat);
        } catch (IOException ioe) {
            throw new ImageException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Converts a PDF into images written to output streams.
     *
     * @param bai         The bytes of the PDF.
     * @param imageType   The MIME type of the output images.
     * @param outputs     The output streams, one per page.  The PDF2TIFF plugins write a
     *                    single multi-page TIFF to the first stream.
     * @param thumbWidth  The maximum width or height of the image.
     * @param colorFormat The supported color formats include 'color', 'grayscale', and 'binary.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToOutputStreams(byte[] bai, String imageType,
                                          OutputStream[] outputs, int thumbWidth, String colorFormat)
            throws ImageException {
        // Applies the same default as the other PDF methods when the plugin name is null.
        if (pdfDecoderPlugin == null) pdfDecoderPlugin = "pdf2tiffdirect";

        if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff")
                || pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect")) {
            try {
                // With a plugin name configured, the whole document becomes a single TIFF written
                // to outputs[0], whatever imageType, thumbWidth and colorFormat were requested.
                byte[] out = PDF2TIFF.PDFToImage(bai);
                outputs[0].write(out);

                return;
            } catch (IOException ioe) {
                throw new ImageException(ioe.getMessage(), ioe);
            }
        }

        // The render loop matches PDFToFiles, but page i is written to outputs[i], so fewer
        // streams than pages ends with an index exception wrapped as ImageException.
        int count = 0;
        try {
            ByteBuffer buf = ByteBuffer.wrap(bai);
            PDFFile pdffile = new PDFFile(buf);
            int pc = 0;
            pc = pdffile.getNumPages();

            for (int i = 0; i < pc; i++) {
                PDFPage page = pdffile.getPage(i + 1);

                // Uses the same truncate, scale and truncate sizing as PDFToFiles; 144 DPI doubles
                // each box side.
                BufferedImage image = new BufferedImage((int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                        (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()), BufferedImage.TYPE_INT_RGB);

                Graphics2D g2 = image.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                PDFRenderer renderer = new PDFRenderer(page, g2,
                        new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                                (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale())), null, Color.WHITE);

                // Waits for the page content to finish loading before drawing.
                page.waitForFinish();

                renderer.run();

                try {
                    // A positive thumbWidth limits the larger side through makeThumbnail before
                    // colour conversion.
                    if (thumbWidth > 0) {
                        image = ImageUtility.makeThumbnail(thumbWidth, image);
                    }

                    if (colorFormat != null) {
                        BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
                        if (bim != image) {
                            image.flush();
                            image = bim;
                        }
                    }

                    ImageFormat it = null;
                    // Unlike PDFToFiles, PNM and JPEG2000 are matched only by these literal
                    // strings.
                    if (imageType.equalsIgnoreCase("image/jpeg"))
                        it = ImageFormat.JPEG;
                    else if (imageType.equalsIgnoreCase("image/png"))
                        it = ImageFormat.PNG;
                    else if (imageType.equalsIgnoreCase("image/pnm"))
                        it = ImageFormat.PNM;
                    else if (imageType.equalsIgnoreCase("image/jpeg2000"))
                        it = ImageFormat.JPEG2000;
                    else if (imageType.equalsIgnoreCase("image/tiff"))
                        it = ImageFormat.TIFF;
                    else if (imageType.equalsIgnoreCase("image/bmp"))
                        it = ImageFormat.BMP;
                    else if (imageType.equalsIgnoreCase("image/gif"))
                        it = ImageFormat.GIF;

                    OutputStream s = null;
                    // Each page is encoded to bytes in memory and then written. The streams are
                    // neither flushed nor closed, because the caller owns them.
                    byte[] res = JAIEncoderUtility.encode(image, it);
                    outputs[i].write(res);
                    count++;
                } finally {
                    if (image != null) image.flush();
                }
            }
        } catch (Throwable e) {
            throw new ImageException(e.getMessage(), e);
        }
    }

    /**
     * Creates a PDF file from a multi-page TIFF.
     *
     * @param bai         The bytes of the TIFF.
     * @param fileName    The name of the file to save.
     * @param maxWidth    The maximum width or height of each page image, if greater than zero.
     * @param colorFormat The supported color formats include 'color', 'grayscale', and 'binary.
     * @param scaleToFit  Whether to scale the image to fit on the page or not.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void MultiPageTiffToPDFFile(byte[] bai, String fileName,
                                              int maxWidth, String colorFormat, boolean scaleToFit) throws ImageException {
        // The PDF is built completely in memory before anything is written, so a conversion
        // failure leaves fileName untouched.
        byte[] bs = MultiPageTiffToPDF(bai, maxWidth, colorFormat, scaleToFit);
        try {
            FileUtility.write(fileName, bs);
        } catch (IOException ioe) {
            throw new ImageException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Turns each TIFF page into one PDF page: optional thumbnail, optional colour conversion, then
     * an image element. The whole PDF is built in a byte buffer and returned. With scaleToFit
     * false every page takes its image's size; otherwise pages keep the default size and, without
     * maxWidth, the image is scaled into a 510 by 660 box.
     */
    public static byte[] MultiPageTiffToPDF(byte[] bai, int maxWidth,
                                            String colorFormat, boolean scaleToFit) throws ImageException {
        Document pdf = null;
        PdfWriter pdfWriter = null;
        ByteArrayOutputStream baos = null;
        BufferedOutputStream bos = null;

        try {
            pdf = new Document();
            baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream(baos);
            // The writer must be attached to the document before open, so that the pages added
            // later reach the buffer.
            pdfWriter = PdfWriter.getInstance(pdf, bos);

            // The page count is read once up front, and each page is decoded separately inside the
            // loop.
            for (int z = 0, numPages = ImageUtility
                    .getTIFFNumPages(bai); z < numPages; z++) {
                BufferedImage awtImage = ImageUtility.getTIFFPageAsBufferedImage(bai,
                        z);

                try {
                    // A page that cannot be decoded aborts the whole conversion; nothing is
                    // returned for the pages already added.
                    if (awtImage == null) {
                        throw new ImageException(
                                "The supplied bytes could not be decoded as a TIFF.");
                    }

                    // Resize the image if necessary.
                    if (maxWidth > 0) {
                        // The thumbnail limit caps the larger side of the page image.
                        awtImage = ImageUtility.makeThumbnail(maxWidth,
                                awtImage);
                    }

                    // Convert color format if necessary.
                    if (colorFormat != null && colorFormat.length() > 0) {
                        // An empty colorFormat string is treated like null and skips the
                        // conversion.
                        BufferedImage bim = ImageUtility.convertColor(awtImage,
                                colorFormat);
                        if (bim != awtImage) {
                            awtImage.flush();
                            awtImage = bim;
                        }
                    }

                    // Check its color model
                    boolean color = false;
                    ColorModel cm = awtImage.getColorModel();
                    com.lowagie.text.Image img = null;

                    // Pixel sizes above 2 bits count as colour. An 8-bit grayscale page therefore
                    // takes the JPEG route, while a 1-bit page is passed to the PDF library as an
                    // AWT image.
                    if (cm != null && cm.getPixelSize() > 2) color = true;

                    if (color) {
                        // Colour pages are re-encoded as JPEG bytes before being added, which
                        // keeps the PDF smaller than raw pixels would.
                        byte[] res = JAIEncoderUtility.encode(awtImage,
                                ImageFormat.JPEG);
                        img = com.lowagie.text.Image.getInstance(res);
                    } else
                        img = com.lowagie.text.Image.getInstance(awtImage, null);

                    // Scaling to fit only happens when no thumbnail limit was given; a thumbnailed
                    // image keeps its size.
                    if (maxWidth <= 0 && scaleToFit) img.scaleToFit(510, 660);

                    // Page size must be set before open or newPage to apply to the page being
                    // started; for example, an 800 by 600 image gives an 800 by 600 page.
                    if (img != null && !scaleToFit)
                        pdf.setPageSize(new com.lowagie.text.Rectangle((int) img.width(), (int) img.height()));

                    // Add a new page for each page; the first starts when the document opens.
                    if (z > 0) pdf.newPage();
                    else pdf.open();

                    if (img != null) {
                        // The image goes onto the page started just above.
                        pdf.add(img);
                    }
                } finally {
                    if (awtImage != null) awtImage.flush();
                }
            }

            // The document is closed first so that the PDF is finished, then the writer and buffer
            // are flushed before the bytes are copied; reading earlier would miss buffered output.
            pdf.close();
            pdfWriter.flush();
            pdfWriter.close();
            bos.flush();
            byte[] bytes = baos.toByteArray();
            bos.close();
            baos.close();
            return bytes;
        }
        catch (ThreadDeath tdd) { throw tdd; }
        catch (Throwable t) {
            throw new ImageException(t.getMessage(), t);
        }
    }

    /**
     * Creates a multi-page TIFF file from a PDF file.
     *
     * @param bai      The bytes of the PDF.
     * @param fileName The name of the file to save.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToMultiPageTiffFile(byte[] bai, String fileName) throws ImageException {
        // Defaults to no size limit.
        PDFToMultiPageTiffFile(bai, fileName, 0);
    }

    /**
     * Creates a multi-page TIFF file from a PDF file.
     *
     * @param bai      The bytes of the PDF.
     * @param fileName The name of the file to save.
     * @param maxSize  The maximum pixel height or width.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToMultiPageTiffFile(byte[] bai, String fileName,
                                              int maxSize)
            throws ImageException {
        // Defaults to no colour conversion.
        PDFToMultiPageTiffFile(bai, fileName, maxSize, null);
    }

    /**
     * Creates a multi-page TIFF file from a PDF file.
     *
     * @param bai         The bytes of the PDF.
     * @param fileName    The name of the file to save.
     * @param maxSize     Maximum pixel height or width; if greater than zero,
     *                    the image will be made into a thumbnail.
     * @param colorFormat The supported color formats include 'color', 'grayscale', and 'binary.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToMultiPageTiffFile(byte[] bai, String fileName,
                                              int maxSize, String colorFormat)
            throws ImageException {
        // Passes no listeners and no engine, with fileName as the only output name.
        PDFToMultiPageTiffFile(bai, fileName, maxSize, colorFormat, null, null, new String[] { fileName });
    }


    /**
     * Creates a multi-page TIFF file from a PDF file.
     *
     * @param bai         The bytes of the PDF.
     * @param fileName    The name of the file to save.
     * @param maxSize     Maximum pixel height or width; if greater than zero,
     *                    the image will be made into a thumbnail.
     * @param colorFormat The supported color formats include 'color', 'grayscale', and 'binary.
     * @param ils         An array of <code>ImportListener</code> objects that
     *                    will be called back after each page is written.
     * @param se          The <code>ImportEngine</code> associated with this conversion.
     * @param fileNames   The file names of the documents that are being generated with this operation.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToMultiPageTiffFile(byte[] bai, String fileName,
                                              int maxSize, String colorFormat, ImportListener[] ils,
                                              ImportEngine se, String[] fileNames)
            throws ImageException {
        // With a plugin name configured, the plugin runs with TIFF output so that its result is
        // moved to fileName. Otherwise every page is rendered here and appended to one TIFF
        // through a write sequence, and listeners are notified after each page is written.
        FileImageOutputStream ios = null;
        ImageWriter writer = null;
        try {
            if (pdfDecoderPlugin == null) pdfDecoderPlugin = "pdf2tiffdirect";

            // External process for "pdf2tiff", in-process call for "pdf2tiffdirect"; in both cases
            // the method returns here.
            if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff")) {
                executePDF2TIFFPlugin(bai, "image/tiff", fileName, fileNames, maxSize,
                        colorFormat, true);

                return;
            } else if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect")) {
                executePDF2TIFFPlugin(bai, "image/tiff", fileName, fileNames, maxSize,
                        colorFormat, false);

                return;
            }

            Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");

            // Forces use of a certain TIFF image writer.
            String name = null;
            // Walks the registered TIFF writers until the named one is found. If it is not
            // registered, next() throws and the failure is wrapped as ImageException.
            while (!"com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter"
                    .equals(name)) {
                writer = (ImageWriter) writers.next();
                name = writer.getClass().getName();

            }

            try {
                // Missing parent directories of the output are created before the file is opened
                // for writing.
                FileUtility.createParentDirectories(new File(fileName));
                ios = new FileImageOutputStream(new RandomAccessFile(fileName, "rw"));
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }

            writer.setOutput(ios);
            // A write sequence must be prepared before writeToSequence, and it is closed by
            // endWriteSequence after the last page.
            writer.prepareWriteSequence(null);

            ByteBuffer buf = ByteBuffer.wrap(bai);
            PDFFile pdffile = new PDFFile(buf);
            int pc = 0;

            pc = pdffile.getNumPages();

            // Replaces fileNames with one entry per page, all equal to the first supplied name, so
            // listeners can index it by page. For example, 3 pages and {"out.tif"} give
            // {"out.tif", "out.tif", "out.tif"}. The caller must pass at least one name.
            String[] nf = new String[pc];
            for (int i = 0; i < nf.length; i++)
                nf[i] = fileNames[0];

            fileNames = nf;

            for (int i = 0; i < pc; i++) {
                PDFPage page = pdffile.getPage(i + 1);

                // Uses the same truncate, scale and truncate sizing as the other renderers.
                BufferedImage image = new BufferedImage((int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                        (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()), BufferedImage.TYPE_INT_RGB);

                Graphics2D g2 = image.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                PDFRenderer renderer = new PDFRenderer(page, g2,
                        new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth() * getPDFExtractionScale())
                                , (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()))
                        , null, Color.WHITE);

                // Waits for the page content to load before the renderer draws it.
                page.waitForFinish();

                renderer.run();

                // The thumbnail is taken before colour conversion, so the conversion works on the
                // smaller image.
                if (maxSize > 0) {
                    image = ImageUtility.makeThumbnail(maxSize, image);
                }

                if (colorFormat != null) {
                    BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
                    if (bim != image) {
                        image.flush();
                        image = bim;
                    }
                }

                IIOImage ioimage = new IIOImage(image, null, null);

                // The compression is chosen from the pixel size. An unconverted page uses
                // TYPE_INT_RGB with 24 bits and gets the colour compression, while a 1-bit result
                // of a binary conversion gets the binary compression.
                int bitDepth = 1;
                ColorModel cm = image.getColorModel();
                bitDepth = cm.getPixelSize();

                ImageWriteParam wParam = null;

                // Binary images use the binary TIFF compression, all others the color one.
                if (bitDepth > 1) {
                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(JAIEncoderUtility
                            .getColorTiffCompression());
                } else {
                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(JAIEncoderUtility
                            .getBinaryTiffCompression());
                }

                try {
                    // Appends this page to the open sequence; an I/O error stops the loop and
                    // leaves later pages unwritten.
                    writer.writeToSequence(ioimage, wParam);
                } catch (IOException ioe) {
                    throw new ImageException(ioe.getMessage(), ioe);
                }

                // The page is flushed before the listeners run, so listeners receive names and
                // indices, not pixels.
                image.flush();

                if (ils != null) {
                    for (int z = 0; z < ils.length; z++) {
                        if (ils[z] != null) {
                            String tf = null;

                            // Each listener gets the engine, the per-page name array, the page
                            // index, that page's name, a null temporary name and the output file
                            // name.
                            ils[z].afterImportFile(se, fileNames, i, fileNames[i], tf, fileName);
                        }
                    }
                }
            }

            // Completes the multi-page TIFF; the stream is closed in the finally block.
            writer.endWriteSequence();
        } catch (Throwable e) {
            throw new ImageException(e.getMessage(), e);
        } finally {
            // Output flush, close and writer disposal run even on failure. Their errors are
            // printed and never replace the original exception.
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }

                if (writer != null)
                    writer.dispose();

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Same page loop as the byte-array version, but the PDF is memory-mapped from inputFile, and
     * the plugin path hands inputFile to the plugin without making a copy.
     */
    public static void PDFToMultiPageTiffFile(String inputFile, String fileName,
                                              int maxSize, String colorFormat, ImportListener[] ils,
                                              ImportEngine se, String[] fileNames)
            throws ImageException {
        FileImageOutputStream ios = null;
        ImageWriter writer = null;
        RandomAccessFile raf = null;
        try {
            if (pdfDecoderPlugin == null) pdfDecoderPlugin = "pdf2tiffdirect";

            // External process for "pdf2tiff", in-process call for "pdf2tiffdirect"; both skip the
            // renderer below.
            if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff")) {
                executePDF2TIFFPlugin(inputFile, "image/tiff", fileName, fileNames, maxSize,
                        colorFormat, true);

                return;
            } else if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect")) {
                executePDF2TIFFPlugin(inputFile, "image/tiff", fileName, fileNames, maxSize,
                        colorFormat, false);

                return;
            }

            Iterator writers = ImageIO.getImageWritersByFormatName("TIFF");

            // Forces use of a certain TIFF image writer.
            String name = null;
            // The loop requires this TIFF writer; if no registered writer has this class name,
            // next() throws and the failure is wrapped.
            while (!"com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter"
                    .equals(name)) {
                writer = (ImageWriter) writers.next();
                name = writer.getClass().getName();

            }

            try {
                FileUtility.createParentDirectories(new File(fileName));
                ios = new FileImageOutputStream(new RandomAccessFile(fileName, "rw"));
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }

            writer.setOutput(ios);
            writer.prepareWriteSequence(null);

            File file = new File(inputFile);
            // The file stays open for the whole loop and is closed in the finally block.
            raf = new RandomAccessFile(file, "r");
            FileChannel channel = raf.getChannel();
            // Maps the whole input read-only, so large PDFs are not copied onto the heap.
            ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY,
                    0, channel.size());

            PDFFile pdffile = new PDFFile(buf);
            int pc = 0;

            pc = pdffile.getNumPages();

            // One entry per page, each the first supplied name, so listeners can index by page.
            String[] nf = new String[pc];
            for (int i = 0; i < nf.length; i++)
                nf[i] = fileNames[0];

            fileNames = nf;

            for (int i = 0; i < pc; i++) {
                PDFPage page = pdffile.getPage(i + 1);

                // Sized from the truncated box times the DPI scale, as elsewhere.
                BufferedImage image = new BufferedImage((int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                        (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()), BufferedImage.TYPE_INT_RGB);

                Graphics2D g2 = image.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                PDFRenderer renderer = new PDFRenderer(page, g2,
                        new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth() * getPDFExtractionScale())
                                , (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()))
                        , null, Color.WHITE);

                // Waits for the page content to load before drawing.
                page.waitForFinish();

                renderer.run();

                if (maxSize > 0) {
                    image = ImageUtility.makeThumbnail(maxSize, image);
                }

                if (colorFormat != null) {
                    BufferedImage bim = ImageUtility.convertColor(image, colorFormat);
                    if (bim != image) {
                        image.flush();
                        image = bim;
                    }
                }

                IIOImage ioimage = new IIOImage(image, null, null);

                int bitDepth = 1;
                ColorModel cm = image.getColorModel();
                bitDepth = cm.getPixelSize();

                ImageWriteParam wParam = null;

                // Binary images use the binary TIFF compression, all others the color one.
                if (bitDepth > 1) {
                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(JAIEncoderUtility
                            .getColorTiffCompression());
                } else {
                    wParam = writer.getDefaultWriteParam();
                    wParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    wParam.setCompressionType(JAIEncoderUtility
                            .getBinaryTiffCompression());
                }

                try {
                    writer.writeToSequence(ioimage, wParam);
                } catch (IOException ioe) {
                    throw new ImageException(ioe.getMessage(), ioe);
                }

                // Released before the listeners run.
                image.flush();

                if (ils != null) {
                    for (int z = 0; z < ils.length; z++) {
                        if (ils[z] != null) {
                            String tf = null;

                            // Listener callbacks match the byte-array version, with a null
                            // temporary name.
                            ils[z].afterImportFile(se, fileNames, i, fileNames[i], tf, fileName);
                        }
                    }
                }
            }

            writer.endWriteSequence();
        } catch (Throwable e) {
            throw new ImageException(e.getMessage(), e);
        } finally {
            // The input mapping's file is closed before the output is finished and the writer
            // disposed.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioe) {
                }
            }

            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }

                if (writer != null)
                    writer.dispose();

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Creates an animated gif.
     *
     * @param bai      bytes of the PDF document to convert to an animated GIF.
     * @param fileName The filename of the animated GIF.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToAnimatedGifFile(byte[] bai, String fileName)
            throws ImageException {
        // Uses no size limit and the defaults of the next overload.
        PDFToAnimatedGifFile(bai, fileName, 0);
    }

    /**
     * Creates an animated gif.
     *
     * @param bai      bytes of the PDF document to convert to an animated GIF.
     * @param fileName The filename of the animated GIF.
     * @param maxSize  The maximum pixel width/height of the animated GIF.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToAnimatedGifFile(byte[] bai, String fileName,
                                            int maxSize)
            throws ImageException {
        // Defaults to a 1000 ms frame delay and infinite looping.
        PDFToAnimatedGifFile(bai, fileName, maxSize, 1000, true);
    }

    /**
     * Creates an animated gif by first converting the PDF into a
     * multi-page TIFF with the PDF2TIFF plugin.
     *
     * @param bai        The bytes of the PDF.
     * @param fileName   The filename of the animated GIF.
     * @param maxSize    The maximum pixel width/height of the animated GIF.
     * @param frameDelay The frame delay in milliseconds.
     * @param repeat     Whether to loop the animated gif infinitely.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void executePDF2TIFFPluginAsAnimatedGifFile(byte[] bai, String fileName,
                                                              int maxSize, int frameDelay, boolean repeat)
            throws ImageException {
        // Converts the PDF to a temporary multi-page TIFF with the in-process plugin, reads the
        // TIFF back, deletes the temporary files, and writes one GIF frame per TIFF page.
        try {
            String[] tempFile = new String[1];
            tempFile[0] = FileUtility.getTempFileName();
            String tempFile2 = FileUtility.getTempFileName();

            // The six-argument form runs the plugin in-process. With TIFF output the result is
            // moved to tempFile2, and tempFile[0] only supplies the base of the plugin's ".tmp"
            // output name.
            executePDF2TIFFPlugin(bai, "image/tiff", tempFile2, tempFile, 0, null);

            byte[] bs = null;
            try {
                bs = FileUtility.read(tempFile2);
            } finally {
                try {
                    // Both temporary names are deleted even if reading the TIFF failed; the result
                    // is already in memory.
                    FileUtility.delete(tempFile[0]);
                } catch (Throwable t2) {
                }
                try {
                    FileUtility.delete(tempFile2);
                } catch (Throwable t2) {
                }
            }

            // An empty result means the plugin produced nothing readable, so no GIF is started.
            if (bs == null || bs.length <= 0)
                throw new ImageException("The supplied PDF failed to convert to a multi-page TIFF.");

            AnimatedGifEncoder ae = new AnimatedGifEncoder();
            try {
                // The encoder is opened on the output file before the repeat and delay settings
                // are applied and the frames are added.
                ae.start(fileName);
                // A repeat request maps to 0 and a non-repeat request to 1.
                if (repeat)
                    ae.setRepeat(0);
                else
                    ae.setRepeat(1);
                ae.setDelay(frameDelay);

                int pc = 0;
                pc = ImageUtility.getTIFFNumPages(bs);
                for (int i = 0; i < pc; i++) {
                    BufferedImage image = ImageUtility.getTIFFPageAsBufferedImage(bs, i);

                    if (maxSize > 0) {
                        image = ImageUtility.makeThumbnail(maxSize, image);
                    }

                    try {
                        if (maxSize > 0) {
                            image = ImageUtility.makeThumbnail(maxSize, image);
                        }

                        // Frames are added in TIFF page order, each with the delay set above.
                        ae.addFrame(image);
                    } finally {
                        image.flush();
                    }
                }
            } finally {
                // finish runs in finally so the GIF file is finished even when a page fails; the
                // error is then wrapped below.
                ae.finish();
            }
        } catch (Throwable e) {
            throw new ImageException(e.getMessage(), e);
        }
    }

    /**
     * Creates an animated gif.
     *
     * @param bai        The bytes of the PDF.
     * @param fileName   The filename of the animated GIF.
     * @param maxSize    The maximum pixel width/height of the animated GIF.
     * @param frameDelay The frame delay in milliseconds.
     * @param repeat     Whether to loop the animated gif or not.  Setting this
     *                   to true loops the animated gif infinitely.
     * @throws ImageException An <code>ImageException</code> is thrown whne errors occur.
     */
    public static void PDFToAnimatedGifFile(byte[] bai, String fileName,
                                            int maxSize, int frameDelay, boolean repeat) throws ImageException {
        try {
            try {
                // Creates the output's parent directories before deciding on a path, so both paths
                // can write to fileName.
                FileUtility.createParentDirectories(new File(fileName));
            } catch (Throwable t) {
                throw new ImageException(t.getMessage(), t);
            }

            if (pdfDecoderPlugin == null) pdfDecoderPlugin = "pdf2tiffdirect";

            // Only "pdf2tiff" takes the TIFF route. "pdf2tiffdirect" and every other name render
            // the pages in this method.
            if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff")) {
                executePDF2TIFFPluginAsAnimatedGifFile(bai, fileName, maxSize, frameDelay, repeat);
                return;
            }

            AnimatedGifEncoder ae = new AnimatedGifEncoder();
            try {
                // The encoder writes to fileName from this point on, so a later failure leaves a
                // partial GIF that finish still completes.
                ae.start(fileName);
                if (repeat)
                    ae.setRepeat(0);
                else
                    ae.setRepeat(1);
                ae.setDelay(frameDelay);

                // Parses the PDF inside the encoder's try, so a parse failure still reaches
                // finish.
                ByteBuffer buf = ByteBuffer.wrap(bai);
                PDFFile pdffile = new PDFFile(buf);

                int pc = 0;
                pc = pdffile.getNumPages();
                for (int i = 0; i < pc; i++) {
                    PDFPage page = pdffile.getPage(i + 1);

                    // Uses the same truncate, scale and truncate sizing as the other renderers.
                    BufferedImage image = new BufferedImage((int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                            (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()), BufferedImage.TYPE_INT_RGB);

                    Graphics2D g2 = image.createGraphics();

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

                    PDFRenderer renderer = new PDFRenderer(page, g2,
                            new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth() * getPDFExtractionScale())
                                    , (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()))
                            , null, Color.WHITE);

                    // Waits for the page content to load before drawing.
                    page.waitForFinish();

                    renderer.run();

                    if (maxSize > 0) {
                        image = ImageUtility.makeThumbnail(maxSize, image);
                    }

                    try {
                        if (maxSize > 0) {
                            image = ImageUtility.makeThumbnail(maxSize, image);
                        }

                        // Frames keep the PDF page order.
                        ae.addFrame(image);
                    } finally {
                        image.flush();
                    }
                }
            } finally {
                // Finishing in finally ensures the GIF file is completed before any error is
                // reported.
                ae.finish();
            }
        } catch (Throwable e) {
            throw new ImageException(e.getMessage(), e);
        }
    }

    /**
     * Returns one page as an image, with pageNumber starting at 1. "pdf2tiffdirect" asks PDF2TIFF
     * directly and falls back to the renderer on failure, "pdf2tiff" runs the external plugin and
     * decodes the matching TIFF page, and other names use the renderer. If the renderer fails,
     * PDF2TIFF is tried once more.
     */
    public static BufferedImage PDFToBufferedImage(byte[] bai, int pageNumber)
            throws ImageException {
        byte[] out = null;
        int count = 0;
        FileImageOutputStream ios = null;
        try {
            String name = null;

            if (pdfDecoderPlugin == null) pdfDecoderPlugin = "pdf2tiffdirect";

            boolean pdfFile = false;
            if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiff")
                    || pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect")) {
                String[] tempFile = null;
                String tempFile2 = null;

                if (pdfDecoderPlugin.equalsIgnoreCase("pdf2tiffdirect")) {
                    try {
                        // Success returns immediately; any failure only sets the flag so that
                        // rendering below is tried instead.
                        BufferedImage bi = PDF2TIFF.PDFToBufferedImage(bai, pageNumber);
                        return bi;
                    } catch (Throwable t) {
                        pdfFile = true;
                    }
                } else {
                    tempFile = new String[1];
                    tempFile[0] = FileUtility.getTempFileName();
                    tempFile2 = FileUtility.getTempFileName();

                    // The external plugin writes the whole document as a TIFF, which is moved to
                    // tempFile2; tempFile[0] only supplies the ".tmp" base name.
                    executePDF2TIFFPlugin(bai, "image/tiff", tempFile2, tempFile, 0, null, true);
                }

                if (!pdfFile) {
                    byte[] bs = null;
                    try {
                        // The TIFF is read into memory first, and the temporary names are then
                        // deleted whether or not the read succeeded.
                        bs = FileUtility.read(tempFile2);
                    } finally {
                        try {
                            FileUtility.delete(tempFile[0]);
                        } catch (Throwable t2) {
                        }
                        try {
                            FileUtility.delete(tempFile2);
                        } catch (Throwable t2) {
                        }
                    }

                    if (bs != null && bs.length > 0) {
                        // TIFF pages are numbered from 0, so pageNumber 3 selects index 2.
                        BufferedImage image = ImageUtility.getTIFFPageAsBufferedImage(bs, pageNumber - 1);

                        return image;
                    } else
                        throw new ImageException("The supplied PDF failed to convert to a multi-page TIFF.");
                }
            } else {
                pdfFile = true;
            }

            if (!pdfFile)
                throw new NullPointerException("The pdfDecoderPlugin of "
                        + pdfDecoderPlugin + "' is invalid.");

            // The renderer path parses the caller's bytes.
            ByteBuffer buf = ByteBuffer.wrap(bai);
            PDFFile pdffile = null;

            try {
                pdffile = new PDFFile(buf);

                int pc = 0;

                pc = pdffile.getNumPages();

                // PDF pages are numbered from 1, so pageNumber is passed as given.
                PDFPage page = pdffile.getPage(pageNumber);

                // The image size follows the truncated box times the DPI scale; at 144 DPI a 612
                // by 792 page gives 1224 by 1584 pixels.
                BufferedImage image = new BufferedImage((int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                        (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()), BufferedImage.TYPE_INT_RGB);

                Graphics2D g2 = image.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                PDFRenderer renderer = new PDFRenderer(page, g2,
                        new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth() * getPDFExtractionScale())
                                , (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()))
                        , null, Color.WHITE);

                // Waits for the page content to load before drawing.
                page.waitForFinish();

                renderer.run();

                // The page is returned at full render scale, with no thumbnail or colour
                // conversion.
                return image;
            }

            catch (Throwable t2) {
                // Fall back to the PDF2TIFF decoder.
                try {
                    // If PDF2TIFF also fails, its error is dropped.
                    BufferedImage image = PDF2TIFF.PDFToBufferedImage(bai, pageNumber);
                    return image;
                } catch (Throwable t) {
                }

                // The renderer's original error is rethrown, not the fallback's.
                throw t2;
            }
        } catch (Throwable e) {
            // Every failure, including a plugin error, is reported as ImageException.
            throw new ImageException(e.getMessage(), e);
        } finally {
            try {
                if (ios != null) {
                    ios.flush();
                    ios.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Renders all pages of a PDF into a single multi-page image.
     *
     * @param bai       The bytes of the PDF.
     * @param imageType The ImageIO format name of the output image.
     * @return An <code>byte[]</code> that has the image in the specified format.
     */
    public static byte[] PDFToImage(byte[] bai, String imageType) throws ImageException {
        // Renders every page at full scale into one multi-image output held in memory. imageType
        // is an ImageIO format name such as "tiff", not a MIME type, and the writer must support
        // write sequences; otherwise prepareWriteSequence throws and the error is wrapped.
        byte[] out = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // This code needs to account for all image writing types
            // supported by this package.

            ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
            boolean foundWriter = false;

            // Looks writers up by format name, which is why callers pass names like "tiff" here.
            Iterator writerIter = ImageIO.getImageWritersByFormatName(imageType);

            ByteBuffer buf = ByteBuffer.wrap(bai);
            PDFFile pdffile = new PDFFile(buf);
            int pc = 0;
            pc = pdffile.getNumPages();

            // foundWriter is set on entry, so only the first writer is used and the loop body runs
            // at most once.
            while (writerIter.hasNext() && !foundWriter) {
                foundWriter = true;

                ImageWriter writer = (ImageWriter) writerIter.next();
                writer.setOutput(ios);
                ImageWriteParam param = writer.getDefaultWriteParam();
                // Starts a sequence with no stream metadata, so each page becomes one image in the
                // same output.
                writer.prepareWriteSequence(null);
                for (int i = 0; i < pc; i++) {
                    // PDF pages are numbered from 1 while the loop counts from 0.
                    PDFPage page = pdffile.getPage(i + 1);

                    // Uses the same truncate, scale and truncate sizing as the other renderers,
                    // with no thumbnail or colour step.
                    BufferedImage image = new BufferedImage((int) ((int) page.getBBox().getWidth() * getPDFExtractionScale()),
                            (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()), BufferedImage.TYPE_INT_RGB);

                    Graphics2D g2 = image.createGraphics();

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

                    PDFRenderer renderer = new PDFRenderer(page, g2,
                            new Rectangle(0, 0, (int) ((int) page.getBBox().getWidth() * getPDFExtractionScale())
                                    , (int) ((int) page.getBBox().getHeight() * getPDFExtractionScale()))
                            , null, Color.WHITE);

                    // Waits for the page content to load before drawing.
                    page.waitForFinish();

                    renderer.run();

                    IIOImage iioImage = new IIOImage(image, null, null);

                    // Each page is written with the writer's default parameters.
                    writer.writeToSequence(iioImage, param);
                }

                // The sequence is ended, the stream flushed and the writer disposed before the
                // bytes are copied, so the output is complete.
                writer.endWriteSequence();
                ios.flush();
                writer.dispose();
                ios.close();
                out = baos.toByteArray();
            }

            // No registered writer for the name means the loop never ran; the RuntimeException is
            // wrapped as ImageException below.
            if (!foundWriter) {
                throw new RuntimeException("Error: no writer found for image type '"
                        + imageType + "'");
            }

            return out;
        } catch (Throwable e) {
            throw new ImageException(e.getMessage(), e);
        }
    }

    /**
     * Resolves a MIME type or format name through ImageFormat and throws instead of returning
     * null, so the plugin path fails before encoding pages with an unknown type.
     */
    public static ImageFormat getImageFormat(String imageFormat)
            throws ImageException {
        ImageFormat it = ImageFormat.getImageFormat(imageFormat);
        if (it == null) throw new ImageException("Image format of '" + imageFormat + "' is not recognized.");

        return it;
    }
}
