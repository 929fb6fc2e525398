package com.brivolor.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Compresses bytes (zlib deflate) and objects, and packs files into and out of zip files.
 */
public class CompressionUtility
{
    /**
     * Compresses bytes.
     *
     * @param bytes the bytes
     * @param type the level of compression
     * @return the compressed bytes
     * @throws IOException if the bytes cannot be compressed
     */
    public static byte[] compress(byte[] bytes, CompressionType type) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(type.getLevel());
        try
        {
            DeflaterOutputStream dos = new DeflaterOutputStream(bos, deflater);
            dos.write(bytes);
            dos.close();
        }
        finally
        {
            deflater.end();
        }
        return bos.toByteArray();
    }

    /**
     * Decompresses bytes that compress made.
     *
     * @param bytes the compressed bytes
     * @return the bytes
     * @throws IOException if the bytes are not compressed data
     */
    public static byte[] decompress(byte[] bytes) throws IOException
    {
        return ArrayUtility.inputStreamToByteArray(new InflaterInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Packs files into a new zip file, each under its own name.
     *
     * @param fileNames the files to pack
     * @param zipFileName the zip file to write
     * @throws IOException if a file cannot be read or the zip written
     */
    public static void zipFiles(String[] fileNames, String zipFileName) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
        try
        {
            for (int i = 0; i < fileNames.length; i++)
            {
                File f = new File(fileNames[i]);
                zos.putNextEntry(new ZipEntry(f.getName()));
                InputStream is = new BufferedInputStream(new FileInputStream(f));
                try
                {
                    ArrayUtility.copyInputStream(is, zos);
                }
                finally
                {
                    is.close();
                }
                zos.closeEntry();
            }
        }
        finally
        {
            zos.close();
        }
    }

    /**
     * Unpacks a zip file into a folder, making the folders its entries name.
     *
     * @param zipFileName the zip file
     * @param directory the folder to unpack into
     * @throws IOException if the zip cannot be read or a file written
     */
    public static void unzipFile(String zipFileName, String directory) throws IOException
    {
        File root = new File(directory);
        String rootPath = root.getCanonicalPath();
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName)));
        try
        {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                File f = new File(root, entry.getName());
                String path = f.getCanonicalPath();
                if (!path.equals(rootPath) && !path.startsWith(rootPrefix))
                {
                    throw new IOException("Zip entry lies outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
                try
                {
                    ArrayUtility.copyInputStream(zis, os);
                }
                finally
                {
                    os.close();
                }
            }
        }
        finally
        {
            zis.close();
        }
    }
}
