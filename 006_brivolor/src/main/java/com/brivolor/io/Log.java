package com.brivolor.io;

import com.brivolor.engine.Engine;
import com.brivolor.exception.BaseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
* This class is used to write messages to a log file.  It also replaces System.out and System.err with LogPrintStream instances so that console output is routed through the log.
* 
**/
public final class Log {
	protected Log() {
	}

	/**
	 * These must be created before the static block below installs them as System.out and
	 * System.err.
	 */
	private static LogPrintStream	pis			= new LogPrintStream("out");
	private static LogPrintStream	epis		= new LogPrintStream("err");

	/**
	 * Short.MAX_VALUE is 32767 bytes. The size is checked only after an entry is flushed, so a
	 * file can exceed this by its last entry.
	 */
	private static long MAX_LOG_SIZE = Short.MAX_VALUE;						// max should be about 32KB
	/**
	 * This changes to a timestamped name each time a new file is opened. orglF keeps the base name
	 * used to build those names.
	 */
	private static String lF = null;										// path to current log file
	private static String orglF = null;										// log file path as passed to initialize()
	private static PrintWriter os = null;									// log file output stream
	private static boolean logAll = false;									// turn on/off all the log entries going to log file (exceptions go regardless)

	/**
	 * Lock guarding os and lF, and the temporary swapping of System.out and System.err.
	 */
	private static Object cs = new Object();

	/**
	 * Static initializers run in textual order. These must stay above the static block so they
	 * capture the JVM's original streams and not the LogPrintStream replacements.
	 */
	public static final PrintStream realStandardError = System.err;
	public static final PrintStream realStandardOut = System.out;

	static {
		//	Initialize System.out streams to custom class
		System.setErr(epis);
		System.setOut(pis);
	}

	/**
	* Provides access to the internal log file string.
	* 
	* @return the file path to the log file.
	* @see initialize().
	**/
	public static final String	getLogFilePath() {
		return lF;
	}

	/**
	* Initialize all logging functions to the specified log file.  Also sets a system property variable: log.dir to the parent directory of the log file.
	* 
	* @param logFilename the name of the log file to place all subsequent entries.
	* @exception IOException if there was a problem setting up the log file or properties.
	**/
	public static final void	initialize(String logFilename)
		throws IOException
	{
		synchronized (cs) {
			// The file itself is opened lazily by the next put, under a new timestamped name.
			if (os != null) {
				os.close();
				os = null;
			}

			lF = logFilename;
			orglF = lF;
			
			File file = new File(logFilename);

			File parent = file.getParentFile();

			if ((parent != null) && (!parent.exists()))
				parent.mkdirs();

			// A bare filename has no parent, so log.dir is left unchanged.
			if (parent != null)
				System.setProperty(LOG_DIR, parent.getCanonicalPath());
		}
	}

	/**
	* Sets whether all calls made to the put() method of this class should be logged.  By default this value is false and writes to the log file only when throwables are passed to put().
	* 
	* @param value true if all log entries should be written to the log file or false if only throwables (exceptions) should be written.
	**/
	public static void		setLogAll(boolean value) {
		logAll = value;
	}

	/**
	* Calls put(byte[], false) to write the byte value to the log.
	* 
	* @param value the byte value.
	**/
	public static void		put(byte[] value) {
		// For byte arrays the default is no line end, whereas put(Object) defaults to a line end.
		put(value, false);
	}

	/**
	* Calls put(String) to write the integer value to the log.
	* 
	* @param value the integer value.
	**/
	public static void		put(int value) {
		put(String.valueOf(value));
	}

	/**
	* Calls put(String) to write the float value to the log.
	* 
	* @param value the float value.
	**/
	public static void		put(float value) {
		put(String.valueOf(value));
	}

	/**
	* Calls put(String) to write the double value to the log.
	* 
	* @param value the double value.
	**/
	public static void		put(double value) {
		put(String.valueOf(value));
	}

	/**
	* Calls put(String) to write the boolean value to the log.
	* 
	* @param value the boolean value.
	**/
	public static void		put(boolean value) {
		put(String.valueOf(value));
	}

	/**
	* Calls put(String) to write the byte value to the log.
	* 
	* @param value the byte value.
	**/
	public static void		put(byte value) {
		put(String.valueOf(value));
	}

	/**
	* Calls put(String) to write the character value to the log.
	* 
	* @param value the character value.
	**/
	public static void		put(char value) {
		put(String.valueOf(value));
	}

	/**
	* Calls put(String) to write the long value to the log.
	* 
	* @param value the long value.
	**/
	public static void		put(long value) {
		put(String.valueOf(value));
	}

	/**
	* Calls put(String) to write the short value to the log.
	* 
	* @param value the short value.
	**/
	public static void		put(short value) {
		put(String.valueOf(value));
	}

	public static void		put(Object value) {
		put(value, true);
	}

	public static void		put(Object value, boolean endline) {
		put(value, endline, false);
	}

	public static void		put(Object value, boolean endline, boolean realStdOut) {
		// Null values are ignored silently.
		if (value == null)
			return;

		try {
			synchronized (cs) {
				// Switching to the real streams makes console fallbacks below bypass
				// LogPrintStream, which would otherwise call back into put.
				PrintStream out = System.out;
				PrintStream err = System.err;
				if (realStdOut) {
					out = realStandardOut;
					err = realStandardError;
				}

				// Only throwables reach the file unless logAll is set. Without a path from
				// initialize, everything goes to the console.
				if ((lF != null) && ((value instanceof Throwable) || (logAll))) {
					if (os == null) {
						try {
							String pre = FileUtility.getPrefix(orglF);
							String post = FileUtility.getSuffix(orglF);
							// For a prefix p, a suffix s and a current time of 12345 ms, the new
							// file is p_12345.s.
							lF = pre + "_" + String.valueOf(System.currentTimeMillis()) + "." + post;
							// The file is opened in append mode, so a second open within the same
							// millisecond continues the same file. If the open fails, os stays
							// null and output falls back to the console.
							FileOutputStream fos = new FileOutputStream(lF, true);
							BufferedOutputStream bos = new BufferedOutputStream(fos);
							os = new PrintWriter(bos);
						} catch (FileNotFoundException fe) {
							fe.printStackTrace(err);
						}
					}

					if (os != null) {
						if (value instanceof Throwable) {
							String ex = BaseException.getStringFromThrowable((Throwable)value) + ". Occurred at " + Engine.getTimeString();
							os.println(ex);
						} else {
							if (endline)
								os.println(value.toString());
							else
								os.print(value.toString());
						}

						// The buffers are flushed first so that f.length() includes this entry.
						os.flush();

						File f = new File(lF);
						long len = f.length();
					
						// Closing and nulling os makes the next write start a new timestamped
						// file.
						if (len >= MAX_LOG_SIZE) {
							os.close();
							os = null;
						}
					} else {
						if (value instanceof Throwable) {
							((Throwable)value).printStackTrace(err);
						} else {
							if (endline)
								out.println(value);
							else
								out.print(value);
						}
					}
				} else {
					if (value instanceof Throwable) {
						String ex = BaseException.getStringFromThrowable((Throwable)value) + ". Occurred at " + Engine.getTimeString();

						if (endline)
							out.println(ex);
						else
							out.print(ex);
					} else {
						if (endline)
							out.println(value);
						else
							out.print(value);
					}
				}
			}
		} finally {
			// The LogPrintStream instances are reinstalled unconditionally, whatever System.out
			// and System.err held before the call.
			if (realStdOut) {
				System.setErr(epis);
				System.setOut(pis);
			}
		}
	}


	public static void		put(byte[] value, boolean endline) {
		put(value, endline, false);
	}

	/**
	* Writes an array of bytes to the log.
	* 
	* @param value the bytes to be written.
	**/
	public static void		put(byte[] value, boolean endline, boolean realStdOut) {
		try {
			synchronized (cs) {
				PrintStream out = System.out;
				PrintStream err = System.err;
				if (realStdOut) {
					out = realStandardOut;
					err = realStandardError;
				}

				if ((lF != null) && (logAll)) {
					if (os == null) {
						try {
							String pre = FileUtility.getPrefix(orglF);
							String post = FileUtility.getSuffix(orglF);
							lF = pre + "_" + String.valueOf(System.currentTimeMillis()) + "." + post;
							FileOutputStream fos = new FileOutputStream(lF, true);
							BufferedOutputStream bos = new BufferedOutputStream(fos);
							os = new PrintWriter(bos);
						} catch (FileNotFoundException fe) {
							fe.printStackTrace(err);
						}
					}

					if (os != null) {
						if (endline) {
							char[] vs = new String(value).toCharArray();

							os.write(vs);
							os.println("");
						} else {
							char[] vs = new String(value).toCharArray();

							os.write(vs);
						}

						os.flush();

						File f = new File(lF);
						long len = f.length();
					
						if (len >= MAX_LOG_SIZE) {
							os.close();
							os = null;
						}
					} else {
						try {
							 out.write(value);
						} catch (IOException ioe) {
							out.println("Failed to write: " + value);
						}
					}
				} else {
					try {
						out.write(value);
					} catch (IOException ioe) {
						out.println("Failed to write: " + value);
					}
				}
			}
		} finally {
			if (realStdOut) {
				System.setErr(epis);
				System.setOut(pis);
			}
		}
	}

	public static final transient String LOG_DIR = "log.dir";

	/**
	* Provides the directory of the log file, as initialize() set it in the log.dir system property.
	* 
	* @return the log directory, or null before initialize() is called with a path that has a parent.
	**/
	public static final String	getLogDirectory() {
		return System.getProperty(LOG_DIR);
	}
}
