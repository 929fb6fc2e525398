/*
 * Extracts text from PDF data with PDFBox and returns it as encoded bytes. The file-name,
 * byte-array and InputStream overloads each delegate one step down until the full overload runs
 * with defaults: no password, pages 1 through Integer.MAX_VALUE, plain text, no forced load, no
 * position sorting, no bead separation and the platform default charset. That overload loads the
 * document, checks extract permission on encrypted files, writes the stripped text through an
 * OutputStreamWriter into a byte buffer, and closes both in finally. The single-page overload
 * works on a PDDocument the caller already loaded and keeps. Failures come out as
 * DataResourceException.
 */
package com.brivolor.imaging;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.util.PDFText2HTML;
import org.apache.pdfbox.util.PDFTextStripper;

/*
 * Uses the pdfbox apache tool to extract only the text from a PDF file.
 * 
 */
public class PDF2Text
{
    public static void main(String[] args)
    {
        try
        {
           // args[0] is the PDF path. The result is decoded with the platform default charset for
           // printing, and any failure, including a missing argument, is only printed.
           byte[] val = extractText(args[0]); 
           System.out.print(new String(val));
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    /*
     * Extract text from a specified PDF file at a specific
     * location and return the resultant extracted text.
     */
    public static byte[] extractText(String fileName) throws DataResourceException
    {
        byte[] bytes = null;

        try
        {
            // Read failures and extraction failures are both wrapped, so a DataResourceException
            // from the inner call arrives wrapped a second time.
            bytes = FileUtility.read(fileName);

            bytes = PDF2Text.extractText(bytes);
        }
        catch(Throwable t)
        {
            throw new DataResourceException(t.getMessage(), t);
        }

        return bytes;
    }

    /*
     * Extract text from a specified PDF byte array and
     * return the resultant extracted text.
     */
    public static byte[] extractText(byte[] pdfBytes) throws DataResourceException
    {
        byte[] bytes = null;

        bytes = PDF2Text.extractText(
                new ByteArrayInputStream(pdfBytes));

        return bytes;
    }

    /*
     * Extract text from a specified PDF InputStream and
     * return the resultant extracted text.
     */
    public static byte[] extractText(InputStream pdf) throws DataResourceException
    {
        byte[] bytes = null;

        // PDFBox pages are numbered from 1, so 1 to Integer.MAX_VALUE covers the whole document.
        bytes = PDF2Text.extractText(
                pdf, null, 1, Integer.MAX_VALUE, false, false,
                false, false, null);

        return bytes;
    }

    /*
     * Extract text from a single page of a specified PDF document and
     * return the resultant extracted text.
     */
    public static byte[] extractText(PDDocument document, 
            int page, String encoding) throws DataResourceException
    {
        try
        {
            byte[] bytes = null;

            boolean toHTML = false;

            //If converting to HTML,
            //set the encoding to UTF-8.
            if(encoding == null && toHTML)
            {
                encoding = "UTF-8";
            }

            Writer output = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if(encoding != null)
            {
                output = new OutputStreamWriter(baos, encoding);
            }
            else
            {
                output = new OutputStreamWriter(baos);
            }

            PDFTextStripper stripper = null;
            if(toHTML)
            {
                stripper = new PDFText2HTML(encoding);
            }
            else
            {
                stripper = new PDFTextStripper(encoding);
            }

            stripper.setSortByPosition(false);
            stripper.setShouldSeparateByBeads(false);
            // Start and end page are the same, so exactly that one page is written.
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            stripper.writeText(document, output);

            // The writer buffers encoded output, and flushing before toByteArray is what moves the
            // last characters into baos.
            output.flush();

            bytes = baos.toByteArray();

            return bytes;
        }
        catch(ThreadDeath tdd)
        {
            throw tdd;
        }
        catch(Throwable t)
        {
            throw new DataResourceException(t.getMessage(), t);
        }
    }

    public static byte[] extractText(InputStream is, String password, 
            int startPage, int endPage, boolean toHTML, boolean force, boolean sort,
            boolean separateBeads, String encoding) throws DataResourceException
    {
        byte[] bytes = null;

        Writer output = null;
        PDDocument document = null;
        try
        {
            document =  PDDocument.load( is, force );
            if( document.isEncrypted() )
            {
                // For an encrypted file, the supplied password (null by default) opens protection.
                // Without extract-content permission an IOException is thrown, which is wrapped
                // like every other failure.
                StandardDecryptionMaterial sdm =
                    new StandardDecryptionMaterial( password );
                document.openProtection( sdm );
                AccessPermission ap = document.getCurrentAccessPermission();

                if( !ap.canExtractContent() )
                {
                    throw new IOException(
                            "You do not have permission to extract text" );
                }
            }

            //If converting to HTML,
            //set the encoding to UTF-8.
            if(encoding == null && toHTML)
            {
                // HTML output gets UTF-8 when no encoding is given; plain text keeps null, and the
                // writer then uses the platform default charset.
                encoding = "UTF-8";
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if(encoding != null)
            {
                output = new OutputStreamWriter(baos, encoding);
            }
            else
            {
                output = new OutputStreamWriter(baos);
            }

            PDFTextStripper stripper = null;
            if(toHTML)
            {
                stripper = new PDFText2HTML(encoding);
            }
            else
            {
                stripper = new PDFTextStripper(encoding);
            }

            // The caller's flags pass straight through to the stripper.
            stripper.setSortByPosition(sort);
            stripper.setShouldSeparateByBeads(separateBeads);
            stripper.setStartPage(startPage);
            stripper.setEndPage(endPage);
            stripper.writeText(document, output);

            output.flush();

            bytes = baos.toByteArray();
        }
        catch(Throwable t)
        {
            throw new DataResourceException(t.getMessage(), t);
        }
        finally
        {
            // Close failures are swallowed so they never replace the returned bytes or an
            // exception already being thrown; only ThreadDeath escapes.
            if(output != null)
            {
                try
                {
                    output.close();
                }
                catch(ThreadDeath tdd)
                {
                    throw tdd;
                }
                catch(Throwable t)
                {

                }
            }
            if(document != null)
            {
                try
                {
                    document.close();
                }
                catch(ThreadDeath tdd)
                {
                    throw tdd;
                }
                catch(Throwable t)
                {

                }
            }
        }

        return bytes;
    }
}
