package com.brivolor.webservice.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the storage server's web service (StorageWebService, the SOAP service at
 * /axis/services/StorageWebService that RemoteStorageEngine calls through callRemote and
 * callRemoteByteArray). The maker's server cannot be had; this one keeps the storage
 * hierarchy for real in a folder it is given: each remote folder is a folder there and each
 * remote file a file, so files put there by hand are served too. The ids it hands out, the folder
 * types and the folders' types are kept in the file ".storage-web-service.properties" of that
 * folder; the capture queues are the folders inside its root folder "Capture Queues". On the
 * first start in an empty folder it makes the queue "Capture Queues/Inbox" and the folder types
 * "Document" and "Unknown" (the sync item's default).
 * Every call but ping needs the login it was started with. It does the operations that the
 * remote storage jobs call (saves, streamed saves, reads, ids, dates, paths, renames, deletes,
 * folder lookups, the capture queue and folder type lists) and, for the synchronize records
 * event's push, takes the records changed since a time from the storage server it synchronizes
 * with (see setSynchronizeStore); any other operation is refused with a fault saying the stand-in
 * lacks it. Errors are answered the way the client reads them: as
 * text that names com.brivolor.exception.
 */
public class StorageWebService
{
    static final String BOOKKEEPING = ".storage-web-service";
    static final String CAPTURE_QUEUES = "Capture Queues";
    static final String ERROR = "com.brivolor.exception.DataResourceException: ";

    /** The domain of the storage server's own logins: that of a login id with no "domain\" part. */
    public static final String ES_ENGINE = "ES Engine";

    private final File root;
    private final String loginId;
    private final String password;
    private final File indexFile;
    private final Properties index = new Properties();                  //object.<id>=path, created.<id>, folderType.<id>, type.<id>=name
    private final Map<String, String> ids = new HashMap<String, String>();     //path -> id
    private final Map<String, File> uploads = new HashMap<String, File>();     //streamed save token -> bytes so far
    private final Map<String, String> uploadTargets = new HashMap<String, String>(); //token -> display XML
    private final Map<String, String> readTokens = new HashMap<String, String>();    //read token -> file id
    private File synchronizeStore = null;                                      //the store records are taken from

    /**
     * Constructs the service over a folder.
     *
     * @param root the folder the hierarchy is kept in (made when missing)
     * @param loginId the login every call but ping must give
     * @param password the password of that login (plain)
     * @throws IOException if the folder or its bookkeeping cannot be read or made
     */
    public StorageWebService(File root, String loginId, String password) throws IOException
    {
        this.root = root.getCanonicalFile();
        this.loginId = loginId;
        this.password = password;
        this.indexFile = new File(this.root, BOOKKEEPING + ".properties");
        this.root.mkdirs();
        if (indexFile.exists())
        {
            try (FileInputStream in = new FileInputStream(indexFile))
            {
                index.load(in);
            }
        }
        if (index.isEmpty())
        {
            new File(this.root, CAPTURE_QUEUES + "/Inbox").mkdirs();
            index.setProperty("type." + UUID.randomUUID(), "Document");
            index.setProperty("type." + UUID.randomUUID(), "Unknown");
        }
        for (String k : index.stringPropertyNames())
        {
            if (k.startsWith("object."))
            {
                ids.put(index.getProperty(k), k.substring(7));
            }
        }
        scan();
    }

    /**
     * @return the folder the hierarchy is kept in
     */
    public File getRoot()
    {
        return root;
    }

    /**
     * Sets the storage server this one synchronizes records with: the folder that server (the
     * StorageEngine stand-in) keeps its files in.
     *
     * @param store the folder, or null for none
     */
    public void setSynchronizeStore(File store)
    {
        synchronizeStore = store;
    }

    /**
     * Runs one call of the service, as the SOAP operations callRemote and callRemoteByteArray do.
     *
     * @param byteArray true for callRemoteByteArray (the answer is Base64 of bytes)
     * @param login the login id sent
     * @param pass the password sent (the MD5 sum of the password, plain or as the client's network
     *        encryption)
     * @param method the operation
     * @param parms the operation's parameters
     * @return the answer
     * @throws UnsupportedOperationException for an operation the stand-in lacks
     */
    public synchronized String call(boolean byteArray, String login, String pass, String method, String[] parms)
    {
        try
        {
            if (!"ping".equalsIgnoreCase(method))
            {
                if (login == null || !login.equals(loginId) || pass == null || !EncryptionUtility.passwordMatch(pass, password))
                {
                    throw new IOException("The login id or password for '" + login + "' is not valid.");
                }
            }
            scan();
            Object answer = run(method, parms);
            if (answer instanceof byte[])
            {
                return Base64.getEncoder().encodeToString((byte[]) answer);
            }
            return answer == null ? "" : answer.toString();
        }
        catch (UnsupportedOperationException uoe)
        {
            throw uoe;
        }
        catch (Exception e)
        {
            String text = ERROR + e.getMessage();
            return byteArray ? Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) : text;
        }
    }

    /**
     * Does one operation.
     */
    private Object run(String method, String[] p) throws Exception
    {
        switch (method)
        {
            case "ping":
                return "true";
            case "getCaptureQueuesWithoutStubsAsTreeXML":
                return tree(CAPTURE_QUEUES, children(folder(CAPTURE_QUEUES), true));
            case "getCaptureFolderTypesAsTreeXML":
                return typeTree();
            case "getFolderTypeAsXML":
                return xml(folderType(p[0]));
            case "getRootFoldersAsXML":
                return xml(objects(children(root, true)).toArray(new HierarchyFolder[0]));
            case "getUniqueFolderAsXML":
                return xml(object(idOf(folder(p[0]))));
            case "getMostRecentFolderChildByNameAsXML":
                return xml(mostRecentChild(p[0], p[1], true));
            case "getMostRecentFileChildByNameAsXML":
                return xml(mostRecentChild(p[0], p[1], false));
            case "getFolderChildrenAsBase64ByteArray":
                return Base64.getEncoder().encodeToString(SerialUtility.serialize(objects(children(folder(p[0]), false)).toArray(new HierarchyObject[0])));
            case "getFileAsXMLUsingFields":
                return xml(object(idOf(file(p[0]))));
            case "saveObjectAsDisplayXML":
                return save(p[0], null);
            case "saveStreamedFileAsDisplayXML":
                return startUpload(p[0]);
            case "saveStreamedFileBytesBase64Encoded":
                return upload(p[0], Base64.getMimeDecoder().decode(p[1]));
            case "saveStreamedCompressedFileBytesBase64Encoded":
                return upload(p[0], CompressionUtility.decompress(Base64.getMimeDecoder().decode(p[1])));
            case "commitStreamedFileSave":
                return commitUpload(p[0]);
            case "abortStreamedFileSave":
                return abortUpload(p[0]);
            case "getFileBytes":
                return Files.readAllBytes(file(p[0]).toPath());
            case "getFileSize":
                return file(p[0]).length();
            case "getFileBytesByIndex":
                return slice(file(p[0]), Integer.parseInt(p[1]), Long.parseLong(p[2]));
            case "getTokenReadReference":
                return readToken(p[0]);
            case "getTokenFileBytesByIndex":
                return slice(file(readTokens.containsKey(p[0]) ? p[1] : null), Integer.parseInt(p[2]), Long.parseLong(p[3]));
            case "abortStreamedFileRead":
                return readTokens.remove(p[0]);
            case "getFileLastModifiedDate":
                return lastModified(p[0], null);
            case "updateFileLastModifiedDate":
                return lastModified(p[0], p[1]);
            case "getFilePath":
                return path(p[0]);
            case "getAllFileIds":
                return join(fileIds(root, Long.MIN_VALUE, null));
            case "getFileIdsAndDatesModifiedAfter":
                return join(fileIdsAndDates(folder(p[0]), Long.parseLong(p[1]), Boolean.parseBoolean(p[2])));
            case "getMissingFileIdsModifiedAfter":
                return join(missing(folder(p[0]), p[1], p[2], Boolean.parseBoolean(p[3])));
            case "getFileIdByByteHash":
                return byHash(p[0]);
            case "isEncrypted":
                return EncryptionUtility.isESEncrypted(slice(file(p[0]), 16, 0));
            case "renameFile":
                return rename(p[0], p[1]);
            case "deleteObject":
                return delete(p[0]);
            case "expandString":
                return StringValue.expandString(p[0], false, null, null);
            case "synchronizeRecordsIncrementallyForTablesWithTime":
                return synchronizeRecords(p[0], p[1]);
            default:
                throw new UnsupportedOperationException("The storage web service stand-in lacks the operation '" + method + "'.");
        }
    }

    // ---------------------------------------------------------------- ids and paths

    /**
     * Gives every folder and file in the hierarchy an id, and forgets the ids of those gone.
     */
    private void scan() throws IOException
    {
        boolean changed = false;
        for (String k : new ArrayList<String>(index.stringPropertyNames()))
        {
            if (k.startsWith("object.") && !new File(root, index.getProperty(k)).exists())
            {
                forget(k.substring(7));
                changed = true;
            }
        }
        changed |= scan(root);
        if (changed)
        {
            save();
        }
    }

    private boolean scan(File dir)
    {
        boolean changed = false;
        File[] fs = dir.listFiles();
        if (fs == null)
        {
            return false;
        }
        for (File f : fs)
        {
            if (f.getName().startsWith(BOOKKEEPING))
            {
                continue;
            }
            if (!ids.containsKey(relative(f)))
            {
                remember(UUID.randomUUID().toString(), f);
                changed = true;
            }
            if (f.isDirectory())
            {
                changed |= scan(f);
            }
        }
        return changed;
    }

    private void remember(String id, File f)
    {
        ids.put(relative(f), id);
        index.setProperty("object." + id, relative(f));
        if (index.getProperty("created." + id) == null)
        {
            index.setProperty("created." + id, String.valueOf(f.lastModified()));
        }
    }

    private void forget(String id)
    {
        ids.remove(index.getProperty("object." + id));
        index.remove("object." + id);
        index.remove("created." + id);
        index.remove("folderType." + id);
    }

    private void save() throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(indexFile))
        {
            index.store(out, "Storage web service stand-in: ids (object.<id>=path), folder types (type.<id>=name)");
        }
    }

    private String relative(File f)
    {
        String r = root.toPath().relativize(f.toPath()).toString();
        return r.replace(File.separatorChar, '/');
    }

    private String idOf(File f)
    {
        return ids.get(relative(f));
    }

    /**
     * @return the folder or file with an id, or null
     */
    private File byId(String id)
    {
        String r = id == null ? null : index.getProperty("object." + id.trim());
        return r == null ? null : new File(root, r);
    }

    /**
     * @return the folder an id or a unique name ("A/B", from the root) names
     */
    private File folder(String idOrName) throws IOException
    {
        File f = byId(idOrName);
        if (f == null && idOrName != null && idOrName.length() > 0)
        {
            File named = new File(root, idOrName).getCanonicalFile();
            f = named.toPath().startsWith(root.toPath()) && idOf(named) != null ? named : null;
        }
        if (f == null || !f.isDirectory())
        {
            throw new IOException("'" + idOrName + "' is not a folder or cannot be found.");
        }
        return f;
    }

    private File file(String id) throws IOException
    {
        File f = byId(id);
        if (f == null || !f.isFile())
        {
            throw new IOException("There is no object with id '" + id + "' (there is no file with that id).");
        }
        return f;
    }

    /**
     * @return the path of a folder, or of the folder that holds a file, from the root ("/A/B")
     */
    private String path(String id) throws IOException
    {
        File f = byId(id);
        if (f == null)
        {
            throw new IOException("There is no object with id '" + id + "'.");
        }
        return "/" + relative(f.isFile() ? f.getParentFile() : f);
    }

    private List<File> children(File dir, boolean foldersOnly)
    {
        List<File> l = new ArrayList<File>();
        File[] fs = dir.listFiles();
        if (fs != null)
        {
            java.util.Arrays.sort(fs);
            for (File f : fs)
            {
                if (!f.getName().startsWith(BOOKKEEPING) && (f.isDirectory() || !foldersOnly))
                {
                    l.add(f);
                }
            }
        }
        return l;
    }

    // ---------------------------------------------------------------- answers

    /**
     * @return the folder or file with an id as the service describes it
     */
    private HierarchyObject object(String id) throws IOException
    {
        File f = byId(id);
        if (f == null)
        {
            throw new IOException("There is no object with id '" + id + "'.");
        }
        HierarchyObject o;
        if (f.isDirectory())
        {
            o = new HierarchyFolder();
        }
        else
        {
            HierarchyFile hf = new HierarchyFile();
            hf.setPath(path(id));
            if (!f.getParentFile().equals(root))
            {
                hf.setParent(object(idOf(f.getParentFile())));
            }
            hf.setCreateTime(new Timestamp(Long.parseLong(index.getProperty("created." + id, "0"))).toString());
            hf.setLastUpdateTime(new Timestamp(f.lastModified()).toString());
            o = hf;
        }
        o.setId(new GUIDId(id));
        o.setName(f.getName());
        return o;
    }

    private List<HierarchyObject> objects(List<File> fs) throws IOException
    {
        List<HierarchyObject> l = new ArrayList<HierarchyObject>();
        for (File f : fs)
        {
            l.add(object(idOf(f)));
        }
        return l;
    }

    private HierarchyObject mostRecentChild(String folderId, String name, boolean folder) throws IOException
    {
        File found = null;
        for (File f : children(folder(folderId), folder))
        {
            if (f.isDirectory() == folder && f.getName().equalsIgnoreCase(name) && (found == null || f.lastModified() > found.lastModified()))
            {
                found = f;
            }
        }
        return found == null ? null : object(idOf(found));
    }

    /**
     * @return the folder type with an id or a name, or null
     */
    private HierarchyFolderType folderType(String idOrName)
    {
        for (String k : index.stringPropertyNames())
        {
            if (k.startsWith("type.") && (k.substring(5).equals(idOrName) || index.getProperty(k).equalsIgnoreCase(idOrName)))
            {
                HierarchyFolderType t = new HierarchyFolderType();
                t.setId(new GUIDId(k.substring(5)));
                t.setName(index.getProperty(k));
                return t;
            }
        }
        return null;
    }

    /**
     * @return a list of folders as the tree XML the settings screen reads (id and name of each)
     */
    private String tree(String name, List<File> fs)
    {
        StringBuilder sb = new StringBuilder("<tree name='" + name + "'>");
        for (File f : fs)
        {
            sb.append("<folder id='").append(idOf(f)).append("' name='").append(f.getName()).append("'/>");
        }
        return sb.append("</tree>").toString();
    }

    private String typeTree()
    {
        Map<String, String> types = new java.util.TreeMap<String, String>();
        for (String k : index.stringPropertyNames())
        {
            if (k.startsWith("type."))
            {
                types.put(index.getProperty(k), k.substring(5));
            }
        }
        StringBuilder sb = new StringBuilder("<tree name='Folder Types'>");
        for (Map.Entry<String, String> t : types.entrySet())
        {
            sb.append("<folderType id='").append(t.getValue()).append("' name='").append(t.getKey()).append("'/>");
        }
        return sb.append("</tree>").toString();
    }

    /**
     * @return a bean (or null) as the XML the client reads back with XMLDecoder
     */
    static String xml(Object bean) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder enc = new XMLEncoder(bos, "UTF-8", true, 0);
        enc.setPersistenceDelegate(GUIDId.class, new PersistenceDelegate()
        {
            protected Expression instantiate(Object o, Encoder out)
            {
                return new Expression(o, o.getClass(), "new", new Object[] { o.toString() });
            }
        });
        final Exception[] failure = new Exception[1];
        enc.setExceptionListener(e -> failure[0] = e);
        enc.writeObject(bean);
        enc.close();
        if (failure[0] != null)
        {
            throw new IOException(failure[0].getMessage(), failure[0]);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String join(List<String> l)
    {
        return String.join(",", l);
    }

    // ---------------------------------------------------------------- saves

    /**
     * Saves a new folder or file, or new bytes of a file, from the display XML the client sends
     * (its controls: Object Type, Id, Parent, Name, Folder Type, Bytes).
     *
     * @param displayXML the display XML
     * @param bytes the file's bytes when they came apart (a streamed save), else null
     * @return the id
     */
    private String save(String displayXML, byte[] bytes) throws IOException
    {
        Map<String, String[]> c = new HashMap<String, String[]>();
        Matcher m = Pattern.compile("<com.brivolor.data.ValueControl>(.*?)</com.brivolor.data.ValueControl>", Pattern.DOTALL).matcher(displayXML);
        while (m.find())
        {
            c.put(tag(m.group(1), "name"), new String[] { tag(m.group(1), "value"), tag(m.group(1), "id") });
        }
        String type = value(c, "Object Type", 0);
        String name = value(c, "Name", 0);
        String existing = value(c, "Id", 0);
        if (bytes == null && "File".equals(type))
        {
            bytes = Base64.getMimeDecoder().decode(value(c, "Bytes", 0) == null ? "" : value(c, "Bytes", 0));
        }
        if (existing != null && existing.length() > 0)
        {
            File f = file(existing);
            Files.write(f.toPath(), bytes);
            if (name != null && !name.equals(f.getName()))
            {
                rename(existing, name);
            }
            return existing;
        }
        File parent = folder(value(c, "Parent", 1));
        if (name == null || name.length() == 0 || name.contains("/") || name.equals("..") || name.startsWith(BOOKKEEPING))
        {
            throw new IOException("'" + name + "' is not a valid name.");
        }
        File f = new File(parent, name);
        if (f.exists())
        {
            throw new IOException("'" + name + "' already exists in '/" + relative(parent) + "'.");
        }
        String id = UUID.randomUUID().toString();
        if ("Folder".equals(type))
        {
            String t = value(c, "Folder Type", 1);
            HierarchyFolderType ft = t == null || t.length() == 0 || t.equals("null") ? null : folderType(t);
            if (ft == null && t != null && t.length() > 0 && !t.equals("null"))
            {
                throw new IOException("There is no folder type '" + t + "'.");
            }
            if (!f.mkdir())
            {
                throw new IOException("The folder '" + name + "' could not be made.");
            }
            if (ft != null)
            {
                index.setProperty("folderType." + id, ft.getId().toString());
            }
        }
        else if ("File".equals(type))
        {
            Files.write(f.toPath(), bytes);
        }
        else
        {
            throw new IOException("Objects of type '" + type + "' cannot be saved here.");
        }
        remember(id, f);
        save();
        return id;
    }

    private static String tag(String xml, String name)
    {
        int s = xml.indexOf("<" + name + ">");
        int e = xml.indexOf("</" + name + ">");
        return s < 0 || e < s ? null : XMLUtility.decodeString(xml.substring(s + name.length() + 2, e));
    }

    private static String value(Map<String, String[]> c, String name, int which)
    {
        String[] v = c.get(name);
        return v == null ? null : v[which];
    }

    private String startUpload(String displayXML) throws IOException
    {
        String token = UUID.randomUUID().toString();
        File part = new File(root, BOOKKEEPING + "-uploads/" + token);
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), new byte[0]);
        uploads.put(token, part);
        uploadTargets.put(token, displayXML);
        return token;
    }

    private String upload(String token, byte[] bytes) throws IOException
    {
        File part = uploads.get(token);
        if (part == null)
        {
            throw new IOException("There is no streamed save '" + token + "'.");
        }
        try (OutputStream out = new FileOutputStream(part, true))
        {
            out.write(bytes);
        }
        return token;
    }

    private String commitUpload(String token) throws IOException
    {
        File part = uploads.get(token);
        if (part == null)
        {
            throw new IOException("There is no streamed save '" + token + "'.");
        }
        try
        {
            return save(uploadTargets.get(token), Files.readAllBytes(part.toPath()));
        }
        finally
        {
            abortUpload(token);
        }
    }

    private String abortUpload(String token)
    {
        File part = uploads.remove(token);
        uploadTargets.remove(token);
        if (part != null)
        {
            part.delete();
        }
        return token;
    }

    // ---------------------------------------------------------------- reads, dates, changes

    private static byte[] slice(File f, int size, long offset) throws IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
        {
            long n = Math.max(0, Math.min(size, raf.length() - offset));
            byte[] b = new byte[(int) n];
            raf.seek(Math.min(offset, raf.length()));
            raf.readFully(b);
            return b;
        }
    }

    private String readToken(String fileId) throws IOException
    {
        file(fileId);
        String token = UUID.randomUUID().toString();
        readTokens.put(token, fileId);
        return token;
    }

    /**
     * @param millis the new date in milliseconds, or null to read it
     * @return the file's last modified date in milliseconds
     */
    private long lastModified(String id, String millis) throws IOException
    {
        File f = file(id);
        if (millis != null && !f.setLastModified(Long.parseLong(millis)))
        {
            throw new IOException("The date of '" + f.getName() + "' could not be changed.");
        }
        return f.lastModified();
    }

    /**
     * @return the ids of the files inside a folder (and its sub-folders when recursive) changed
     *         after a time; with dates, each followed by its date in milliseconds
     */
    private List<String> fileIds(File dir, long after, List<String> dates)
    {
        List<String> l = dates == null ? new ArrayList<String>() : dates;
        for (File f : children(dir, false))
        {
            if (f.isDirectory())
            {
                fileIds(f, after, l);
            }
            else if (f.lastModified() > after)
            {
                l.add(idOf(f));
            }
        }
        return l;
    }

    private List<String> fileIdsAndDates(File dir, long after, boolean recursive)
    {
        List<String> l = new ArrayList<String>();
        for (File f : children(dir, false))
        {
            if (f.isDirectory() && recursive)
            {
                l.addAll(fileIdsAndDates(f, after, true));
            }
            else if (f.isFile() && f.lastModified() > after)
            {
                l.add(idOf(f));
                l.add(String.valueOf(f.lastModified()));
            }
        }
        return l;
    }

    /**
     * @return those of the given file ids (ones the client no longer has) that are still here,
     *         inside the folder, and changed after the time (any time when it is empty)
     */
    private List<String> missing(File dir, String idList, String after, boolean recursive) throws IOException
    {
        long t = after == null || after.length() == 0 ? Long.MIN_VALUE : Long.parseLong(after);
        List<String> l = new ArrayList<String>();
        for (String id : idList.split(","))
        {
            File f = byId(id);
            if (f != null && f.isFile() && f.lastModified() > t
                && (recursive ? f.toPath().startsWith(dir.toPath()) : f.getParentFile().equals(dir)))
            {
                l.add(id.trim());
            }
        }
        return l;
    }

    private String byHash(String md5) throws Exception
    {
        for (String id : fileIds(root, Long.MIN_VALUE, null))
        {
            try (FileInputStream in = new FileInputStream(byId(id)))
            {
                if (MD5SumUtility.getSum(in).equalsIgnoreCase(md5))
                {
                    return id;
                }
            }
        }
        return null;
    }

    /**
     * Takes the records of the tables (';' between them, or "all") changed since a time from the
     * storage server this one synchronizes with, at the same place in the hierarchy: "es_folder"
     * its folders this one lacks, "es_file" and "es_version" its files changed since then (a
     * file's record brings its folders). This service keeps no other records (the keywords that
     * server keeps beside a file as NAME.keywords, security...): their tables bring nothing.
     *
     * @param tables the tables
     * @param lastTime the time ("yyyy-mm-dd hh:mm:ss.f"), or empty for all records
     * @return "true"
     */
    private String synchronizeRecords(String tables, String lastTime) throws IOException
    {
        if (synchronizeStore == null || !synchronizeStore.isDirectory())
        {
            throw new IOException("This storage web service has no storage server to synchronize records with.");
        }
        List<String> t = java.util.Arrays.asList(tables.toLowerCase().split(";"));
        boolean files = t.contains("all") || t.contains("es_file") || t.contains("es_version");
        long after = lastTime == null || lastTime.length() == 0 ? Long.MIN_VALUE : Timestamp.valueOf(lastTime).getTime();
        copyRecords(synchronizeStore, root, after, t.contains("all") || t.contains("es_folder"), files);
        scan();
        return "true";
    }

    private void copyRecords(File from, File to, long after, boolean folders, boolean files) throws IOException
    {
        for (File f : children(from, false))
        {
            File t = new File(to, f.getName());
            if (f.isDirectory())
            {
                if (folders)
                {
                    t.mkdirs();
                }
                copyRecords(f, t, after, folders, files);
            }
            else if (files && f.lastModified() > after && !f.getName().endsWith(".keywords"))
            {
                t.getParentFile().mkdirs();
                Files.copy(f.toPath(), t.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private String rename(String id, String name) throws IOException
    {
        File f = byId(id);
        if (f == null)
        {
            throw new IOException("There is no object with id '" + id + "'.");
        }
        File to = new File(f.getParentFile(), name);
        if (name.contains("/") || to.exists() || !f.renameTo(to))
        {
            throw new IOException("'" + f.getName() + "' could not be renamed to '" + name + "'.");
        }
        ids.remove(relative(f));
        remember(id, to);
        save();
        scan();
        return id;
    }

    private String delete(String id) throws IOException
    {
        File f = byId(id);
        if (f == null || f.equals(root))
        {
            throw new IOException("There is no object with id '" + id + "'.");
        }
        Files.walk(f.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        scan();
        return id;
    }
}
