package com.brivolor.imaging.codecs;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import com.brivolor.io.FileUtility;

/**
 * Encodes one image as a GIF through ImageIO's GIF writer, which builds the palette of an image
 * with more colours itself. An image the writer cannot take fails with "too many colors", which
 * callers answer by encoding a 24 bit copy.
 */
public class GifEncoder {

    private final BufferedImage image;

    public GifEncoder(BufferedImage image) {
        this.image = image;
    }

    public void write(OutputStream os) throws IOException {
        if (!ImageIO.write(image, "gif", os)) {
            throw new IOException("The image has too many colors for a GIF of this kind.");
        }
        os.flush();
    }

    /**
     * Writes the image as a GIF file, making the file's folder when it is missing.
     */
    public static void writeFile(BufferedImage image, File file) throws IOException {
        FileUtility.createParentDirectories(file);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            new GifEncoder(image).write(bos);
        } finally {
            bos.close();
        }
    }
}
