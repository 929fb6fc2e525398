package com.brivolor.imaging.codecs;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import com.brivolor.io.FileUtility;

/**
 * Encodes images as the frames of an animated GIF through ImageIO's GIF writer: start, then
 * setRepeat and setDelay, addFrame for each frame, and finish. The methods report a failure by
 * returning false.
 */
public class AnimatedGifEncoder {

    private static final String GIF_FORMAT = "javax_imageio_gif_image_1.0";

    private int delay = 0;
    private int repeat = -1;
    private OutputStream out = null;
    private boolean closeStream = false;
    private ImageOutputStream ios = null;
    private ImageWriter writer = null;

    /**
     * @param ms the time each frame is shown, in milliseconds.
     */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    /**
     * @param iterations how often the frames are played again: 0 for ever, -1 (the default) once.
     */
    public void setRepeat(int iterations) {
        repeat = iterations;
    }

    /**
     * Starts an animated GIF written to a stream (which finish leaves open).
     */
    public boolean start(OutputStream os) {
        if (os == null) return false;
        out = os;
        closeStream = false;
        return true;
    }

    /**
     * Starts an animated GIF written to a file (which finish closes), making the file's folder
     * when it is missing.
     */
    public boolean start(String file) {
        try {
            FileUtility.createParentDirectories(file);
            out = new BufferedOutputStream(new FileOutputStream(file));
            closeStream = true;
            return true;
        } catch (IOException e) {
            out = null;
            return false;
        }
    }

    /**
     * Adds a frame.
     *
     * @return false when no GIF was started or the frame cannot be written.
     */
    public boolean addFrame(BufferedImage image) {
        if (out == null || image == null) return false;
        try {
            if (writer == null) {
                Iterator writers = ImageIO.getImageWritersByFormatName("gif");
                if (!writers.hasNext()) return false;
                writer = (ImageWriter)writers.next();
                ios = ImageIO.createImageOutputStream(out);
                writer.setOutput(ios);
                writer.prepareWriteSequence(null);
            }
            IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
            IIOMetadataNode root = (IIOMetadataNode)md.getAsTree(GIF_FORMAT);
            IIOMetadataNode gce = child(root, "GraphicControlExtension");
            gce.setAttribute("disposalMethod", "none");
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("transparentColorFlag", "FALSE");
            gce.setAttribute("transparentColorIndex", "0");
            gce.setAttribute("delayTime", String.valueOf(delay));
            if (repeat >= 0) {
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] { 1, (byte)(repeat & 0xff), (byte)((repeat >> 8) & 0xff) });
                child(root, "ApplicationExtensions").appendChild(app);
            }
            md.setFromTree(GIF_FORMAT, root);
            writer.writeToSequence(new IIOImage(image, null, md), null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ends the GIF.
     *
     * @return false when it could not be ended.
     */
    public boolean finish() {
        if (out == null) return false;
        boolean ok = true;
        try {
            if (writer != null) {
                writer.endWriteSequence();
                ios.close();
            }
            out.flush();
            if (closeStream) out.close();
        } catch (IOException e) {
            ok = false;
        } finally {
            if (writer != null) writer.dispose();
            if (closeStream) {
                try {
                    out.close();
                } catch (IOException e) {
                    ok = false;
                }
            }
            writer = null;
            ios = null;
            out = null;
        }
        return ok;
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) return (IIOMetadataNode)root.item(i);
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
