/*
 * Converts between Base64 text and either raw bytes or serialized objects; decodeAsObject undoes
 * encode(Serializable) by decoding the text and then deserializing through SerialUtility. The main
 * method is a small tool. With file names as arguments it prints each file's Base64 form to
 * standard output. With no arguments and a display, it lets the user pick one file in a dialog and
 * shows the encoding. With neither, it prints a usage line.
 */
package com.brivolor.email;

import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;

import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JFrame;

public final class Base64Utility {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Base64Utility() {}

    public static final String encode(Serializable object) throws IOException {
        // Object text is just the Base64 of the serialized bytes, so both overloads share one
        // encoder.
        return encode(SerialUtility.serialize(object));
    }

    public static final String encode(byte[] bytes) {
        String result = Base64.encodeBytes(bytes);
        return result;
    }

    public static final byte[] decode(String base64String) throws IOException {
        return Base64.decode(base64String);
    }

    /**
     * Expects text made by encode(Serializable); text that decodes to bytes which are not a
     * serialized object makes deserialization fail.
     */
    public static final Serializable decodeAsObject(String base64String) throws ClassNotFoundException, IOException {
        return SerialUtility.deserialize(decode(base64String));
    }

    public static void main(String[] args) {

        if (args != null && args.length > 0) {
            // Each file is handled on its own, so a read failure prints its stack trace and the
            // loop goes on with the next name.
            for (int i = 0; i < args.length; i++) {
                try {
                    byte[] bs = FileUtility.read(args[i]);
                    String s = encode(bs);
                    System.out.println(args[i] + ": ");
                    System.out.println(s);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            return;
        }

        // Reached only with no arguments; a headless environment skips to the usage line.
        if (!GUIUtility.isHeadless()) {
            JFrame jf = new JFrame();
            jf.setName("Brivolor Software");
            jf.setTitle(jf.getName());
            jf.pack();
            GUIUtility.maximizeFrame(jf);
            jf.setVisible(true);
            GUIUtility.setFocus(jf);
            FileDialog fd = new FileDialog(jf);
            fd.setVisible(true);
            try {
                String file = fd.getFile();
                String dir = fd.getDirectory();
                // A cancelled dialog leaves the file or the directory null, so nothing is read.
                if (dir == null || file == null) {
                    return;
                }
                byte[] bs = FileUtility.read(dir + File.separator + file);
                String encodedVal = encode(bs);
                GUIEngine.showMessageDialog(encodedVal, "Base 64 Encoded Results", jf, 600, 400, true);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return;
            } finally {
                // Runs on every exit from the try, including the early return on cancel, so the
                // frame is always disposed.
                jf.dispose();
            }
            return;
        }

        System.out.println("Usage: java com.brivolor.email.Base64Utility FILE1 FILE2 ...");

    }


}
