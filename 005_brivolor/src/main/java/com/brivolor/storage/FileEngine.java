/*
 * Searches directory trees for files whose leading bytes match one of a requested set of image or
 * document types, tells each FileListener about every new match, and returns the matches as
 * canonical paths. The public findFiles overloads fill in defaults one step at a time and clear
 * the shared cancel flag. A private overload turns the type list into a lookup map and hands it to
 * the recursive worker, together with two maps that the whole walk shares. The worker marks each
 * directory with a temporary marker file so that a link back into a directory still being searched
 * is skipped. It recurses into subdirectories up to a depth limit and passes candidate files to
 * getValidFileNames for the header test. The instance methods take mounts and types from the
 * engine's FileEngineInitializer properties, and cancelFind on another thread makes a running
 * search return what it has so far.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every mount and type accessor casts getProperties() to FileEngineInitializer, so the properties
 * must be of that type; getDefaultEngineInitializer supplies one.
 */
public abstract class FileEngine extends DistributedEngine {

    /**
     * Null until set or added; findFiles() passes the array as it stands to the static search,
     * which skips null entries and calls the rest in array order.
     */
    FileListener[] fileListeners = null;
    
    /** If the find operation should be cancelled */
    private static volatile boolean cancelled = false;

    /**
     * Constructor
     */
    public FileEngine() {
    }

    /**
     * Constructor
     * 
     * @param name
     * @throws InitializeException 
     */
    public FileEngine(String name) throws InitializeException {
        super(name);
    }

    /**
     * Constructor
     * 
     * @param name
     * @throws InitializeException 
     */
    public FileEngine(String name, String xmlString) throws InitializeException {
        super(name, xmlString);
    }

    /**
     * Constructor
     * 
     * @param name
     * @param dei
     * @throws InitializeException
     */
    public FileEngine(String name, DistributedEngineInitializer dei)
            throws InitializeException {
        super(name, dei);
    }

    /** Sets the file mime types
     * @param value
     */
    public void setFileMimeTypes(String[] value) {
        ((FileEngineInitializer) this.getProperties()).setFileMimeTypes(value);
    }

    /** Returns the file mime types */
    public String[] getFileMimeTypes() {
        // The cast throws ClassCastException if the properties are some other initializer type;
        // otherwise the stored array, possibly null, is returned.
        return ((FileEngineInitializer) this.getProperties())
                .getFileMimeTypes();
    }

    /** Sets the file mount points to search */
    public void setFileMounts(String[] value) {
        ((FileEngineInitializer) this.getProperties()).setFileMounts(value);
    }

    /** Returns the file mount points to search */
    public String[] getFileMounts() {
        // Null or empty mounts make findFiles() return null instead of an empty array.
        return ((FileEngineInitializer) this.getProperties()).getFileMounts();
    }

    /**
     * Returns the default FileEngineInitializer
     * 
     * @throws InitializeException
     */
    protected EngineInitializer getDefaultEngineInitializer(String name)
            throws InitializeException {
        // The new initializer has no mounts or types until they are set, so findFiles() on an
        // engine built with it returns null.
        FileEngineInitializer nei = new FileEngineInitializer(name);
        return nei;
    }

    /** Initializes the engine */
    protected void initializeCallback() throws InitializeException {
    }

    /** Will find the files based on the configuration */
    public String[] findFiles() throws DataResourceException {
        // No directories are ignored, and the overload chain adds a 256-byte minimum, recursion, a
        // depth limit of 30 and a reset of the cancel flag.
        return findFiles(this.getFileMounts(), this.getFileMimeTypes(),
                this.fileListeners, null);
    }

    /** Will find files - defaulted to ignore files under 256 bytes in size */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore)
            throws DataResourceException {
        // Files shorter than 256 bytes are rejected on their length alone, before any of their
        // bytes are read.
        return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, 256);
    }

    /**
     * Will find files in the given directories with the file mime types and
     * limit them to the minimum file size
     */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore,
            int minimumFileSize) throws DataResourceException {
        return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, minimumFileSize, true);
    }

    /**
     * Will find files in the given directories with the file mime types and
     * limit them to the minimum file size
     */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore,
            int minimumFileSize, boolean recursive) throws DataResourceException {
        // The walk starts at level 1, and a call at a level above maxLevel returns null. With 30,
        // the given directories and 29 levels of subdirectories below them are searched; a
        // directory 30 levels down is never opened.
        return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, minimumFileSize, recursive, 30);
    }

    /**
     * Will find files in the given directories with the file mime types and
     * limit them to the minimum file size
     */
    public static String[] findFiles(String[] directories, String[] fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore,
            int minimumFileSize, boolean recursive, int maxLevel)
            throws DataResourceException {
        // The flag is static and shared by every search in the JVM. A cancelFind() made before
        // this line is lost, and starting a search also clears a cancel aimed at any other search
        // still running.
        cancelled = false;
        // Level 1 marks the given directories as the top of the walk; per-file logging is off for
        // every public entry point.
        return findFiles(directories, fileMimeTypes, listeners,
                directoriesToIgnore, minimumFileSize, recursive, maxLevel, 1,
                false);
    }

    /**
     * Will find files in the given directories with the file mime types and
     * limit them to the minimum file size
     */
    private static String[] findFiles(String[] directories, String[] fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore,
            int minimumFileSize, boolean recursive, int maxLevel, int level,
            boolean logFiles) throws DataResourceException {        
        
        // Only the keys are used: the lower-cased mime types, each known one under ImageFormat's
        // getMimeType() (image/jpeg2000 as image/jp2), which the checks below look up. A null
        // array gives an empty map, so no file matches. A null element throws NullPointerException.
        HashMap hash = new HashMap();
        if (fileMimeTypes != null) {
            for (int i = 0; i < fileMimeTypes.length; i++) {
                ImageFormat format = ImageFormat.getImageFormat(fileMimeTypes[i]);
                hash.put(format == null ? fileMimeTypes[i].toLowerCase() : format.getMimeType(), fileMimeTypes);
            }
        }
        // Both maps live for the whole walk and are passed to every recursive call.
        // filesAlreadyAdded holds each canonical path already reported, so listeners hear of it
        // once; the new map holds the marker names currently on disk.
        HashMap filesAlreadyAdded = new HashMap();
        return findFiles(directories, hash, listeners, directoriesToIgnore,
                minimumFileSize, recursive, maxLevel, level, logFiles,
                filesAlreadyAdded, new HashMap());
    }

    /** Cancels the search for files */
    public static void cancelFind() {
        // Every loop of the worker checks the flag and returns the matches gathered so far, and
        // the worker's finally block still removes its marker files. Because the flag is static,
        // this stops all searches running at that moment.
        cancelled = true;
    }

    /**
     * Will find files in the given directories with the file mime types and
     * limit them to the minimum file size
     */
    private static String[] findFiles(String[] directories, HashMap fileMimeTypes,
            FileListener[] listeners, String[] directoriesToIgnore,
            int minimumFileSize, boolean recursive, int maxLevel, int level,
            boolean logFiles, HashMap filesAlreadyAdded, HashMap uniqueFlags)
            throws DataResourceException {

        // Depth limit: with maxLevel 30, the call for level 31 returns null, which the caller
        // treats the same as finding nothing.
        if (level > maxLevel) {
            return null;
        }
        ArrayList al = new ArrayList();
        // A null or empty list gives null through the else branch, not an empty array.
        if ((directories != null) && (directories.length > 0)) {
            // Built lazily, at most once per call, when the first subdirectory is met and the
            // ignore list is non-empty. Keys are lower-cased, so ignoring is by case-insensitive
            // simple name at any depth: an entry "Temp" skips every subdirectory named temp or
            // TEMP, while an entry holding a full path never equals a simple name.
            HashMap dirHm = null;
            // A negative minimum becomes 0, so every file passes the size test.
            if (minimumFileSize < 0) {
                minimumFileSize = 0;
            }
            // fs, flags and modified are parallel lists: entry i of each describes the same
            // marker. All three are appended together only after the marker write succeeds, which
            // the finally block relies on when it walks them by index.
            ArrayList fs = new ArrayList();
            ArrayList flags = new ArrayList();
            // The last-modified time of each marked directory, kept across the marker's write and
            // delete: the picture finder dates its pictures by their directory's time.
            ArrayList modified = new ArrayList();
            // The finally block runs on each exit, including the early returns on cancel and any
            // exception, so the markers this call wrote are always handled.
            try {
                for (int i = 0; i < directories.length; i++) {
                    if (cancelled) {
                        return (String[]) al.toArray(new String[0]);
                    }

                    // Null entries and paths that do not exist are skipped without error.
                    if (directories[i] != null) {
                        File directory = new File(directories[i]);
                        if (directory.exists()) {
                            // mark the directory with a flag file so that it is
                            // not searched again through a link
                            String flag = GUIDUtility.generateGUIDString();
                            String tmpfile = directory + File.separator + flag
                                    + ".estmp";
                            byte[] bs = new byte[] { (byte) 0x00 };
                            try {
                                // The directory time is read before the marker is written and set
                                // back right after, because creating a file in a directory updates
                                // that directory's last-modified time.
                                long lastModified = directory.lastModified();
                                FileUtility.write(tmpfile, bs);
                                fs.add(tmpfile);
                                flags.add(flag);
                                modified.add(new Long(lastModified));
                                // Registering the name lets deeper calls spot this directory if a
                                // link leads back into it. Entries stay until this call's finally
                                // block, so with several top-level directories the earlier ones
                                // stay marked while later ones are walked.
                                uniqueFlags.put(flag, flag);
                                directory.setLastModified(lastModified);
                            } catch (ThreadDeath tdd) {
                                throw tdd;
                            } catch (Throwable t) {
                            }

                            log("Searching directory " + directory);
                            File[] files = null;
                            ArrayList potentials = new ArrayList();

                            // An existing path that is not a directory aborts the whole search.
                            // Recursion only passes down entries that were directories, so in
                            // practice this concerns the top-level list.
                            if (!directory.isDirectory()) {
                                throw new DataResourceException(
                                        "The supplied directories must be "
                                                + "directories and not files.");
                            }

                            // listFiles returns null when the directory cannot be read, and then
                            // this directory adds nothing.
                            files = directory.listFiles();

                            if (files != null) {
                                int orgLength = files.length;
                                for (int w = 0; w < orgLength; w++) {
                                    if (cancelled) {
                                        return (String[]) al.toArray(new String[0]);
                                    }

                                    // Subdirectories are handled at once, depth first. Everything
                                    // else is kept in potentials and header-checked in one batch
                                    // after the listing.
                                    if (files[w].isDirectory()) {
                                        if ((directoriesToIgnore != null)
                                                && (directoriesToIgnore.length > 0)
                                                && (dirHm == null)) {
                                            dirHm = new HashMap();
                                            for (int y = 0; y < directoriesToIgnore.length; y++) {
                                                if (directoriesToIgnore[y] != null) {
                                                    dirHm
                                                            .put(
                                                                    directoriesToIgnore[y].toLowerCase(),
                                                                    directoriesToIgnore[y]);
                                                }
                                            } // next y
                                        }

                                        // Without recursion, subdirectories are ignored entirely
                                        // and only the given directories' own files are checked.
                                        if (recursive) {
                                            // check if the directory has been
                                            // processed yet, flag file to see
                                            // if it exists
                                            // if the flag file exists, skip
                                            // this while this round.
                                            boolean already = false;
                                            // A subdirectory that lists as empty or cannot be
                                            // listed holds no marker, so it is recursed into
                                            // without the check.
                                            File[] fsz = files[w].listFiles();
                                            if (fsz != null && fsz.length > 0) {
                                                // This makes one exists() test per live marker name.
                                                // A hit means the subdirectory is an earlier
                                                // top-level directory or one already being searched,
                                                // reached again for example through a link to an
                                                // ancestor, and it is skipped.
                                                String[] s = (String[]) uniqueFlags
                                                        .keySet().toArray(
                                                                new String[0]);
                                                if (s != null) {
                                                    for (int k = 0; k < s.length; k++) {
                                                        if (new File(files[w]
                                                                + File.separator
                                                                + s[k]
                                                                + ".estmp")
                                                                .exists()) {
                                                            already = true;
                                                            break;
                                                        }
                                                    } // next k
                                                }
                                            }

                                            if (!already) {
                                                // Ignore entries are compared only with the
                                                // lower-cased simple name.
                                                if ((dirHm == null)
                                                        || (!dirHm
                                                                .containsKey(files[w]
                                                                        .getName()
                                                                        .toLowerCase()))) {
                                                    try {
                                                        // The canonical path resolves links, so the deeper
                                                        // call and its results use the real location; if it
                                                        // throws IOException, the subdirectory is logged and
                                                        // skipped.
                                                        String[] nn = new String[] { files[w]
                                                                .getCanonicalPath()
                                                                .toString() };
                                                        // The deeper call gets level + 1 and the same two
                                                        // shared maps, so markers and reported files are
                                                        // seen across the whole walk.
                                                        String[] newFiles = findFiles(
                                                                nn,
                                                                fileMimeTypes,
                                                                listeners,
                                                                directoriesToIgnore,
                                                                minimumFileSize,
                                                                recursive,
                                                                maxLevel,
                                                                (level + 1),
                                                                logFiles,
                                                                filesAlreadyAdded,
                                                                uniqueFlags);
                                                        if ((newFiles != null)
                                                                && (newFiles.length > 0)) {
                                                            // The deeper results, already tested there, are read
                                                            // and tested again at this level. A match n levels
                                                            // down therefore has its header read n + 1 times,
                                                            // and a file changed or removed in the meantime
                                                            // drops out.
                                                            String[] nfiles = getValidFileNames(
                                                                    newFiles,
                                                                    fileMimeTypes,
                                                                    true,
                                                                    minimumFileSize);
                                                            if (nfiles != null) {
                                                                for (int j = 0; j < nfiles.length; j++) {
                                                                    if (cancelled) {
                                                                        return (String[]) al.toArray(new String[0]);
                                                                    }

                                                                    // Keys are canonical paths, so one file reached
                                                                    // through two paths is reported and counted once.
                                                                    if (!filesAlreadyAdded
                                                                            .containsKey(nfiles[j])) {
                                                                        filesAlreadyAdded
                                                                                .put(
                                                                                        nfiles[j],
                                                                                        nfiles[j]);
                                                                        // Listeners are called in array order, skipping
                                                                        // nulls, with the file's parent directory and path.
                                                                        // A VetoException from any of them aborts the whole
                                                                        // search as a DataResourceException, and a
                                                                        // DataResourceException from a listener passes
                                                                        // through unchanged. Either way, later listeners and
                                                                        // files are not processed, while the finally blocks
                                                                        // still remove the markers.
                                                                        if (listeners != null) {
                                                                            for (int x = 0; x < listeners.length; x++) {
                                                                                if (listeners[x] != null) {
                                                                                    try {
                                                                                        File f = new File(
                                                                                                nfiles[j]);
                                                                                        String parent = f
                                                                                                .getParent();
                                                                                        listeners[x]
                                                                                                .fileFound(
                                                                                                        parent,
                                                                                                        nfiles[j]);
                                                                                    } catch (VetoException ve) {
                                                                                        throw new DataResourceException(
                                                                                                ve.getMessage(),
                                                                                                ve);
                                                                                    }
                                                                                }
                                                                            } // next x
                                                                        }

                                                                        // logFiles is false from every public entry, so this
                                                                        // logging does not run for them.
                                                                        if (logFiles) {
                                                                            log(nfiles[j]);
                                                                        }
                                                                        al
                                                                                .add(nfiles[j]);
                                                                    } else {
                                                                        // The deeper call already added it and told the
                                                                        // listeners; it still joins this level's result.
                                                                        al.add(nfiles[j]);
                                                                    }

                                                                } // next j
                                                            }
                                                        }
                                                    } catch (IOException ioe) {
                                                        // Only getCanonicalPath declares IOException in this
                                                        // block, so this catch drops just the one
                                                        // subdirectory; a DataResourceException from deeper
                                                        // calls passes through.
                                                        log(ioe);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Anything that is not a directory, ordinary files
                                        // included, becomes a candidate here.
                                        potentials.add(files[w]);
                                    }

                                } // next w, files[w]

                                File[] pos = (File[]) potentials
                                        .toArray(new File[0]);
                                if ((pos != null) && (pos.length > 0)) {
                                    // ignoreError true makes an unreadable file drop out instead
                                    // of failing the search.
                                    String[] nfiles = getValidFileNames(pos,
                                            fileMimeTypes, true,
                                            minimumFileSize);
                                    if (nfiles != null) {
                                        for (int j = 0; j < nfiles.length; j++) {
                                            if (cancelled) {
                                                return (String[]) al.toArray(new String[0]);
                                            }

                                            // A file already reported, for example one found
                                            // earlier through a link, is neither reported again
                                            // nor added to this level's result.
                                            if (!filesAlreadyAdded
                                                    .containsKey(nfiles[j])) {
                                                filesAlreadyAdded
                                                        .put(nfiles[j],
                                                                nfiles[j]);

                                                if (listeners != null) {
                                                    for (int x = 0; x < listeners.length; x++) {
                                                        if (listeners[x] != null) {
                                                            try {
                                                                File f = new File(
                                                                        nfiles[j]);
                                                                String parent = f
                                                                        .getParent();
                                                                listeners[x]
                                                                        .fileFound(
                                                                                parent,
                                                                                nfiles[j]);
                                                            } catch (VetoException ve) {
                                                                throw new DataResourceException(
                                                                        ve.getMessage(),
                                                                        ve);
                                                            }
                                                        }
                                                    } // next x
                                                }

                                                if (logFiles) {
                                                    log(nfiles[j]);
                                                }
                                                al.add(nfiles[j]);
                                            }

                                        } // next j
                                    }
                                }
                            }
                        }
                    }
                    // next directory
                }
            } finally {
                // delete "flag" files
                if (fs != null && flags != null) {
                    // Each marker is first dropped from uniqueFlags, then deleted, then its
                    // directory's saved time is put back. Any failure is swallowed so the
                    // remaining markers are still handled; a marker that could not be deleted
                    // stays on disk but no longer matches any live name.
                    for (int i = 0; i < fs.size(); i++) {
                        String f = (String) flags.get(i);
                        uniqueFlags.remove(f);
                        try {
                            FileUtility.delete((String) fs.get(i));
                            // Deleting the marker changes the directory time again, so the value
                            // saved before the write is set once more.
                            new File((String) fs.get(i)).getParentFile().setLastModified(((Long) modified.get(i)).longValue());
                        } catch (ThreadDeath tdd) {
                            throw tdd;
                        } catch (Throwable t) {
                        }
                    }
                }
            }

        } else {
            return null;
        }
        // Holds the matches from these directories and everything below them, in the order they
        // were found.
        return (String[]) al.toArray(new String[0]);
    }

    /**
     * Will find those file names that contain a "magic number" of one of the
     * requested mime types from the files supplied
     */
    private static String[] getValidFileNames(String[] fs, HashMap fileMimeTypes,
            boolean ignoreError, int minimumFileSize)
            throws DataResourceException {
        // A null array fails here with NullPointerException, unlike the File[] form, which returns
        // null.
        File[] nf = new File[fs.length];
        for (int z = 0; z < fs.length; z++) {
            nf[z] = new File(fs[z]);
        }
        return getValidFileNames(nf, fileMimeTypes, ignoreError,
                minimumFileSize);
    }

    /**
     * Will find those file names that contain a "magic number" of one of the
     * requested mime types from the files supplied
     */
    private static String[] getValidFileNames(File file, HashMap fileMimeTypes,
            boolean ignoreError, int minimumFileSize)
            throws DataResourceException {
        // Wraps one file in a one-element array; the result is empty or holds that file's
        // canonical path.
        File[] fs = new File[] { file };
        return getValidFileNames(fs, fileMimeTypes, ignoreError,
                minimumFileSize);
    }

    /**
     * Will find those file names that contain a "magic number" of one of the
     * requested mime types from the files supplied
     */
    private static String[] getValidFileNames(File[] fs, HashMap fileMimeTypes,
            boolean ignoreError, int minimumFileSize)
            throws DataResourceException {
        if (fs == null) {
            return null;
        }

        ArrayList al = new ArrayList();
        for (int i = 0; i < fs.length; i++) {
            // png - 89 50 4E 47

            // tiff - intel - 49 49 - 2A 00
            // tiff - motorola - 4D 4D - 00 2A
            // jpeg - jfif - 00 00 00 0C or FF D8 FF E0 - 4A 46 49 46

            // jp200 - JP2-based File Format - 00 00 00 0C - 6A 50
            // jp200 - JP2 contiguous codestream - FF 4F FF 51

            // pdf - 25 50 44 46

            // bmp - 42 4D

            // gif - GIF89a or GIF87a
            // gif - 47 49 46

            // fpx - D0 CF 11 E0

            byte[] byteBuffer = new byte[15];
            // Null entries and files shorter than minimumFileSize are skipped without reading;
            // with the default minimum of 256, a 255-byte file is never opened.
            if ((fs[i] != null) && (fs[i].length() >= minimumFileSize)) {
                for (int z = 0; z < byteBuffer.length; z++) {
                    byteBuffer[z] = (byte) 0x00;
                }

                try {
                    byte[] buffer = FileUtility.read(fs[i], byteBuffer);
                    // At least 9 bytes are needed before any signature is compared; a shorter read
                    // leaves the file out.
                    if ((buffer != null) && (buffer.length > 8)) {
                        boolean good = false;

                        // The signatures are tried in this order, and the first one that matches
                        // decides. If that format was not requested, the file is left out with no
                        // later check: a PNG header with only application/pdf requested fails here
                        // and never reaches the PDF test.
                        if (buffer[0] == (byte) 0x89 && buffer[1] == (byte) 0x50
                                && buffer[2] == (byte) 0x4E
                                && buffer[3] == (byte) 0x47) {
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.PNG.getMimeType())) {
                                good = true;
                            }
                            // tiff - intel - 49 49 - 2A 00
                            // tiff - motorola - 4D 4D - 00 2A
                        } else if ((buffer[0] == (byte) 0x49 && buffer[1] == (byte) 0x49)
                                || (buffer[0] == (byte) 0x4D && buffer[1] == (byte) 0x4D)) {
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.TIFF.getMimeType())) {
                                good = true;
                            }
                            // jpeg - jfif - 4A 46 49 46 at offset 6
                        } else if ((buffer[6] == (byte) 0x4A
                                && buffer[7] == (byte) 0x46
                                && buffer[8] == (byte) 0x49 && buffer[9] == (byte) 0x46)
                                || (buffer[12] == (byte) 0x4D && buffer[13] == (byte) 0x4D)) {
                            // This branch is entered on either the marker at offsets 6 to 9 or two
                            // 0x4D bytes at offsets 12 and 13.
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.JPEG.getMimeType())) {
                                good = true;
                            }

                            // jp200 - ?? - 00 00 00 0C - 6A 50 ?? ??
                            // jp200 - ?? - FF 4F FF 51 - ?? ?? ?? ??
                        } else if ((buffer[4] == (byte) 0x6A && buffer[5] == (byte) 0x50)
                                || (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0x4F
                                        && buffer[2] == (byte) 0xFF && buffer[3] == (byte) 0x51)) {
                            // Two forms count for this type: bytes 4 and 5 alone, or the four-byte
                            // form at the start of the file.
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.JPEG2000
                                            .getMimeType())) {
                                good = true;
                            }

                            // bmp - 42 4D
                        } else if (buffer[0] == (byte) 0x42
                                && buffer[1] == (byte) 0x4D) {
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.BMP.getMimeType())) {
                                good = true;
                            }
                            // gif - GIF89a or GIF87a
                            // gif - 47 49 46
                        } else if (buffer[0] == (byte) 0x47
                                && buffer[1] == (byte) 0x49
                                && buffer[2] == (byte) 0x46) {
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.GIF.getMimeType())) {
                                good = true;
                            }

                            // fpx - D0 CF 11 E0
                        } else if (buffer[0] == (byte) 0xD0
                                && buffer[1] == (byte) 0xCF
                                && buffer[2] == (byte) 0x11
                                && buffer[3] == (byte) 0xE0) {
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.FPX.getMimeType())) {
                                good = true;
                            }

                            // pdf - 25 50 44 46
                        } else if (buffer[1] == (byte) 0x50
                                && buffer[2] == (byte) 0x44
                                && buffer[3] == (byte) 0x46) {
                            // Only bytes 1 to 3 are compared for this type; byte 0 is not checked.
                            if (fileMimeTypes
                                    .containsKey(ImageFormat.PDF.getMimeType())) {
                                good = true;
                            }
                        }

                        if (good) {
                            // The canonical path is the key that filesAlreadyAdded compares; an
                            // IOException from getCanonicalPath falls to the catch below.
                            al.add(fs[i].getCanonicalPath());
                            continue;
                        }
                    }
                    continue;
                } catch (ThreadDeath tdd) {
                    // A stopped thread really stops, even while it reads a header.
                    throw tdd;
                } catch (Throwable t) {
                    // With ignoreError false, the first failing file aborts the call with the
                    // cause wrapped. Every caller in this class passes true, so such a file is
                    // simply skipped.
                    if (! ignoreError) {
                        throw new DataResourceException(t.getMessage(), t);
                    }
                }
            }
        }

        return (String[]) al.toArray(new String[0]);
    }

    /** Returns the file listeners */
    public FileListener[] getFileListeners() {
        // The engine's own array is returned, not a copy, so a caller changing its elements
        // changes the listeners the next search uses.
        synchronized (this) {
            return this.fileListeners;
        }
    }

    /** Sets the file listeners */
    public void setFileListeners(FileListener[] values) {
        synchronized (this) {
            // The given array is stored as is, keeping any duplicates and nulls; the search skips
            // null entries.
            this.fileListeners = values;
        }
    }

    /** Adds a single file listener */
    public void addFileListener(FileListener value) {
        synchronized (this) {
            // Null is ignored, and a listener equal to one already present is not added again.
            if (value == null) {
                return;
            }

            if (this.fileListeners != null) {
                for (int i = 0; i < this.fileListeners.length; i++) {
                    if (this.fileListeners[i] != null
                            && this.fileListeners[i].equals(value)) {
                        return;
                    }
                }
                this.fileListeners = (FileListener[]) ArrayUtility
                        .incrementArraySize(this.fileListeners);
            } else {
                this.fileListeners = new FileListener[1];
            }

            // The new listener goes in the last slot, either of the fresh one-slot array or of the
            // array that ArrayUtility.incrementArraySize returned.
            this.fileListeners[this.fileListeners.length - 1] = value;
        }
    }

    /**
     * Runs a sample search for PDF and TIFF files under two Windows paths with the 256-byte
     * minimum and depth-30 defaults. The first directory stays marked while the second, its
     * parent, is walked, so it is not searched again; results and errors are logged.
     */
    public static void main(String[] args) {
        String[] dirs = { "c:\\printedFiles", "c:\\" };
        String[] types = { "application/pdf", "image/tiff" };

        try {
            String[] res = findFiles(dirs, types, null, null);
            if (res != null) {
                for (int i = 0; i < res.length; i++) {
                    log(res[i]);
                }
            }
        } catch (Throwable t) {
            log(t);
        }
    }
    
    /** Returns the internal version of this class. */
    public static String getVersion() {
        return "1.0.0";
    }    
}
