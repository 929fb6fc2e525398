/*
 * Stores, reads, lists, moves and deletes volume files on a remote host by posting named form
 * parameters (login id, transformed password, operation name and operation arguments) through a
 * HyperTextTransferProtocolEngine that is looked up by name on every request. Each file is
 * addressed by getFullPath, which joins the expanded mount name, a sub-path and the id. Each text
 * reply is passed to checkForException, which recognises the server's error prefix. Reads fall
 * back to the replicated volume engines inherited from VolumeEngine. Saves, moves and deletes are
 * applied here first and then repeated on those replicas, with the abort-replication flags
 * deciding whether a replica failure stops the call. When the current thread is an ActiveThread,
 * downloads are written into its output stream, and uploads read from its input stream and go out
 * in 1,000,000-byte packets under a security token.
 */
package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.data.StringId;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.HyperTextTransferProtocolEngine;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
  * A HTTPVolumeEngine is a VolumeEngine designed to store bytes remotely using the
  * HTTP protocol.  A HTTPEngine must be running on a remote machine before
  * a HTTPVolumeEngine can work.  Once a HTTPVolumeEngine
  * is set up as well as a HTTPEngine, the HTTPVolumeEngine
  * automates some tasks using a HTTPEngine.  These are commands for moving,
  * deleting, saving and retrieving files.
  * 
  * A HTTPVolumeEngine supplements its functionality using a remote
  * workstation acting as a server.  A HTTPEngine acts as the remote
  * machine for a HTTPVolumeEngine on the local machine.
 */
public class HTTPVolumeEngine extends VolumeEngine {

  /** The default name of the engine.
    */
  public transient static final String DEFAULT_NAME = "HTTP Volume Engine";

  /** Constructs an empty HTTPVolumeEngine.
    */
  public HTTPVolumeEngine() {
    super();
  }

  /** Constructs a HTTPVolumeEngine.
    * @param name The name to assign to the engine.
    * @throws <CODE>InitializeException</CODE> if the engine failed initialization.
    */
  public HTTPVolumeEngine(String name) throws InitializeException {
    super(name);
  }

  /** Constructs a HTTPVolumeEngine.
    * @param name The name to assign to the engine.
    * @param xmlString An XML string that matches the one created by saveProperties.
    * @throws <CODE>InitializeException</CODE> if the engine failed initialization.
    */
  public HTTPVolumeEngine(String name, String xmlString) throws InitializeException {
    super(name, xmlString);
  }

  /** Constructs a HTTPVolumeEngine.
    * @param name The name to assign to the engine.
    * @param dei A HTTPVolumeEngineInitializer object that contains properties of the engine.
    * @throws <CODE>InitializeException</CODE> if the engine failed initialization.
    */
  public HTTPVolumeEngine(String name, NetworkEngineInitializer dei) throws InitializeException {
    super(name, dei);
  }

  /**
   * When no mount name is configured, the engine's own name plus "/files" becomes the mount name
   * and is saved with saveProperties before the superclass initialisation runs, so that step
   * already sees a mount name; a save failure aborts initialisation as an InitializeException.
   */
  protected void initializeCallback() throws InitializeException {
    // Add default mount folder (ends with /files)
    if (getMountName() == null) {
      setMountName(getName() + "/" + "files");
      try {
        saveProperties();
      } catch (DataResourceException dre) {
        throw new InitializeException(dre.getMessage(), dre);
      }
    }

    super.initializeCallback();
  }

  /** Gets the name of the associated HTTPEngine.
    * @return The name of the associated HTTPEngine.
    */
  public String getHTTPEngineName() {
    // The properties object is cast to HTTPVolumeEngineInitializer; the name it returns is the
    // registry key that getHTTPEngine looks up on every request.
    return ((HTTPVolumeEngineInitializer) getProperties()).getHTTPEngineName();
  }

  public final byte[] getBytes(String path, Id id)
    throws DataResourceException {
    // Passes 0 as maxBytesToRead; the value is sent to the server unchanged as the maxBytesToRead
    // form parameter.
    return getBytes(path, id, 0);
  }

  public byte[] getBytes(String path, Id id, long maxBytesToRead)
    throws DataResourceException {

    // Replica fallback is on by default for reads.
    return getBytes(path, id, maxBytesToRead, true);
  }

  public byte[] getBytes(String path, Id id, long maxBytesToRead, boolean checkReplicatedVolumes)
    throws DataResourceException {

    if (id == null) throw new DataResourceException("A valid id must be supplied to obtain bytes.");

    byte[] bytes = null;
    OutputStream os = null;
    try {
      // getFullPath can itself throw a DataResourceException, for example when no mount name is
      // set; that lands in the outer catch and may still be served from a replica.
      String filePath = getFullPath(path, id);
      HyperTextTransferProtocolEngine he = getHTTPEngine();
      try {
        String[] parnames = {"loginId", "password", "operation", "fileName", "maxBytesToRead"};
        ActiveThread at = null;
        // When the current thread is an ActiveThread with an output stream, the response is
        // streamed into that stream instead of being built in memory.
        at = EngineRegistry.getActiveThread();
        if (at != null) os = at.getOutputStream();
        // Every request in this class sends the login id with the engine's decrypted password
        // passed through encryptStringXORAsString; the same pair goes into the form values and
        // into the doPost arguments.
        String pwd = he.getDecryptedPassword();
        pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
        String[] values = {he.getLoginId(), pwd, "getFileFromFileSystem", filePath, String.valueOf(maxBytesToRead)};
        if (os == null) {
          // Buffered path: a null or empty body returns null at once, before either the
          // error-prefix check or the bad-request check.
          bytes = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
          if (bytes == null || bytes.length <= 0) return null;

          // Check for problems
          int max = 35;
          // Only the first 35 bytes, or fewer for a shorter body, are decoded to look for the
          // error prefix, so a large file is not turned into a String; a 20-byte body is checked
          // in full, a 2 MB body only in bytes 0 to 34.
          if ((bytes != null) && (bytes.length < max)) max = bytes.length;
          byte[] errorCheck = new byte[max];
          for (int i = 0; i < max; i++) errorCheck[i] = bytes[i];
          String val = new String(errorCheck);
          DataResourceException dre = checkForException(val);
          if (dre != null) {

            // Gather entire response in the event of a real error
            val = new String(bytes);
            // Once the prefix has matched, the whole body is decoded again so the thrown exception
            // carries the server's complete message rather than the truncated head.
            dre = checkForException(val);
            throw dre;
          }
        }
        else {
          // Streamed path: bytes stays null unless the target is a ByteArrayOutputStream. In that
          // case everything the stream holds is copied out and checked like a buffered reply; for
          // any other stream the method returns null after streaming.
          getHTTPEngine().doPostOutputStream(parnames, values, os);

          if (os instanceof ByteArrayOutputStream) {
            bytes = ((ByteArrayOutputStream) os).toByteArray();

            // Check for problems
            int max = 35;
            if ((bytes != null) && (bytes.length < max)) max = bytes.length;
            byte[] errorCheck = new byte[max];
            for (int i = 0; i < max; i++) errorCheck[i] = bytes[i];
            String val = new String(errorCheck);
            DataResourceException dre = checkForException(val);
            if (dre != null) {

              // Gather entire response in the event of a real error
              val = new String(bytes);
              dre = checkForException(val);
              throw dre;
            }
          }
        }
      }
      catch (DataResourceException dre) {
        // Download errors are wrapped with the remote path and then reach the outer catch, which
        // decides on replica fallback.
        throw new DataResourceException("Error while trying to download the file '" + filePath + "': " + dre.getMessage(), dre);
      }
      // A second check catches a "400 bad request" page returned as the body. Replies of 11 to 99
      // bytes are scanned whole and longer ones only in their first 50 bytes, so an 80-byte page
      // is scanned in full and a 5,000-byte one in bytes 0 to 49. Replies of 10 bytes or fewer are
      // never scanned.
      if (bytes != null && bytes.length > 10) {
        String s = null;
        if (bytes.length < 100) {
          s = new String(bytes);
        }
        else {
          byte[] nb = new byte[50];
          for (int i = 0; i < 50; i++) {
            nb[i] = bytes[i];
          }
          s = new String(nb);
        }
        s = s.toLowerCase();
        if (s.indexOf("400 bad request") >= 0) {
          throw new DataResourceException("Error while trying to download the file '" + filePath + "': 400 Bad Request.");
        }
      }
      return bytes;
    } catch (DataResourceException dre) {
      // When output was being streamed to the active thread, a failure whose full stack text
      // mentions a client abort or a reset connection is rethrown at once, without consulting
      // replicas.
      if (os != null) {
        String msg = com.brivolor.exception.BaseException.getStringFromThrowable(dre);
        if (msg != null && msg.indexOf("ClientAbortException") >= 0 ||
            msg.indexOf("Connection reset by peer") >= 0) throw dre;
      }
      // A replica failure is swallowed and the original error from this engine is thrown instead;
      // ThreadDeath is always let through, as everywhere in this class.
      if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
        // Attempt to get from a replicated VolumeEngine
        try {
          return super.getReplicatedBytes(path, id, maxBytesToRead);
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (Throwable tb) {}
      }
      throw dre;
    }
  }

  /**
   * Returns the raw stream from doPostAsInputStream with maxBytesToRead 0. Unlike getBytes, the
   * body is not checked for the error prefix or a 400 page, so an error reply reaches the caller
   * as stream content.
   */
  public InputStream getInputStream(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException {
    if (id == null) throw new DataResourceException("A valid id must be supplied to obtain an input stream.");

    try {
      String filePath = getFullPath(path, id);
      HyperTextTransferProtocolEngine he = getHTTPEngine();
      try {
        String[] parnames = {"loginId", "password", "operation", "fileName", "maxBytesToRead"};
        String pwd = he.getDecryptedPassword();
        pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
        String[] values = {he.getLoginId(), pwd, "getFileFromFileSystem", filePath, String.valueOf(0)};
        InputStream is = getHTTPEngine().doPostAsInputStream(parnames, values);

        return is;
      }
      catch (DataResourceException dre) {
        throw new DataResourceException("Error while trying to get the input stream to '" + filePath + "': " + dre.getMessage(), dre);
      }
    } catch (DataResourceException dre) {
      // Replica fallback follows getBytes: if the replica lookup fails, that failure is ignored
      // and this engine's wrapped error is rethrown.
      if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
        // Attempt to get from a replicated VolumeEngine
        try {
          return super.getReplicatedInputStream(path, id);
        }
        catch (ThreadDeath tdd) {
          throw tdd;
        }
        catch (Throwable tb) {}
      }
      throw dre;
    }
  }

  /**
   * Every call looks the engine up in EngineRegistry under the configured name. If none is
   * registered, a new HyperTextTransferProtocolEngine is constructed with that name, and an
   * initialisation failure becomes a DataResourceException. Most requests call this twice, once
   * for credentials and once for doPost, and both calls go through the lookup.
   */
  private HyperTextTransferProtocolEngine getHTTPEngine() throws DataResourceException {
    // Look up the HTTP engine, creating it if it is not registered
    String hn = getHTTPEngineName();
    HyperTextTransferProtocolEngine he = (HyperTextTransferProtocolEngine) EngineRegistry.getEngine(hn);
    if (he == null) {
      try {
        he = new HyperTextTransferProtocolEngine(hn);
      }
      catch (InitializeException ie) {
        throw new DataResourceException(ie.getMessage(), ie);
      }
    }

    return he;
  }

  public TimestampValue getLastModifiedDate(String path, Id id)
    throws DataResourceException {
    // Replica fallback is on by default.
    return getLastModifiedDate(path, id, true);
  }

  public TimestampValue getLastModifiedDate(String path, Id id, boolean checkReplicatedVolumes)
    throws DataResourceException {

    if (id == null) throw new DataResourceException("A valid id must be supplied to obtain the size.");

    // The server's file-system date operation is tried first. Any failure is ignored, and so is a
    // null result, which is what a 404 produces; the date is then fetched through getFileDate on
    // the HTTP engine instead.
    try {
      TimestampValue tv = getLastModifiedDateServlet(path, id);
      if (tv != null) return tv;
    }
    catch (Throwable tb) {}

    try {
      String filePath = getFullPath(path, id);
      HyperTextTransferProtocolEngine he = getHTTPEngine();

      // getFileDate yields milliseconds, which are wrapped in a java.sql.Timestamp.
      long date = he.getFileDate(filePath);

      return new TimestampValue(new java.sql.Timestamp(date));
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable dre) {
      // With replicas, a replica's date is returned when it has one, and a replica failure
      // rethrows this engine's error. The 404 check below therefore runs only when no replica
      // fallback is attempted; in that case a message containing "404 - not found", in any case,
      // gives null.
      if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
        // Attempt to get from a replicated VolumeEngine
        try {
          return super.getReplicatedLastModifiedDate(path, id);
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (Throwable tb) {
          throw new DataResourceException(dre.getMessage(), dre);
        }
      }
      String m = dre.getMessage();
      if (m != null && m.toLowerCase().indexOf("404 - not found") >= 0) {
        return null;
      }
      throw new DataResourceException(dre.getMessage(), dre);
    }
  }

  public TimestampValue[] getLastModifiedDates(String[] path, Id[] id, boolean checkReplicatedVolumes)
      throws DataResourceException {

    // The batch request is tried first, and any exception from it, including its argument checks,
    // is swallowed here.
    if (id == null) throw new DataResourceException("A valid id must be supplied to obtain the size.");

    try {
      // Only a null batch result, which comes from a 404 reply or a swallowed exception, leads to
      // per-file queries; a non-null array is returned as it is, even when every entry is null.
      TimestampValue[] tv = getLastModifiedDatesServlet(path, id);
      if (tv != null) return tv;
    }
    catch (Throwable tb) {}

    // Fall back to querying each file individually
    TimestampValue[] tv = new TimestampValue[path.length];
    // The fallback makes one getLastModifiedDate call per entry, pairing path and id by index.
    // Each call repeats the single-file request, the getFileDate attempt and the replica handling.
    for (int z = 0; z < path.length; z++) {
      tv[z] = getLastModifiedDate(path[z], id[z], checkReplicatedVolumes);
    }
    return tv;

  }

  /**
   * Asks the server for one file's modification time with getFileLastModifiedDateFromFileSystem;
   * the body is parsed as a decimal millisecond count.
   */
  private TimestampValue getLastModifiedDateServlet(String path, Id id)
    throws DataResourceException {

    if (id == null) throw new DataResourceException("A valid id must be supplied to obtain the size.");

    try {
      String filePath = getFullPath(path, id);
      HyperTextTransferProtocolEngine he = getHTTPEngine();

      String[] parnames = {"loginId", "password", "operation", "fileName"};
      String pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      String[] values = {he.getLoginId(), pwd, "getFileLastModifiedDateFromFileSystem", filePath};

      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
      String val = new String(results);
      DataResourceException dre = checkForException(val);
      if (dre != null) throw dre;

      // A body that is not a number throws NumberFormatException, which the catch below wraps as a
      // DataResourceException.
      long date = Long.valueOf(val).longValue();

      return new TimestampValue(new java.sql.Timestamp(date));
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable dre) {
      // A 404 message becomes null so that getLastModifiedDate moves on to getFileDate; any other
      // error is wrapped and rethrown.
      String m = dre.getMessage();
      if (m != null && m.toLowerCase().indexOf("404 - not found") >= 0) {
        return null;
      }
      throw new DataResourceException(dre.getMessage(), dre);
    }
  }

  /**
   * Sends all full paths in one request and reads back one decimal millisecond value per path, in
   * the same order and separated by "§".
   */
  private TimestampValue[] getLastModifiedDatesServlet(String[] paths, Id[] ids)
    throws DataResourceException {

    if (ids == null || ids.length <= 0) throw new DataResourceException("A valid id must be supplied to obtain the size.");
    if (paths == null || paths.length <= 0) throw new DataResourceException("At least one path must be provided.");
    if (paths.length != ids.length) throw new DataResourceException("The number of elements in the paths array must match the ids array.");

    // The result array
    TimestampValue res[] = new TimestampValue[paths.length];

    // Create the file paths
    StringBuilder fz = new StringBuilder();
    for (int z = 0; z < paths.length; z++) {
      String path = paths[z];
      Id id = ids[z];
      String filePath = getFullPath(path, id);
      // A separator goes between paths, so two files give "vol/a/x§vol/a/y".
      if (z > 0) fz.append("§");
      fz.append(filePath);
    }

    try {
      HyperTextTransferProtocolEngine he = getHTTPEngine();

      String pwd = null;
      String[] parnames = {"loginId", "password", "operation", "fileName"};
      pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      String[] values = {he.getLoginId(), pwd, "getFilesLastModifiedDateFromFileSystem", fz.toString()};

      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
      String val = new String(results);

      DataResourceException dre = checkForException(val);
      if (dre != null) throw dre;

      String[] subs = StringValue.splitIntoSubstrings(val, "§");
      // A negative value marks a file without a date and becomes a null entry; a body "12345§-1"
      // gives a Timestamp of 12345 ms and then null. A result count that differs from the path
      // count throws, and an empty split leaves every entry null.
      if (subs != null && subs.length > 0) {
        if (subs.length != paths.length) throw new DataResourceException("The number of elements in the paths array did not match the number of " +
                                                             "results returned by the server.");
        for (int z = 0; z < subs.length; z++) {
          long l = Long.valueOf(subs[z]).longValue();
          if (l < 0) {
            res[z] = null;
          }
          else {
            res[z] = new TimestampValue(new java.sql.Timestamp(l));
          }
        }
      }
      return res;
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable dre) {
      // As in the single-file request, a 404 yields null, which makes getLastModifiedDates query
      // each file on its own.
      String m = dre.getMessage();
      if (m != null && m.toLowerCase().indexOf("404 - not found") >= 0) {
        return null;
      }
      throw new DataResourceException(dre.getMessage(), dre);
    }
  }

  public final long getByteSize(String path, Id id)
    throws DataResourceException {
    // Replica fallback is on by default.
    return getByteSize(path, id, true);
  }

  public final long getByteSize(String path, Id id, boolean checkReplicatedVolumes)
    throws DataResourceException {

    if (id == null) throw new DataResourceException("A valid id must be supplied to obtain the size.");

    try {
      String filePath = getFullPath(path, id);
      HyperTextTransferProtocolEngine he = getHTTPEngine();
      String[] parnames = {"loginId", "password", "operation", "fileName"};
      String pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      String[] values = {he.getLoginId(), pwd, "getFileSizeFromFileSystem", filePath};

      // getFileSizeFromFileSystem returns the size as decimal text.
      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
      String val = new String(results);
      DataResourceException dre = checkForException(val);
      // A body without the error prefix is parsed as the size, and a parse failure goes to the
      // outer catch. An error reply that does not say "does not exist" is rethrown into the outer
      // catch. A missing file instead tries replicas once and otherwise reports size 0.
      if (dre == null) {
        return Long.valueOf(val).longValue();
      }
      else {
        // Check to see if the value indicates that the file does not exist
        if (val.toLowerCase().indexOf("does not exist") < 0) throw dre;
        if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
          // Attempt to get from a replicated VolumeEngine
          try {
            return super.getReplicatedByteSize(path, id);
          } catch (ThreadDeath tdd) {
            throw tdd;
          } catch (Throwable tb) {}
        }
        return 0;
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable dre) {
      // In this catch a replica failure rethrows the original error wrapped. Without replicas, a
      // "404 - not found" message gives 0 and any other error is wrapped and thrown.
      if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
        // Attempt to get from a replicated VolumeEngine
        try {
          return super.getReplicatedByteSize(path, id);
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (Throwable tb) {
          throw new DataResourceException(dre.getMessage(), dre);
        }
      }
      String m = dre.getMessage();
      if (m != null && m.toLowerCase().indexOf("404 - not found") >= 0) {
        return 0;
      }
      throw new DataResourceException(dre.getMessage(), dre);
    }
  }

  /** Gets the byte size of an array of bytes under this VolumeEngine.
    * @param paths The bytes to get their size.
    * @param ids The filenames to get their size.
    * @param checkReplicatedVolumes Whether or not to check the replicated volume
    *        engines for values not found in this VolumeEngine.
    * @return The byte size as a long array.
    * @throws <CODE>DataResourceException</CODE> if a problem occurs.
    */
  public long[] getByteSizes(String[] paths, Id[] ids, boolean checkReplicatedVolumes)
    throws DataResourceException {

    // These argument checks throw before the try block, so they never reach the replica fallback
    // below.
    if (ids == null || ids.length <= 0) throw new DataResourceException("A valid id must be supplied to obtain the size.");
    if (paths == null || paths.length <= 0) throw new DataResourceException("At least one path must be provided.");
    if (paths.length != ids.length) throw new DataResourceException("The number of elements in the paths array must match the ids array.");

    // The result array
    long res[] = new long[paths.length];

    // Create the file paths
    StringBuilder fz = new StringBuilder();
    for (int z = 0; z < paths.length; z++) {
      String path = paths[z];
      Id id = ids[z];
      String filePath = getFullPath(path, id);
      if (z > 0) fz.append("§");
      fz.append(filePath);
    }
    String filePath = fz.toString();

    try {
      HyperTextTransferProtocolEngine he = getHTTPEngine();

      String pwd = null;
      String[] parnames = {"loginId", "password", "operation", "fileName"};
      pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      // All joined paths go out in a single getFileSizesFromFileSystem request.
      String[] values = {he.getLoginId(), pwd, "getFileSizesFromFileSystem", filePath};

      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
      String val = new String(results);

      DataResourceException dre = checkForException(val);
      if (dre != null) throw dre;

      // The reply is split on either of the two listed delimiters, and each piece must parse as a
      // long. For three paths, a body "10§-1§7" gives 10, then a replica size or 0, then 7.
      String[] dels = {"Â", "§"};
      String[] subs = StringValue.splitIntoSubstrings(val, dels);
      if (subs != null && subs.length > 0) {
        if (subs.length != paths.length) throw new DataResourceException("The number of elements in the paths array did not match the number of " +
                                                             "results returned by the server.");
        for (int z = 0; z < subs.length; z++) {
          res[z] = Long.valueOf(subs[z]).longValue();
          // A negative size marks a missing file. It is replaced by the replica size when replicas
          // are enabled and present, and by 0 when they are not or the replica lookup fails.
          if (res[z] < 0) {

            if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
              // Attempt to get from a replicated VolumeEngine
              try {
                res[z] = super.getReplicatedByteSize(paths[z], ids[z]);
              } catch (ThreadDeath tdd) {
                throw tdd;
              } catch (Throwable tb) {
                res[z] = 0;
              }
            }
            else {
              res[z] = 0;
            }
          }
        }
      }
    } catch (ThreadDeath tdd) {
      throw tdd;
    } catch (Throwable dre) {
      // Now check the replicated volume engines if they exist and we are supposed to
      if (!checkReplicatedVolumes || super.getReplicatedVolumeEngineCount() <= 0) {
        // No replicated engines, simply throw the original error
        throw new DataResourceException(dre.getMessage(), dre);
      }
      // Replicated engines exist, check them now for the values
      for (int z = 0; z < paths.length; z++) {
        // Any failure of the batch request, including a count mismatch or a parse error, is
        // rethrown wrapped when replicas are disabled or absent. Otherwise every entry is fetched
        // again from replicas, overwriting values the batch may already have filled in, and the
        // first replica failure throws the batch's original error.
        String path = paths[z];
        Id id = ids[z];
        try {
          res[z] = super.getReplicatedByteSize(path, id);
        } catch (ThreadDeath tdd) {
          throw tdd;
        } catch (Throwable tb) {
          throw new DataResourceException(dre.getMessage(), dre);
        }
      }

    }

    // If the reply split into no pieces, every size comes back as 0.
    return res;
  }

  public String[] getDirectoryNames(String parentDirectory) throws DataResourceException {
    // Lists only the direct subfolders, without recursion.
    return getDirectoryNames(parentDirectory, false);
  }

  public String[] getDirectoryNames(String parentDirectory, boolean recurse) throws DataResourceException {
    // "." lists the mount root itself, ".." is refused, and any other value is appended below the
    // expanded mount name.
    String mountName = getExpandedMountName();
    if (!parentDirectory.equals(".")) {
      if (parentDirectory.equals("..")) {
        throw new DataResourceException("The '..' notation cannot be used to get directory names remotely.");
      }
      mountName += "/" + parentDirectory;
    }

    // Now get the full path of the new directory
    if (mountName != null) {

      // getDirectoryNames is posted with the recurse flag as "true" or "false"; the server replies
      // with full paths separated by "|".
      HyperTextTransferProtocolEngine he = getHTTPEngine();
      String[] parnames = {"loginId", "password", "operation", "remoteDirectory", "recurse"};
      String pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      String[] values = {he.getLoginId(), pwd, "getDirectoryNames", mountName, String.valueOf(recurse)};

      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
      String val = new String(results);
      DataResourceException dre = checkForException(val);
      if (dre != null) throw dre;

      // Now get the response and split them into an array
      String[] fileNames = StringValue.splitIntoSubstrings(val, "|");
      // An empty split leaves fs null, and the method then returns null rather than an empty
      // array.
      File[] fs = null;
      if (fileNames != null && fileNames.length > 0) {
        fs = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
          fs[i] = new File(fileNames[i]);
        }
      }

      if (fs != null) {
        String[] names = new String[fs.length];
        // One leading slash or backslash is stripped from the mount name, so it compares equal to
        // the parents stripped the same way in the loop. frontChar records the separator that was
        // seen and later joins the name parts.
        char frontChar = File.separatorChar;
        if (mountName.length() > 0) {
          frontChar = mountName.charAt(0);
          if (frontChar == '/' || frontChar == '\\') mountName = mountName.substring(1);
        }
        File f = new File(mountName);
        // Each server path is made relative to the mount by walking up its parents and stripping a
        // leading separator from each, until one equals the mount. The names are collected leaf
        // first. For mount "/vol/files" and reply "/vol/files/a/b", "b" and "a" are collected, the
        // parent "vol/files" stops the walk, and the result is "a/b".
        for (int i = 0; i < names.length; i++) {
          File pf = fs[i];
          ArrayList ef = new ArrayList();
          ef.add(pf.getName());
          
          while ((pf = pf.getParentFile()) != null) {
            try {
              String cp = pf.getPath();
              if (cp.length() > 0) {
                if (cp.charAt(0) == '/' || cp.charAt(0) == '\\') {
                  frontChar = cp.charAt(0);
                  pf = new File(cp.substring(1));
                }
              }

            }

            catch (ThreadDeath tdd) {
              throw tdd;
            }
            catch (Throwable ioe) {}
            if (f.equals(pf)) break;
            ef.add(pf.getName());
          }
          StringBuffer sb = new StringBuffer();
          // Walks the collected names in reverse so the top-most folder comes first. They are
          // joined with frontChar when it is a slash or backslash, otherwise with "/".
          for (int z = ef.size() - 1; z >= 0; z--) {
            if (sb.length() > 0) {
              if (frontChar == '\\' || frontChar == '/') {
                sb.append(frontChar);
              }
              else {
                sb.append("/");
              }
            }
            sb.append(ef.get(z));
          }
          String n = sb.toString();
          names[i] = n;
        }
        return names;
      }

    }
    return null;

  }


  /** Gets all pathnames recursively under this VolumeEngine.
    * @return The names of each path or file under this VolumeEngine.
    * @throws DataResourceException if a problem occurs.
    */
  public String[] getPathNames() throws DataResourceException {
    // Lists every file path below the whole mount, using getFilePathNames with recurse fixed to
    // "true". The reply is reduced to mount-relative names exactly as in getDirectoryNames, and
    // null is returned when nothing comes back.
    String mountName = getExpandedMountName();

    // Now get the full path of the new directory
    if (mountName != null) {

      HyperTextTransferProtocolEngine he = getHTTPEngine();
      String[] parnames = {"loginId", "password", "operation", "remoteDirectory", "recurse"};
      String pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      String[] values = {he.getLoginId(), pwd, "getFilePathNames", mountName, "true"};

      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
      String val = new String(results);
      DataResourceException dre = checkForException(val);
      if (dre != null) throw dre;

      // Now get the response and split them into an array
      String[] fileNames = StringValue.splitIntoSubstrings(val, "|");
      File[] fs = null;
      if (fileNames != null && fileNames.length > 0) {
        fs = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
          fs[i] = new File(fileNames[i]);
        }
      }

      if (fs != null) {
        String[] names = new String[fs.length];
        char frontChar = File.separatorChar;
        if (mountName.length() > 0) {
          frontChar = mountName.charAt(0);
          if (frontChar == '/' || frontChar == '\\') mountName = mountName.substring(1);
        }
        // Parents of each returned path are compared with this File to find where the relative
        // part begins, so the mount name must already have lost its leading separator here.
        File f = new File(mountName);
        for (int i = 0; i < names.length; i++) {
          File pf = fs[i];
          ArrayList ef = new ArrayList();
          ef.add(pf.getName());

          while ((pf = pf.getParentFile()) != null) {
            try {
              String cp = pf.getPath();
              if (cp.length() > 0) {
                if (cp.charAt(0) == '/' || cp.charAt(0) == '\\') {
                  frontChar = cp.charAt(0);
                  pf = new File(cp.substring(1));
                }
              }

            }

            catch (ThreadDeath tdd) {
              throw tdd;
            }
            catch (Throwable ioe) {}
            if (f.equals(pf)) break;
            ef.add(pf.getName());
          }
          StringBuffer sb = new StringBuffer();
          for (int z = ef.size() - 1; z >= 0; z--) {
            if (sb.length() > 0) {
              if (frontChar == '\\' || frontChar == '/') {
                sb.append(frontChar);
              }
              else {
                sb.append("/");
              }
            }
            sb.append(ef.get(z));
          }
          String n = sb.toString();
          names[i] = n;
        }
        return names;
      }

    }
    return null;
  }

  /**
   * Moves a file between two sub-paths under the same id: the destination is cleared first, then
   * the file is moved on the remote host, then the move is repeated on replicas.
   */
  public final void moveBytes(String oldPath, String newPath, Id id)
    throws DataResourceException {

    String mountName = getExpandedMountName();
    if (mountName == null) throw new DataResourceException("A mount name must be set in the FTPHTTPVolumeEngine.");

    try {
      String oldFilePath =  getFullPath(oldPath, id);
      String newFilePath = getFullPath(newPath, id);
      HyperTextTransferProtocolEngine he = getHTTPEngine();

      long oldSize = 0;

      // First check to see if there is already a file with the same name
      try {
        // The destination size is read without replicas, and a failed lookup counts as 0. Only a
        // positive size causes a delete first, so an existing empty destination is not removed
        // beforehand.
        oldSize = getByteSize(newPath, id, false);
      } catch (ThreadDeath t) {
        throw t;
      } catch (Throwable t3) {}

      if (oldSize > 0) {
        // Delete the existing file first
         try {
           // Deletes the destination with removeEmptyParent true and no shredding; this overload
           // deletes it on replicas too. If the delete fails, the move is abandoned with an error
           // naming both paths.
           deleteBytes(newPath, id, true, false);
         } catch (ThreadDeath t) {
           throw t;
         } catch (Throwable t3) {
           throw new DataResourceException("'" + oldFilePath + "' could not be moved to '" +
             newFilePath + "' because there is already a file with the same name and it couldn't" +
             " be deleted: " + t3.getMessage(), t3);
         }

      }

      // Proceed with the move
      String[] parnames = {"loginId", "password", "operation", "oldFilePath", "newFilePath", "removeEmptyParent"};
      String pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      // The server is asked to remove the source's parent folder if the move leaves it empty.
      String[] values = {he.getLoginId(), pwd, "moveFileOnFileSystem", oldFilePath, newFilePath, "true"};

      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
      String res = new String(results);

      DataResourceException dre = checkForException(res);
      if (dre != null) throw dre;

      // A FriendlyException from replicas is silently ignored. Other replica failures stop the
      // call only when getAbortReplicationOnMoveBytesFailure is set, and are logged otherwise. An
      // exception thrown here is caught by the outer catch, which rethrows it because the same
      // flag is set.
      try {
        super.moveReplicatedBytes(oldPath, newPath, id);
      }
      catch (com.brivolor.exception.FriendlyException dre2) {}
      catch (ThreadDeath tdd) {
        DataResourceException drea = new DataResourceException("moveBytes succeeded for volume engine '" + getName() +
          "' but failed for some or all of the replicated volume engines. " +
          "Replicated volume engine error: " + tdd.getMessage(), tdd);
        log(drea);
        throw tdd;
      }
      catch (Throwable dre2) {
        if (getAbortReplicationOnMoveBytesFailure()) {
          DataResourceException drea = new DataResourceException("moveBytes succeeded for volume engine '" + getName() +
            "' but failed for some or all of the replicated volume engines. " +
            "Replicated volume engine error: " + dre2.getMessage(), dre2);
          throw drea;
        }
        else {
          DataResourceException drea = new DataResourceException("moveBytes succeeded for volume engine '" + getName() +
            "' but failed for some or all of the replicated volume engines. " +
            "Continuing... Replicated volume engine error: " + dre2.getMessage(), dre2);
          log(drea);
        }
      }
    } catch (DataResourceException dre) {
      // When this engine's move failed, the abort flag rethrows the error. Otherwise any replicas
      // still perform the move, but an exception is thrown either way, saying whether the replicas
      // succeeded. With no replicas the original error is thrown.
      if (getAbortReplicationOnMoveBytesFailure()) {
        throw dre;
      }
      else if (super.getReplicatedVolumeEngineCount() > 0) {
        try {
          super.moveReplicatedBytes(oldPath, newPath, id);
        }
        catch (ThreadDeath tdd) {
          DataResourceException drea = new DataResourceException("moveBytes failed for volume engine '" + getName() +
            "' as well as some or all of the replicated volume engines. " +
            "Original error: " + dre.getMessage(), dre);
          log(drea);
          throw tdd;
        }
        catch (Throwable dre2) {
          DataResourceException drea = new DataResourceException("moveBytes failed for volume engine '" + getName() +
            "' as well as some or all of the replicated volume engines. " +
            "Original error: " + dre.getMessage(), dre);
          throw drea;
        }
        throw new DataResourceException("moveBytes failed for volume engine '" + getName() +
          "' but succeeded for replicated volume engines. " +
          "Original error: " + dre.getMessage(), dre);
      }
      throw dre;
    }
  }

  /**
   * Uploads the given bytes, or the active thread's input stream when bytes is null. The upload is
   * bracketed by a ".writing" stub, repeated on replicas, and the stored byte count is returned.
   */
  public final long saveBytes(String path, Id id, byte[] bytes)
    throws DataResourceException {

    if (id == null) throw new DataResourceException("A valid id must be supplied to obtain bytes.");

    try {
      String filePath = getFullPath(path, id);

      // Get the original byte size (used to determine if file is corrupt)
      long orgSize = 0;
      try {
        // The size before the upload, read without replicas, decides what happens if the upload
        // fails. A size of 0 or an unknown size means the partial file is deleted; a positive size
        // means an older file is kept and reported as possibly corrupt.
        orgSize = getByteSize(path, id, false);
      } catch (ThreadDeath t) {
        throw t;
      } catch (Throwable t2) {}

      // Save the "Write" start stub with the current date within it
      String contents = (new com.brivolor.data.TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()))).toString();

      HyperTextTransferProtocolEngine he = getHTTPEngine();

      String[] parnames = {"loginId", "password", "operation", "remoteDirectory", "fileName", "fileBytes"};

      // Get the parent and canonical name
      java.io.File f = new java.io.File(filePath);
      String safeDir = null;
      String safeFile = null;
      try {
        // Directory and file name both go through FileUtility.getSafeDirectoryName. The parent's
        // canonical path is resolved locally by java.io.File, and an IOException from that becomes
        // a DataResourceException.
        safeDir = com.brivolor.io.FileUtility.getSafeDirectoryName(f.getParentFile().getCanonicalPath());
        safeFile = com.brivolor.io.FileUtility.getSafeDirectoryName(f.getName());
        String pwd = he.getDecryptedPassword();
        pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
        // The stub holds the current time as text, Base64-encoded, and is saved under the file
        // name plus ".writing" in one saveFileToFileSystem call. After a successful upload it is
        // removed by the deleteBytes call that adds the same suffix to the id.
        String[] values = {he.getLoginId(), pwd, "saveFileToFileSystem", safeDir, safeFile + ".writing",
                           com.brivolor.email.Base64Utility.encode(contents.getBytes())};

        byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);
        String res = new String(results);
        DataResourceException dre = checkForException(res);
        if (dre != null) throw dre;

      } catch (java.io.IOException ioe) {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }

      try {

        InputStream is = null;
        // With no bytes, the data comes from the active thread's input stream, and an active
        // thread without one is an error.
        if (bytes == null) {
          ActiveThread at = null;
          at = EngineRegistry.getActiveThread();
          if (at != null) {
            is = at.getInputStream();
            if (is == null) {
              throw new DataResourceException("There are no bytes to save for '" + f.getCanonicalPath() + "'");
            }
          }
        }

        if (bytes == null) {

          // Size of each uploaded packet
          int limit = 1000000;
          // Each packet carries at most 1,000,000 bytes before Base64 encoding.
          byte[] buffer = new byte[limit];
          int bytesRead;
          int count = 0;

          // Get a "security token"
          {
            // A token from getSecurityToken ties the packets together. Each packet is sent with
            // saveFileToFileSystemWithToken and its index, counting from 0.
            String[] parnames2a = {"loginId", "password", "operation"};
            String pwd = he.getDecryptedPassword();
            pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
            String[] tok = {he.getLoginId(), pwd, "getSecurityToken"};
            byte[] tokresults = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames2a, tok);
            String token = new String(tokresults);
            DataResourceException dre = checkForException(token);
            if (dre != null) throw dre;

            java.io.BufferedInputStream bis = new java.io.BufferedInputStream(is);
            boolean uploaded = false;
            try {
              while ((bytesRead = bis.read(buffer, 0, limit)) > 0) {
                byte[] chunk = null;
                // A read may return fewer bytes than requested, so packet sizes follow the read
                // counts. A short read is copied into a trimmed array so only the bytes read are
                // encoded, while a full read encodes the buffer itself.
                if (bytesRead < buffer.length) {
                  chunk = (byte[]) ArrayUtility.copyArray(buffer, 0, bytesRead);
                }
                else {
                  chunk = buffer;
                }
                String[] parnames2b = {"loginId", "password", "operation", "remoteDirectory", "fileName", "securityToken", "packet", "fileBytes"};
                String pwd2 = he.getDecryptedPassword();
                pwd2 = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd2);
                String[] values2 = {he.getLoginId(), pwd2, "saveFileToFileSystemWithToken", safeDir, safeFile, token, String.valueOf(count), com.brivolor.email.Base64Utility.encode(chunk)};

                byte[] results2 = getHTTPEngine().doPost(he.getLoginId(), pwd2, parnames2b, values2);
                count++;
                String res2 = new String(results2);
                dre = checkForException(res2);
                if (dre != null) throw dre;

              }
              // Marks a complete upload so the finally block knows whether a token-release failure
              // should be thrown.
              uploaded = true;
            }
            finally {
              // The stream is closed and the token released whether or not the loop finished. A
              // release error is thrown only after a complete upload, so it never replaces an
              // error raised while sending packets.
              try {
                bis.close();
              } catch (Exception ex) {}

              try {
              String pwd2 = he.getDecryptedPassword();
              pwd2 = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd2);
              String[] tok2 = {he.getLoginId(), pwd2, "releaseSecurityToken", token};
              String[] parnames2c = {"loginId", "password", "operation", "securityToken"};
              byte[] tokresults2 =  getHTTPEngine().doPost(he.getLoginId(), pwd2, parnames2c, tok2);
              String token2 = new String(tokresults2);
              dre = checkForException(token2);
              if (dre != null) throw dre;
              } catch (DataResourceException dre3) {
                if (uploaded) throw dre3;
              }
            }
          }
        }
        else {
          int limit = 1000000;
          // Arrays under 1,000,000 bytes go in one saveFileToFileSystem request; from exactly
          // 1,000,000 bytes upward the token protocol is used.
          if (bytes.length < limit) {
            String[] parnames2 = {"loginId", "password", "operation", "remoteDirectory", "fileName", "fileBytes"};
            String pwd = he.getDecryptedPassword();
            pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
            String[] values2 = {he.getLoginId(), pwd, "saveFileToFileSystem", safeDir, safeFile, com.brivolor.email.Base64Utility.encode(bytes)};

            byte[] results2 = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames2, values2);
            String res2 = new String(results2);
            DataResourceException dre = checkForException(res2);
            if (dre != null) throw dre;

          }
          else {
            // Get a "security token"
            String token;
            {
              String[] parnames2a = {"loginId", "password", "operation"};
              String pwd = he.getDecryptedPassword();
              pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
              String[] tok = {he.getLoginId(), pwd, "getSecurityToken"};
              byte[] tokresults = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames2a, tok);
              token = new String(tokresults);
              DataResourceException dre = checkForException(token);
              if (dre != null) throw dre;
            }
            int count = 0;
            byte[] chunk;
            {
              // The transformed password is computed once here and reused for every packet and for
              // the release request.
              String pwd = he.getDecryptedPassword();
              pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
              try {
                while (true) {
                  // Packet n is requested at offset n × 1,000,000 with length 1,000,000. The loop
                  // stops on an empty chunk or one shorter than the limit, so an array of exactly
                  // 1,000,000 bytes sends packet 0 and then requests offset 1,000,000.
                  chunk = (byte[]) ArrayUtility.copyArray(bytes, count * limit, limit);
                  if (chunk.length <= 0) break;
                  String[] parnames2b = {"loginId", "password", "operation", "remoteDirectory", "fileName", "securityToken", "packet", "fileBytes"};
                  String[] values2 = {he.getLoginId(), pwd, "saveFileToFileSystemWithToken", safeDir, safeFile, token, String.valueOf(count), com.brivolor.email.Base64Utility.encode(chunk)};
                  byte[] results2 = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames2b, values2);
                  String res2 = new String(results2);
                  DataResourceException dre = checkForException(res2);
                  if (dre != null) throw dre;

                  if (chunk.length < limit) break;
                  count++;
                }
              }
              finally {
                // The token is released however the loop ended, and an error from the release
                // request is thrown whether or not a packet had already failed.
                String[] tok2 = {he.getLoginId(), pwd, "releaseSecurityToken", token};
                String[] parnames2c = {"loginId", "password", "operation", "securityToken"};
                byte[] tokresults2 =  getHTTPEngine().doPost(he.getLoginId(), pwd, parnames2c, tok2);
                String token2 = new String(tokresults2);
                DataResourceException dre = checkForException(token2);
                if (dre != null) throw dre;
              }
            }
          }
        }
        try {
          // Removes the stub by adding the same ".writing" suffix to the id. A failure is only
          // logged as a warning, and the upload still counts as successful.
          deleteBytes(path, new StringId(id.toString() + ".writing"), false);
        } catch (ThreadDeath t) {
          throw t;
        } catch (Throwable t2) {
          log(t2.getMessage(), "warning");
        }
      } catch (ThreadDeath tdd) {
        // Attempt to delete corrupt file if it didn't exist before
        if (orgSize <= 0) {
          try {
            deleteBytes(path, id, false);
          } catch (Throwable t4) {}
        }
        throw tdd;
      } catch (Throwable dre) {
        // If the file existed before with a positive size, it is kept and the error reports that
        // earlier size. Otherwise the partial file is deleted before rethrowing. Either exception
        // then passes to the outer catch and its replica policy.
        if (orgSize <= 0) {
          // Attempt to delete corrupt file if it didn't exist before
          try {
            deleteBytes(path, id, false);
          } catch (ThreadDeath t) {
            throw t;
          } catch (Throwable t3) {}
          throw new DataResourceException(dre.getMessage(), dre);
        }
        throw new DataResourceException("An error occurred trying to upload with '" + getName() + "' to '" + filePath + "' for '" + id + "'. " +
          "The file may be corrupt. It was " + String.valueOf(orgSize) + " bytes before the upload began.", dre);
      }
      try {
        // Replicas receive the same arguments, so after a streamed upload bytes is null here. A
        // FriendlyException is ignored, and other failures throw only when
        // getAbortReplicationOnSaveBytesFailure is set, being logged otherwise.
        super.saveReplicatedBytes(path, id, bytes);
      }
      catch (com.brivolor.exception.FriendlyException dre2) {}
      catch (ThreadDeath tdd) {
        throw tdd;
      }
      catch (Throwable dre2) {
        if (getAbortReplicationOnSaveBytesFailure()) {
          DataResourceException drea = new DataResourceException("saveBytes succeeded for volume engine '" + getName() +
            "' but failed for some or all of the replicated volume engines. " +
            "Replicated volume engine error: " + dre2.getMessage(), dre2);
          throw drea;
        }
        else {
          DataResourceException drea = new DataResourceException("saveBytes succeeded for volume engine '" + getName() +
            "' but failed for some or all of the replicated volume engines. " +
            "Continuing... Replicated volume engine error: " + dre2.getMessage(), dre2);
          log(drea);
        }
      }
      // A streamed upload's length is not known locally, so the stored size is read back from the
      // server without replicas.
      if (bytes != null) return bytes.length;
      else return getByteSize(path, id, false);
    } catch (DataResourceException dre) {
      // Same policy as moveBytes: the abort flag rethrows. Otherwise replicas still receive the
      // save, but an exception is always thrown saying whether they succeeded.
      if (getAbortReplicationOnSaveBytesFailure()) {
        throw dre;
      }
      else if (super.getReplicatedVolumeEngineCount() > 0) {
        try {
          super.saveReplicatedBytes(path, id, bytes);
        }
        catch (ThreadDeath tdd) {
          DataResourceException drea = new DataResourceException("saveBytes failed for volume engine '" + getName() +
            "' as well as some or all of the replicated volume engines. " +
            "Original error: " + dre.getMessage(), dre);
          log(drea);
          throw tdd;
        }
        catch (Throwable dre2) {
          throw new DataResourceException("saveBytes failed for volume engine '" + getName() +
            "' as well as some or all of the replicated volume engines. " +
            "Original error: " + dre.getMessage(), dre);
        }
        throw new DataResourceException("saveBytes failed for volume engine '" + getName() +
          "' but succeeded for replicated volume engines. " +
          "Original error: " + dre.getMessage(), dre);
      }
      throw dre;
    }
  }

  /**
   * Keeps empty parent folders, does not shred, and includes replicas.
   */
  public final String deleteBytes(String path, Id id)
    throws DataResourceException {

    return deleteBytes(path, id, false);
  }

  /**
   * Recognises the server's error reply only when the fixed prefix appears at position 0, ignoring
   * case. "An Error Occurred On The Server: disk full" yields an exception carrying the whole
   * text, while the same words later in a body do not; null gives null.
   */
  private DataResourceException checkForException(String value) {
    if (value != null && value.toLowerCase().indexOf("an error occurred on the server:") == 0) {
      DataResourceException dre = new DataResourceException(value);
      return dre;
    }
    return null;
  }

  public final String deleteBytes(String path, Id id, boolean removeEmptyParent)
    throws DataResourceException {

    return deleteBytes(path, id, removeEmptyParent, false);
  }

  public final String deleteBytes(String path, Id id, boolean removeEmptyParent, boolean shred)
    throws DataResourceException {
    // Runs the delete on replicas as well.
    return deleteBytes(path, id, removeEmptyParent, shred, true);
  }

  /**
   * Deletes the remote file and, when replicationDelete is true, the replica copies; passing false
   * deletes only on this engine's host.
   */
  protected final String deleteBytes(String path, Id id, boolean removeEmptyParent, boolean shred, boolean replicationDelete)
    throws DataResourceException {

    if (id == null) throw new DataResourceException("A valid id must be supplied to delete the bytes.");

    try {
      String filePath = getFullPath(path, id);
      // With getIgnoreDeletes set, the full path is returned without contacting the server or
      // replicas.
      if (getIgnoreDeletes()) {
        return filePath;
      }
      // The whole file path goes through getSafeDirectoryName and is sent as the fileName
      // parameter.
      String safeDir = com.brivolor.io.FileUtility.getSafeDirectoryName(filePath);
      HyperTextTransferProtocolEngine he = getHTTPEngine();

      String[] parnames = {"loginId", "password", "operation", "fileName", "removeEmptyParent", "shred"};
      String pwd = he.getDecryptedPassword();
      pwd = com.brivolor.security.EncryptionUtility.encryptStringXORAsString(pwd);
      String[] values = {he.getLoginId(), pwd, "deleteFileFromFileSystem", safeDir, String.valueOf(removeEmptyParent), String.valueOf(shred)};

      byte[] results = getHTTPEngine().doPost(he.getLoginId(), pwd, parnames, values);

      String res = new String(results);
      DataResourceException dre = checkForException(res);
      if (dre != null) {
        String msg = dre.getMessage();
        // A "file not found" reply is rethrown into the outer catch. Any other server error puts
        // the file in VolumeEngine's delete queue and writes a ".deleted" stub holding the current
        // time through saveBytes, then throws an error saying the file will be deleted later.
        if (msg != null && msg.toLowerCase().indexOf("file not found") >= 0) {
          throw dre;
        }
        VolumeEngine.addToDeleteQueue(this, path, id);
        // When the path already ends in ".deleted", no further stub is written. Execution
        // continues to replica deletion and returns the path as if the delete had succeeded.
        if (!filePath.endsWith(".deleted")) {
          // Save a ".deleted" stub with date
          String contents = (new com.brivolor.data.TimestampValue(new java.sql.Timestamp(System.currentTimeMillis()))).toString();

          try {
            saveBytes(path, new StringId(id.toString() + ".deleted"), contents.getBytes());
          } catch (ThreadDeath tdd) {
            throw tdd;
          } catch (Throwable t4) {

            throw new DataResourceException("'" + getName(false) + "' could not delete '" + filePath + "' or create a " +
              "'.deleted' stub: " + dre.getMessage(), dre);
          }

          throw new DataResourceException("'" + getName(false) + "' could not delete '" + filePath + "' but a '.delete' stub was created so it will be deleted later.  " +
            "Original error message: " + dre.getMessage(), dre);
        }
      }
      // Replica deletion uses the same arguments. A FriendlyException is ignored, and other
      // failures throw only with getAbortReplicationOnDeleteBytesFailure, being logged otherwise.
      if (replicationDelete) {
        try {
          super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
        }
        catch (com.brivolor.exception.FriendlyException dre2) {

        }
        catch (ThreadDeath tdd) {
          DataResourceException drea = new DataResourceException("deleteBytes succeeded for volume engine '" + getName() +
            "' but failed for some or all of the replicated volume engines. " +
            "Replicated volume engine error: " + tdd.getMessage(), tdd);

          log(drea);

          throw tdd;
        }
        catch (Throwable dre2) {
          if (getAbortReplicationOnDeleteBytesFailure()) {
            DataResourceException drea = new DataResourceException("deleteBytes succeeded for volume engine '" + getName() +
              "' but failed for some or all of the replicated volume engines. " +
              "Replicated volume engine error: " + dre2.getMessage(), dre2);
            throw drea;
          }
          else {
            DataResourceException drea = new DataResourceException("deleteBytes succeeded for volume engine '" + getName() +
              "' but failed for some or all of the replicated volume engines. " +
              "Continuing... Replicated volume engine error: " + dre2.getMessage(), dre2);
            log(drea);
          }
        }
      }
      return filePath;
    } catch (DataResourceException dre) {
      // When the delete failed, the abort flag rethrows the error. Otherwise, with
      // replicationDelete and replicas present, the replicas still delete but an exception is
      // always thrown. In every other case the original error is thrown.
      if (getAbortReplicationOnDeleteBytesFailure()) {
        throw dre;
      }
      else if (replicationDelete) {
        if (super.getReplicatedVolumeEngineCount() > 0) {
          try {
            super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
          }
          catch (ThreadDeath tdd) {
            DataResourceException drea = new DataResourceException("deleteBytes failed for volume engine '" + getName() +
              "' as well as some or all of the replicated volume engines. " +
              "Original error: " + dre.getMessage(), dre);
            log(drea);
            throw tdd;
          }
          catch (Throwable dre2) {
            throw new DataResourceException("deleteBytes failed for volume engine '" + getName() +
              "' as well as some or all of the replicated volume engines. " +
              "Original error: " + dre.getMessage(), dre);
          }
          throw new DataResourceException("deleteBytes failed for volume engine '" + getName() +
            "' but succeeded for replicated volume engines. " +
            "Original error: " + dre.getMessage(), dre);
        }
        throw dre;
      }
      throw dre;
    }
  }

  public final String getFullPath(String path, Id id)
    throws DataResourceException {

    if (id == null) throw new DataResourceException("A valid id must be supplied.");

    String mountName = getExpandedMountName();
    if (mountName == null) throw new DataResourceException("A mount name must be set in the FTPHTTPVolumeEngine.");

    if (path == null) path = "";
    String idString = id.toString();

    // Builds mount + "/" + path + "/" + id, leaving out the id part when its string is empty, then
    // turns backslashes into forward slashes and collapses doubled slashes. Mount "vol/files" with
    // a null path and id "x.txt" gives "vol/files//x.txt", which becomes "vol/files/x.txt". Path
    // "a\b" gives "vol/files/a/b/x.txt".
    String filePath = mountName + "/" + path;
    if (idString.length() > 0) {
      filePath += "/" + id.toString();
    }
    filePath = StringValue.replaceAll(filePath, "\\\\", "\\");
    filePath = StringValue.replaceAll(filePath, "\\", "/");
    filePath = StringValue.replaceAll(filePath, "//", "/");

    return filePath;
  }

  protected EngineInitializer getDefaultEngineInitializer(String name)
    throws InitializeException {
    // The default initializer reloads every 30,000 ms. When xmlEngine is non-null, its mount name
    // is the last element of the given name plus "/files"; otherwise it gets a fixed default mount
    // name.
    EngineInitializer ei = new FTPHTTPVolumeEngineInitializer(name);
    ((FTPHTTPVolumeEngineInitializer) ei).setInitializerReloadInterval(30000L);
    if (xmlEngine != null) {
      ((FTPHTTPVolumeEngineInitializer) ei).setMountName(new File(name).getName() + "/" + "files");
    }
    else {
      ((FTPHTTPVolumeEngineInitializer) ei).setMountName("FTP HTTP Default Volume Engine/files");
    }
    return ei;
  }

  /** Gets a default created engine initialization string.
   */
  public static String getStaticInitializerString() {
    try {
      EngineInitializer ei = null;
      // Builds a default initializer from a throwaway engine made with the no-argument constructor
      // and XML-encodes it; any BaseException gives null.
      ei = new HTTPVolumeEngine().getDefaultEngineInitializer();
      return com.brivolor.io.xml.XMLUtility.encode(ei);
    } catch (com.brivolor.exception.BaseException ie) {
      return null;
    }
  }

  /** Checks to see if this engine is properly licensed to run.
   */
  public boolean isLicensed() throws InitializeException {
    // Always reports the engine as licensed.
    return true;
  }

  /** Gets the remaining free space in this volume engine.
    * @return Always Long.MAX_VALUE.
    */
  public long getFreeSpace() {
    // Space on the remote host is not queried; the largest long is reported instead.
    return Long.MAX_VALUE;
  }

  /** Gets the total space in this volume engine.
    * @return Always Long.MAX_VALUE.
    */
  public long getTotalSpace() {
    // As with free space, no remote query is made.
    return Long.MAX_VALUE;
  }

}
