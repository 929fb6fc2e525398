/*
 * A storage volume whose files sit on a remote server: reads, sizes and dates go over HTTP, while
 * uploads, moves, deletes and listings go over FTP. Most operations first turn a relative path and
 * an id into a server path under the mount name with getFullPath, then fetch the FTP or HTTP
 * engine named in the properties from EngineRegistry, creating one if none is registered. After
 * the local step, the replicated volume engines kept by the superclass are updated, or used as a
 * fallback for reads. The abort-on-failure flags decide whether replica errors are thrown or only
 * logged. Uploads leave a ".writing" marker while they run, and deletes that fail leave a
 * ".deleted" stub and are queued for a later retry.
 */
package com.brivolor.storage;

import com.brivolor.data.Id;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.FileTransferProtocolEngine;
import com.brivolor.distributed.HyperTextTransferProtocolEngine;
import com.brivolor.distributed.NetworkEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The engine's properties must be an FTPHTTPVolumeEngineInitializer, because both engine-name
 * getters cast getProperties() to that type and would fail with a ClassCastException otherwise.
 */
public class FTPHTTPVolumeEngine extends VolumeEngine {

    /**
     * Fixed display name for this engine type.
     */
    public final static transient String DEFAULT_NAME = "FTP HTTP Volume Engine";

    /**
     * The no-argument form is what getStaticInitializerString uses to build a throwaway instance
     * whose default initializer it can encode.
     */
    public FTPHTTPVolumeEngine() {
        super();
    }

    /**
     * @param name
     * @throws InitializeException
     */
    public FTPHTTPVolumeEngine(String name) throws InitializeException {
        // Delegates naming and setup to VolumeEngine, which may in turn invoke initializeCallback.
        super(name);
    }

    /**
     * @param name
     * @param xmlString
     * @throws InitializeException
     */
    public FTPHTTPVolumeEngine(String name, String xmlString) throws InitializeException {
        // Builds the engine from a name plus an XML string, with all the work done by
        // VolumeEngine.
        super(name, xmlString);
    }

    /**
     * @param name
     * @param dei
     * @throws InitializeException
     */
    public FTPHTTPVolumeEngine(String name, NetworkEngineInitializer dei) throws InitializeException {
        // Builds the engine from a name and a network initializer, with all the work done by
        // VolumeEngine.
        super(name, dei);
    }

    /**
     * @callback
     */
    protected void initializeCallback() throws InitializeException {
        // When no mount name is stored, the default becomes the engine name plus "/files", so an
        // engine named "Archive" stores into "Archive/files". The value is saved right away, and a
        // failed save aborts startup as an InitializeException.
        String mn = getMountName();
        if (mn == null) {
            setMountName(getName() + "/files");
            try {
                saveProperties();
            } catch (DataResourceException dre) {
                throw new InitializeException(dre.getMessage(), dre);
            }
        }
        // The superclass step runs only after a mount name is guaranteed, because every path this
        // engine builds starts from that mount name.
        super.initializeCallback();
        try {
            // The engine is looked up or created here only to bring it up early. A failure is
            // logged as a warning instead of thrown, so the volume still starts, and each later
            // operation calls getFTPEngine again and can succeed once the engine is available.
            getFTPEngine();
        } catch (DataResourceException dre) {
            DataResourceException dre2 = new DataResourceException("Error trying to initialize the FTP Engine: "
                            + dre.getMessage(), dre);
            log(dre2, "warning");
        }
        try {
            // Same early warm-up for the HTTP engine. Failures are logged here and reappear as
            // exceptions on the first read.
            getHTTPEngine();
        } catch (DataResourceException dre) {
            DataResourceException dre2 = new DataResourceException("Error trying to initialize the HTTP Engine: "
                            + dre.getMessage(), dre);
            log(dre2, "warning");
        }
    }

    /**
     * @callback
     */
    protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException {
        // After the properties are reloaded, both protocol engines are resolved again from the
        // names in the current properties. The old initializer is not consulted, and failures are
        // only logged, just as at startup.
        try {
            getFTPEngine();
        } catch (DataResourceException dre) {
            DataResourceException dre2 = new DataResourceException("Error trying to initialize the FTP Engine: "
                            + dre.getMessage(), dre);
            log(dre2, "warning");
        }
        try {
            getHTTPEngine();
        } catch (DataResourceException dre) {
            DataResourceException dre2 = new DataResourceException("Error trying to initialize the HTTP Engine: "
                            + dre.getMessage(), dre);
            log(dre2, "warning");
        }
    }

    /**
     * @return
     */
    public String getFTPEngineName() {
        // The name is read fresh from the properties on every call, so a reload that changes it
        // takes effect on the next getFTPEngine.
        return ((FTPHTTPVolumeEngineInitializer) getProperties()).getFTPEngineName();
    }

    /**
     * @return
     */
    public String getHTTPEngineName() {
        // Read on every call for the same reason; getHTTPEngine uses it as the EngineRegistry key.
        return ((FTPHTTPVolumeEngineInitializer) getProperties()).getHTTPEngineName();
    }

    /**
     * @param path
     * @param id
     * @param checkReplicatedVolumes
     * @return
     * @throws DataResourceException
     */
    public InputStream getInputStream(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException {
        // The whole file is loaded into memory by getBytes with a limit of 0, which means no
        // limit, and then wrapped in a stream. A failure here can come after getBytes already
        // tried the replicas itself, and getReplicatedInputStream then serves as a second attempt.
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied to obtain an input stream.");
        }
        try {
            byte[] bs = getBytes(path, id, 0, checkReplicatedVolumes);
            ByteArrayInputStream bao = new ByteArrayInputStream(bs);
            return new BufferedInputStream(bao);
        } catch (DataResourceException dre) {
            if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
                try {
                    return super.getReplicatedInputStream(path, id);
                } catch (ThreadDeath tdd) {
                    // ThreadDeath is rethrown before the catch-all so a stopping thread is not
                    // turned into an ordinary error. If the replica fails, the caller gets the
                    // primary error, not the replica's.
                    throw tdd;
                } catch (Throwable dre2) {
                    throw dre;
                }
            }
            throw dre;
        }

    }

    /**
     * @param path
     * @param id
     * @return
     * @throws DataResourceException
     */
    public final byte[] getBytes(String path, Id id) throws DataResourceException {
        // Reads without a byte limit, and the overload chain turns replica fallback on.
        return getBytes(path, id, 0);
    }

    /**
     * FTP HTTP Get byte elements in the directory tree that is contained under
     * the engine's root path.
     * 
     * If maxBytesToRead is greater than zero, only maxBytesToRead bytes will be
     * read from the stream.
     * 
     * If a similar engine is defined as a replicated engine, the replicated
     * engine will be tried if the getBytes fails.
     * 
     * @param path
     * @param id
     * @param maxBytesToRead
     * @return
     * @throws DataResourceException
     */
    public byte[] getBytes(String path, Id id, long maxBytesToRead) throws DataResourceException {
        // Same as the four-argument form, with replica fallback enabled.
        return getBytes(path, id, maxBytesToRead, true);
    }

    /**
     * FTP HTTP Get byte elements in the directory tree that is contained under
     * the engine's root path.
     * 
     * If maxBytesToRead is greater than zero, only maxBytesToRead bytes will be
     * read from the stream.
     * 
     * If a similar engine is defined as a replicated engine, the replicated
     * engine will be tried if the getBytes fails.
     * 
     * @param path
     * @param id
     * @param maxBytesToRead
     * @param checkReplicatedVolumes
     * @return
     * @throws DataResourceException
     */
    public byte[] getBytes(String path, Id id, long maxBytesToRead, boolean checkReplicatedVolumes)
                    throws DataResourceException {
        // Without an id, getFullPath could not name a file, so the call is refused before any
        // network work is done.
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied to obtain bytes.");
        }
        byte[] bytes = null;
        OutputStream os = null;
        try {
            // The server path is resolved before the engine is fetched, so a missing mount name
            // fails without touching the network.
            String filePath = getFullPath(path, id);
            HyperTextTransferProtocolEngine he = getHTTPEngine();
            try {
                // When the registry reports an active thread that carries an output stream, that
                // stream is handed to the HTTP engine along with the path and the limit; otherwise
                // the plain download overload is used. The limit is narrowed to int for the
                // engine.
                ActiveThread at = EngineRegistry.getActiveThread();
                if (at != null) {
                    os = at.getOutputStream();
                }
                if (os != null) {
                    bytes = he.getFile(filePath, (int) maxBytesToRead, os);
                } else {
                    bytes = he.getFile(filePath, (int) maxBytesToRead);
                }
            } catch (DataResourceException dre) {
                // The server path is added to the message so the caller can see which file failed.
                // The wrapped exception still reaches the fallback logic below.
                throw new DataResourceException("Error while trying to download the file '" + filePath + "': "
                                + dre.getMessage(), dre);
            }
            // Some servers return an error page as the body. Bodies longer than 10 bytes are
            // lowercased and searched for "400 bad request": under 100 bytes the whole body is
            // searched, and otherwise only the first 50 bytes. For example, an 80-byte body is
            // searched fully, a 5000-byte body only in its first 50 bytes, and a 10-byte body is
            // not checked at all.
            if (bytes != null && bytes.length > 10) {
                String s = null;
                if (bytes.length < 100) {
                    s = new String(bytes);
                } else {
                    // The first 50 bytes are copied by hand, so the check never decodes a large
                    // download. Decoding uses the platform default charset.
                    byte[] nb = new byte[50];
                    for (int i = 0; i < 50; i++) {
                        nb[i] = bytes[i];
                    }
                    s = new String(nb);
                }
                s = s.toLowerCase();
                if (s.indexOf("400 bad request") >= 0) {
                    throw new DataResourceException("Error while trying to download the file '" + filePath
                                    + "': 400 Bad Request.");
                }
            }
            return bytes;
        } catch (DataResourceException dre) {
            // With no output stream, every failure goes on to the replica fallback. When an output
            // stream was in use and the text of the exception names a ClientAbortException or
            // "Connection reset by peer", the error is rethrown at once and no replica is tried.
            if (os == null) {
            } else {
                String msg = BaseException.getStringFromThrowable(dre);
                if (msg != null && (msg.indexOf("ClientAbortException") >= 0
                                || msg.indexOf("Connection reset by peer") >= 0)) {
                    throw dre;
                }
            }
            // The replica read uses the same byte limit. If it also fails, the original local
            // error is thrown so the caller sees the primary cause.
            if (checkReplicatedVolumes && super.getReplicatedVolumeEngineCount() > 0) {
                try {
                    return super.getReplicatedBytes(path, id, maxBytesToRead);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable dre2) {
                    throw dre;
                }
            }
            throw dre;
        }
    }

    /**
     * Get the HTTP engine
     * 
     * @return
     * @throws DataResourceException
     */
    private HyperTextTransferProtocolEngine getHTTPEngine() throws DataResourceException {
        // The registered engine is reused when one exists under the configured name. Otherwise a
        // new HyperTextTransferProtocolEngine is constructed with that name, and its
        // InitializeException is rewrapped so callers only deal with DataResourceException.
        String hn = getHTTPEngineName();
        HyperTextTransferProtocolEngine he = (HyperTextTransferProtocolEngine) EngineRegistry.getEngine(hn);
        if (he == null) {
            try {
                he = new HyperTextTransferProtocolEngine(hn);
            } catch (InitializeException ie) {
                throw new DataResourceException(ie.getMessage(), ie);
            }
        }
        return he;
    }

    /**
     * Get the FTP engine
     * 
     * @return
     * @throws DataResourceException
     */
    private FileTransferProtocolEngine getFTPEngine() throws DataResourceException {
        // FTP counterpart of getHTTPEngine, with the same lookup-or-create rule and the same
        // rewrapping of startup errors.
        String hn = getFTPEngineName();
        FileTransferProtocolEngine he = (FileTransferProtocolEngine) EngineRegistry.getEngine(hn);
        if (he == null) {
            try {
                he = new FileTransferProtocolEngine(hn);
            } catch (InitializeException ie) {
                throw new DataResourceException(ie.getMessage(), ie);
            }
        }
        return he;
    }

    /**
     * @param path
     * @param id
     * @return
     * @throws DataResourceException
     */
    public TimestampValue getLastModifiedDate(String path, Id id) throws DataResourceException {
        // Defaults to consulting the replicas when the local lookup fails.
        return getLastModifiedDate(path, id, true);
    }

    /**
     * @param path
     * @param id
     * @param checkReplicatedVolumes
     * @return
     * @throws DataResourceException
     */
    public TimestampValue getLastModifiedDate(String path, Id id, boolean checkReplicatedVolumes)
                    throws DataResourceException {
        // A null id is rejected before any remote call.
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied to obtain the size.");
        }
        try {
            String filePath = getFullPath(path, id);
            HyperTextTransferProtocolEngine he = getHTTPEngine();
            // The HTTP engine's millisecond value is wrapped first in a java.sql.Timestamp and
            // then in the project's TimestampValue.
            long date = he.getFileDate(filePath);
            return new TimestampValue(new Timestamp(date));
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable dre) {
            // When replicas are consulted, their answer or the wrapped local error is the result,
            // so the 404 check below runs only when replicas are off or none exist.
            if (checkReplicatedVolumes && (super.getReplicatedVolumeEngineCount() > 0)) {
                try {
                    return super.getReplicatedLastModifiedDate(path, id);
                } catch (Throwable dre2) {
                    throw new DataResourceException(dre.getMessage(), dre);
                }
            }
            String m = dre.getMessage();
            if (m != null) {
                // A message containing "404 - not found", in any case, means the file is absent
                // and gives null instead of an exception. For example, with replication off, a
                // message of "HTTP 404 - Not Found" returns null.
                if (m.toLowerCase().indexOf("404 - not found") >= 0) {
                    return null;
                }
            }
            throw new DataResourceException(dre.getMessage(), dre);
        }
    }

    /**
     * @param paths
     * @param ids
     * @param checkReplicatedVolumes
     * @return
     * @throws DataResourceException
     */
    public TimestampValue[] getLastModifiedDates(String[] paths, Id[] ids, boolean checkReplicatedVolumes)
                    throws DataResourceException {
        // Checks run in a fixed order: ids must be non-null and non-empty, then paths, then the
        // two lengths must match. Equal lengths are what keep paths[z] paired with ids[z].
        if (ids == null || ids.length <= 0) {
            throw new DataResourceException("A valid id must be supplied to obtain the size.");
        }
        if (paths == null || paths.length <= 0) {
            throw new DataResourceException("At least one path must be provided.");
        }
        if (paths.length != ids.length) {
            throw new DataResourceException("The number of elements in the paths array must match the ids array.");
        }
        // One slot per path, filled in the same order. Missing files leave null entries, and the
        // first thrown error aborts the whole batch.
        TimestampValue[] res = new TimestampValue[paths.length];
        for (int z = 0; z < paths.length; z++) {
            String path = paths[z];
            Id id = ids[z];
            res[z] = getLastModifiedDate(path, id, checkReplicatedVolumes);
        }
        return res;
    }

    /**
     * Return the number of bytes contained in the input stream data for the
     * path and id supplied.
     * 
     * If a similar engine is defined as a replicated engine, the replicated
     * engine will be tried if the getBytes fails.
     * 
     * @param path
     * @param id
     * @return
     * @throws DataResourceException
     */
    public final long getByteSize(String path, Id id) throws DataResourceException {
        // Defaults to replica fallback; saveBytes and moveBytes call the three-argument form with
        // false instead.
        return getByteSize(path, id, true);
    }

    /**
     * Return the number of bytes contained in the input stream data for the
     * path and id supplied.
     * 
     * If a similar engine is defined as a replicated engine, the replicated
     * engine will be tried if the getBytes fails.
     * 
     * @param path
     * @param id
     * @param checkReplicatedVolumes
     * @return
     * @throws DataResourceException
     */
    public final long getByteSize(String path, Id id, boolean checkReplicatedVolumes) throws DataResourceException {
        // Rejects a null id before any lookup.
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied to obtain the size.");
        }
        try {
            String filePath = getFullPath(path, id);
            HyperTextTransferProtocolEngine he = getHTTPEngine();
            // The length comes from the HTTP engine for the same server path that getBytes
            // downloads.
            return he.getFileLength(filePath);
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable dre) {
            // As with the date lookup, a replica answer wins when replicas are consulted, and a
            // replica failure rethrows the local cause.
            if (checkReplicatedVolumes && (super.getReplicatedVolumeEngineCount() > 0)) {
                try {
                    return super.getReplicatedByteSize(path, id);
                } catch (Throwable dre2) {
                    throw new DataResourceException(dre.getMessage(), dre);
                }
            }
            String m = dre.getMessage();
            if (m != null) {
                // A missing file is reported as size 0 when replicas are not consulted. saveBytes
                // and moveBytes depend on this: they call with replication off and treat a size of
                // 0 or less as no existing file.
                if (m.toLowerCase().indexOf("404 - not found") >= 0) {
                    return 0;
                }
            }
            throw new DataResourceException(dre.getMessage(), dre);
        }
    }

    /**
     * Return the number of bytes contained in the input stream data for each
     * of the paths and ids supplied.
     * 
     * If a similar engine is defined as a replicated engine, the replicated
     * engine will be tried if the getBytes fails.
     * 
     * @param paths
     * @param ids
     * @param checkReplicatedVolumes
     * @return
     * @throws DataResourceException
     */
    public long[] getByteSizes(String[] paths, Id[] ids, boolean checkReplicatedVolumes) throws DataResourceException {
        // Same validation order and pairing rule as getLastModifiedDates.
        if (ids == null || ids.length <= 0) {
            throw new DataResourceException("A valid id must be supplied to obtain the size.");
        }
        if (paths == null || paths.length <= 0) {
            throw new DataResourceException("At least one path must be provided.");
        }
        if (paths.length != ids.length) {
            throw new DataResourceException("The number of elements in the paths array must match the ids array.");
        }
        // Sizes line up with the input arrays by index, and one failing element aborts the whole
        // batch.
        long[] res = new long[paths.length];
        for (int z = 0; z < paths.length; z++) {
            String path = paths[z];
            Id id = ids[z];
            res[z] = getByteSize(path, id, checkReplicatedVolumes);
        }
        return res;
    }

    /**
     * @param parentDirectory
     * @return
     * @throws DataResourceException
     */
    public String[] getDirectoryNames(String parentDirectory) throws DataResourceException {
        // The listing root is the expanded mount name followed by parentDirectory. Names are
        // returned relative to that root.
        String mountName = this.getExpandedMountName() + "/" + parentDirectory;
        if (mountName != null) {
            // The FTP engine lists the directories under the root, and each name is wrapped in a
            // java.io.File so its parent chain can be walked.
            String[] fileNames = getFTPEngine().getDirectoryNames(mountName, null, false);
            File[] fs = null;
            // A null or empty listing leaves fs null, so the method returns null rather than an
            // empty array.
            if (fileNames != null && fileNames.length > 0) {
                fs = new File[fileNames.length];
                for (int i = 0; i < fileNames.length; i++) {
                    fs[i] = new File(fileNames[i]);
                }
            }
            if (fs != null) {
                String[] names = new String[fs.length];
                char cc;
                char frontChar = File.separatorChar;
                // frontChar takes the mount name's first character, or File.separatorChar if the
                // name is empty. A leading slash or backslash is removed so the base directory f
                // compares equal to parents that have had their own leading separator removed.
                if (mountName.length() > 0) {
                    cc = mountName.charAt(0);
                    frontChar = cc;
                    if (cc == '/' || cc == '\\') {
                        mountName = mountName.substring(1);
                    }
                }
                File f = new File(mountName);
                // Each entry climbs from the leaf up through its parents, collecting names until
                // it reaches the base directory or runs out of parents. For example, mount
                // "/vol/files/docs" and entry "/vol/files/docs/a/b" collect "b" and then "a", stop
                // at "vol/files/docs", and produce "a/b".
                for (int i = 0; i < names.length; i++) {
                    File pf = fs[i];
                    ArrayList ef = new ArrayList();
                    ef.add(pf.getName());
                    while (true) {
                        pf = pf.getParentFile();
                        if (pf == null) {
                            break;
                        }
                        try {
                            String cp = pf.getPath();
                            // A parent that starts with a separator is rebuilt without it, so the
                            // equality test against f can match. frontChar switches to that
                            // separator, and it is not reset between entries.
                            if (cp.length() > 0) {
                                cc = cp.charAt(0);
                                if (cc == '/' || cc == '\\') {
                                    frontChar = cc;
                                    pf = new File(cp.substring(1));
                                }
                            }
                        } catch (ThreadDeath tdd) {
                            throw tdd;
                        } catch (Throwable ioe) {
                        }
                        // The base itself is never added to the name. An entry that is not under
                        // the base climbs to the top, so "/other/x" becomes "other/x".
                        if (f.equals(pf)) {
                            break;
                        }
                        ef.add(pf.getName());
                    }
                    StringBuffer sb = new StringBuffer();
                    // The collected names run leaf first, so they are joined in reverse. The join
                    // uses frontChar only when it is a slash or backslash; a mount like "vol" with
                    // no leading separator makes frontChar 'v', so "/" is used instead.
                    for (int z = ef.size() - 1; z >= 0; z--) {
                        if (sb.length() > 0) {
                            if (frontChar == '\\' || frontChar == '/') {
                                sb.append(frontChar);
                            } else {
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
     * Get all path names under the mount name of this engine and return an
     * array of path names. The path names will not include the mount name.
     * 
     * @return
     * @throws DataResourceException
     */
    public String[] getPathNames() throws DataResourceException {
        // Uses the same walk-and-join algorithm as getDirectoryNames, but the base is the mount
        // name itself and the source is the FTP engine's getPathNames.
        String mountName = this.getExpandedMountName();
        if (mountName != null) {
            // The FTP engine is asked for every path under the mount. Null or empty results again
            // give a null return.
            String[] fileNames = getFTPEngine().getPathNames(mountName);
            File[] fs = null;
            if (fileNames != null && fileNames.length > 0) {
                fs = new File[fileNames.length];
                for (int i = 0; i < fileNames.length; i++) {
                    fs[i] = new File(fileNames[i]);
                }
            }
            if (fs != null) {
                String[] names = new String[fs.length];
                char cc;
                char frontChar = File.separatorChar;
                // The same leading-separator handling as in getDirectoryNames, so f matches the
                // stripped parents.
                if (mountName.length() > 0) {
                    cc = mountName.charAt(0);
                    frontChar = cc;
                    if (cc == '/' || cc == '\\') {
                        mountName = mountName.substring(1);
                    }
                }
                File f = new File(mountName);
                // Each listed path is reduced to its part below the mount. For example, mount "/m"
                // and path "/m/x/y.dat" give "x/y.dat".
                for (int i = 0; i < names.length; i++) {
                    File pf = fs[i];
                    ArrayList ef = new ArrayList();
                    ef.add(pf.getName());
                    while (true) {
                        pf = pf.getParentFile();
                        if (pf == null) {
                            break;
                        }
                        try {
                            String cp = pf.getPath();
                            if (cp.length() > 0) {
                                cc = cp.charAt(0);
                                if (cc == '/' || cc == '\\') {
                                    frontChar = cc;
                                    pf = new File(cp.substring(1));
                                }
                            }
                        } catch (ThreadDeath tdd) {
                            throw tdd;
                        } catch (Throwable ioe) {
                        }
                        if (f.equals(pf)) {
                            break;
                        }
                        ef.add(pf.getName());
                    }
                    // The collected names are reversed and joined as in getDirectoryNames.
                    StringBuffer sb = new StringBuffer();
                    for (int z = ef.size() - 1; z >= 0; z--) {
                        if (sb.length() > 0) {
                            if (frontChar == '\\' || frontChar == '/') {
                                sb.append(frontChar);
                            } else {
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
     * @param oldPath
     * @param newPath
     * @param id
     * @throws DataResourceException
     */
    public final void moveBytes(String oldPath, String newPath, Id id) throws DataResourceException {
        // The mount name is checked up front so the error names this engine before any path is
        // built.
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException("A mount name must be set in the FTPHTTPVolumeEngine.");
        }
        try {
            String oldFilePath = getFullPath(oldPath, id);
            String newFilePath = getFullPath(newPath, id);
            long oldSize = 0L;
            try {
                // oldSize is the size at the destination, read without replicas. Any failure
                // counts as 0, so the destination is treated as free.
                oldSize = getByteSize(newPath, id, false);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable ex) {
            }
            FileTransferProtocolEngine he = getFTPEngine();
            // A destination with more than 0 bytes is deleted first, and if that delete fails the
            // move is abandoned. A destination of size 0 is not deleted beforehand.
            if (oldSize > 0) { // overwriting something
                try {
                    he.deleteFile(newFilePath);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable ex) {
                    throw new DataResourceException("'" + oldFilePath + "' could not be moved to '" + newFilePath
                                    + "' because there is already a file with the same name and it couldn't be deleted: "
                                    + ex.getMessage(), ex);
                }
            }
            // The local FTP move must succeed before the replicas are asked to move, so replicas
            // never run ahead of a failed primary.
            he.moveFile(oldFilePath, newFilePath);
            try {
                // A FriendlyException from the replicas is ignored. Any other replica error is
                // thrown when the abort flag is set, and only logged otherwise, so the successful
                // local move stands.
                super.moveReplicatedBytes(oldPath, newPath, id);
            } catch (FriendlyException dre2) {
                // ignored
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable dre2) {
                if (getAbortReplicationOnMoveBytesFailure()) {
                    DataResourceException drea = new DataResourceException("moveBytes succeeded for volume engine '"
                                    + getName()
                                    + "' but failed for some or all of the replicated volume engines. Replicated volume engine error: "
                                    + dre2.getMessage(), dre2);
                    throw drea;
                } else {
                    DataResourceException drea = new DataResourceException("moveBytes succeeded for volume engine '"
                                    + getName()
                                    + "' but failed for some or all of the replicated volume engines. Continuing... Replicated volume engine error: "
                                    + dre2.getMessage(), dre2);
                    log(drea);
                }
            }
        } catch (DataResourceException dre) {
            // With the abort flag set, any local failure is rethrown as is; this also covers the
            // replica error raised just above.
            if (getAbortReplicationOnMoveBytesFailure()) {
                throw dre;
            }
            // Without the abort flag, the replicas are still asked to move so they keep in step.
            // The caller is told about the primary failure either way: the message says whether
            // the replicas also failed. If ThreadDeath hits during the replica move, the combined
            // error is logged before it is rethrown.
            if (super.getReplicatedVolumeEngineCount() > 0) { // otherwise there's
                                                              // no sense trying
                try {
                    super.moveReplicatedBytes(oldPath, newPath, id);
                } catch (ThreadDeath tdd) {
                    DataResourceException drea = new DataResourceException("moveBytes failed for volume engine '"
                                    + getName()
                                    + "' as well as some or all of the replicated volume engines. Original error: "
                                    + dre.getMessage(), dre);
                    log(drea);
                    throw tdd;
                } catch (Throwable dre2) {
                    throw new DataResourceException("moveBytes failed for volume engine '"
                                    + getName()
                                    + "' as well as some or all of the replicated volume engines. Original error: "
                                    + dre.getMessage(), dre);
                }
                throw new DataResourceException("moveBytes failed for volume engine '" + getName()
                                + "' but succeeded for replicated volume engines. Original error: "
                                + dre.getMessage(), dre);
            } else {
                throw dre; // there were not any replicated engines
            }
        }
    }

    /**
     * Save the contents of an input stream at the path and id supplied.
     * 
     * If a similar engine is defined as a replicated engine, the replicated
     * engine will also saveBytes to it.
     * 
     * @param path
     * @param id
     * @param bytes
     * @return
     * @throws DataResourceException
     */
    public final long saveBytes(String path, Id id, byte[] bytes) throws DataResourceException {
        // The steps run in order: read the existing size, write a ".writing" marker containing the
        // current time, upload, remove the marker, replicate, and return the byte count.
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied to obtain bytes.");
        }
        try {
            String filePath = getFullPath(path, id);
            FileTransferProtocolEngine he = getFTPEngine();
            long orgSize = 0L;
            try {
                // see if a file exists at the path and id already
                orgSize = getByteSize(path, id, false);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable ex) {
                // the file does not exist, this is ok
            }
            String contents = (new TimestampValue(new Timestamp(System.currentTimeMillis()))).toString();
            // mark the file as being written
            try {
                // If the marker cannot be written, the upload is not attempted. The marker sits
                // beside the target, so "a/b/id" gets "a/b/id.writing".
                he.sendFile(filePath + ".writing", contents.getBytes());
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable ex) {
                throw new DataResourceException("Error in '" + getName() + "' trying to write the temporary file '"
                                + filePath + ".writing': " + ex.getMessage(), ex);
            }
            try {
                InputStream is = null;
                // With no byte array, the data comes from the active thread's input stream. When
                // replicas exist, that stream is read fully into bytes and cleared from the
                // thread, so the same data can be sent to both this engine and the replicas.
                if (bytes == null) {
                    ActiveThread at = EngineRegistry.getActiveThread();
                    if (at != null) {
                        is = at.getInputStream();
                        if (super.getReplicatedVolumeEngineCount() > 0) { // the replicated engines
                                                                          // need the bytes too
                            bytes = ArrayUtility.inputStreamToByteArray(is);
                            at.setInputStream(null);
                        }
                    }
                }
                // If bytes is still null, the stream is sent as is; this includes the case where
                // no active thread exists and the stream is null.
                if (bytes == null) {
                    he.sendFile(filePath, is);
                } else {
                    he.sendFile(filePath, bytes);
                }
                // and get rid of the "Writing" marker
                try {
                    // Failing to remove the marker only logs a warning, because the file itself
                    // was already sent.
                    he.deleteFile(filePath + ".writing");
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable ex) {
                    log(ex.getMessage(), "warning");
                }
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable ex) {
                // For a file that did not exist before, partial data is removed through
                // deleteBytes. That call also removes the ".writing" and ".deleted" siblings and
                // forwards the delete to the replicas. For a file that existed, nothing is
                // removed: the marker stays, and the error reports the earlier size.
                if (orgSize <= 0) {
                    // could not write the file for some reason
                    // try to delete any partial data
                    try {
                        deleteBytes(path, id, false);
                    } catch (Throwable t3) {
                        // ignored
                    }
                    throw new DataResourceException(ex.getMessage(), ex);
                } else {
                    DataResourceException drea = new DataResourceException("An error occurred trying to upload with '"
                                    + this.getName() + "' to '" + filePath + "' for '" + id
                                    + "'. The file may be corrupt. It was " + String.valueOf(orgSize)
                                    + " bytes before the upload began.", ex);
                    throw drea;
                }
            }
            // The replicas receive the same byte array, which is null only when the data came from
            // a stream and no replicas existed.
            if (super.getReplicatedVolumeEngineCount() > 0) {
                try {
                    super.saveReplicatedBytes(path, id, bytes);
                } catch (FriendlyException dre2) {
                    // ignored
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable dre2) {
                    // Replica failures are thrown or only logged according to the save abort flag,
                    // just as in moveBytes. A FriendlyException is ignored.
                    if (getAbortReplicationOnSaveBytesFailure()) {
                        DataResourceException drea = new DataResourceException("saveBytes succeeded for volume engine '"
                                        + getName()
                                        + "' but failed for some or all of the replicated volume engines. Replicated volume engine error: "
                                        + dre2.getMessage(), dre2);
                        throw drea;
                    } else {
                        DataResourceException drea = new DataResourceException("saveBytes succeeded for volume engine '"
                                        + getName()
                                        + "' but failed for some or all of the replicated volume engines. Continuing... Replicated volume engine error: "
                                        + dre2.getMessage(), dre2);
                        log(drea);
                    }
                }
            }
            // When the data was streamed, the size is fetched again over HTTP without replicas, so
            // a file that cannot be found reports 0.
            if (bytes != null) {
                return bytes.length;
            } else {
                return getByteSize(path, id, false);
            }
        } catch (DataResourceException dre) {
            // With the abort flag set, a local failure is rethrown without touching the replicas.
            if (getAbortReplicationOnSaveBytesFailure()) {
                throw dre;
            }
            // Otherwise the replicas are still written, but the caller always receives an
            // exception whose message says whether the replicas succeeded.
            if (super.getReplicatedVolumeEngineCount() > 0) { // otherwise there's
                                                              // no sense trying
                try {
                    super.saveReplicatedBytes(path, id, bytes);
                } catch (ThreadDeath tdd) {
                    DataResourceException drea = new DataResourceException("saveBytes failed for volume engine '"
                                    + getName()
                                    + "' as well as some or all of the replicated volume engines. Original error: "
                                    + dre.getMessage(), dre);
                    log(drea);
                    throw tdd;
                } catch (Throwable dre2) {
                    throw new DataResourceException("saveBytes failed for volume engine '"
                                    + getName()
                                    + "' as well as some or all of the replicated volume engines. Original error: "
                                    + dre.getMessage(), dre);
                }
                throw new DataResourceException("saveBytes failed for volume engine '" + getName()
                                + "' but succeeded for replicated volume engines. Original error: "
                                + dre.getMessage(), dre);
            } else {
                throw dre; // there were not any replicated engines and the
                           // save did not work on this engine
            }
        }
    }

    /**
     * @param path
     * @param id
     * @return
     * @throws DataResourceException
     */
    public final String deleteBytes(String path, Id id) throws DataResourceException {
        // Keeps the parent directory and turns shredding off, through the overload chain.
        return deleteBytes(path, id, false);
    }

    /**
     * @param path
     * @param id
     * @param removeEmptyParent
     * @return
     * @throws DataResourceException
     */
    public final String deleteBytes(String path, Id id, boolean removeEmptyParent) throws DataResourceException {
        // Adds shred false to the chain.
        return deleteBytes(path, id, removeEmptyParent, false);
    }

    /**
     * @param path
     * @param id
     * @param removeEmptyParent
     * @param shred
     * @return
     * @throws DataResourceException
     */
    public final String deleteBytes(String path, Id id, boolean removeEmptyParent, boolean shred)
                    throws DataResourceException {
        // Turns on cleanup of the ".writing" and ".deleted" siblings.
        return deleteBytes(path, id, removeEmptyParent, shred, true);
    }

    /**
     * @param path
     * @param id
     * @param removeEmptyParent
     * @param shred
     * @param deleteWriting
     * @return
     * @throws DataResourceException
     */
    protected final String deleteBytes(String path, Id id, boolean removeEmptyParent, boolean shred,
                    boolean deleteWriting) throws DataResourceException {
        // A null id is rejected before any path is built.
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied to delete the bytes.");
        }
        try {
            String filePath = getFullPath(path, id);
            // With ignoreDeletes on, the resolved path is returned and nothing is removed, neither
            // locally nor on the replicas.
            if (getIgnoreDeletes()) { // if ignoreDeletes is on we are done
                return filePath;
            }
            FileTransferProtocolEngine he = getFTPEngine();
            try {
                he.deleteFile(filePath);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable deleteEx) {
                // A message containing "no such file", in any case, means the file is already
                // gone, and the method continues. Any other failure, or a null message, queues the
                // delete for a later retry and tries to leave a ".deleted" stub.
                String msg = deleteEx.getMessage();
                if (msg == null || msg.toLowerCase().indexOf("no such file") < 0) {
                    // queue the delete for later and leave a ".deleted" stub
                    VolumeEngine.addToDeleteQueue(this, path, id);
                    String contents = (new TimestampValue(new Timestamp(System.currentTimeMillis()))).toString();
                    // A path that already ends in ".deleted" is queued but gets no stub, and the
                    // method carries on as if the delete succeeded. Otherwise the call always ends
                    // in an exception: it either says the stub was written or that the stub failed
                    // too.
                    if (!filePath.endsWith(".deleted")) {
                        try {
                            he.sendFile(filePath + ".deleted", contents.getBytes());
                        } catch (ThreadDeath tdd) {
                            throw tdd;
                        } catch (Throwable stubEx) {
                            throw new DataResourceException("'" + getName(false) + "' could not delete '" + filePath
                                            + "' or create a '.deleted' stub: " + deleteEx.getMessage(), deleteEx);
                        }
                        throw new DataResourceException("'" + getName(false) + "' could not delete '" + filePath
                                        + "' but a '.delete' stub was created so it will be deleted later."
                                        + "  Original error message: " + deleteEx.getMessage(), deleteEx);
                    }
                }
            }
            // The marker and stub are removed, and their absence is not an error. saveBytes
            // reaches this branch through the three-argument overload, whose chain sets
            // deleteWriting to true.
            if (deleteWriting) {
                // remove the lock "*.writing"
                try {
                    he.deleteFile(filePath + ".writing");
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable ex) {
                    // kill this error
                }
                // remove any *.deleted
                try {
                    he.deleteFile(filePath + ".deleted");
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable ex) {
                    // kill this error
                }
            }
            if (removeEmptyParent) {
                try {
                    // The parent directory comes from java.io.File and is then normalized to
                    // forward slashes with doubled slashes collapsed, so "a/b/id" removes "a/b". A
                    // failure is logged as a warning and does not stop the delete.
                    File dir = new File(filePath);
                    String parDir = dir.getParent();
                    parDir = StringValue.replaceAll(parDir, "\\", "/");
                    parDir = StringValue.replaceAll(parDir, "//", "/");
                    he.removeDirectory(parDir);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable ex) {
                    log(ex, "warning");
                }
            }
            try {
                // The replicas get the same removeEmptyParent and shred flags. Their failures
                // follow the delete abort flag, and a FriendlyException is ignored.
                super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
            } catch (FriendlyException dre2) {
                // ignored
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable dre2) {
                if (getAbortReplicationOnDeleteBytesFailure()) {
                    DataResourceException drea = new DataResourceException("deleteBytes succeeded for volume engine '"
                                    + getName()
                                    + "' but failed for some or all of the replicated volume engines. Replicated volume engine error: "
                                    + dre2.getMessage(), dre2);
                    throw drea;
                } else {
                    DataResourceException drea = new DataResourceException("deleteBytes succeeded for volume engine '"
                                    + getName()
                                    + "' but failed for some or all of the replicated volume engines. Continuing... Replicated volume engine error: "
                                    + dre2.getMessage(), dre2);
                    log(drea);
                }
            }
            // The resolved server path is returned on success.
            return filePath;
        } catch (DataResourceException dre) {
            // Handles a local failure the same way as moveBytes and saveBytes: rethrow when the
            // abort flag is set, otherwise still delete on the replicas and then always throw.
            if (getAbortReplicationOnDeleteBytesFailure()) {
                throw dre;
            }
            if (super.getReplicatedVolumeEngineCount() > 0) { // otherwise there's
                                                              // no sense trying
                try {
                    super.deleteReplicatedBytes(path, id, removeEmptyParent, shred);
                } catch (ThreadDeath tdd) {
                    DataResourceException drea = new DataResourceException("deleteBytes failed for volume engine '"
                                    + getName()
                                    + "' as well as some or all of the replicated volume engines. Original error: "
                                    + dre.getMessage(), dre);
                    log(drea);
                    throw tdd;
                } catch (Throwable dre2) {
                    throw new DataResourceException("deleteBytes failed for volume engine '"
                                    + getName()
                                    + "' as well as some or all of the replicated volume engines. Original error: "
                                    + dre.getMessage(), dre);
                }
                throw new DataResourceException("deleteBytes failed for volume engine '" + getName()
                                + "' but succeeded for replicated volume engines. Original error: "
                                + dre.getMessage(), dre);
            } else {
                throw dre; // there were not any replicated engines
            }
        }
    }

    /**
     * @param path
     * @param id
     * @return
     * @throws DataResourceException
     */
    public final String getFullPath(String path, Id id) throws DataResourceException {
        // Every read, write and delete resolves its target through this method, which requires
        // both an id and a mount name.
        if (id == null) {
            throw new DataResourceException("A valid id must be supplied.");
        }
        String mountName = this.getExpandedMountName();
        if (mountName == null) {
            throw new DataResourceException("A mount name must be set in the FTPHTTPVolumeEngine.");
        }
        // A null path counts as empty, so the id sits directly under the mount.
        if (path == null) {
            path = "";
        }
        // The path is joined as mount/path/id, and the id segment is left out when its text is
        // empty. The three replacements then fold doubled backslashes, turn backslashes into
        // slashes and collapse "//". For example, mount "Archive/files", a null path and id "abc"
        // give "Archive/files//abc", which becomes "Archive/files/abc".
        String idString = id.toString();
        String filePath = mountName + "/" + path;
        if (idString.length() > 0) {
            filePath = filePath + "/" + id.toString();
        }
        filePath = StringValue.replaceAll(filePath, "\\\\", "\\");
        filePath = StringValue.replaceAll(filePath, "\\", "/");
        filePath = StringValue.replaceAll(filePath, "//", "/");
        return filePath;
    }

    /**
     * @param name
     * @return
     * @throws InitializeException
     */
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
        // The default initializer sets the reload interval to 30000. When the superclass's
        // xmlEngine is set, the mount name becomes the last segment of name plus "/files", so
        // "conf/Archive" gives "Archive/files". Otherwise a fixed default mount is used.
        FTPHTTPVolumeEngineInitializer nei = new FTPHTTPVolumeEngineInitializer(name);
        nei.setInitializerReloadInterval(30000);
        if (xmlEngine != null) {
            nei.setMountName(new File(name).getName() + "/files");
        } else {
            nei.setMountName("FTP HTTP Default Volume Engine/files");
        }
        return nei;
    }

    /**
     * @return
     */
    public static String getStaticInitializerString() {
        // A throwaway instance supplies the default initializer, which is encoded as XML. Any
        // BaseException during this makes the method return null instead of throwing.
        try {
            EngineInitializer ei = null;
            ei = (new FTPHTTPVolumeEngine()).getDefaultEngineInitializer();
            return XMLUtility.encode(ei);
        } catch (BaseException ie) {
            return null;
        }
    }

    /**
     * @throws InitializeException
     */
    public boolean isLicensed() throws InitializeException {
        // The method always reports that the engine is licensed and never throws.
        return true;
    }

    /**
     * Return the number of free bytes remaining.
     * 
     * @return always Long.MAX_VALUE
     */
    public long getFreeSpace() {
        return Long.MAX_VALUE; // we don't know the size...
    }

    /**
     * Return the number of total bytes that can be supported by this volume.
     * 
     * @return always Long.MAX_VALUE
     */
    public long getTotalSpace() {
        return Long.MAX_VALUE; // we don't know the size...
    }

}
