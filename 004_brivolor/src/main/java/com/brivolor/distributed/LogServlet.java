/*
 * Mails the server's access log files at a fixed interval and then moves them into an archive
 * directory. init reads the servlet's init parameters and uses them to pick the log directory,
 * archive directory, poll interval, recipients and email engine. It then starts one background
 * thread that scans, mails and moves the files, and destroy interrupts that thread. GET and POST
 * only log. A set of private helpers turns a Throwable, String or byte array into response bytes
 * and sets the response content type and length. A static lock makes init of separate instances
 * run one at a time.
 */
package com.brivolor.distributed;

import com.brivolor.data.StringValue;
import com.brivolor.email.Email;
import com.brivolor.email.EmailAttachment;
import com.brivolor.email.EmailEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.storage.StorageEngine;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LogServlet extends HttpServlet {
	/**
	 * Shared by every instance of the class, so init bodies of separate instances never
	 * interleave.
	 */
	private  static final Object criticalSection = new Object();
	static {
		Engine.log("Initializing LogServlet static block...");
	}
  private StorageEngine se = null;
  /**
   * Holds the poller thread so destroy can interrupt it; it stays null when no email engine was
   * configured.
   */
  private Thread logThread = null;

	public void init(ServletConfig c) throws ServletException {
    synchronized(criticalSection) {
  		try {
        super.init(c);
        // Copying every init parameter into Properties lets the lookups below rely on getProperty
        // returning null for absent keys.
        Properties props = new Properties();
        Enumeration keys = c.getInitParameterNames();
        String key = null;
        while (keys.hasMoreElements()) {
          key = (String) keys.nextElement();
          props.setProperty(key, c.getInitParameter(key));
        }
        String eeName = props.getProperty("Email Engine");
        String emailTo = props.getProperty("Email To");
        String dir = props.getProperty("Log Directory");
        if (dir == null)
          dir = "c:\\tomcat\\logs";
        final String finalDir = dir;
        String archiveDir = props.getProperty("Log Archive Directory");
        if (archiveDir == null)
          archiveDir = "c:\\tomcat\\logs\\archive";
        final String finalArchiveDir = archiveDir;

        // Default interval is 1000 * 60 * 60 = 3,600,000 ms, one hour.
        long pollTime = (1000 * 60 * 60);
        String pt = props.getProperty("Poll Time");
        if (pt != null && pt.length() > 0) {
          try {
            // The value is read as milliseconds. A non-numeric value throws inside the try and
            // keeps the one-hour default, and "0" or "-5" is reset to one hour as well.
            pollTime = (new Long(pt)).longValue();
            if (pollTime <= 0)
              pollTime = (1000 * 60 * 60);
          }
          catch (Throwable t) {}
        }

        EmailEngine ee = null;
        // An engine registered under this name is reused. Only if none is registered is a new
        // EmailEngine created with that name. An absent or empty name leaves ee null, so the
        // poller is never started.
        if (eeName != null && eeName.length() > 0) {
          ee = (EmailEngine) EngineRegistry.getEngine(eeName);
          if (ee == null)
            ee = new EmailEngine(eeName);
        }
        final EmailEngine finalEe = ee;
        final long finalPollTime = pollTime;

        Engine.log("Log Servlet set to poll '" + finalDir + "' and using Email Engine '" + eeName + "'");

        // Periodically mails the access logs and moves them to the archive directory.
        Thread td = new Thread() {
          // The loop ends only when sleep throws, for example when destroy interrupts it. A
          // failure inside one cycle is logged, and the next cycle still runs after the usual
          // sleep.
          public void run() {
            while (true) {
              try {
                File[] fs = FileUtility.getFiles(finalDir);
                if (fs != null) {
                  ArrayList files = new ArrayList();
                  ArrayList fileNames = new ArrayList();
                  boolean send = false;
                  for (int i = 0; i < fs.length; i++) {
                    if (fs[i] != null) {
                      String fn = fs[i].getName();
                      // The match is case-insensitive and may fall anywhere in the name, so
                      // "LOCALHOST_ACCESS_LOG.txt" and "x_localhost_access_log" are both picked
                      // up.
                      if (fn != null && fn.toLowerCase().indexOf("localhost_access_log") >= 0) {
                        Engine.log("Log Servlet processing " + fn + ".");
                        try {
                          EmailAttachment ea = new EmailAttachment();
                          byte[] bs = FileUtility.read(fs[i]);
                          // Empty or unreadable files are skipped, so they are neither mailed nor
                          // moved and are tried again next cycle. files and fileNames only grow
                          // together here, which keeps each attachment at the same index as its
                          // File.
                          if (bs != null && bs.length > 0) {
                            ea.setBytes(bs);
                            ea.setMimeType("text/plain");
                            ea.setName(fs[i].getName());
                            files.add(ea);
                            fileNames.add(fs[i]);
                            send = true;
                          }
                        }
                        catch (Throwable t) {}
                      }
                    }
                  }
                  if (send) {
                    Email email = new Email();
                    email.setSentFrom("info@logs.example");
                    String[] et = null;
                    // Recipients are split on commas. When Email To is absent or empty, et stays
                    // null and a null recipient list is passed to setSendTo.
                    if (emailTo != null && emailTo.length() > 0)
                      et = StringValue.splitIntoSubstrings(emailTo, ",");
                    if (et != null) {
                      for (int j = 0; j < et.length; j++) {
                        Engine.log("Sending email to " + et[j] + "...");
                      }
                    }
                    email.setSendTo(et);
                    email.setSubject("Northwind Access Logs");
                    email.setMessageBody("Northwind access logs have been archived and the logs have been attached to this email.");
                    EmailAttachment[] eas = (EmailAttachment[]) files.toArray(new EmailAttachment[0]);
                    email.setAttachments(eas);
                    // Sending comes before any move. If sendEmail throws, the outer catch logs it,
                    // no file is moved, and the same logs are mailed again on the next cycle.
                    finalEe.sendEmail(email);
                    Engine.log("Email to " + et + ".");
                    for (int i = 0; i < fileNames.size(); i++) {
                      File f = (File) fileNames.get(i);
                      try {
                        // Each destination is the archive directory plus the file's own name. A
                        // failed move is logged for that file only, and the remaining files are
                        // still moved.
                        String destFile = finalArchiveDir + File.separator + f.getName();
                        FileUtility.move(f, destFile);
                        Engine.log(f.getCanonicalPath() + " was moved to " + destFile + ".");
                      }
                      catch (Throwable tt) {
                        Engine.log(tt);
                      }
                    }
                  }
                }
              }
              catch (Throwable t) {
                Engine.log(t);
              }
              // The sleep runs after every cycle, including one that failed. Any throwable from
              // sleep, such as an InterruptedException, leaves the loop and lets the thread
              // finish.
              try {
                sleep(finalPollTime);
              }
              catch (Throwable t) {
                break;
              }
            }
          }
        };
        // The thread is started only with an engine, because run calls finalEe.sendEmail without a
        // null check.
        if (finalEe != null) {
          td.start();
          logThread = td;
        }
  		}
  		catch (Throwable ex) {
        Engine.log(ex);
        // Any setup failure is logged and rethrown as a ServletException, which reports to the
        // container that init failed.
        throw new ServletException(ex.getMessage(), ex);
      }
    }
	}

	/**
	 * Nothing beyond the two log lines is done, so the response is left as the container produces
	 * it by default.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
    Engine.log("Processing LogServlet Get...");
		Engine.log("Finished processing LogServlet Get...");
	}

  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException {
    Engine.log("Processing LogServlet Post...");
    Engine.log("Finished processing LogServlet Post...");
  }

  private void logRequestHeaders(HttpServletRequest req) {
    Enumeration namesEnum = req.getHeaderNames();
    Enumeration headerEnum;
    StringBuffer sb = new StringBuffer();
    sb.append("Headers Found:\n");

    for (; namesEnum.hasMoreElements(); ) {
      String name = (String) namesEnum.nextElement();
      headerEnum = req.getHeaders(name);

      sb.append("HeaderName: '") ;
      sb.append(name);
      sb.append("' Values: ");
      while (headerEnum.hasMoreElements()) {
        sb.append("- '");
        sb.append((String)headerEnum.nextElement());
        sb.append("' ");
      }
      sb.append("\n");
    }
    Engine.log(sb.toString());
  }

	/**
	 * Reads the request and always writes a response back to the caller,
	 * either as serialized Java objects or as a plain data stream.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 */

	private void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		ServletOutputStream sos = null;
    BufferedOutputStream bos = null;
		Serializable response = null;
		byte[] bytes = null;
		boolean javaRequest = true;
		Serializable[] parameters = null;
		try {
      String[] names = null;
      String queryString = req.getQueryString();
      Engine.log("RegisterServlet query String: '" + queryString + "'");
      if (queryString != null) {
        javaRequest = false;
        names = getParameterNames(req);
      } else {
        javaRequest = false;
        names = getParameterNames(req);
      }
      if (javaRequest) {
        bytes = ArrayUtility.inputStreamToByteArray(req.getInputStream());
        Object obj = null;
        try {
          obj = SerialUtility.deserialize(bytes);
        }
        catch (Throwable t) {
          response = "RegisterServlet requires serialized Java objects for communication.";
        }
      }
		} catch (Throwable ex) {
			Engine.log(ex);
			response = ex;
		}
		finally {
      if (javaRequest) {
        res.setStatus(HttpServletResponse.SC_OK);
        try {
          sos = res.getOutputStream();
          bos = new BufferedOutputStream(sos);
          bytes = SerialUtility.serialize(response);
          if (bytes != null) {
            bos.write(bytes, 0, bytes.length);
            bos.flush();
          }
        } catch (Throwable t) {
          Engine.log(t);
          throw new ServletException(t.getMessage(), t);
        }
        if (bos != null) {
          try {bos.close();} catch (Throwable t) {}
        }
        if (sos != null) {
          try {sos.close();} catch (Throwable t) {}
        }
      } else {
        res.setStatus(HttpServletResponse.SC_OK);
        try {
          if (response != null) bytes = createDataStream(res, response);
          sos = res.getOutputStream();
          bos = new BufferedOutputStream(sos);
          if (bytes != null) {
            bos.write(bytes, 0, bytes.length);
            bos.flush();
          }
        } catch (Throwable t) {
          Engine.log("Error when attempting to send results back to caller:");
          Engine.log(t);
          throw new ServletException(t.getMessage(), t);
        }

        if (bos != null) try {bos.close();} catch (Throwable t) {}
        if (sos != null) try {sos.close();} catch (Throwable t) {}
      }
    }
	}

	/**
	 * @param res HttpServletResponse
	 * @param value Throwable
	 * @return byte[]
	 */
	private byte[] throwableDataStream(HttpServletResponse res, Throwable value) {
		// The stack trace is printed into an in-memory buffer, and those bytes become the body.
		// The type is set to text/plain and the length to the byte count.
		byte[] bytes = null;
	  ByteArrayOutputStream bos = new ByteArrayOutputStream();
	  java.io.PrintStream ps = new java.io.PrintStream(bos);
		((Throwable) value).printStackTrace(ps);
		bytes = bos.toByteArray();
		res.setContentType("text/plain");
		if (bytes != null)
			res.setContentLength(bytes.length);
		return bytes;
	}

	/**
	 * @param res HttpServletResponse
	 * @param value byte[]
	 * @return byte[]
	 */
	private byte[] getByteDataStream(HttpServletResponse res, byte[] value) {
	  return getByteDataStream(res, value, null);
	}

	/**
	 * @param res HttpServletResponse
	 * @param value byte[]
	 * @param mimeType String
	 * @return byte[]
	 */
	private byte[] getByteDataStream(HttpServletResponse res, byte[] value, String mimeType) {
		// The array is returned unchanged, and headers are set only when a mimeType is given. The
		// two-argument overload passes null, so raw byte arrays go out with no content type or
		// length set. Any failure while setting headers is ignored.
		byte[] bytes = null;
		bytes = (byte[]) value;
		try {
			if (mimeType != null) {
				res.setContentType(mimeType);
	  		if (bytes != null)
		  		res.setContentLength(bytes.length);
			}
		} catch (Throwable ie) {}
		return bytes;
	}

	/**
	 * @param res HttpServletResponse
	 * @param result Serializable
	 * @return byte[]
	 * @throws DataResourceException
	 */
	private byte[] createDataStream(HttpServletResponse res, Serializable result) throws DataResourceException {
		// The value's runtime type decides the output. A Throwable becomes stack-trace text, a
		// String becomes its bytes in the platform default charset as text/plain, and a byte[] is
		// sent as is. Any other Serializable yields null, so nothing is written for it.
		byte[] bytes = null;
		if (result instanceof java.lang.Throwable) {
			bytes = throwableDataStream(res, (java.lang.Throwable) result);
		} else if (result instanceof java.lang.String) {
			bytes = getByteDataStream(res, ((String) result).getBytes(), "text/plain");
		} else if (result instanceof byte[]) {
      bytes = getByteDataStream(res, (byte[]) result);
		}
		return bytes;
	}
	/**
	 * The array starts empty and is grown before each name is stored in its last slot. A request
	 * with no parameters therefore gives a zero-length array rather than null, and a null element
	 * leaves its slot null.
	 */
	private String[] getParameterNames(HttpServletRequest req) {
    Enumeration en = req.getParameterNames();
    String[] result = new String[0];
    if (en != null) {
      for (;en.hasMoreElements();) {
        result = (String[]) ArrayUtility.incrementArraySize(result);
        Object obj = en.nextElement();
        if (obj != null)
          result[result.length - 1] = obj.toString();
      }
    }
    return result;
  }

  private String[] getParameterValues(HttpServletRequest req, String parameterName) {
		String[] result = req.getParameterValues(parameterName);
    return result;
	}

  private String getParameterValue(HttpServletRequest req, String parameterName) {
    String result = req.getParameter(parameterName);
    return result;
  }

  /**
   * Interrupting the poller ends it when it is in sleep. An interrupt that arrives mid-cycle
   * leaves the flag set, so the following sleep normally throws at once and the loop exits after
   * that cycle.
   */
  public void destroy() {
    super.destroy();
    if (logThread != null)
      logThread.interrupt();
  }
}
