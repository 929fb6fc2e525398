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

/**
 * Utility wrapper class for Base64.
 */
public final class Base64Utility {
	private Base64Utility() {
	}

	/**
	 * Serializes and encodes an object to given Base64 string.
	 * @param object The object to encode
	 * @return Returns the Base64 encoded string representing the serializable object.
	 * @throws IOException
	 */
	public static final String encode(final Serializable object)
			throws IOException {
		return Base64Utility.encode(SerialUtility.serialize(object));
	}

	/**
	 * Encodes byte data to Base64.
	 * @param data The data to Base64 encode
	 * @return The Base 64 encoded string containing the data
	 */
	public static final String encode(final byte[] data) {
		String result = Base64.encodeBytes(data);
		return result;
	}

	/**
	 * Decodes a Base64 string to bytes.
	 * @param data The Base 64 encoded string
	 * @return The decoded bytes
	 * @throws IOException
	 */
	public static final byte[] decode(final String data)
			throws IOException {
		return Base64.decode(data);
	}

	/**
	 * Decodes a Base64 encoded file into another file.
	 * @param infile The Base 64 encoded input file
	 * @param outfile The file to write the decoded data to
	 * @throws IOException
	 */
	public static final void decodeFileToFile(final String infile,
			final String outfile) throws IOException {
		Base64.decodeFileToFile(infile, outfile);
	}

	/**
	 * Decodes and re-constitute an object
	 * @param data The Base 64 encoded string with the serialized object data
	 * @return Returns the serializable object
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static final Serializable decodeAsObject(String data)
			throws ClassNotFoundException, IOException {
		return SerialUtility.deserialize(Base64Utility
				.decode(data));
	}

	/**
	 * @param args array of file names to transcode to base-64 strings
	 */
	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			boolean decode = false;
			for (int i=0;i<args.length;i++) {
				String par = args[i];
				if (par!=null && (par.equalsIgnoreCase("-decode") || par.equalsIgnoreCase("-d"))) {
					decode = true;
					continue;
				}
				try {
					byte[] bs = FileUtility.read(par);
					if (decode) {
						byte[] s = Base64Utility.decode(new String(bs));
						System.out.println(args[i] + ": ");
						System.out.println(new String(s));
					} else {
						String s = Base64Utility.encode(bs);
						System.out.println(args[i] + ": ");
						System.out.println(s);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			return;
		}

		boolean guiMode = !GUIUtility.isHeadless();
		if (guiMode) {
			JFrame jf = new JFrame();
			jf.setName("Example Vendor");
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
				if (dir != null && file != null) {

					byte[] bs = FileUtility.read(dir + File.separator + file);

					String encodedVal;

					encodedVal = Base64Utility.encode(bs);

					GUIEngine.showMessageDialog(encodedVal,
							"Base 64 Encoded Results", jf, 600, 400, true);
				}
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
			} finally {
				jf.dispose();
			}
			return;
		} else {
			System.out
					.println("Usage: java com.brivolor.email.Base64Utility FILE1 FILE2 ...");
			return;
		}

	}
};
