package com.brivolor.security;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.IntValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.SHA256Utility;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.FileUtilityListenerInterface;
import com.brivolor.io.SerialUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

/**
 * The EncryptionUtility class handles encryption and decryption of data.  This
 * class uses AES for its encryption and decryption.  The SelfDecrypter handles
 * weak (and very fast) encryption/decryption.
 * 
 * The encrypted stream format is "esenc%encrypted password check%%encrypted data%".
 * The "esenc" indicates the content is encrypted data.  The password check is
 * a double SHA256 sum of the key, encrypted with a fixed key, used to verify
 * the password before decrypting.  Finally, the encrypted data is the AES
 * encrypted data.  When an extra header password is used, the "esenc" heading
 * and the password check are themselves encrypted.
 */
public final class EncryptionUtility {

	private static String defaultPassword = "REPLACE_WITH_DEFAULT_KEY";


	
	private EncryptionUtility() {
		
	}
	
	
	// ================= Encrypted Data Format =================
	
	/**
	 * Returns true if the given data is ESEncoded.  This basically just checks that
	 * the first 5 bytes are "esenc";
	 * 
	 * @param _ba - the bytes to check.
	 * 
	 * @return true - if the given data is ESEncoded.
	 */
	public static boolean isESEncrypted(final byte[] _ba) {
		if (_ba != null && _ba.length > 5) {
			if (_ba[0] == 101) {
				if (_ba[1] == 115) {
					if (_ba[2] == 101) {
						if (_ba[3] == 110) {
							if (_ba[4] == 99) {
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	// ================= SelfDecrypter =================
	
	
	/**
	 * Handles data encryption using "SelfDecrypter".  This method should not be 
	 * confused with the more reliable and secure "encryptData".  The "SelfDecrypter"
	 * is more like a "scrambler" than an encrypter.  It is designed to scramble
	 * the data just weak enough to keep users honest instead of completely hidden
	 * from hackers.
	 * 
	 * @param _ba - the bytes to encrypt.
	 * 
	 * @return the encrypted data wrapped in a SelfDecrypter.
	 * @throws DataResourceException when an error occurs.
	 * 
	 * @see encryptData
	 */
	public static final SelfDecrypter encrypt(byte[] _ba) throws DataResourceException {
		if (_ba == null) return null;
		byte[] _enc = encryptDataWeak(_ba);
		return new SelfDecrypter(_enc);
	}
	
	
	/**
	 * Handles data encryption of a object using "SelfDecrypter".  This method should not be 
	 * confused with the more reliable and secure "encryptData".  The "SelfDecrypter"
	 * is more like a "scrambler" than an encrypter.  It is designed to scramble
	 * the data just weak enough to keep users honest instead of completely hidden
	 * from hackers.
	 * 
	 * @param _ser - the object to hold and encrypt.
	 * 
	 * @return the encrypted data wrapped in a SelfDecrypter.
	 * @throws DataResourceException when an error occurs.
	 * 
	 * @see encryptData
	 */
	public static final SelfDecrypter encrypt(Serializable  _ser) throws DataResourceException {
		try {
			byte[] _ba = SerialUtility.serialize(_ser);
			return encrypt(_ba);
		} catch (final DataResourceException _des) {
			throw _des;
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _ert) {
			throw new DataResourceException(_ert.getMessage(), _ert);
		}
	}
	
	

	/**
	 * Handles data decryption using "SelfDecrypter".  This method should not be 
	 * confused with the more reliable and secure "decryptData".  The "SelfDecrypter"
	 * is more like a "scrambler" than an encrypter.  It is designed to scramble
	 * the data just weak enough to keep users honest instead of completely hidden
	 * from hackers.
	 * 
	 * @param _ba - the data to decrypt.
	 * 
	 * @return the decrypted bytes.
	 * @throws DataResourceException when an error occurs.
	 * 
	 * @see decryptData
	 */
	public static final byte[] decryptWeak(byte[] _ba) throws DataResourceException {
		return encryptDataWeak(_ba);  // Uses the same mechanism.
	}
	
	

	/**
	 * Handles data decryption using "SelfDecrypter".  This method should not be 
	 * confused with the more reliable and secure "decryptData".  The "SelfDecrypter"
	 * is more like a "scrambler" than an encrypter.  It is designed to scramble
	 * the data just weak enough to keep users honest instead of completely hidden
	 * from hackers.
	 * 
 	 * @param encryptedObject - the instance of the SelfDecryptor with a encoded data.
	 * 
	 * @return the decrypted bytes.
	 * @throws DataResourceException when an error occurs.
	 * 
	 * @see decryptData
	 */
	public static byte[] decrypt(SelfDecrypter encryptedObject) throws IOException, NullPointerException, DataResourceException {
		return encryptedObject.decryptSelf();
	}
	
	
	/**
	 * Returns the maximum AES key size in bits that works in this runtime, or 0
	 * if no AES encryption works.
	 * 
	 * @return the maximum key size in bits.
	 * @throws DataResourceException when an error occurs.
	 */
	public static int getMaxEncryptionBits() throws DataResourceException {
		byte[] res = null;
		int bytes = 32;
		try {
			res = encryptData("test".getBytes(), "test", bytes);
			if (res != null && res.length > 0) {
				return bytes * 8;
			}
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			// ignore.
		}
		
		bytes = 16;
		try {
			res = encryptData("test".getBytes(), "test", bytes);
			if (res == null || res.length <= 0) {
				return 0;
			}
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			return 0;
		}
		
		return bytes * 8;
	}
	

	/**
	 * Handles data decryption using "SelfDecrypter" and returns the orginal 
	 * Serializable object as a copy.  This method should not be 
	 * confused with the more reliable and secure "decryptData".  The "SelfDecrypter"
	 * is more like a "scrambler" than an encrypter.  It is designed to scramble
	 * the data just weak enough to keep users honest instead of completely hidden
	 * from hackers.
	 * 
 	 * @param encryptedObject - the instance of the SelfDecryptor with a encoded data.
	 * 
	 * @return the decrypted Object that was encrypted.
	 * @throws DataResourceException when an error occurs.
	 * 
	 * @see decryptData
	 */
	public static Serializable decryptAsObject(SelfDecrypter encryptedObject) throws DataResourceException {
		try {
			byte[] ba = encryptedObject.decryptSelf();
			return SerialUtility.deserialize(ba);
		} catch (final DataResourceException _des) {
			throw _des;
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (Throwable _ert) {
			throw new DataResourceException(_ert.getMessage(), _ert);
		}
	}
	
	
	private static boolean isOtherRunning(String _mode, String _sessionDirectory, long _expireTime) throws DataResourceException {
		if (_expireTime <= 0) {
			return false;
		}
		final String fp = _sessionDirectory + File.separator + _mode + "modal.estmp";
		final File f = new File(fp);
		if (f.exists()) {
			final long _fileMod = f.lastModified();
			final long _now = System.currentTimeMillis();
			if (_now >= (_fileMod + _expireTime)) {
				// Expired.
				try {
					FileUtility.delete(f, false, false);
				} catch (final ThreadDeath _td) {
					// ignore.
				} catch (final Throwable _tt) {
					// ignore.
				}
				return false;
			} else {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean writeModal(String _mode, String _sessionDirectory) throws DataResourceException {
		final String fp = _sessionDirectory + File.separator + _mode + "modal.estmp";
		final File f = new File(fp);
		
		// Write some data.
		byte[] _ba = " ".getBytes();
		if (!f.exists()) {
			// Don't rewrite if exists.
			try {
				FileUtility.write(f, _ba);
			} catch (final IOException ioe) {
				return false;
			}
		} else {
			return false;
		}
			
		return true;
	}
	
	private static boolean removeModal(String _mode, String _sessionDirectory) throws DataResourceException {
		final String fp = _sessionDirectory + File.separator + _mode + "modal.estmp";
		final File f = new File(fp);
		
		if (f.exists()) {
			try {
				FileUtility.delete(f, false, false);
				return true;
			} catch (final IOException ioe) {
				return false;
			}
		} else {
			return false;
		}
	}
	

	public static void removeExpiredSessions(String _sessionDirectory, long _expireTime) throws DataResourceException {
		String _mode = "encrypt";
		String fp = _sessionDirectory + File.separator + _mode + ".estmp";
		File f = new File(fp);
		if (f.exists()) {
			final long _fileMod = f.lastModified();
			final long _now = System.currentTimeMillis();
			if (_expireTime <= 0 || _now >= (_fileMod + _expireTime)) {
				// Expired.
				try {
					FileUtility.shred(f);
				} catch (final IOException ioe) {
					// Ignore.
				}
			}
		}
		
		_mode = "decrypt";
		fp = _sessionDirectory + File.separator + _mode + ".estmp";
		f = new File(fp);
		if (f.exists()) {
			final long _fileMod = f.lastModified();
			final long _now = System.currentTimeMillis();
			if (_expireTime <= 0 || _now >= (_fileMod + _expireTime)) {
				// Expired.
				try {
					FileUtility.shred(f);
				} catch (final IOException ioe) {
					// Ignore.
				}
			}
		}
	}
	
	private static boolean removeSession(String _mode, String _sessionDirectory) throws DataResourceException {
		final String fp = _sessionDirectory + File.separator + _mode + ".estmp";
		final File f = new File(fp);
		if (f.exists()) {
			try {
				FileUtility.shred(f);
				return true;
			} catch (final IOException ioe) {
				return false;
			}
		} else {
			return false;
		}
	}

	
	private static boolean writeSession(String _mode, String _sessionDirectory, String _session) throws DataResourceException {
		final String fp = _sessionDirectory + File.separator + _mode + ".estmp";
		final File f = new File(fp);
		
		// Second encryption layer.
		try {
			// Write some data.
			final long _now = System.currentTimeMillis();
			
			String sysVal = "";
			sysVal = StringValue.expandString("%host.address%" + "%user.name%");
			try {
				sysVal = MD5SumUtility.getSum(sysVal.getBytes());
			} catch (final Exception _myex) {
				// ignore
			}
			String key = "es" + _mode + String.valueOf(_now) + sysVal;  // Seed with some pseudo random value...
			if (key.length() > 32) {
				key = key.substring(0, 32);  // max 32 length.
			}
			
			// Use key and time as the password.
			final String session = String.valueOf(_now);
			final InputStream _is = new ByteArrayInputStream(_session.getBytes());
			ByteArrayOutputStream _os = new ByteArrayOutputStream();
			encryptDataToStream(_is, _os, key, true, session);
			
			FileUtility.write(f, _os.toByteArray());
			f.setLastModified(_now);
			return true;
		} catch (final IOException ioe) {
			return false;
		}
	}
	
	private static String getSession(String _mode, String _sessionDirectory, long _expireTime) throws DataResourceException {
		if (_expireTime <= 0) {
			return null;
		}
		
		final String fp = _sessionDirectory + File.separator + _mode + ".estmp";
		final File f = new File(fp);
		if (f.exists()) {
			final long _fileMod = f.lastModified();
			final long _now = System.currentTimeMillis();
			if (_now >= (_fileMod + _expireTime)) {
				// Expired.
				try {
					FileUtility.delete(f, false, false);
				} catch (final ThreadDeath _td) {
					// ignore.
				} catch (final Throwable _tt) {
					// ignore.
				}
				return null;
			} else {
				try {
					byte[] _ba = FileUtility.read(f);
					// Second encryption layer.
					
					String sysVal = "";
					sysVal = StringValue.expandString("%host.address%" + "%user.name%");
					try {
						sysVal = MD5SumUtility.getSum(sysVal.getBytes());
					} catch (final Exception _myex) {
						// ignore
					}
					String key = "es" + _mode + String.valueOf(f.lastModified()) + sysVal;  // Seed with some pseudo random value.
					if (key.length() > 32) {
						key = key.substring(0, 32);  // max 32 length.
					}
					
					// Use key and time as the password.
					final String session = String.valueOf(f.lastModified());
					final InputStream _is = new ByteArrayInputStream(_ba);
					ByteArrayOutputStream _os = new ByteArrayOutputStream();
					decryptDataToStream(_is, _os, key, 1, session);
					
					_ba = _os.toByteArray();
					String s = new String(_ba);
					return s;
					
				} catch (final IOException ioe) {
					try {
						FileUtility.delete(f, false, false);
					} catch (final ThreadDeath _td) {
						// ignore.
					} catch (final Throwable _tt) {
						// ignore.
					}
					return null;
				}
			}
		}
		
		return null;
	}
	
	
	
	// ================= Prompt For Password =================
	
	
	public static String promptForEncryptionPassword() throws VetoException, DataResourceException {
		return promptForEncryptionPassword(null, "ES Encryption");
	}
	
	
	public static String promptForEncryptionPassword(String _fileName, String _title) throws VetoException, DataResourceException {
		return promptForEncryptionPassword(_fileName, _title, true, new HashMap(), null, true, false, null, (15 * 60 * 1000));
	}
	
	
	public static String promptForEncryptionPassword(String _fileName, String _title, boolean _verify, HashMap _options, String _type, boolean _scrambled, boolean _session, String _sessionDirectory, long _expireTime) throws VetoException, DataResourceException {
		String pwd = null;
		JCheckBox cbOpt1 = null;
		JCheckBox opt2 = null;
		JCheckBox opt3 = null;

		boolean waitForOther = false;
		
		// ==== Session ====
		boolean wroteModal = false;
		String mode = "encrypt";
		if (!_verify) {
			mode = "decrypt";
		}
		
		if (_expireTime <= 0 && _session) {
			removeSession(mode, _sessionDirectory);
		}
		
		try {
		
			if (_session) {		
				while (true) {
					waitForOther = isOtherRunning(mode, _sessionDirectory, _expireTime);
					if (waitForOther == false) {
						// Before checking, lockout session file.
						boolean res = writeModal(mode, _sessionDirectory);
						if (res == false) {
							if (waitForOther) {
								continue;
							}
						} else {
							wroteModal = true;
						}
					} else {
						// Wait for the other prompt to finish.
						try {
							Thread.sleep(100L);
							continue;
						} catch (final ThreadDeath _td) {
							throw _td;
						} catch (final Throwable _tq) {
							// ignore
						}
					}
					
					try {
						pwd = getSession(mode, _sessionDirectory, _expireTime);
						break;
					} catch (final DataResourceException dre) {
						final String m = dre.getMessage();
						if (m != null && m.toLowerCase().indexOf("given final block not properly padded") >= 0) {
							Engine.log("Session password is invalid for '" + _sessionDirectory + "'");
							// Need to remove CORRUPTED session!!!
							removeSession(mode, _sessionDirectory);
							
							break;  // do the standard process...
						} else {
							throw dre;
						}
					}
				}
				
			}
			
			
				
			while (true) {
				
				JOptionPane c = new JOptionPane();
				final String[] buttons = {"Ok", "Cancel"};
				c.setOptions(buttons);
				JPanel topinst = new JPanel();
				topinst.setLayout(new BorderLayout());
				JPanel top = new JPanel();
				top.setLayout(new BorderLayout());
				String verb = "Please provide the password to encrypt ";
				if (!_verify) {
					verb = "Please provide the password to decrypt ";
				}
				if (_fileName == null) {
					verb = verb + "the file(s).";
				} else {
					verb = verb + _fileName;
				}
				JLabel topi = new JLabel(verb);
				final JLabel boti = new JLabel(" ");
				top.add("North", topi);
				top.add("South", boti);
				JPanel outer = new JPanel();
				outer.setLayout(new BorderLayout());
				outer.add("North", top);
				
				JLabel inst = null;
				if (_verify) {
					inst = new JLabel("WARNING: The file will be permanently lost if you forget the password.");
				} else {
					inst = new JLabel(" ");
				}
				inst.setForeground(Color.RED);
				JPanel opt1 = new JPanel();
				opt1.setLayout(new BorderLayout());
				
				if (_verify) {
				  cbOpt1 = new JCheckBox("Permanently Delete Original File After Encryption");
				  if (_options.containsKey("deleteafterencryptiondefault")) {
					  cbOpt1.setSelected(true);
				  } else {
					  cbOpt1.setSelected(false);
				  }
				} else {
					cbOpt1 = new JCheckBox("Open File After Decryption");
					if (_options.containsKey("openafterdefault")) {
						cbOpt1.setSelected(true);
					} else {
						cbOpt1.setSelected(false);
					}
				}
				opt1.add("North", cbOpt1);
				
				if (_verify) {				  
				  opt2 = new JCheckBox("Overwrite Existing Encrypted File");
				  if (_options.containsKey("overwriteencryptiondefault")) {
					  opt2.setSelected(true);
				  } else {
					  opt2.setSelected(false);
				  }
				  JPanel p = new JPanel();
				  p.setLayout(new BorderLayout());
				  p.add("North", opt2);
				  JPanel p2 = new JPanel();
				  p2.setLayout(new BorderLayout());
				  p2.add("North", opt1);
				  p2.add("South", p);
				  opt1 = p2;
				}
				
				opt3 = new JCheckBox("Process Subfolders");
				if (_options.containsKey("recursivedefault")) {
					opt3.setSelected(true);
				} else {
					opt3.setSelected(false);										  
				}
				
				if (_type != null && _type.toLowerCase().indexOf("folder") >= 0) {
					opt3.setVisible(true);
				} else {
					if (_type != null) {
						opt3.setVisible(false);
					}
				}
				
				JPanel p3 = new JPanel();
				p3.setLayout(new BorderLayout());
				p3.add("North", opt3);
				p3.add("South", new JLabel(" "));
											
				JPanel p2 = new JPanel();
				p2.setLayout(new BorderLayout());
				p2.add("North", opt1);
				p2.add("South", p3);
				
				opt1 = p2;
				// ===============================
				
				  
				final JPanel spaced = new JPanel();
				spaced.setLayout(new BorderLayout());
				spaced.add("North", new JLabel(" "));
				spaced.add("South", inst);
				final JPanel insts = new JPanel();
				insts.setLayout(new BorderLayout());
				insts.add("North", opt1);
				insts.add("South", spaced);
				topinst.add("South", insts);
				JPanel msg = new JPanel();
				msg.setLayout(new BorderLayout());
				JLabel pword = new JLabel("Password:           ");
				msg.add("West", pword);
				JPasswordField pwordF = new JPasswordField();
				pwordF.setColumns(30);
				if (pwd != null) {
					pwordF.setText(pwd);
				}
				msg.add("East", pwordF);
				JPanel msgOut = new JPanel();
				msgOut.setLayout(new BorderLayout());
				msgOut.add("North", msg);
				JLabel vlabel = null;
				JPasswordField vword = null;
				JPasswordField setFocus = pwordF;
				if (_verify) {
				  msg = new JPanel();
				  msg.setLayout(new BorderLayout());
				  vlabel = new JLabel("Confirm Password:           ");
				  msg.add("West", vlabel);
				  vword = new JPasswordField();
				  if (pwd != null) {
					  vword.setText(pwd);
				  }
				  setFocus = vword;
				  vword.setColumns(30);
				  msg.add("East", vword);
				  msgOut.add("South", msg);
				}
				
				// === Extra Password ===
				JPanel excel = new JPanel();
				excel.setLayout(new BorderLayout());
				
				msg = new JPanel();
				msg.setLayout(new BorderLayout());
				String sv = "Extra Scramble Password (Optional):           ";
				if (!_verify) {
					sv = "Extra Unscramble Password (If Applicable):           ";
				}

				final JLabel op = new JLabel(sv);
				msg.add("West", op);
				JPasswordField opf = new JPasswordField();
				opf.setColumns(30);
				msg.add("East", opf);
				
				excel.add("North", msgOut);
				excel.add("South", msg);
				
				if (_scrambled == false && _verify == false) {
					msg.setVisible(false);  // Not able to scramble or verify so hide.
				}

				// === Confirm ExPass ===
				JPanel excel2 = new JPanel();
				excel2.setLayout(new BorderLayout());
				
				JPasswordField opfv = new JPasswordField();
				if (_verify) {
					msg = new JPanel();
					msg.setLayout(new BorderLayout());
					final JLabel op2 = new JLabel("Confirm Extra Scramble Password:           ");
					msg.add("West", op2);
					opfv.setColumns(30);
					msg.add("East", opfv);
					
					excel2.add("South", msg);
				}
				// ======================
				
				excel2.add("North", excel);
				topinst.add("North", excel2);
				
				outer.add("South", topinst);
				
				c.setMessage(outer);
				final JDialog jd2 = c.createDialog(null, _title);
				
				final BooleanValue result = new BooleanValue(false);
				final JPasswordField passwordField = pwordF;
				final JPasswordField confirmField = vword;
				final boolean verify = _verify;
				setFocus.addKeyListener(new KeyListener() {
					public void keyPressed(KeyEvent event) {
						final int keyCode = event.getKeyCode();
						if (keyCode == KeyEvent.VK_ENTER) {
							String pwd = passwordField.getText();
							if (pwd == null || pwd.length() <= 0) {
								GUIEngine.showMessageDialog("Encryption requires a password.", "Please Try Again", null, 300, 100, true);
								pwd = null;
								return;
							}
							
							if (verify) {
								String pwd2 = confirmField.getText();
								if (pwd2 == null || pwd2.length() <= 0) {
									GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
									pwd = null;
								}
								
								if (pwd.length() > 32) {
									GUIEngine.showMessageDialog("The maximum length allowed is 32 characters.", "Please Try Again", null, 300, 100, true);
									pwd = null;
								}
								
								if (pwd.equals(pwd2) == false) {
									GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
									pwd = null;
								} else {
									result.setValue(true);  // good
									jd2.dispose();
								}
							} else {
								result.setValue(true);  // good
								jd2.dispose();
							}
						}
					}
					
					public void keyReleased(KeyEvent arg0) { }
					public void keyTyped(KeyEvent arg0) { }			
				});
				
				GUIUtility.setAlwaysOnTop(jd2, true);
				GUIUtility.center(jd2);
				jd2.setModal(true);
				jd2.setVisible(true);
				Object o = c.getValue();
				jd2.dispose();
				if (o != null) {
					if (o.equals(buttons[0]) || result.getValue()) {
						pwd = passwordField.getText();
						if (pwd == null || pwd.length() <= 0) {
							GUIEngine.showMessageDialog("Encryption requires a password.", "Please Try Again", null, 300, 100, true);
							pwd = null;
							continue;  // Try again!!
						}
						
						if (verify) {
							String pwd2 = confirmField.getText();
							if (pwd2 == null || pwd2.length() <= 0) {
								GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
								pwd = null;
								continue;  // Try again!!
							}
							
							if (pwd.length() > 32) {
								GUIEngine.showMessageDialog("The maximum length allowed is 32 characters.", "Please Try Again", null, 300, 100, true);
								pwd = null;
								continue;  // Try again!!
							}
							
							if (pwd.equals(pwd2) == false) {
								GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
								pwd = null;
								continue;  // Try again!!
							}
						}
					} else {
						pwd = null;
					}
				} else {
					pwd = null;
				}
				
				if (o != null && (o.equals(buttons[0]) || result.getValue())) {
					final String optpwd = opf.getText();
					String pwd2 = opfv.getText();
					if ((optpwd != null && optpwd.length() > 0) || (pwd2 != null && pwd2.length() > 0)) {
						if (optpwd.length() > 32) {
							GUIEngine.showMessageDialog("The maximum length allowed is 32 characters.", "Please Try Again", null, 300, 100, true);
							continue;  // Try again!!
						}
						
						if (!(optpwd.equals(pwd2) || _verify == false)) {
							GUIEngine.showMessageDialog("Please re-type the extra scramble password.  The verify didn't match.", "Please Try Again", null, 300, 100, true);
							continue;  // Try again!!
						} else {
							_options.put("headerpassword", optpwd);
							break;  // good!!
						}
					} else {
						break;  // good!!
					}
				} else {
					break;  // cancelled.
				}
			
			}  // while true loop.  Breaks on a good value or on cancel.
			
			if (pwd != null && _session) {
				// Save pwd to prevent re-prompt for X minutes...
				writeSession(mode, _sessionDirectory, pwd);
			}
			
			if (_verify) {
			  if (cbOpt1.isSelected()) {
				_options.put("deleteafter", "true");
			  }
			  if (opt2.isSelected()) {
				_options.put("overwrite", "true");
			  }
			  if (opt3.isSelected()) {
				 _options.put("recursive", "true");
			  }
			  return pwd;
			} else {
			  if (cbOpt1.isSelected()) {
				 _options.put("openafter", "true");
			   }
			   if (opt3.isSelected()) {
				 _options.put("recursive", "true");
			   }
			   return pwd;
			}
			
		} finally {
			
			if (wroteModal) {
				// Closing the session.  Let users know they can continue.
				removeModal(mode, _sessionDirectory);
			}
			
		}
	}
	
	public static String promptForOption() throws VetoException, DataResourceException {
		return promptForOption(new String[] {"Encrypt", "Decrypt", "Shred", "Sanitize Free Space", "Cancel"}, new String[] {"-e", "-d", "-shred", "-clean"});
	}
	
	/**
	 * Asks which operation to perform, as promptForOption() does, with the
	 * operations the engine adds: registration when not registered, and the
	 * password synchronization when registered.
	 * 
	 * @param _registered - true when this copy is registered.
	 * 
	 * @return the option ("-e", "-d", "-shred", "-copy", "-move", "-clean", "-text",
	 *         "-passwordmanager", "-syncpasswords" or "-register"), or null if cancelled.
	 */
	public static String promptForOption(boolean _registered) throws VetoException, DataResourceException {
		return promptForOption(new String[] {"Encrypt", "Decrypt", "Shred", "Copy", "Move", "Sanitize Free Space", "Encrypt Text", "Passwords", _registered ? "Sync Passwords" : "Register", "Cancel"}, new String[] {"-e", "-d", "-shred", "-copy", "-move", "-clean", "-text", "-passwordmanager", _registered ? "-syncpasswords" : "-register"});
	}
	
	/** Shows the option dialog with these buttons; returns the option of the one pressed. */
	private static String promptForOption(final String[] buttons, String[] _options) throws VetoException, DataResourceException {
		JOptionPane c = new JOptionPane();
		c.setOptions(buttons);
		JPanel topinst = new JPanel();
		topinst.setLayout(new BorderLayout());
		JPanel top = new JPanel();
		top.setLayout(new BorderLayout());
		String verb = "What type of operation do you want to perform?";
		JLabel topi = new JLabel(verb);
		topi.setVerticalAlignment(SwingConstants.CENTER);
		topi.setHorizontalAlignment(SwingConstants.CENTER);
		final JLabel boti = new JLabel(" ");
		top.add("North", topi);
		top.add("South", boti);
		
		c.setMessage(top);
		final JDialog jd2 = c.createDialog(null, "ES Encrypt Option");
		
		GUIUtility.setAlwaysOnTop(jd2, true);
		GUIUtility.center(jd2);
		jd2.setModal(true);
		jd2.setVisible(true);
		Object o = c.getValue();
		jd2.dispose();
		
		if (o != null) {
			for (int x = 0; x < _options.length; x++) {
				if (o.equals(buttons[x])) {
					return _options[x];
				}
			}
		}
		
		return null;
	}
	
	
	public static File[] chooseFile() {
		return chooseFile(null, null);
	}
	
	public static File[] chooseFile(Component _c, String _title) {
		JFileChooser jf = null;
		try {
			jf = new JFileChooser(new File(XMLEngine.getXMLDirectory()));
		} catch (final Throwable _tw) {
			Engine.log(_tw);
		}
		jf.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		jf.setMultiSelectionEnabled(true);
		if (jf.showDialog(_c, _title) != JFileChooser.APPROVE_OPTION) {
			return new File[0];
		}
		File[] f = jf.getSelectedFiles();
		return f;
	}
	
	private static String getFileType(String[] _args) {
		File[] f = new File[_args.length];
		for (int x = 1; x < _args.length; x++) {
			f[x - 1] = new File(_args[x]);
		}
		return getFileType(f);
	}
	
	private static String getFileType(File[] _args) {
		String type = null;
		int fileCount = 0;
		int folderCount = 0;
		for (int x = 0; x < _args.length; x++) {
			if (_args[x].isFile()) {
				fileCount++;
			} else {
				folderCount++;
			}
		}
		
		if (fileCount == 1 && folderCount <= 0) {
			type = "file";
		} else {
			if (fileCount == 1 && folderCount == 1) {
				type = "file and folder";
			} else {
				if (fileCount <= 0 && folderCount == 1) {
					type = "folder";
				} else {
					if (fileCount <= 0 && folderCount > 1) {
						type = "folders";
					} else {
						if (fileCount > 1 && folderCount <= 0) {
							type = "files";
						} else {
							type = "files and folders";
						}
					}
				}
			}
		}
		
		return type;
	}
	
	public static boolean isScrambled(File[] _f) {
		for (int x = 0; x < _f.length; x++) {
			if (_f[x].isFile() == false) {
				return true;
			}
			try {
				byte[] _data = FileUtility.read(_f[x], 6L);
				if (isESEncrypted(_data)) {
					return false;
				}
			} catch (final IOException ioe) {
				// Ignore.  Not direct file.
			}
		}
		
		return true;
	}

	
	// ================= Main =================
	
	
	public static void main(String[] _args) {
		try {
			
			boolean shred = false;
			boolean _header = false;
			String _headerPassword = null;
			boolean session = false;
			long expireTime = 15 * 60 * 1000L;  // 15 minutes
			for (int x = 0; x < _args.length; x++) {
				if (_args[x].equalsIgnoreCase("-shred")) {
					shred = true;
					String[] na = (String[]) ArrayUtility.removeFromArray(_args, x);
					_args = na;
					x--;
				} else if (_args[x].equalsIgnoreCase("-headerpassword")) {
					_header = true;
					if (_args.length > (x + 2)) {
						_headerPassword = _args[x + 1];
						String[] na = (String[]) ArrayUtility.removeFromArray(_args, x);
						na = (String[]) ArrayUtility.removeFromArray(na, x);
						_args = na;
						x--;
					} else {
						System.out.println("Usage: EncryptionUtility -e -headerpassword %headerpassword% %password% %file1% %file2% ...");
						return;
					}
				}
			}
			
			
			// ======== Menu Operations ========
			
			final HashMap options = new HashMap();
			String fn = null;
			if (_args.length == 1) {
				if (_args[0].equalsIgnoreCase("-d") || _args[0].equalsIgnoreCase("-dl")) {
					File[] file = chooseFile();
					if (file != null && file.length > 0) {
						String type = getFileType(file);
						boolean scrambled = isScrambled(file);
						if (file.length == 1) {
							fn = file[0].getName();
						}
						String pwd = promptForEncryptionPassword(fn, "ES Decryption", false, options, type, scrambled, session, null, expireTime);
						if (pwd == null) {
							return;  // cancelled.
						} else {
							final String[] na = new String[2 + file.length];
							na[0] = _args[0];
							na[1] = pwd;
							for (int x = 0; x < file.length; x++) {
								na[2 + x] = file[x].getCanonicalPath();
							}
							_args = na;
						}
					} else {
						return;
					}
				} else if (_args[0].equalsIgnoreCase("-e") || _args[0].equalsIgnoreCase("-el")) {
					File[] file = chooseFile();
					if (file != null && file.length > 0) {
						String type = getFileType(file);
						if (file.length == 1) {
							fn = file[0].getName();
						}
						String pwd = promptForEncryptionPassword(fn, "ES Encryption", true, options, type, false, session, null, expireTime);
						if (pwd == null) {
							return;  // cancelled.
						} else {
							final String[] na = new String[2 + file.length];
							na[0] = _args[0];
							na[1] = pwd;
							for (int x = 0; x < file.length; x++) {
								na[2 + x] = file[x].getCanonicalPath();
							}
							_args = na;
						}
					} else {
						return;
					}
				} else {
					System.out.println("Usage: EncryptionUtility -e|-d password file");
					return;
				}
			} else if (_args.length == 2) {
				if (_args[0].equalsIgnoreCase("-d") || _args[0].equalsIgnoreCase("-dl")) {
					String pwd = null;
					File[] file = new File[1];
					file[0] = new File(_args[1]);
					if (file[0].exists()) {
						String type = getFileType(file);
						boolean scrambled = isScrambled(file);
						if (file.length == 1) {
							fn = file[0].getName();
						}
						pwd = promptForEncryptionPassword(fn, "ES Decryption", false, options, type, scrambled, session, null, expireTime);
						if (pwd == null) {
							return;  // cancelled.
						}
					} else {
						pwd = _args[1];
						file = chooseFile();
						if (file == null || file.length <= 0) {
							return;
						}
					}
					final String[] na = new String[_args.length + file.length];
					na[0] = _args[0];
					na[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						na[2 + x] = file[x].getCanonicalPath();
					}
					_args = na;
				} else if (_args[0].equalsIgnoreCase("-e") || _args[0].equalsIgnoreCase("-el")) {
					String pwd = null;
					File[] file = new File[1];
					file[0] = new File(_args[1]);
					if (file[0].exists()) {
						String type = getFileType(file);
						if (file.length == 1) {
							fn = file[0].getName();
						}
						pwd = promptForEncryptionPassword(fn, "ES Encryption", true, options, type, false, session, null, expireTime);
						if (pwd == null) {
							return;  // cancelled.
						}
					} else {
						pwd = _args[1];
						file = chooseFile();
						if (file == null || file.length <= 0) {
							return;
						}
					}
					final String[] na = new String[_args.length + file.length];
					na[0] = _args[0];
					na[1] = pwd;
					for (int x = 0; x < file.length; x++) {
						na[2 + x] = file[x].getCanonicalPath();
					}
					_args = na;
				} else {
					System.out.println("Usage: EncryptionUtility -e|-d password file");
					return;
				}
			} else {
				if (_args.length <= 0) {
					System.out.println("Usage: EncryptionUtility -e|-d password file");
					return;
				}
			}
			

			
			if (options.containsKey("headerpassword")) {
				_header = true;
				_headerPassword = (String) options.get("headerpassword");
			}
			
			if (_args[0].equalsIgnoreCase("-e")) {
				String password = _args[1];
				String file = _args[2];
				boolean deleteafter = false;
				if (options.containsKey("deleteafter")) {
					deleteafter = true;
				}
				
				if (shred) {
					deleteafter = true;
				}
				
				// DO OVERWRITE
				boolean overwrite = true;
				if (options.containsKey("overwrite")) {
					overwrite = true;
				} else {
					overwrite = false;
				}
				
				
				boolean recursive = false;
				int count = 0;
				for (int x = 2; x < _args.length; x++) {
					file = _args[x];
					count += EncryptionUtility.encryptFile(file, password, true, true, deleteafter, true, true, 1, overwrite, recursive, null, _header, _headerPassword);
				}
				
				System.out.println(String.valueOf(count) + " files encrypted.");
			} else if (_args[0].equalsIgnoreCase("-d")) {
				String password = _args[1];
				String file = _args[2];
				
				boolean openafter = false;
				boolean recursive = false;
				if (options.containsKey("openafter")) {
					openafter = true;
				}
				int count = 0;
				for (int x = 2; x < _args.length; x++) {
					file = _args[x];
					count += EncryptionUtility.decryptFile(file, password, true, true, true, true, openafter, recursive, null, _headerPassword);
				}
				
				System.out.println(String.valueOf(count) + " files decrypted.");
			} else if (_args[0].equalsIgnoreCase("-el")) {
				// List
				String password = _args[1];
				String file = _args[2];
				
				byte[] bs = FileUtility.read(file);
				String s = null;
				if (bs.length > 8 && ((bs[2] == 0 && bs[4] == 0 && bs[6] == 0) || (bs[3] == 0 && bs[5] == 0 && bs[7] == 0))) {
					s = new String(bs, "UTF-16");
				} else {
					s = new String(bs, "UTF-8");
				}
				s = StringValue.replaceAll(s, "\r", "");
				String[] toks = StringValue.splitIntoSubstrings(s, "\n");
				// do list....
				
				int tcount = 0;
				final IntValue iv = new IntValue(0);
				final Thread[] tds = new Thread[16];  // 16 HARD CODED!
				final HashMap hm = new HashMap();
				
				final boolean finalHeader = _header;
				final String finalHeaderPassword = _headerPassword;
				boolean finalDeleteafter;
				if (options.containsKey("deleteafter") || shred) {
					finalDeleteafter = true;
				} else {
					finalDeleteafter = false;
				}
				
				
				// DO OVERWRITE
				boolean overwrite = true;
				if (options.containsKey("overwrite")) {
					overwrite = true;
				} else {
					overwrite = false;
				}
				final boolean finalOverwrite = overwrite;
				
				
				for (int z = 0; z < tds.length; z++)  {
					int pos = z;
					ArrayList mine = new ArrayList();
					int recs = toks.length / tds.length;
					int stop = (recs * pos) + recs;
					if (z == tds.length - 1) {
	                    if (stop < toks.length) {
	                        stop = toks.length;
	                    }
	                }
					for (int x = recs * pos; x < stop && x <= toks.length; x++)  {
						if (hm.containsKey(toks[x]) == false) {
							mine.add(toks[x]);
							hm.put(toks[x], toks);
						}
					}

					tds[z] = new Thread(){ public void run() {
						int tcount = 0;
						final String[] mz = (String[]) mine.toArray(new String[0]);
						for (int x = 0; x < mz.length; x++) {
							String fn = mz[x];
							if (FileUtility.exists(fn)) {
								try {
									boolean recursive = false;
									final int count = EncryptionUtility.encryptFile(fn, password, true, true, finalDeleteafter, true, true, 1, finalOverwrite, recursive, null, finalHeader, finalHeaderPassword);
									synchronized (iv) {
										int v = iv.getValue();
										v += count;
										iv.setValue(v);
									}
								} catch (final ThreadDeath _td) {
									return;
								} catch (final Throwable _eo) {
									_eo.printStackTrace();
								}
							}
						}
					}};
				}
				for (int z = 0; z < tds.length; z++) {
					tds[z].start();
				}

				while (true)  {
					tcount =  0;
		         	 for (int z = 0; z < tds.length; z++) {
		         		 if (tds[z].isAlive() == false) {
		         			tcount++;
		         		 }
		         	 }
		         	 if (tcount == tds.length) {
		         		 break;
		         	 }
				}


				System.out.println(String.valueOf(iv.getValue()) + " files encrypted.");
				
			} else if (_args[0].equalsIgnoreCase("-dl")) {
				// List
				String password = _args[1];
				String file = _args[2];
				
				byte[] bs = FileUtility.read(file);
				String s = null;
				if (bs.length > 8 && ((bs[2] == 0 && bs[4] == 0 && bs[6] == 0) || (bs[3] == 0 && bs[5] == 0 && bs[7] == 0))) {
					s = new String(bs, "UTF-16");
				} else {
					s = new String(bs, "UTF-8");
				}
				
				s = StringValue.replaceAll(s, "\r", "");
				String[] toks = StringValue.splitIntoSubstrings(s, "\n");
				// do list....

				final IntValue iv = new IntValue(0);
				final Thread[] tds = new Thread[16];  // 16 HARD CODED!
				final HashMap hm = new HashMap();
				for (int z = 0; z < tds.length; z++) {
					int pos = z;
					ArrayList mine = new ArrayList();
					int recs = toks.length / tds.length;
					int stop = (recs * pos) + recs;
					if (z == tds.length - 1) {
	                    if (stop < toks.length) {
	                        stop = toks.length;
	                    }
	                }
					for (int x = recs * pos; x < stop && x <= toks.length; x++)  {
						if (hm.containsKey(toks[x]) == false) {
							mine.add(toks[x]);
							hm.put(toks[x], toks);
						}
					}

					tds[z] = new Thread(){ public void run() {
						int tcount = 0;
						final String[] mz = (String[]) mine.toArray(new String[0]);
						for (int x = 0; x < mz.length; x++) {
							String fn = mz[x];
							if (mz[x].endsWith(".esenc") == false) {
								fn = mz[x] + ".esenc";
							}
							if (FileUtility.exists(fn)) {
								try {
									final int count = EncryptionUtility.decryptFile(fn, password, true, true, true);
									synchronized (iv) {
										int v = iv.getValue();
										v += count;
										iv.setValue(v);
									}
								} catch (final ThreadDeath _td) {
									return;
								} catch (final Throwable _eo) {
									_eo.printStackTrace();
								}
							}
						}
					}};
				}
				for (int z = 0; z < tds.length; z++) {
					tds[z].start();
				}

				int tcount = 0;
				while (true)  {
					tcount = 0;
		         	 for (int z = 0; z < tds.length; z++) {
		         		 if (tds[z].isAlive() == false) {
		         			tcount++;
		         		 }
		         	 }
		         	 if (tcount == tds.length) {
		         		 break;
		         	 }
				}

				
				System.out.println(String.valueOf(iv.getValue()) + " files decrypted.");
				
			} else {
				System.out.println("Usage: EncryptionUtility -e|-d password file");
				return;
			}
			
			
			
      } catch (final Throwable _ert) {
        _ert.printStackTrace();
        GUIEngine.showErrorDialog(_ert);
        System.exit(-1);
      }
	}
	


	/**
	 * NOTE: It is recommended that you use the other methods to perform encryption.
	 * This method is designed as a very fast but weak encryption.  It is inherently
	 * reversible.  It is best suited to keep users honest rather than guard top
	 * secrets.  It can still be used along with other encryptions for layered 
	 * protection.
	 * 
	 * @param _enc - the bytes to scramble or unscramble.
	 * @return the scrambled (or unscrambled) bytes.
	 * @throws DataResourceException when an error occurs.
	 */
	public static final byte[] encryptDataWeak(byte[] _enc) throws DataResourceException {
		if (_enc == null) {
			return null;
		}
		
		int key = 0;
		byte[] _encrypted = new byte[_enc.length];
		
		// De (encryption)
		//   byte xor with the sum of the "escrypt" characters.
		//   There is no difference between data to decrypt and data to
		//   encrypt, so the same call scrambles and unscrambles.  This is
		//   used by the SelfDecrypter, which keeps its content weakly
		//   scrambled until needed.
		
		key += 'e';
		key += 's';
		key += 'c';
		key += 'r';
		key += 'y';
		key += 'p';
		key += 't';
		
		byte b = 0;
		for (int x = 0; x < _enc.length; x++) {
			b = (byte) ((_enc[x] ^ key) - 512);
			_encrypted[x] = b;
		}
		
		return _encrypted;
	}

	
	/**
	 * Encrypts the data using a XOR on each byte, cycling using the given password.
	 * 
	 * @param _ba - the data to encrypt.
	 * @param _password - the password to encrypt the data with.
	 * 
	 * @return the encrypted data.
	 * @throws DataResourceException when an encryption error occurs.
	 */
	public static final byte[] encryptDataXOR(byte[] _ba, String _password) throws DataResourceException {
		if (_ba == null) {
			return null;
		}
		
		if (_password == null || _password.length() <= 0) {
			throw new DataResourceException("A valid password must be provided.");
		}
		
		byte[] res = new byte[_ba.length];		
		for (int x = 0; x < _ba.length; x++) {
			res[x] = (byte) (_ba[x] ^ _password.charAt(x % _password.length()));
		}
		
		return res;
	}
		
	
	/**
	 * Encrypts the String data using a XOR on each byte, cycling using the given 
	 * password, and returns the data as an encrypted byte array.
	 * 
	 * @param _s - the data to encrypt.
	 * @param _password - the password to encrypt the data with.
	 * 
	 * @return the encrypted data.
	 * @throws DataResourceException when an encryption error occurs.
	 */
	public static final byte[] encryptStringXOR (String _s, String _password) throws DataResourceException {
		if (_s == null) {
			return null;
		}
		
		return encryptDataXOR(_s.getBytes(), _password);
	}
	
	/**
	 * Encrypts the String data using a XOR on each byte, cycling using the default 
	 * password, and returns the data as an encrypted String.
	 * 
	 * @param _s - the data to encrypt.
	 * @return the encrypted data.
	 * 
	 * @throws DataResourceException when an encryption error occurs.
	 * 
	 * @see encryptStringXORAsString(String, String)
	 */
	public static final String  encryptStringXORAsString(String _s) throws DataResourceException {
		if (_s == null) {
			return null;
		}
		return encryptStringXORAsString(_s, defaultPassword);
	}
	
	
	/**
	 * Encrypts the String data using a XOR on each byte, cycling using the given 
	 * password, and returns the data as an encrypted String.
	 * 
	 * @param _s - the data to encrypt.
	 * @param _password - the password to encrypt the data with.
	 * 
	 * @return the encrypted data text.
	 * @throws DataResourceException when an encryption error occurs.
	 */
	public static final String encryptStringXORAsString (String _s, String _password) throws DataResourceException {
		if (_s == null) {
			return null;
		}
		byte[] enc = encryptDataXOR(_s.getBytes(), _password);
		return ESNETENC + Base64Utility.encode(enc);
	}
	
	
	/**
	 * Decrypts an encrypted String using a default password.
	 * 
	 * @param _s - the data to decrypt.
	 * @return the decrypted data text.
	 * 
	 * @throws DataResourceException when a decryption error occurs.
	 */
	public static final String  decryptStringXORAsString (String _s) throws DataResourceException {
		if (_s == null) {
			return null;
		}
		return decryptStringXORAsString(_s, defaultPassword);
	}

	
	/**
	 * Decrypts an encrypted String using a given password.
	 * 
	 * @param _s - the data to decrypt.
	 * @param _password - the password used to encrypt the data.
	 * 
	 * @return the decrypted data text.
	 * @throws DataResourceException when a decryption error occurs.
	 */
	public static final String decryptStringXORAsString (String _s, String _password) throws DataResourceException {
		if (_s == null) {
			return null;
		}
		byte[] dec = null;
		try {
			final String tok = ESNETENC;
			if (_s.startsWith(tok)) {
				dec = Base64Utility.decode(_s.substring(tok.length()));
			}
		} catch (final IOException ioe) {
			// Just ignore.
		}
		
		if (dec == null) {
	    	// Not a encrypted string and will need to handle conversion.
	    	return new String(encryptDataXOR(_s.getBytes(), _password));
	    } else {
	    	return new String(encryptDataXOR(dec, _password));
	    }
	}

	
	final private static String ESNETENC = "esnetenc"; 
	
	
	public static String getPasswordMatch(String _password, String _compare) throws DataResourceException {
		try {
			if (_password.equals(_compare) == true) {
				return _password;
			}
			
			String np = _password;
			String sum = MD5SumUtility.getSum(_compare.getBytes());
			if (np.equals(sum) == true) {
				return np;
			}
			
			String npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum) == true) {
				return npsum;
			}
			
			// == Decrypt and check again ==
			
			np = decryptStringXORAsString(_password, defaultPassword);
			if (np.equals(_compare) == true) {
				return np;
			}
			
			if (np.equals(sum) == true) {
				return np;
			}
			
			npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum) == true) {
				return npsum;
			}
			
			// FAILED.
			return null;
		} catch (final IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		} catch (final NoSuchAlgorithmException e) {
		    throw new DataResourceException(e.getMessage(), e);
		}
	}
	
	
	public static boolean passwordMatch(String _password, String _compare) throws DataResourceException {
		try {
			if (_password.equals(_compare) == true) {
				return true;
			}
			
		    String np = _password;
		    if (_compare == null) {
			throw new DataResourceException("The comparison password must be provided to see if the passwords match.", new NullPointerException());
		    }
			String sum = MD5SumUtility.getSum(_compare.getBytes());
			if (np.equals(sum) == true) {
				return true;
			}
			
			String npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum) == true) {
				return true;
			}
			
			// == Decrypt and check again ==
			
			np = decryptStringXORAsString(_password, defaultPassword);
			if (np.equals(_compare) == true) {
				return true;
			}
			
			if (np.equals(sum) == true) {
				return true;
			}
			
			npsum = MD5SumUtility.getSum(np.getBytes());
			if (npsum.equals(sum) == true) {
				return true;
			}
			
			// FAILED.
			return false;
		} catch (final IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		} catch (final NoSuchAlgorithmException e) {
		    throw new DataResourceException(e.getMessage(), e);
		}
	}
	
	// ================= Strings =================
	
	
	/**
	 * Handles data encryption using AES/128.  This method uses "forward compatibility"
	 * mechanisms to try 256 encryption first and if failed, it tries again using
	 * 128.
	 * 
	 * @param _s - the text to encrypt.
	 * @param _password - the password to create the encryption key.
	 * 
	 * @return the encrypted String
	 * @throws DataResourceException when an error occurs.
	 */
	final public static String encryptString(String _s, String _password) throws DataResourceException {
		try {
			byte[] res = encryptData(_s.getBytes("UTF8"), _password);
			return Base64Utility.encode(res);
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (Throwable _tq) {
			throw new DataResourceException(_tq.getMessage(), _tq);
		}
	}
	
	
	/**
	 * Handles data decryption using AES/128.  This method uses "forward compatibility"
	 * mechanisms to try 256 encryption first and if failed, it tries again using
	 * 128.
	 * 
	 * @param _s - the Base64 encoded encrypted text.
	 * @param _password - the password to create the decryption key.
	 * 
	 * @return the decrypted String
	 * @throws DataResourceException when an error occurs.
	 */
	final public static String decryptString(String _s, String _password) throws DataResourceException {
		try {
			byte[] value = Base64Utility.decode(_s);
			InputStream is = new ByteArrayInputStream(value);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			decryptDataToStream(is, os, _password, 0, null);
			byte[] res = os.toByteArray();
			return new String(res, "UTF8");
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (Throwable _tq) {
			throw new DataResourceException(_tq.getMessage(), _tq);
		}
	}
	
	
	// ====== Encrypt =======
	
	
	/**
	 * Handles data encryption using AES/128.  This method uses "forward compatibility"
	 * mechanisms to try 256 encryption first and if failed, it tries again using
	 * 128.
	 * 
	 * @param _enc - the bytes to encrypt.
	 * @param _password - the password to create the encryption key.
	 * 
	 * @return the encrypted data.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static byte[] encryptData(byte[] _enc, String _password) throws DataResourceException { 
		byte[] res = null;
		try {
			res = encryptData(_enc, _password, 32);
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final OutOfMemoryError _me) {
			throw _me;
		} catch (final Throwable _et) {
			// ignore.
		}
		if (res != null && res.length > 0) {
			return res;
		}
		
		res = encryptData(_enc, _password, 16);  // fall back to 128 bit.
		
		return res;
	}
	
		
	private final static byte[] encryptData(byte[] _enc, String _password, int _strengthBytes) throws DataResourceException { 
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_enc == null) {
			return null;
		}
		
		try {
			if (_password.length() < _strengthBytes) {
				final int init = _password.length();
				for (int x = init; x < _strengthBytes; x++) {
					_password = _password + "X";
				}
			}
			
			// Create key and cipher
			final Key aesKey = new SecretKeySpec(_password.getBytes("UTF8"), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			// encrypt the text
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			final byte[] encrypted = cipher.doFinal(_enc);
			return encrypted;
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final OutOfMemoryError _me) {
			throw _me;
		} catch (final Throwable _et) {
			throw new DataResourceException(_et.getMessage(), _et);
		}
	}
	
	
	/**
	 * This method will handle encryption of particularly large data.
	 * 
	 *  NOTE: The return data format is an number of objects setup in an ObjectStream
	 *        format of byte[] wrapped data.  The end of stream is indicated with
	 *        the String "end".
	 * 
	 * @param _is - the input streams.
	 * @param _password - the password to encrypt the data with.
	 * 
	 * @return the list of encrypted objects in an ObjectOutputStream format.
	 * 
	 * @throws DataResourceException when an encryption error occurs.
	 */
	final public static byte[] encryptData(InputStream _is, String _password) throws DataResourceException {
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_is == null) {
			return null;
		}
		
		try {
			
			BufferedInputStream bis = null;
			if (_is instanceof BufferedInputStream) {
				bis = (BufferedInputStream) _is;
			} else {
				bis = new BufferedInputStream(_is);
			}
			
			final byte[] buffer = new byte[1024 * 1024]; // large buff!
			final int numToRead = buffer.length;
			byte[] read = null;
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			try {
				while (true) {
					read = fillBuffer(bis, buffer, 0, numToRead);
					if (read.length < buffer.length) {
						if (read.length > 0) {
							final byte[] enc = encryptData(read, _password);
							oos.writeObject(enc);
						}
						
						// Make sure the end is realized.
						oos.writeObject("end");
						oos.flush();
						try {
							oos.close();
							oos = null;
						} catch (final ThreadDeath _td) {
							throw _td;
						} catch (final Throwable _tt1) {
							// ignore;
						}
						
						return baos.toByteArray();
					} else {
						final byte[] enc = encryptData(read, _password);
						oos.writeObject(enc);
					}
				}
				
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (final ThreadDeath _td) {
						throw _td;
					} catch (final Throwable _tt1) {
						// ignore;
					}
				}
				
				try {
					baos.close();
				}  catch (final ThreadDeath _td) {
					throw _td;
				} catch (final Throwable _tt1) {
					// ignore;
				}
			}
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			throw new DataResourceException(_et.getMessage(), _et);
		}
	}
	
	
	/**
	 * Handles data encryption to the given OuputStream using AES/128. This method uses "forward compatibility"
	 * mechanisms to try 256 encryption first and if failed, it tries again using
	 * 128.  Use ..raw.. methods to control encryption settings.
	 * 
	 * @param _is - the data to encrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the encryption key.
	 * 
	 * @return the number of plain bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long encryptDataToStreamRaw(final InputStream _is, final OutputStream _os, final String _password) throws DataResourceException {
		long res = -1;
		try {
			res = encryptDataToStreamRaw(_is, _os, _password, 32);
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final OutOfMemoryError _me) {
			throw _me;
		} catch (final Throwable _et) {
			// ignore.
		}
		
		if (res >= 0) {
			return res;
		}
		
		res = encryptDataToStreamRaw(_is, _os, _password, 16);  // fall back to 128 bit.
		
		return res;
	}
	
	
	/**
	 * Handles data encryption to the given OuputStream using AES/128. This method uses "forward compatibility"
	 * mechanisms to try 256 encryption first and if failed, it tries again using
	 * 128.  This method differs from other Raw methods by actually writing the "esenc" header
	 * and specialized encrypted check vector.
	 * 
	 * @param _is - the data to encrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the encryption key.
	 * 
	 * @return the number of plain bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long encryptDataToStreamWithESFormat(final InputStream _is, final OutputStream _os, final String _password, boolean _encryptedHeader, String _headerPassword) throws DataResourceException {
		long res = -1;
		try {
			res = encryptDataToStreamWithESFormat(_is, _os, _password, 32, _encryptedHeader, _headerPassword);
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final OutOfMemoryError _me) {
			throw _me;
		} catch (final Throwable _et) {
			// ignore.
		}
		
		if (res >= 0) {
			return res;
		}
		
		res = encryptDataToStreamWithESFormat(_is, _os, _password, 16, _encryptedHeader, _headerPassword);  // fall back to 128 bit.
		
		return res;
	}
	
	
	/**
	 * Handles data encryption to the given OuputStream using AES/128.
	 * 
	 * @param _is - the data to encrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the encryption key.
	 * @param _strengthBytes - should always be 16 for 128 bit or 32 for 256 bit.
	 * 
	 * @return the number of plain bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long encryptDataToStreamRaw(final InputStream _is, final OutputStream _os, String _password, final int _strengthBytes) throws DataResourceException {
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_is == null) {
			return 0;
		}
		
		try {
			
			BufferedInputStream bis = null;
			if (_is instanceof BufferedInputStream) {
				bis = (BufferedInputStream) _is;
			} else {
				bis = new BufferedInputStream(_is);
			}
			
			
			if (_password.length() < _strengthBytes) {
				final int init = _password.length();
				for (int x = init; x < _strengthBytes; x++) {
					_password = _password + "X";
				}
			}
			
			// Create key and cipher
			final Key aesKey = new SecretKeySpec(_password.getBytes("UTF8"), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			// encrypt the text
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);

			final byte[] buffer = new byte[1024 * 1024]; // large buff!
			final int numToRead = buffer.length;
			byte[] read = null;
			
			long size = 0;
			byte[] encrypted = null;
			
			while (true) {
				read = fillBuffer(bis, buffer, 0, numToRead);
				if (read.length < buffer.length) {
					size += read.length;
					
					// Write encrypted...
					try {
					  encrypted = cipher.update(read);
					  if (encrypted != null) {
					    _os.write(encrypted);
					  }
					} catch (final ThreadDeath _td) {
					  throw _td;
				    } catch (final OutOfMemoryError _me) {
		              throw _me;
					} catch (final Throwable _tt) {
					  throw new DataResourceException(_tt.getMessage(), _tt);
					}
				} else {
					if (read != null && read.length > 0) {
						size += read.length;
					}
					
					// Write encrypted...
					try {
					  encrypted = cipher.update(read);
					  if (encrypted != null) {
					    _os.write(encrypted);
					    continue;
					  }
					} catch (final ThreadDeath _td) {
					  throw _td;
				    } catch (final OutOfMemoryError _me) {
		              throw _me;
					} catch (final Throwable _tt) {
					  throw new DataResourceException(_tt.getMessage(), _tt);
					}
				}
				
				// final phase.
				encrypted = cipher.doFinal();		
				if (encrypted != null) {
				  _os.write(encrypted);
				}
				
				return size;
			}
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			throw new DataResourceException(_et.getMessage(), _et);
		}
	}
	
	
	/**
	 * Handles data encryption to the given OuputStream using AES/128. This method differs from 
	 * the other Raw methods by actually writing the "esenc" header
	 * and specialized encrypted check vector.
	 * 
	 * @param _is - the data to encrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the encryption key and encrypt check.
	 * @param _strengthBytes - should always be 16 for 128 bit or 32 for 256 bit.
	 * @param _encryptedHeader - encrypt the heading as well.
	 * @param _headerPassword - the optional header password.
	 * 
	 * @return the number of plain bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long encryptDataToStreamWithESFormat(final InputStream _is, final OutputStream _os, String _password, final int _strengthBytes, boolean _encryptedHeader, String _headerPassword) throws DataResourceException {
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_is == null) {
			return 0;
		}
		
		try {
			
			BufferedInputStream bis = null;
			if (_is instanceof BufferedInputStream) {
				bis = (BufferedInputStream) _is;
			} else {
				bis = new BufferedInputStream(_is);
			}
			
			if (_password.length() > _strengthBytes) {
				throw new DataResourceException("The password is longer than the acceptable length of " + _strengthBytes + " characters.");
			}
			// Append extra if applicable.
			if (_headerPassword != null && _headerPassword.length() > 0) {
				_password = _password + _headerPassword;  // Use whole password.
				if (_password.length() > _strengthBytes) {
					// Limit to 16/32 characters.
					_password = _password.substring(0, _strengthBytes);
				}
			}
			
			if (_password.length() < _strengthBytes) {
				final int init = _password.length();
				for (int x = init; x < _strengthBytes; x++) {
					_password = _password + "X";
				}
			}
			
			// Make sure this key size works before anything is written.
			Cipher.getInstance("AES").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_password.getBytes("UTF8"), "AES"));
			
			String sum = SHA256Utility.getSum(_password.getBytes());
			sum = SHA256Utility.getSum(sum);
			StringBuffer sb = new StringBuffer();
			// Key for the password check value.
			sb.append('e');
			sb.append('s');
			sb.append('c');
			sb.append('r');
			sb.append('y');
			sb.append('p');
			sb.append('t');
			sum = encryptString(sum, sb.toString());
			
			// Write the header...
    		sb = new StringBuffer();
    		sb.append(HEADING);
    		sb.append(sum);
    		
    		if (_encryptedHeader && _headerPassword != null) {
    			String headerText = sb.toString();
    			byte[] encHeader = encryptData(headerText.getBytes(), _headerPassword);
    			encHeader = encryptData(encHeader, _password);
    			_os.write(encHeader);
    			
    		} else {
	    		_os.write(HEADING.getBytes());
	    		_os.write(sum.getBytes());
    		}
    		
			// Create key and cipher
			final Key aesKey = new SecretKeySpec(_password.getBytes("UTF8"), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			// encrypt the text
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);

			final byte[] buffer = new byte[1024 * 1024]; // large buff!
			final int numToRead = buffer.length;
			byte[] read = null;
			
			long size = 0;
			byte[] encrypted = null;
			
			while (true) {
				read = fillBuffer(bis, buffer, 0, numToRead);
				if (read.length < buffer.length) {
					size += read.length;
					
					// Write encrypted...
					try {
					  encrypted = cipher.update(read);
					  if (encrypted != null) {
					    _os.write(encrypted);
					  }
					} catch (final ThreadDeath _td) {
					  throw _td;
				    } catch (final OutOfMemoryError _me) {
		              throw _me;
					} catch (final Throwable _tt) {
					  throw new DataResourceException(_tt.getMessage(), _tt);
					}
				} else {
					if (read != null && read.length > 0) {
						size += read.length;
					}
					
					// Write encrypted...
					try {
					  encrypted = cipher.update(read);
					  if (encrypted != null) {
					    _os.write(encrypted);
					    continue;
					  }
					} catch (final ThreadDeath _td) {
					  throw _td;
				    } catch (final OutOfMemoryError _me) {
		              throw _me;
					} catch (final Throwable _tt) {
					  throw new DataResourceException(_tt.getMessage(), _tt);
					}
				}
				
				// final phase.
				encrypted = cipher.doFinal();		
				if (encrypted != null) {
				  _os.write(encrypted);
				}
				
				return size;
			}
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			throw new DataResourceException(_et.getMessage(), _et);
		}
	}
	
	
	/**
	 * Encrypts the data to the given OutputStream in the ES format.
	 * 
	 * @param _is - the data to encrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the encryption key.
	 * 
	 * @return the number of plain bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long encryptDataToStream(final InputStream _is, final OutputStream _os, final String _password) throws DataResourceException {
		return encryptDataToStream(_is, _os, _password, false, null);
	}
	
	
	/**
	 * Encrypts the data to the given OutputStream in the ES format, optionally
	 * with an encrypted heading.
	 * 
	 * @param _is - the data to encrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the encryption key.
	 * @param _encryptedHeader - encrypt the heading as well.
	 * @param _headerPassword - the optional header password.
	 * 
	 * @return the number of plain bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long encryptDataToStream(final InputStream _is, final OutputStream _os, final String _password, boolean _encryptedHeader, String _headerPassword) throws DataResourceException {
		return encryptDataToStreamWithESFormat(_is, _os, _password, _encryptedHeader, _headerPassword);
	}
	
	
	/**
	 * Encrypts the data in 1MB chunks, each written as an encrypted byte[] to an
	 * ObjectOutputStream on the given OutputStream.  The end of the stream is
	 * marked with the String "end".
	 * 
	 * @param _is - the data to encrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the encryption key.
	 * 
	 * @return the number of plain bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long encryptDataToStreamAsObject(final InputStream _is, final OutputStream _os, final String _password) throws DataResourceException {
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_is == null) {
			return 0;
		}
		
		try {
			
			BufferedInputStream bis = null;
			if (_is instanceof BufferedInputStream) {
				bis = (BufferedInputStream) _is;
			} else {
				bis = new BufferedInputStream(_is);
			}
			
			final byte[] buffer = new byte[1024 * 1024]; // large buff!
			final int numToRead = buffer.length;
			byte[] read = null;
			long size = 0;
			
			ObjectOutputStream oos = new ObjectOutputStream(_os);
			long cursize = 0;
			try {
				while (true) {
					read = fillBuffer(bis, buffer, 0, numToRead);
					if (read.length < buffer.length) {
						size += read.length;
						if (read.length > 0) {
							final byte[] enc = encryptData(read, _password);
							oos.writeObject(enc);
						}
						
						// Make sure the end is realized.
						oos.writeObject("end");
						oos.flush();
						try {
							oos.close();
							oos = null;
						} catch (final ThreadDeath _td) {
							throw _td;
						} catch (final Throwable _tt1) {
							// ignore;
						}
						
						return size;
					} else {
						if (read != null && read.length > 0) {
							size += read.length;
							cursize += read.length;
						}
						final byte[] enc = encryptData(read, _password);
						oos.writeObject(enc);
						
						// Free memory every 100 MB.
						if (cursize >= 100000000L) {
							cursize = 0;
							System.gc();
						}
					}
				}
				
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (final ThreadDeath _td) {
						throw _td;
					} catch (final Throwable _tt1) {
						// ignore;
					}
				}
			}
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			throw new DataResourceException(_et.getMessage(), _et);
		}
	}
	
	 
	
	// ====== Decrypt =======
	
	
	/**
	 * Handles data decryption using AES/128.  This method uses "forward compatibility"
	 * mechanisms to try 256 decryption first and if failed, it tries again using
	 * 128.
	 * 
	 * @param _enc - the bytes to decrypt.
	 * @param _password - the password to create the decryption key.
	 * 
	 * @return the decrypted data.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static byte[] decryptData(byte[] _enc, String _password) throws DataResourceException { 
		return decryptData(_enc, _password, true);
	}
	
	
	/**
	 * Handles data decryption using AES/128.  This method uses "forward compatibility"
	 * mechanisms to try 256 decryption first and if failed, it tries again using
	 * 128.
	 * 
	 * @param _enc - the bytes to decrypt.
	 * @param _password - the password to create the decryption key.
	 * @param _detectObjects - this method can either unwrap "ObjectInputStream" data or just try
	 *                         to perform a normal decryption.
	 * 
	 * @return the decrypted data.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static byte[] decryptData(byte[] _enc, String _password, boolean _detectObjects) throws DataResourceException { 
		byte[] res = null;
		try {
			res = decryptData(_enc, _password, _detectObjects, 32);
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			// ignore.
		}
		if (res != null && res.length > 0) {
			return res;
		}
		
		res = decryptData(_enc, _password, _detectObjects, 16);  // fall back to 128 bit.
		
		return res;
	}
	
	
	/**
	 * Handles data decryption using AES 256/128.
	 * 
	 * @param _enc - the bytes to decrypt.
	 * @param _password - the password to create the decryption key.
	 * @param _detectObjects - this method can either unwrap "ObjectInputStream" data or just try
	 *                         to perform a normal decryption.
	 * @param _strengthBytes - should always be 16 for 128 bit or 32 for 256 bit.
	 * @return the decrypted data.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static byte[] decryptData(byte[] _enc, String _password, boolean _detectObjects, int _strengthBytes) throws DataResourceException { 
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_enc == null) {
			return null;
		}
		
		try {
			if (_detectObjects) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(_enc);
					ObjectInputStream ois = createChunkInputStream(bais);
					byte[] decrypted = new byte[0];
					while (true) {
						Object o = ois.readObject();
						if (o instanceof String) {
							// break.
							break;
						} else if (o instanceof byte[]) {
							byte[] bs = (byte[]) o;
							bs = decryptData(bs, _password, false, _strengthBytes);
							decrypted = (byte[]) ArrayUtility.appendToArray(decrypted, bs);
						}
					}
					
					return decrypted;
					
				} catch (final ThreadDeath _td) {
					throw _td;
				} catch (final Throwable _tw) {
					// Ignore.
				}
				
				return decryptData(_enc, _password, false, _strengthBytes);  // normal decryption.
			}
			
			if (_password.length() < _strengthBytes) {
				final int init = _password.length();
				for (int x = init; x < _strengthBytes; x++) {
					_password = _password + "X";
				}
			}
			
			// Create key and cipher
			final Key aesKey = new SecretKeySpec(_password.getBytes("UTF8"), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			// decrypt the _enc...
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			final byte[] decrypted = cipher.doFinal(_enc);
			return decrypted;
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _t) {
			throw new DataResourceException(_t.getMessage(), _t);
		}
	}
	
	
	
	/**
	 * Returns the decrypted array of bytes from the given InputStream.  This was
	 * designed to handle particularly large amounts of data.  This method uses
	 * a 16 byte "strength".
	 * 
	 * @param _is - the encrypted representation of the data (in a ObjectInputStream
	 *                     format).
	 * @param _password - the password to create the decryption key.
	 * @param _detectObjects - this method can either unwrap "ObjectInputStream" data or just try
	 *                         to perform a direct greedy stream decryption.
	 * 
	 * @return the decrypted bytes.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static byte[] decryptData(InputStream _is, String _password, boolean _detectObjects) throws DataResourceException {
		return decryptData(_is, _password, _detectObjects, 0, new IntValue());
	}
	
	
	/**
	 * Returns the decrypted array of bytes from the given InputStream.  This was
	 * designed to handle particularly large amounts of data.  This method uses
	 * a 16 byte "strength".
	 * 
	 * @param _is - the encrypted representation of the data.
	 * @param _password - the password to create the decryption key.
	 * @param iterations - The maximum number of objects to process.  If zero, then 
	 *                     this will be ignored.
	 * @param escaped - receives the number of objects processed when the maximum is reached.
	 * 
	 * @return the decrypted bytes.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static byte[] decryptData(InputStream _is, String _password, boolean _detectObjects, int iterations, IntValue escaped) throws DataResourceException { 
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_is == null) {
			return null;
		}
		
		int _strengthBytes = 16;
		
		try {
			if (_detectObjects) {

				int markSpot = 2097152;  // 2 MB default.
				if (iterations > 0) {
					markSpot = 1048576 * iterations;
				}
				if (markSpot < 2097152) {
					markSpot = 2097152;
				}
				_is.mark(markSpot);
				
				try {
					ObjectInputStream ois = createChunkInputStream(_is);
					byte[] decrypted = new byte[0];
					int count = 0;
					while (true) {
						Object o = ois.readObject();
						if (o instanceof String) {
							// break.
							break;
						} else if (o instanceof byte[]) {
							byte[] bs = (byte[]) o;
							bs = decryptData(bs, _password, false, _strengthBytes);
							decrypted = (byte[]) ArrayUtility.appendToArray(decrypted, bs);
						} else {
							throw new DataResourceException("The supplied stream doesn't have a string or byte[].  It is either corrupt or invalid data.");
						}
						
						if (iterations > 0) {
							if (++count >= iterations) {
								// Record point and stop consume.
								escaped.setValue(count);
								_is.reset();
								break;
							}
						}
					}
					
					return decrypted;
					
				} catch (final ThreadDeath _td) {
					throw _td;
				} catch (final Throwable _tw) {
					// Not object data; decrypt the whole stream.
					_is.reset();
					return decryptData(ArrayUtility.inputStreamToByteArray(_is), _password, false, _strengthBytes);
				}
			}
			
			if (_password.length() < _strengthBytes) {
				final int init = _password.length();
				for (int x = init; x < _strengthBytes; x++) {
					_password = _password + "X";
				}
			}
			
			// Create key and cipher
			final Key aesKey = new SecretKeySpec(_password.getBytes("UTF8"), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			// decrypt the _enc...
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			final byte[] decrypted = cipher.doFinal(ArrayUtility.inputStreamToByteArray(_is));
			return decrypted;
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _t) {
			throw new DataResourceException(_t.getMessage(), _t);
		}
	}
	
	
	/**
	 * Handles data decryption to the given OuputStream using AES/128.  This method uses "forward compatibility"
	 * mechanisms to try 256 decryption first and if failed, it tries again using
	 * 128.
	 * 
	 * @param _is - the data to decrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the decryption key.
	 * @param iterations - the number of 1MB chunks to process.
	 * 
	 * @return the number of encrypted bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long decryptDataToStreamRaw(final InputStream _is, final OutputStream _os, String _password, final int iterations) throws DataResourceException { 
		
		// NOTE:  On decrypt raw, the basedata is likely return in padded format and Exceptions will thrown on the last record.
		//        Therefore, if we detect a failure on attempt 32 bit, we need to immediately to 16bit to see if it works.
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean good32 = false;
		long res = -1;
		try {
			res = decryptDataToStreamRaw(_is, baos, _password, iterations, 32);
			good32 = true;
			_is.reset();
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final OutOfMemoryError _me) {
			throw _me;
		} catch (final Throwable _et) {
			// ignore.
		}
		
		if (good32) {
			try {
				res = decryptDataToStreamRaw(_is, _os, _password, iterations, 32);
			} catch (final ThreadDeath _td) {
				throw _td;
			} catch (final OutOfMemoryError _me) {
				throw _me;
			} catch (final Throwable _et) {
				// ignore.
			}
			
			if (res > 0) {
				return res;
			}
			
		}
		
		res = decryptDataToStreamRaw(_is, _os, _password, iterations, 16);  // fall back to 128 bit.
		if (res <= 0) {
			throw new DataResourceException("Given final block not properly padded");
		}
		
		return res;
	}
	

	/**
	 * Handles data decryption to the given OuputStream using AES_128 or AES_256.  
	 * 
	 * Strengths can be:
	 *    16 -  128bit
	 *    32 -  256bit
	 * 
	 * @param _is - the data to decrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the decryption key.
	 * @param iterations - a max number of frames (1MB buffers) to write.
	 * @param _strengthBytes - Strength in "bytes".
	 * 
	 * @return the number of encrypted bytes read from the InputStream.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long decryptDataToStreamRaw(final InputStream _is, final OutputStream _os, String _password, final int iterations, final int _strengthBytes) throws DataResourceException { 
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_is == null) {
			return 0;
		}
		
		try {
			
			BufferedInputStream bis = null;
			
			int resMark = 2;
			if (iterations > 2) {
				resMark = iterations;
			}
			_is.mark(Integer.MAX_VALUE);  // some large amount.
			
			if (_is instanceof BufferedInputStream) {
				bis = (BufferedInputStream) _is;
			} else {
				bis = new BufferedInputStream(_is);
			}
			
			if (_password.length() < _strengthBytes) {
				// Forcefully append.
				final int init = _password.length();
				for (int x = init; x < _strengthBytes; x++) {
					_password = _password + "X";
				}
			}
			
			final Key aesKey = new SecretKeySpec(_password.getBytes("UTF8"), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			// decrypt the text
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			
			final byte[] buffer = new byte[1024 * 1024]; // large buff!
			final int numToRead = buffer.length;
			byte[] read = null;
			int count = 0;
			long size = 0;
			byte[] encrypted = null;
			
			boolean skipWrite = false;
			while (true) {
				read = fillBuffer(bis, buffer, 0, numToRead);
				if (read.length < buffer.length) {
					size += read.length;
	
					// Write decrypted...
					try {
					    encrypted = cipher.update(read);
					    if (encrypted != null) {
					    	if (skipWrite == false) {
					            _os.write(encrypted);
					    	}
					    } else {
					    	_os.flush();
					    }
					} catch (final ThreadDeath _td) {
					    throw _td;
					} catch (final OutOfMemoryError _me) {
			            throw _me;
					} catch (final Throwable _tt) {
					    throw new DataResourceException(_tt.getMessage(), _tt);
					}
				} else {
					if (read != null && read.length > 0) {
						size += read.length;
					}
					
					// Write decrypted...
					try {
				      encrypted = cipher.update(read);
				      if (encrypted != null && skipWrite == false) {
				    	  _os.write(encrypted);
				      }
				    } catch (final ThreadDeath _td) {
				      throw _td;
				    } catch (final OutOfMemoryError _me) {
		              throw _me;
				    } catch (Throwable _tt) {
				      throw new DataResourceException(_tt.getMessage(), _tt);
			        }
					
					if (encrypted != null) {
						count++;
						if (iterations > 0) {
							if (count >= iterations) {
								// Keep reading, but stop writing past the max.
								skipWrite = true;
							}
						}
						continue;
					}
				}
				
				// final phase.
				if (skipWrite) {
					_is.reset();  // Reprime stream to state prior.  This way the 16bit will work on stream normally.
				}
				
				encrypted = cipher.doFinal();		
				if (encrypted != null) {
				  if (skipWrite == false) {
					_os.write(encrypted);
				  }
				  _os.flush();
				}
				
				return size;
			}
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			String msgMatch = "Input length must be multiple of 16 when decrypting with padded cipher";
			final String msg = _et.getMessage();
			if (msg != null && msg.equalsIgnoreCase(msgMatch)) {
				throw new DataResourceException("Given final block not properly padded", _et);
			}
			try {
			  _is.reset();
			} catch (final IOException ioe) {
				// ignore and let original fail.
			}
			throw new DataResourceException(_et.getMessage(), _et);
		}
	}
	
	
	/**
	 * Handles data decryption to the given OuputStream using AES_128 or AES_256. 
	 * 
	 * Strengths can be:
	 *    16 -  128bit
	 *    32 -  256bit
	 * 
	 * @param _is - the data to decrypt.
	 * @param _os - the OutputStream to write the data.
	 * @param _password - the password to create the decryption key.
	 * @param _iterations - a max number of 1MB "frames" to process.
	 * @param _strengthBytes - Strength in "bytes".
	 * @param _headerPassword - the optional header password.
	 * 
	 * @return the number of encrypted bytes read after the heading.
	 * @throws DataResourceException when an error occurs.
	 */
	final public static long decryptDataToStreamFromESFormat(final InputStream _is, final OutputStream _os, String _password, final int _iterations, final int _strengthBytes, String _headerPassword) throws DataResourceException { 
		if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
		
		if (_is == null) {
			return 0;
		}
		
		try {
			int resMark = 0;
			if (_iterations > 0) {
				resMark = (_iterations * (1024 * 1024)) + 1024;  // Small extra at end covering head/heading.
			} else {
				resMark = (1024 * 1024) + 1024;
			}
			
			if (_password.length() > _strengthBytes) {
				throw new DataResourceException("The password is longer than the acceptable length of " + _strengthBytes + " characters.");
			}
			// Append extra if applicable.
			if (_headerPassword != null && _headerPassword.length() > 0) {
				_password = _password + _headerPassword;  // Use whole password.
				if (_password.length() > _strengthBytes) {
					// Limit to 16/32 characters.
					_password = _password.substring(0, _strengthBytes);
				}							
			}
			
			if (_password.length() < _strengthBytes) {
				// Forcefully append.
				final int init = _password.length();
				for (int x = init; x < _strengthBytes; x++) {
					_password = _password + "X";
				}
			}
			
			// Test for heading.
			boolean good = false;
			final String heading = HEADING;
			final int hsize = heading.length();
			byte[] header = new byte[hsize];
			_is.mark(resMark);
			final int headSize = 108;
			byte[] headBytes = null;
			int numRead = 0;
			if (_headerPassword != null && _headerPassword.length() > 0) {
				// Need to read/decrypt headBytes first instead...
				header = new byte[headSize];
				final int encHeadSize = 144;
				headBytes = new byte[encHeadSize];
				numRead = _is.read(headBytes, 0, encHeadSize);
				// Need to decrypt in reverse order...
				headBytes = decryptData(headBytes, _password, false);
				headBytes = decryptData(headBytes, _headerPassword, false);
				numRead = headSize;
				header = (byte[]) ArrayUtility.copyArray(headBytes, hsize, headSize);
			} else {
			  numRead = _is.read(header, 0, hsize);
			  if (numRead == hsize) {
				final String rh = new String(header);
				if (rh.equalsIgnoreCase(heading)) {
				  good = true;
				}
			  }
			  
			  if (!good) {
				  _is.reset();
				  throw new DataResourceException("Given final block not properly padded");
			  }
			  
			  header = new byte[headSize];
			  numRead = _is.read(header, 0, headSize);
			}
			
			// Extract password and compare.
			good = false;
			if (numRead == headSize) {
			  String sum = SHA256Utility.getSum(_password.getBytes());
			  sum = SHA256Utility.getSum(sum.getBytes());
			  StringBuffer sb = new StringBuffer();
			  // Key for the password check value.
			  sb.append('e');
			  sb.append('s');
			  sb.append('c');
			  sb.append('r');
			  sb.append('y');
			  sb.append('p');
			  sb.append('t');
			  sum = encryptString(sum, sb.toString());
			  final String rh = new String(header);
			  if (rh.equalsIgnoreCase(sum)) {
				  good = true;
			  }
			}
			
			if (!good) {
				_is.reset();
				throw new DataResourceException("Invalid password.");
			}
			
			BufferedInputStream bis = null;
			if (_is instanceof BufferedInputStream) {
				bis = (BufferedInputStream) _is;
			} else {
				bis = new BufferedInputStream(_is);
			}
			
			final Key aesKey = new SecretKeySpec(_password.getBytes("UTF8"), "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			// decrypt the text
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			
			final byte[] buffer = new byte[1024 * 1024]; // large buff!
			final int numToRead = buffer.length;
			byte[] read = null;
			int count = 0;
			long size = 0;
			byte[] encrypted = null;
			boolean skipWrite = false;
			while (true) {
				read = fillBuffer(bis, buffer, 0, numToRead);
				if (read.length < buffer.length) {
					size += read.length;
											
					// Write decrypted...
					try {
					    encrypted = cipher.update(read);
					    if (encrypted != null) {
					    	if (skipWrite == false) {
					            _os.write(encrypted);
					    	}
					    } else {
					    	_os.flush();
					    }
					} catch (final ThreadDeath _td) {
					    throw _td;
					} catch (final OutOfMemoryError _me) {
			            throw _me;
					} catch (final Throwable _tt) {
					    throw new DataResourceException(_tt.getMessage(), _tt);
					}
						
				} else {
					if (read != null && read.length > 0) {
						size += read.length;
					}
					
					// Write decrypted...
					try {
				      encrypted = cipher.update(read);
				      if (encrypted != null && skipWrite == false) {
				    	  _os.write(encrypted);
				      }
				    } catch (final ThreadDeath _td) {
				      throw _td;
				    } catch (final OutOfMemoryError _me) {
		              throw _me;
				    } catch (Throwable _tt) {
				      throw new DataResourceException(_tt.getMessage(), _tt);
			        }
					
					if (encrypted != null) {
						count++;
						if (_iterations > 0) {
							if (count >= _iterations) {
								// Only process to max.
								_is.reset();
								return size;
							}
						}
						continue;
					}
				}
				
				// final phase.
				encrypted = cipher.doFinal();		
				if (encrypted != null) {
				  if (skipWrite == false) {
					_os.write(encrypted);
				  }
				  _os.flush();
				}
				
				return size;
			}
			
		} catch (final ThreadDeath _td) {
			throw _td;
		} catch (final Throwable _et) {
			try {
			  _is.reset();
			} catch (final IOException ioe) {
				// ignore and let original fail.
			}
			throw new DataResourceException(_et.getMessage(), _et);
		}
	}
	
	
	/**
	 * Handles data decryption to the given OuputStream using AES/128.  This method uses "forward compatibility"
		 * mechanisms to try 256 decryption first and if failed, it tries again using
		 * 128.  The data must start with the ES heading, which contains a check
		 * value for verifying the password before decryption.
		 * 
		 * @param _is - the data to decrypt.
		 * @param _os - the OutputStream to write the data.
		 * @param _password - the password to create the decryption key.
		 * @param _iterations - a max number of 1MB "frames" to process.
		 * @param _headerPassword - the optional header password.
		 * 
		 * @return the number of encrypted bytes read after the heading.
		 * @throws DataResourceException when an error occurs.
		 */
		final public static long decryptDataToStreamFromESFormat(final InputStream _is, final OutputStream _os, String _password, final int _iterations, String _headerPassword) throws DataResourceException { 
			long res = -1;
			try {
				res = decryptDataToStreamFromESFormat(_is, _os, _password, _iterations, 32, _headerPassword);
			} catch (final ThreadDeath _td) {
				throw _td;
			} catch (final OutOfMemoryError _me) {
				throw _me;
			} catch (final Throwable _et) {
				// ignore.
			}
			
			if (res > 0) {
				return res;
			}
			
			res = decryptDataToStreamFromESFormat(_is, _os, _password, _iterations, 16, _headerPassword);  // fall back to 128 bit.
			if (res <= 0) {
				throw new DataResourceException("Given final block not properly padded");
			}
			
			return res;
		}
		
		/**
		 * Handles data decryption to the given OuputStream.  This is considered a
		 * "normal" decryption method for this class.
		 * 
		 * @param _is - the data to decrypt.
		 * @param _os - the OutputStream to write the data.
		 * @param _password - the password to create the decryption key.
		 * @param iterations - a max number of 1MB "frames" to process.
		 * 
		 * @return the number of bytes processed.
		 * @throws DataResourceException when an error occurs.
		 */
		final public static long decryptDataToStream(final InputStream _is, final OutputStream _os, String _password, final int iterations) throws DataResourceException {
			return decryptDataToStream(_is, _os, _password, iterations, null);
		}
		
		
		/**
		 * Handles data decryption to the given OuputStream.  The ES format, with 
		 * its heading that contains a check value for verifying the password, is
		 * tried first with a single frame.  If the data is not in the ES format, 
		 * the data is decrypted as object data or raw data.
		 * 
		 * @param _is - the data to decrypt.
		 * @param _os - the OutputStream to write the data.
		 * @param _password - the password to create the decryption key.
		 * @param iterations - a max number of 1MB "frames" to process.
		 * @param _headerPassword - the optional header password.
		 * 
		 * @return the number of bytes processed.
		 * @throws DataResourceException when an error occurs.
		 */
		final public static long decryptDataToStream(final InputStream _is, final OutputStream _os, String _password, final int iterations, String _headerPassword) throws DataResourceException {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean goodES = false;
			long res = -1;
			try {
				res = decryptDataToStreamFromESFormat(_is, baos, _password, 1, _headerPassword);  // just one frame test!
				if (res > 0) {
					goodES = true;
					_is.reset();
				}
			} catch (final ThreadDeath _td) {
				throw _td;
			} catch (final OutOfMemoryError _me) {
				throw _me;
			} catch (final DataResourceException dre) {
				String msg = dre.getMessage();
				if (msg != null && msg.toLowerCase().indexOf("invalid password") >= 0) {
					throw new DataResourceException("Given final block not properly padded");
				}
			} catch (final Throwable _et) {
				// ignore.
			}
			 
			if (goodES) {
				try {
					res = decryptDataToStreamFromESFormat(_is, _os, _password, iterations, _headerPassword);
					if (res > 0) {
						return res;
					}
				} catch (final ThreadDeath _td) {
					throw _td;
				} catch (final OutOfMemoryError _me) {
					throw _me;
				} catch (final DataResourceException dre) {
					String msg = dre.getMessage();
					if (msg != null && msg.toLowerCase().indexOf("invalid password") >= 0) {
						throw new DataResourceException("Given final block not properly padded");
					}
				} catch (final Throwable _et) {
					// ignore.
				}
				
			} else {
				if (_headerPassword != null && _headerPassword.length() > 0) {
					throw new DataResourceException("Given final block not properly padded");
				}
			}
			
			try {
				res = decryptDataToStreamAsObject(_is, _os, _password, true, iterations);
				return res;  // may be zero.
			} catch (final ThreadDeath _td) {
				throw _td;
			} catch (final OutOfMemoryError _me) {
				throw _me;
			} catch (final Throwable _et) {
				throw new DataResourceException("Given final block not properly padded");
			}
			
		}
		
		
		/**
		 * Handles data decryption to the given OuputStream.  The data is expected
		 * in the ObjectOutputStream format ending with the String "end".  If the
		 * object detection fails, the stream is reset and decrypted as raw data.
		 * 
		 * @param _is - the data to decrypt.
		 * @param _os - the OutputStream to write the data.
		 * @param _password - the password to create the decryption key.
		 * @param _detectObjects - this method can either unwrap "ObjectInputStream" data or just try
		 *                         to perform a direct greedy stream decryption.
		 * @param iterations - a max number of 1MB frames to decrypt.
		 * 
		 * @return the number of bytes processed.
		 * @throws DataResourceException when an error occurs.
		 */
		final public static long decryptDataToStreamAsObject(final InputStream _is, final OutputStream _os, String _password, boolean _detectObjects, final int iterations) throws DataResourceException { 
			if (_password == null || _password.length() <= 0) throw new DataResourceException("A valid password must be supplied.");
			
			if (_is == null) {
				return 0;
			} else {
				try {
					// Probes the stream; a broken stream throws here.
					if (_is.available() < 0) {
						return 0;
					}
				} catch (final IOException ioe) {
					throw new DataResourceException("The InputStream has a problem: '" + ioe.getMessage() + "'.", ioe);
				}
			}
			
			if (_os == null) {
				throw new DataResourceException("A valid OutputStream must be provided to decrypt and send results to.");
			}
			
			try {
				if (_detectObjects) {
					_is.mark(1024 * 1024 * 2);  // 2 MB margin.  Enough to cover few records if divided.
					try {
						ObjectInputStream ois = createChunkInputStream(_is);
						long size = 0;
						byte[] bs = null;
						int count = 0;
						while (true) {
							Object o = ois.readObject();
							if (o instanceof String) {
								// break.
								
								break;
							} else if (o instanceof byte[]) {
								bs = (byte[]) o;
								bs = decryptData(bs, _password, false);
								_os.write(bs, 0, bs.length);
								size += bs.length;
							} else {
								throw new DataResourceException("The supplied stream doesn't have a string or byte[].  It is either corrupt or invalid data.");
							}
							
							if (iterations > 0) {
								if (count >= iterations) {
									// Good.  Go.
									break;
								} else {
									count++;
								}
							}
						}
						
						_os.flush();
						return size;
						
					} catch (final ThreadDeath _td) {
						throw _td;
					} catch (final Throwable _tw) {
						// Ignore and reset stream and try again.
						_is.reset();
					}
				}
				
				return decryptDataToStreamRaw(_is, _os, _password, iterations);
				
			} catch (final ThreadDeath _td) {
				throw _td;
			} catch (final Throwable _t) {
				throw new DataResourceException(_t.getMessage(), _t);
			}
		}
	
	
		
	/**
	 * Creates an ObjectInputStream for the chunked encrypted format, which only
	 * holds byte[] chunks and the String "end".
	 * 
	 * @param _in - the stream to read.
	 * 
	 * @return the object stream.
	 * @throws IOException when the stream header cannot be read.
	 */
	private static ObjectInputStream createChunkInputStream(final InputStream _in) throws IOException {
		return new ObjectInputStream(_in) {
			protected Class<?> resolveClass(final ObjectStreamClass _desc) throws IOException, ClassNotFoundException {
				final String name = _desc.getName();
				if ("[B".equals(name) || "java.lang.String".equals(name)) {
					return super.resolveClass(_desc);
				}
				throw new InvalidClassException(name, "Unexpected class in encrypted stream.");
			}
		};
	}
	
	
	/**
	 * Fills the byte[] from the input stream.
	 * 
	 * @param _is - the stream.
	 * @param _buffer - the buffer to use.
	 * @param _offset - the offset to start writing.
	 * @param _bufferRequested - the amount of data to try to read.
	 * 
	 * @return the filled buffer.
	 * @throws DataResourceException when an error occurs.
	 */
	private final static byte[] fillBuffer(BufferedInputStream _is,  final byte[] _buffer, int _offset, int _bufferRequested) throws DataResourceException {
		int numToRead = _bufferRequested;
		int count = 0;
		int read = 0;
		
		try {
		while (true) {
			if (count > 0) {
				// assume offset of zero.
				numToRead = _bufferRequested - count;
				
				if (numToRead == 0) {
					return (byte[]) ArrayUtility.copyArray(_buffer);
				}
			}
		
			read = _is.read(_buffer, count, numToRead);
			if (read <= 0) {
				return (byte[]) ArrayUtility.changeArraySizeTo(_buffer, count);
			} else {
				if (read >= _bufferRequested) {
					// good.  Return.  No need to do any resizing of array.
					return (byte[]) ArrayUtility.copyArray(_buffer);
				} else if (read > 0) {
					count += read;
				} else {
					// Sleepy...  Give some time. And retry...
					try {
						Thread.sleep(10);
					} catch (final ThreadDeath _td) {
						throw _td;
					} catch (final Throwable _et) {
						// Ignore.
					}
				}
			}
		}
		
		} catch (final IOException _eio) {
			throw new DataResourceException(_eio.getMessage(), _eio);
		}
	}


	
	// =============== File Methods ===============
	
	
	


	public static final int encryptFile(String _file, String _password, boolean _onlyNonEncryptedFiles, boolean _appendExt, boolean _deleteOriginalAfterEncrypt, boolean _output) throws VetoException, DataResourceException {
		return encryptFile(_file, _password, _onlyNonEncryptedFiles, _appendExt, _deleteOriginalAfterEncrypt, _output, false, 1, false, false, null);
	}
	
	
	public static final int encryptFile(String _file, String _password, boolean _onlyNonEncryptedFiles, boolean _appendExt, boolean _deleteOriginalAfterEncrypt, boolean _output, boolean _mt, int _trim, boolean _overwrite, boolean _recursive, FileUtilityListenerInterface _lis) throws VetoException, DataResourceException {
		return encryptFile(_file, _password, _onlyNonEncryptedFiles, _appendExt, _deleteOriginalAfterEncrypt, _output, _mt, _trim, _overwrite, _recursive, _lis, false, null);
	}

	
	/**
	 * Encrypts the given file using the provided password.  If _appendExt is
	 * true, the encrypted file gets the ".esenc" extension and is put into the
	 * same directory as the original file.  Otherwise, the original file is
	 * overwritten.  Folders are processed file by file, and sub folders are
	 * processed when _recursive is true.
	 * 
	 * @param _file - the file to encrypt.
	 * @param _password - the password to encrypt with.
	 * @param _onlyNonEncryptedFiles - skip files already encrypted.
	 * @param _appendExt - append file extension.
	 * @param _deleteOriginalAfterEncrypt - delete original.
	 * @param _output - output to console.
	 * @param _mt - use multiple-threads.
	 * @param _trim - the number of shred passes used when deleting the original.
	 * @param _overwrite - overwrite existing file.
	 * @param _recursive - recursively process folder contents.
	 * @param _lis - a FileUtilityListenerInterface listener.
	 * @param _encryptedHeader -  creates encrypted heading
	 * @param _headerPassword - the optional header password
	 * 
	 * @return the number of files processed.
	 * @throws VetoException when the operation is aborted.
	 * @throws DataResourceException when data cannot be processed.
	 */
	public static final int encryptFile(final String _file, final String _password, boolean _onlyNonEncryptedFiles, boolean _appendExt, boolean _deleteOriginalAfterEncrypt, boolean _output, final boolean _mt, final int _trim, final boolean _overwrite, final boolean _recursive, final FileUtilityListenerInterface _lis, boolean _encryptedHeader, String _headerPassword) throws VetoException, DataResourceException {
		final int threads = 16;
		final File f = new File(_file);
		
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			
			if (_mt) {
				if (fs.length > threads) {
					// Calculations and spawning of threads.
					final IntValue iv = new IntValue(0);
					Thread[] tds = new Thread[threads];
					HashMap hm = new HashMap();
					for (int z = 0; z < tds.length; z++) {
						
						// VETO checks
						if (_lis != null) {
							if (_lis.isStopped()) {
								throw new VetoException("Encryption aborted.");
							}
						}
						if (_lis != null) {
							if (_lis.isPaused()) {
								while (true) {
									try {
										Thread.sleep(1000);
									} catch (final InterruptedException ie) {
										throw new DataResourceException(ie.getMessage(), ie);
									}
									if (!_lis.isPaused()) { break; }
									if (_lis.isStopped()) {
										throw new VetoException("Encryption aborted.");
									}
								}
							}
						}
					    //
						
						int pos = z;
						final ArrayList mine = new ArrayList();
						final int recs = fs.length / tds.length;
						int stop = (recs * pos) + recs;
						if (z == tds.length - 1) {
		                    if (stop < fs.length) {
		                        stop = fs.length;
		                    }
		                }
						for (int x = recs * pos; x < stop && x <= fs.length; x++) {
							if (hm.containsKey(fs[x]) == false) {
								mine.add(fs[x]);
								hm.put(fs[x], fs);
							}
						}
						tds[z] = new Thread(){ public void run() {
							int count = 0;
							final File[] mz = (File[]) mine.toArray(new File[0]);
							for (int i=0; i < mz.length; i++) {
								// VETO checks
								if (_lis != null) {
									if (_lis.isStopped()) {
										return;
									}
								}
								if (_lis != null) {
									if (_lis.isPaused()) {
										while (true) {
											try {
												Thread.sleep(1000);
											} catch (final InterruptedException ie) {
												return;
											}
											if (!_lis.isPaused()) { break; }
											if (_lis.isStopped()) {
												return;
											}
										}
									}
								}
							    //
								
								try {
									FileInputStream _fis = null;
									
									// Check for folders (recursively)
									if (mz[i].isDirectory() && mz[i].exists()) {
										if (_recursive) {
										   File[] subs = mz[i].listFiles();
										   if (subs != null) {
						                     for (int subIndex=0; subIndex < subs.length; subIndex++) {
						                    	// VETO checks
													if (_lis != null) {
														if (_lis.isStopped()) {
															return;
														}
													}
													if (_lis != null) {
														if (_lis.isPaused()) {
															while (true) {
																try {
																	Thread.sleep(1000);
																} catch (final InterruptedException ie) {
																	return;
																}
																if (!_lis.isPaused()) { break; }
																if (_lis.isStopped()) {
																	return;
																}
															}
														}
													}
												//
						                    	final int rcount = encryptFile(subs[subIndex].getCanonicalPath(), _password, _onlyNonEncryptedFiles, _appendExt, _deleteOriginalAfterEncrypt, _output, false, _trim, _overwrite, _recursive, _lis, _encryptedHeader, _headerPassword);
						                        count += rcount;
						                        synchronized (iv) {
						                            int v = iv.getValue();
						                            v += rcount;
						                            iv.setValue(v);
						                        }
						                     }
										   }
										}
										continue;
									}
								    //
									
									if ((mz[i].exists() && (_onlyNonEncryptedFiles == false || (_onlyNonEncryptedFiles && mz[i].getName().toLowerCase().endsWith(".esenc") == false)))) {
										try {
											_fis = new FileInputStream(mz[i]);
											boolean skip = false;
											try {
											   String fn = mz[i].getCanonicalPath();
											   if (_appendExt) {
												   File par = mz[i].getParentFile();
												   String parPath = null;
												   if (par == null) {
												     parPath = FileUtility.getWorkingDirectory();
												   } else {
													 parPath = par.getCanonicalPath();
												   }
												   fn = parPath + File.separator + mz[i].getName() + ".esenc";
											   }
											   if (FileUtility.exists(fn)) {
												   if (_appendExt) {
													  if (_overwrite) {
														 // allow
													  } else {
														  skip = true;
													  }
												   }
											   }
											   if (skip == false) {
												   FileOutputStream fos = new FileOutputStream(fn);
												   BufferedOutputStream bos = new BufferedOutputStream(fos);
												   try {
												     encryptDataToStream(_fis, bos, _password, _encryptedHeader, _headerPassword);
												   } finally {
													  try {
												        bos.close();
											          } catch (final ThreadDeath _td) {
											           throw _td;
											          } catch (final Throwable _tt) {
											           // ignore.
											          }
											          
											          try {
												        fos.close();
											          } catch (final ThreadDeath _td) {
											           throw _td;
											          } catch (final Throwable _tt) {
											           // ignore.
											          }
												   }
											       synchronized (iv) {
											           int v = iv.getValue();
											           v++;
											           iv.setValue(v);
											    	}
											       
											       if (_deleteOriginalAfterEncrypt) {
													   if (_appendExt) {
												         _fis.close();
												         _fis = null;
											             FileUtility.shred(mz[i], _trim, false);
													   }
												   }
											       
											       if (_output) {
													System.out.println("Encrypted '" + mz[i].getCanonicalPath() + "'.");
												   }
											   }
									        } catch (final IOException ioe) {
									        	throw new DataResourceException(ioe.getMessage(), ioe);
									        }
										    
											
										} catch (final FileNotFoundException _fne) {
											throw new DataResourceException(_fne.getMessage(), _fne);
										} finally {
											try {
												if (_fis != null) {
												  _fis.close();
												}
											} catch (final ThreadDeath _td) {
												throw _td;
											} catch (final Throwable _et) {
												// ignore.
											}
										}
									}
								} catch (final ThreadDeath _td) {
			                		throw _td;
			                	} catch (final Throwable _et) {
			                		try {
										System.out.println("Error encrypting '" + mz[i].getCanonicalPath() + "'");
									} catch (final IOException ioe) {
										// ignore.
									}
			                		_et.printStackTrace();
			                	}
								
							}
						}};
					}
					
					// Start tds.
					for (int z = 0; z < tds.length; z++) {
						tds[z].start();
					}
					
					// Wait until done...
					int tcount = 0;
					while (true)  {
						tcount = 0;
			         	 for (int z = 0; z < tds.length; z++) {
			         		 if (tds[z].isAlive() == false) {
			         			tcount++;
			         		 }
			         	 }
			         	 if (tcount == tds.length) {
			         		 break;
			         	 } else {
			         		try {
								Thread.sleep(100);
							} catch (final InterruptedException ie) {
								throw new DataResourceException(ie.getMessage(), ie);
							}

			         	 }
					}
					
					return iv.getValue();
				}
				
			}
			
			// Linear way.			
			int count = 0;
			for (int i=0; i < fs.length; i++) {
				// VETO checks
				if (_lis != null) {
					if (_lis.isStopped()) {
						throw new VetoException("Encryption aborted.");
					}
				}
				if (_lis != null) {
					if (_lis.isPaused()) {
						while (true) {
							try {
								Thread.sleep(1000);
							} catch (final InterruptedException ie) {
								throw new DataResourceException(ie.getMessage(), ie);
							}
							if (!_lis.isPaused()) { break; }
							if (_lis.isStopped()) {
								throw new VetoException("Encryption aborted.");
							}
						}
					}
				}
			    //
				
				try {
					FileInputStream _fis = null;
					
					if (fs[i].isDirectory() && fs[i].exists()) {
						if (_recursive) {
						   File[] subs = fs[i].listFiles();
						   if (subs != null) {
			                 for (int subIndex=0; subIndex < subs.length; subIndex++)  {
			                    // VETO checks
								if (_lis != null) {
									if (_lis.isStopped()) {
										throw new VetoException("Encryption aborted.");
									}
								}
								if (_lis != null) {
									if (_lis.isPaused()) {
										while (true) {
											try {
												Thread.sleep(1000);
											} catch (final InterruptedException ie) {
												throw new DataResourceException(ie.getMessage(), ie);
											}
											if (!_lis.isPaused()) { break; }
											if (_lis.isStopped()) {
												throw new VetoException("Encryption aborted.");
											}
										}
									}
								}
							    //
			                    count += encryptFile(subs[subIndex].getCanonicalPath(), _password, _onlyNonEncryptedFiles, _appendExt, _deleteOriginalAfterEncrypt, _output, _mt, _trim, _overwrite, _recursive, _lis, _encryptedHeader, _headerPassword);
			                 }
						   }
						}
					} else {
						if ((fs[i].exists() && (_onlyNonEncryptedFiles == false || (_onlyNonEncryptedFiles && fs[i].getName().toLowerCase().endsWith(".esenc") == false)))) {
							try {
								_fis = new FileInputStream(fs[i]);
								boolean skip = false;
								try {
								   String fn = fs[i].getCanonicalPath();
								   if (_appendExt) {
									   File par = fs[i].getParentFile();
									   String parPath = null;
									   if (par == null) {
									     parPath = FileUtility.getWorkingDirectory();
									   } else {
										 parPath = par.getCanonicalPath();
									   }
									   fn = parPath + File.separator + fs[i].getName() + ".esenc";
								   }
								   boolean existed = FileUtility.exists(fn);
								   if (FileUtility.exists(fn)) {
									   if (_appendExt) {
										  if (_overwrite) {
											 // allow
										  } else {
											  skip = true;
										  }
									   }
								   }
								   boolean remove = false;
								   if (skip == false) {
									   ByteArrayOutputStream enc = null;
									   if (!_appendExt) {
									     // The output replaces the file being read, so encrypt it first.
									     enc = new ByteArrayOutputStream();
									     encryptDataToStream(_fis, enc, _password, _encryptedHeader, _headerPassword);
									   }
									   FileOutputStream fos = new FileOutputStream(fn);
									   BufferedOutputStream bos = new BufferedOutputStream(fos);
									   try {
										   try {
									         if (enc != null) {
									           bos.write(enc.toByteArray());
									         } else {
									           encryptDataToStream(_fis, bos, _password, _encryptedHeader, _headerPassword);
									         }
										   } catch (final DataResourceException dre) {
											   if (existed == false) {
												   // CAN ONLY REMOVE IF DID TRY TO WRITE SOMETHING NEW!!!
												   remove = true;
											   }
											   throw dre;
										   }
									   } finally {
										  try {
									        bos.close();
								          } catch (final ThreadDeath _td) {
								           throw _td;
								          } catch (final Throwable _tt) {
								           // ignore.
								          }
								          
								          try {
									        fos.close();
								          } catch (final ThreadDeath _td) {
								           throw _td;
								          } catch (final Throwable _tt) {
								           // ignore.
								          }
								          
								          if (remove) {
								        	  FileUtility.delete(fn, false, false);
								          }
									   }
								       count++;
								       
								       if (_deleteOriginalAfterEncrypt) {
										   if (_appendExt) {
									         _fis.close();
									         _fis = null;
								             FileUtility.shred(fs[i], _trim, false);
										   }
									   }
								       
								       if (_output) {
										System.out.println("Encrypted '" + fs[i].getCanonicalPath() + "'.");
									   }
								   }
						        } catch (final IOException ioe) {
						        	throw new DataResourceException(ioe.getMessage(), ioe);
						        }
							    
								
							} catch (final FileNotFoundException _fne) {
								throw new DataResourceException(_fne.getMessage(), _fne);
							} finally {
								try {
									if (_fis != null) {
									  _fis.close();
									}
								} catch (final ThreadDeath _td) {
									throw _td;
								} catch (final Throwable _et) {
									// ignore.
								}
							}
						}
					}
				} catch (final ThreadDeath _td) {
            		throw _td;
            	} catch (final Throwable _et) {
            		try {
						System.out.println("Error encrypting '" + fs[i].getCanonicalPath() + "'");
					} catch (final IOException ioe) {
						// ignore.
					}
            		_et.printStackTrace();
            	}
				
			}
			
			return count;
		} else {
			int count = 0;
			FileInputStream _fis = null;
			
			if ((f.exists() && (_onlyNonEncryptedFiles == false || (_onlyNonEncryptedFiles && f.getName().toLowerCase().endsWith(".esenc") == false)))) {
				try {
					_fis = new FileInputStream(f);				
					try {
						boolean skip = false;
						String fn = f.getCanonicalPath();
						if (_appendExt) {
							   File par = f.getParentFile();
							   String parPath = null;
							   if (par == null) {
							     parPath = FileUtility.getWorkingDirectory();
							   } else {
								 parPath = par.getCanonicalPath();
							   }
							   fn = parPath + File.separator + f.getName() + ".esenc";
						}
						if (FileUtility.exists(fn)) {
						   if (_appendExt) {
							  if (_overwrite) {
								 // allow
							  } else {
								  skip = true;
							  }
						   }
						}
						if (skip == false) {
						   ByteArrayOutputStream enc = null;
						   if (!_appendExt) {
						     // The output replaces the file being read, so encrypt it first.
						     enc = new ByteArrayOutputStream();
						     encryptDataToStream(_fis, enc, _password, _encryptedHeader, _headerPassword);
						   }
						   FileOutputStream fos = new FileOutputStream(fn);
						   BufferedOutputStream bos = new BufferedOutputStream(fos);
						   try {
						     if (enc != null) {
						       bos.write(enc.toByteArray());
						     } else {
						       encryptDataToStream(_fis, bos, _password, _encryptedHeader, _headerPassword);
						     }
						   } finally {
							  try {
						        bos.close();
					          } catch (final ThreadDeath _td) {
					           throw _td;
					          } catch (final Throwable _tt) {
					           // ignore.
					          }
					          
					          try {
						        fos.close();
					          } catch (final ThreadDeath _td) {
					           throw _td;
					          } catch (final Throwable _tt) {
					           // ignore.
					          }
						   }
					       count++;
					       
					       if (_deleteOriginalAfterEncrypt) {
							   if (_appendExt) {
						         _fis.close();
						         _fis = null;
					             FileUtility.shred(f, _trim, false);
							   }
						   }
					       
					       if (_output) {
							System.out.println("Encrypted '" + f.getCanonicalPath() + "'.");
						   }
					   }
			        } catch (final IOException ioe) {
			        	throw new DataResourceException(ioe.getMessage(), ioe);
			        }
				    
					
				} catch (final FileNotFoundException _fne) {
					throw new DataResourceException(_fne.getMessage(), _fne);
				} finally {
					try {
						if (_fis != null) {
						  _fis.close();
						}
					} catch (final ThreadDeath _td) {
						throw _td;
					} catch (final Throwable _et) {
						// ignore.
					}
				}
			}
			
			return count;
		}
	}
	
	
	public static final int decryptFile(String _file, String _password, boolean _onlyEncrypFiles, boolean _removeExt, boolean _output) throws VetoException, DataResourceException {
		return decryptFile(_file, _password, _onlyEncrypFiles, _removeExt, _output, false, false, false, null, null);
	}
	
		
	/**
	 * Decrypts the given file using the provided password. If _onlyEncrypFiles is
	 * true the encrypted file must have an extension of ".esenc" otherwise it will
	 * be skipped.  A new file will be placed in the same directory, and the ".esenc"
	 * will be removed if removeExt is true.  Folders are processed file by file,
	 * and sub folders are processed when _recursive is true.
	 * 
	 * @param _file - the file to decrypt.
	 * @param _password - the password to decrypt with.
	 * @param _onlyEncrypFiles - skip non-encrypted files.
	 * @param _removeExt - decryption with removal of extension.
	 * @param _output - output to console.
	 * @param _mt - use multiple-threads.
	 * @param _openAfter - opens the file after completion.
	 * @param _recursive - recursively process folder contents.
	 * @param _lis - a FileUtilityListenerInterface listener.
	 * @param _headerPassword - the optional header password
	 * 
	 * @return a count of all files that were processed.
	 * @throws VetoException when the operation is aborted.
	 * @throws DataResourceException when there is an issue with the data being processed.
	 */
	public static final int decryptFile(final String _file, final String _password, boolean _onlyEncrypFiles, boolean _removeExt, boolean _output, final boolean _mt, final boolean _openAfter, final boolean _recursive, final FileUtilityListenerInterface _lis, String _headerPassword) throws VetoException, DataResourceException {
		int count = 0;
		final int threads = 16;
		final File f = new File(_file);
		
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			
			if (_mt) {
				if (fs.length > threads) {
					// Calculations and spawning of threads.
					final IntValue iv = new IntValue(0);
					Thread[] tds = new Thread[threads];
					HashMap hm = new HashMap();
					for (int z = 0; z < tds.length; z++) {
						// VETO checks
						if (_lis != null) {
							if (_lis.isStopped()) {
								throw new VetoException("Decryption aborted.");
							}
						}
						if (_lis != null) {
							if (_lis.isPaused()) {
								while (true) {
									try {
										Thread.sleep(1000);
									} catch (final InterruptedException ie) {
										throw new DataResourceException(ie.getMessage(), ie);
									}
									if (!_lis.isPaused()) { break; }
									if (_lis.isStopped()) {
										throw new VetoException("Decryption aborted.");
									}
								}
							}
						}
					    //
						
						int pos = z;
						final ArrayList mine = new ArrayList();
						final int recs = fs.length / tds.length;
						int stop = (recs * pos) + recs;
						if (z == tds.length - 1) {
		                    if (stop < fs.length) {
		                        stop = fs.length;
		                    }
		                }
						for (int x = recs * pos; x < stop && x <= fs.length; x++) {
							if (hm.containsKey(fs[x]) == false) {
								mine.add(fs[x]);
								hm.put(fs[x], fs);
							}
						}
						tds[z] = new Thread(){ public void run() {
							int count = 0;
							final File[] mz = (File[]) mine.toArray(new File[0]);
							for (int i=0; i < mz.length; i++) {
								// VETO checks
								if (_lis != null) {
									if (_lis.isStopped()) {
										return;
									}
								}
								if (_lis != null) {
									if (_lis.isPaused()) {
										while (true) {
											try {
												Thread.sleep(1000);
											} catch (final InterruptedException ie) {
												return;
											}
											if (!_lis.isPaused()) { break; }
											if (_lis.isStopped()) {
												return;
											}
										}
									}
								}
							    //
								
								try {
									FileInputStream _fis = null;
									
									// Check for folders (recursively)
									if (mz[i].isDirectory() && mz[i].exists()) {
										if (_recursive) {
										   File[] subs = mz[i].listFiles();
										   if (subs != null) {
						                     for (int subIndex=0; subIndex < subs.length; subIndex++) {
						                    	// VETO checks
													if (_lis != null) {
														if (_lis.isStopped()) {
															return;
														}
													}
													if (_lis != null) {
														if (_lis.isPaused()) {
															while (true) {
																try {
																	Thread.sleep(1000);
																} catch (final InterruptedException ie) {
																	return;
																}
																if (!_lis.isPaused()) { break; }
																if (_lis.isStopped()) {
																	return;
																}
															}
														}
													}
												//
						                    	final int rcount = decryptFile(subs[subIndex].getCanonicalPath(), _password, _onlyEncrypFiles, _removeExt, _output, false, _openAfter, _recursive, _lis, _headerPassword);
						                        count += rcount;
						                        synchronized (iv) {
						                            int v = iv.getValue();
						                            v += rcount;
						                            iv.setValue(v);
						                        }
						                     }
										   }
										}
										continue;								   
									}
								    //
									
									if ((mz[i].exists() && (_onlyEncrypFiles == false || (_onlyEncrypFiles && mz[i].getName().toLowerCase().endsWith(".esenc"))))) {
										try {
											_fis = new FileInputStream(mz[i]);
											final BufferedInputStream bis = new BufferedInputStream(_fis);
											try {
												String fn = mz[i].getCanonicalPath();
												if (_removeExt && mz[i].getName().toLowerCase().endsWith(".esenc")) {
													File par = mz[i].getParentFile();
													String parPath = null;
													if (par == null) {
												      parPath = FileUtility.getWorkingDirectory();
													} else {
													  parPath = par.getCanonicalPath();
													}
												    fn = parPath + File.separator + mz[i].getName().substring(0, mz[i].getName().length() - ".esenc".length());
												}
												FileOutputStream fos = new FileOutputStream(fn);
												BufferedOutputStream bos = new BufferedOutputStream(fos);
												try {
											      decryptDataToStream(bis, bos, _password, 0, _headerPassword);
												} finally {
												  try {
											        bos.close();
										          } catch (final ThreadDeath _td) {
										           throw _td;
										          } catch (final Throwable _tt) {
										           // ignore.
										          }
										          
										          try {
											        fos.close();
										          } catch (final ThreadDeath _td) {
										           throw _td;
										          } catch (final Throwable _tt) {
										           // ignore.
										          }
												}
												       
												if (_output) {
													System.out.println("Decrypted '" + mz[i].getCanonicalPath() + "'.");
												}
												   
												if (_openAfter) {
													Desktop.getDesktop().open(new File(fn));
												}
												   
												synchronized (iv) {
													 int v = iv.getValue();
													 v++;
													 iv.setValue(v);
												}
									        } catch (final IOException ioe) {
									        	throw new DataResourceException(ioe.getMessage(), ioe);
									        }
										    
											
										} catch (final FileNotFoundException _fne) {
											throw new DataResourceException(_fne.getMessage(), _fne);
										} finally {
											try {
												  _fis.close();
											} catch (final ThreadDeath _td) {
												throw _td;
											} catch (final Throwable _et) {
												// ignore.
											}
										}
									}
								} catch (final ThreadDeath _td) {
			                		throw _td;
			                	} catch (final Throwable _eo) {
			                		try {
										System.out.println("Error decrypting '" + mz[i].getCanonicalPath() + "'");
									} catch (final IOException ioe) {
										// ignore.
									}
			                		_eo.printStackTrace();
			                	}
							}
						}};
					}
					
					// Start tds.
					for (int z = 0; z < tds.length; z++) {
						tds[z].start();
					}
					
					// Wait until done...
					int tcount = 0;
					while (true)  {
						tcount = 0;
			         	 for (int z = 0; z < tds.length; z++) {
			         		 if (tds[z].isAlive() == false) {
			         			tcount++;
			         		 }
			         	 }
			         	 if (tcount == tds.length) {
			         		 break;
			         	 } else {
			         		try {
								Thread.sleep(100);
							} catch (final InterruptedException ie) {
								throw new DataResourceException(ie.getMessage(), ie);
							}

			         	 }
					}
					
					return iv.getValue();
				}
				
			}
			
			// Linear way.
			for (int i=0; i < fs.length; i++) {
				// VETO checks
				if (_lis != null) {
					if (_lis.isStopped()) {
						throw new VetoException("Decryption aborted.");
					}
				}
				if (_lis != null) {
					if (_lis.isPaused()) {
						while (true) {
							try {
								Thread.sleep(1000);
							} catch (final InterruptedException ie) {
								throw new DataResourceException(ie.getMessage(), ie);
							}
							if (!_lis.isPaused()) { break; }
							if (_lis.isStopped()) {
								throw new VetoException("Decryption aborted.");
							}
						}
					}
				}
			    //
				
				try {
					FileInputStream _fis = null;
					
					if (fs[i].isDirectory() && fs[i].exists()) {
						if (_recursive) {
						   File[] subs = fs[i].listFiles();
						   if (subs != null) {
			                 for (int subIndex=0; subIndex < subs.length; subIndex++) {
			                	// VETO checks
									if (_lis != null) {
										if (_lis.isStopped()) {
											throw new VetoException("Decryption aborted.");
										}
									}
									if (_lis != null) {
										if (_lis.isPaused()) {
											while (true) {
												Thread.sleep(1000);
												if (!_lis.isPaused()) { break; }
												if (_lis.isStopped()) {
													throw new IOException("Decryption aborted.");
												}
											}
										}
									}
								//
			                	count += decryptFile(subs[subIndex].getCanonicalPath(), _password, _onlyEncrypFiles, _removeExt, _output, _mt, _openAfter, _recursive, _lis, _headerPassword);
			                 }
						   }
						}
					} else {
						if (fs[i].exists() && (_onlyEncrypFiles == false || (_onlyEncrypFiles && fs[i].getName().toLowerCase().endsWith(".esenc")))) {	
							try {
								_fis = new FileInputStream(fs[i]);			
								final BufferedInputStream bis = new BufferedInputStream(_fis);				
								try {
									String fn = fs[i].getCanonicalPath();
									if (_removeExt && fs[i].getName().toLowerCase().endsWith(".esenc")) {
										File par = fs[i].getParentFile();
										String parPath = null;
										if (par == null) {
									      parPath = FileUtility.getWorkingDirectory();
										} else {
										  parPath = par.getCanonicalPath();
										}
									    fn = parPath + File.separator + fs[i].getName().substring(0, fs[i].getName().length() - ".esenc".length());
									}
									ByteArrayOutputStream plain = null;
									if (fn.equals(fs[i].getCanonicalPath())) {
										// The output replaces the file being read, so decrypt it first.
										plain = new ByteArrayOutputStream();
										decryptDataToStream(bis, plain, _password, 0, _headerPassword);
									}
									FileOutputStream fos = new FileOutputStream(fn);
									BufferedOutputStream bos = new BufferedOutputStream(fos);
									try {
									   if (plain != null) {
									     bos.write(plain.toByteArray());
									   } else {
									     decryptDataToStream(bis, bos, _password, 0, _headerPassword);
									   }
									} finally {
									  try {
								        bos.close();
							          } catch (final ThreadDeath _td) {
							           throw _td;
							          } catch (final Throwable _tt) {
							           // ignore.
							          }
							          
							          try {
								        fos.close();
							          } catch (final ThreadDeath _td) {
							           throw _td;
							          } catch (final Throwable _tt) {
							           // ignore.
							          }
									}
									
									if (_output) {
										System.out.println("Decrypted '" + fs[i].getCanonicalPath() + "'.");
									}
									   
									if (_openAfter) {
										Desktop.getDesktop().open(new File(fn));
									}
									
								} catch (final IOException ioe) {
						        	throw new DataResourceException(ioe.getMessage(), ioe);
						        }
							    
								
							} catch (final FileNotFoundException _fne) {
								throw new DataResourceException(_fne.getMessage(), _fne);
							} finally {
								try {
								  _fis.close();
								} catch (final ThreadDeath _td) {
									throw _td;
								} catch (final Throwable _et) {
									// ignore.
								}
							}
							
							count++;
						}
					}
				} catch (final ThreadDeath _td) {
                	throw _td;
                } catch (final Throwable _eo) {
                	try {
						System.out.println("Error decrypting '" + fs[i].getCanonicalPath() + "'");
					} catch (final IOException ioe) {
						// ignore.
					}
                	_eo.printStackTrace();
            	}
			}
			
		} else {
			FileInputStream _fis = null;
			
			String n = f.getName();
			boolean end = n.toLowerCase().endsWith(".esenc");
		
			if (f.exists() && (_onlyEncrypFiles == false || (_onlyEncrypFiles && end))) {
				try {
					_fis = new FileInputStream(f);				
					final BufferedInputStream bis = new BufferedInputStream(_fis);
					try {
						String fn = f.getCanonicalPath();
						if (_removeExt && f.getName().toLowerCase().endsWith(".esenc")) {
							File par = f.getParentFile();
							String parPath = null;
							if (par == null) {
						      parPath = FileUtility.getWorkingDirectory();
							} else {
							  parPath = par.getCanonicalPath();
							}
						    fn = parPath + File.separator + f.getName().substring(0, f.getName().length() - ".esenc".length());
						}
						ByteArrayOutputStream plain = null;
						if (fn.equals(f.getCanonicalPath())) {
							// The output replaces the file being read, so decrypt it first.
							plain = new ByteArrayOutputStream();
							decryptDataToStream(bis, plain, _password, 0, _headerPassword);
						}
						FileOutputStream fos = new FileOutputStream(fn);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						try {
						  try {
						    if (plain != null) {
						      bos.write(plain.toByteArray());
						    } else {
						      decryptDataToStream(bis, bos, _password, 0, _headerPassword);
						    }
						  } catch (final DataResourceException ex) {
								String m = ex.getMessage();
								if (m != null && m.toLowerCase().indexOf("not properly padded") >= 0) {
									bos.close();  // close to flush.
									bos = null;
									fos.close();
									fos = null;
									try {
										FileUtility.delete(fn, false, false);  // destory pre-mature file.
									} catch (final Exception _ex2) {
										// Ignore.
									}
									
									throw new DataResourceException("The provided password is either incorrect, or the file is corrupted.", ex);
								}
								// Other failures are ignored.
						  }
						} finally {
						   try {
							  if (bos != null) {
						        bos.close();
							  }
					       } catch (final ThreadDeath _td) {
					         throw _td;
					       } catch (final Throwable _tt) {
						   // ignore.
					       }
					          
					       try {
							 if (fos != null) {
						       fos.close();
							 }
					       } catch (final ThreadDeath _td) {
						     throw _td;
					       } catch (final Throwable _tt) {
						   // ignore.
					       }
						}
						       
						if (_output) {
							System.out.println("Decrypted '" + f.getCanonicalPath() + "'.");
						}
						   
						if (_openAfter) {
							Desktop.getDesktop().open(new File(fn));
						}
						
					} catch (final IOException ioe) {
			        	throw new DataResourceException(ioe.getMessage(), ioe);
			        }
				    
					
				} catch (final FileNotFoundException _fne) {
					throw new DataResourceException(_fne.getMessage(), _fne);
				} finally {
					try {
					  _fis.close();
					} catch (final ThreadDeath _td) {
						throw _td;
					} catch (final Throwable _et) {
						// ignore.
					}
				}
				
				count++;
			}
			
			return count;
		}
		
		return count;
	}

	// ================= Engine Operations =================
	
	
	/**
	 * Prompts for a password as the 9 argument form does.  When the password
	 * is kept in a session, a monitor thread is added to _mt (and started) that
	 * removes the kept password once the session expires; waitOnMonitor waits
	 * for those threads.
	 * 
	 * @param _mt - the list the monitor threads are added to.
	 * 
	 * @return the password, or null if cancelled.
	 * @throws VetoException when the prompt is aborted.
	 * @throws DataResourceException when the session cannot be read.
	 */
	public static String promptForEncryptionPassword(String _fileName, String _title, boolean _verify, HashMap _options, String _type, boolean _scrambled, boolean _session, final String _sessionDirectory, final long _expireTime, ArrayList _mt) throws VetoException, DataResourceException {
		final String pwd = promptForEncryptionPassword(_fileName, _title, _verify, _options, _type, _scrambled, _session, _sessionDirectory, _expireTime);
		if (pwd != null && _session && _mt != null) {
			final Thread monitor = new Thread() { public void run() {
				try {
					if (_expireTime > 0) {
						Thread.sleep(_expireTime);
					}
					removeExpiredSessions(_sessionDirectory, _expireTime);
				} catch (final InterruptedException ie) {
					// the session stays until the next start.
				} catch (final DataResourceException dre) {
					Engine.log(dre);
				}
			}};
			_mt.add(monitor);
			monitor.start();
		}
		return pwd;
	}
	
	
	/**
	 * Waits until every monitor thread in the list has finished.
	 * 
	 * @param _mt - the monitor threads (see promptForEncryptionPassword).
	 */
	public static void waitOnMonitor(ArrayList _mt) {
		for (int x = 0; _mt != null && x < _mt.size(); x++) {
			try {
				((Thread) _mt.get(x)).join();
			} catch (final InterruptedException ie) {
				return;
			}
		}
	}
	
	
	/**
	 * Asks for the registration id and sends it to the registration server.
	 * 
	 * @param _hp - the registration server.
	 * @param _id - receives the registration id entered.
	 * 
	 * @return the server's answer: "false" for an unknown id, "max uses exceeded",
	 *         the text of an exception if the server could not be reached, or the
	 *         confirmation.
	 * @throws VetoException when the registration is cancelled.
	 */
	public static String register(HyperTextTransferProtocol _hp, StringValue _id) throws VetoException, DataResourceException {
		final String id = JOptionPane.showInputDialog(null, "Please provide your registration id:", "ES Encrypt Registration", JOptionPane.QUESTION_MESSAGE);
		if (id == null || id.trim().length() <= 0) {
			throw new VetoException("Registration cancelled.");
		}
		_id.setValue(id.trim());
		try {
			return postToServer(_hp, new String[] {"action", "id"}, new String[] {"register", id.trim()});
		} catch (final DataResourceException dre) {
			return dre.toString();
		}
	}
	
	
	/**
	 * Synchronizes the password list with the copy kept by the registration
	 * server: the newer one wins.
	 * 
	 * @param _hp - the registration server.
	 * @param _answer - receives the server's answer.
	 * @param _id - the registration id.
	 * @param _passwordFile - the password list.
	 * 
	 * @return the message for the user.
	 * @throws DataResourceException when the server refuses or cannot be reached.
	 */
	public static String sync(HyperTextTransferProtocol _hp, StringValue _answer, String _id, String _passwordFile) throws VetoException, DataResourceException {
		try {
			final File f = new File(_passwordFile);
			final String data = f.exists() ? new String(FileUtility.read(f), "UTF-8") : "";
			final String res = postToServer(_hp, new String[] {"action", "id", "modified", "data"}, new String[] {"sync", _id, String.valueOf(f.lastModified()), data});
			_answer.setValue(res);
			if (isRefusal(res)) {
				throw new DataResourceException("The password synchronization was refused: " + res);
			}
			if (res.length() <= 0) {
				return "The passwords were synchronized.";
			}
			FileUtility.safeWrite(f, res.getBytes("UTF-8"), true);
			return "The passwords were updated from the synchronized copy.";
		} catch (final IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	
	/**
	 * Asks the registration server for a newer copy of the password list, and
	 * takes it if there is one.
	 * 
	 * @return the message for the user, or null when nothing changed (a refusal
	 *         is written to the log).
	 */
	public static String checkForSyncFile(HyperTextTransferProtocol _hp, StringValue _answer, String _id, String _passwordFile) throws VetoException, DataResourceException {
		try {
			final File f = new File(_passwordFile);
			final String res = postToServer(_hp, new String[] {"action", "id", "modified"}, new String[] {"check", _id, String.valueOf(f.lastModified())});
			_answer.setValue(res);
			if (isRefusal(res)) {
				Engine.log("The password synchronization check was refused: " + res);
				return null;
			}
			if (res.length() <= 0) {
				return null;
			}
			FileUtility.safeWrite(f, res.getBytes("UTF-8"), true);
			return "A newer copy of the passwords was downloaded.";
		} catch (final IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	
	private static boolean isRefusal(String _res) {
		return _res.equalsIgnoreCase("false") || _res.equalsIgnoreCase("max uses exceeded") || _res.toLowerCase().indexOf("exception") >= 0;
	}
	
	
	private static String postToServer(HyperTextTransferProtocol _hp, String[] _names, String[] _values) throws DataResourceException {
		try {
			return new String(_hp.doPost(_names, _values), "UTF-8").trim();
		} catch (final IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	
	/**
	 * Decrypts as the 10 argument form does.  With _overrideOutputPath each file
	 * is decrypted by that form, beside the encrypted one, and then moved to the
	 * output folder (see filesAndOutputFolders).
	 * 
	 * @param _preserveDate - unused.
	 * @param _outputFiles - unused.
	 * @param _overrideOutputPath - the folder the decrypted files go to instead of
	 *        beside the encrypted ones (null or empty for beside).
	 * 
	 * @return a count of all files that were decrypted.
	 */
	public static final int decryptFile(final String _file, final String _password, boolean _onlyEncrypFiles, boolean _removeExt, boolean _output, final boolean _mt, final boolean _openAfter, final boolean _recursive, final FileUtilityListenerInterface _lis, String _headerPassword, boolean _preserveDate, ArrayList _outputFiles, String _overrideOutputPath) throws VetoException, DataResourceException {
		if (_overrideOutputPath == null || _overrideOutputPath.length() <= 0) {
			return decryptFile(_file, _password, _onlyEncrypFiles, _removeExt, _output, _mt, _openAfter, _recursive, _lis, _headerPassword);
		}
		final File[][] fs = filesAndOutputFolders(new File(_file), _overrideOutputPath, _recursive);
		int count = 0;
		for (int i = 0; i < fs.length; i++) {
			if (_lis != null && _lis.isStopped()) {
				throw new VetoException("Decryption aborted.");
			}
			if (decryptFile(fs[i][0].getPath(), _password, _onlyEncrypFiles, _removeExt, _output, false, false, false, _lis, _headerPassword) > 0) {
				String n = fs[i][0].getName();
				if (_removeExt && n.toLowerCase().endsWith(".esenc")) {
					n = n.substring(0, n.length() - ".esenc".length());
				}
				try {
					final File beside = new File(fs[i][0].getCanonicalFile().getParentFile(), n);
					final File out = new File(fs[i][1], n).getCanonicalFile();
					if (!out.equals(beside)) {
						FileUtility.move(beside, out, true);
					}
					if (_openAfter) {
						Desktop.getDesktop().open(out);
					}
				} catch (final IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				count++;
			}
		}
		return count;
	}
	
	
	/**
	 * The files that decryptFile and reencryptFile process with an output folder:
	 * the file itself, or a folder's files (its sub folders' files too when
	 * _recursive).  Each comes with the folder its result goes to: _out, or the
	 * matching sub folder of _out for a sub folder's file; beside the file when
	 * _out is null or empty.
	 * 
	 * @return {file, output folder} for each file.
	 */
	private static File[][] filesAndOutputFolders(File _f, String _out, boolean _recursive) throws DataResourceException {
		try {
			File[] fs = _f.isDirectory() ? FileUtility.getFiles(_f, FileUtility.NATIVE_ORDER, _recursive) : new File[] {_f};
			fs = fs == null ? new File[0] : fs;
			final String root = (_f.isDirectory() ? _f : _f.getAbsoluteFile().getParentFile()).getCanonicalPath();
			final File[][] r = new File[fs.length][];
			for (int i = 0; i < fs.length; i++) {
				final File p = fs[i].getCanonicalFile().getParentFile();
				r[i] = new File[] {fs[i], _out == null || _out.length() <= 0 ? p : new File(_out + p.getPath().substring(root.length()))};
			}
			return r;
		} catch (final IOException ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}
	
	
	/**
	 * Re-encrypts encrypted files with a new password.  Each file is decrypted
	 * in memory with the old password and encrypted with the new one, so no
	 * plain copy is written to disk.  The result replaces the file, or goes to
	 * _overrideOutputPath.  Folders are processed file by file, and sub folders
	 * are processed when _recursive is true (see filesAndOutputFolders).
	 * 
	 * @param _file - the file or folder to re-encrypt.
	 * @param _oldPassword - the password the files are encrypted with.
	 * @param _password - the new password.
	 * @param _onlyEncryptedFiles - skip files without the ".esenc" extension.
	 * @param _deleteOriginalAfterEncrypt - shred the old file when the result goes elsewhere.
	 * @param _output - output to console.
	 * @param _mt - unused; the files are processed one after the other.
	 * @param _trim - the number of shred passes used when deleting the old file.
	 * @param _overwrite - overwrite an existing file at _overrideOutputPath.
	 * @param _recursive - recursively process folder contents.
	 * @param _lis - a FileUtilityListenerInterface listener.
	 * @param _encryptedHeader - creates encrypted heading.
	 * @param _headerPassword - the optional header password (used for both passwords).
	 * @param _preserveDate - the result keeps the old file's date.
	 * @param _overrideOutputPath - the folder the results go to (null or empty to replace the files).
	 * 
	 * @return the number of files re-encrypted.
	 * @throws VetoException when the operation is aborted.
	 * @throws DataResourceException when the old password is wrong or data cannot be processed.
	 */
	public static final int reencryptFile(final String _file, final String _oldPassword, final String _password, boolean _onlyEncryptedFiles, boolean _deleteOriginalAfterEncrypt, boolean _output, boolean _mt, int _trim, boolean _overwrite, boolean _recursive, FileUtilityListenerInterface _lis, boolean _encryptedHeader, String _headerPassword, boolean _preserveDate, String _overrideOutputPath) throws VetoException, DataResourceException {
		final File[][] fs = filesAndOutputFolders(new File(_file), _overrideOutputPath, _recursive);
		int count = 0;
		for (int i = 0; i < fs.length; i++) {
			if (_lis != null && _lis.isStopped()) {
				throw new VetoException("Re-encryption aborted.");
			}
			final File f = fs[i][0];
			if (!f.exists() || (_onlyEncryptedFiles && !f.getName().toLowerCase().endsWith(".esenc"))) {
				continue;
			}
			try {
				final File target = new File(fs[i][1], f.getName()).getCanonicalFile();
				final boolean elsewhere = !target.equals(f.getCanonicalFile());
				if (elsewhere && target.exists() && !_overwrite) {
					continue;
				}
				final ByteArrayOutputStream plain = new ByteArrayOutputStream();
				final InputStream bis = new BufferedInputStream(new FileInputStream(f));
				try {
					decryptDataToStream(bis, plain, _oldPassword, 0, _headerPassword);
				} catch (final DataResourceException ex) {
					throw new DataResourceException("The provided old password is either incorrect, or the file '" + f.getCanonicalPath() + "' is corrupted.", ex);
				} finally {
					bis.close();
				}
				final ByteArrayOutputStream enc = new ByteArrayOutputStream();
				encryptDataToStream(new ByteArrayInputStream(plain.toByteArray()), enc, _password, _encryptedHeader, _headerPassword);
				final long modified = f.lastModified();
				FileUtility.createParentDirectories(target.getCanonicalPath());
				FileUtility.safeWrite(target, enc.toByteArray(), true);
				if (_preserveDate) {
					target.setLastModified(modified);
				}
				if (_deleteOriginalAfterEncrypt && elsewhere) {
					FileUtility.shred(f, _trim, false);
				}
				if (_output) {
					System.out.println("Re-encrypted '" + f.getCanonicalPath() + "'.");
				}
				count++;
			} catch (final IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
		return count;
	}

	private static final String HEADING = "esenc";

}
