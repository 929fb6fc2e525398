package com.brivolor.storage;

import com.brivolor.data.Conjunction;
import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.FieldType;
import com.brivolor.data.Id;
import com.brivolor.data.ObjectType;
import com.brivolor.data.OperatorType;
import com.brivolor.data.SearchCriteria;
import com.brivolor.data.SearchGroup;
import com.brivolor.data.SearchParameter;
import com.brivolor.data.StringId;
import com.brivolor.data.StringValue;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyEvent;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyKeywordValue;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.security.EncryptionUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Stand-in for the storage server's engine (StorageEngine), which cannot be had: the host the
 * storage events run in. It keeps its files in a folder (the store): a file's id is its path in
 * the store ('/' between folders), its folders are the store's folders, and its keywords are the
 * "name=value" lines of a file beside it named like it plus ".keywords". A file stored encrypted
 * holds the ES encrypted format. It has only the members the built classes call, and its main does
 * the host's part: it runs a storage event, built from its XML settings, on a stored file.
 */
public class StorageEngine
{
    /** The name of the event monitor, whose settings are "Event Monitor Engine.xml". */
    private static final String EVENT_MONITOR_ENGINE_NAME = "Event Monitor Engine";

    private final File store;                       //the folder that holds the files
    private EventMonitorEngine eventMonitorEngine;  //runs the events, made when first asked

    /**
     * @param store the folder that holds the files
     */
    public StorageEngine(File store)
    {
        this.store = store.getAbsoluteFile();
    }

    /**
     * Adds a nullable lastUpdateTime column to a table; a column that is already there is kept.
     *
     * @param de the database engine that holds the table
     * @param table the table
     * @throws DataResourceException if the column cannot be added for another reason
     */
    public static void addLastUpdateTimeColumn(DatabaseEngine de, String table) throws DataResourceException
    {
        try
        {
            de.execute("ALTER TABLE " + table + " ADD COLUMN lastUpdateTime timestamp NULL", false);
        }
        catch (DataResourceException dre)
        {
            if (!DatabaseEngine.isColumnExistsMessage(dre.getMessage()))
            {
                throw dre;
            }
        }
    }

    /** @return the format of %date% */
    public String getDateFormat()
    {
        return "yyyy-MM-dd";
    }

    /** @return the format of %timestamp% */
    public String getTimestampFormat()
    {
        return "yyyy-MM-dd HH-mm-ss-SSS";
    }

    /** @return false: this store converts no images */
    public boolean getConvertUnsupportedImageFormats()
    {
        return false;
    }

    /**
     * @return the event monitor (named "Event Monitor Engine", its settings from its XML file)
     */
    public synchronized EventMonitorEngine getEventMonitorEngine() throws DataResourceException
    {
        if (eventMonitorEngine == null)
        {
            try
            {
                eventMonitorEngine = new EventMonitorEngine(EVENT_MONITOR_ENGINE_NAME, this);
            }
            catch (InitializeException ie)
            {
                throw new DataResourceException(ie.getMessage(), ie);
            }
        }
        return eventMonitorEngine;
    }

    private File file(String id) throws DataResourceException
    {
        File f = new File(store, id);
        if (!f.isFile())
        {
            throw new DataResourceException("There is no file with the id '" + id + "' in the store.");
        }
        return f;
    }

    /**
     * @return the stored file (its bytes not loaded), with its keywords
     */
    public HierarchyFile getFile(Id id) throws DataResourceException
    {
        return (HierarchyFile) object(file(String.valueOf(id)));
    }

    /** @return the bytes of a stored file, as they are stored */
    public byte[] getFileBytes(String id) throws DataResourceException
    {
        try
        {
            return Files.readAllBytes(file(id).toPath());
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    /** @return true if the file is stored encrypted */
    public boolean isEncrypted(Id id) throws DataResourceException
    {
        return EncryptionUtility.isESEncrypted(getFileBytes(String.valueOf(id)));
    }

    /**
     * Stores a file decrypted.
     *
     * @throws DataResourceException if the password is wrong
     */
    public void decryptFile(String id, String password) throws DataResourceException
    {
        write(id, crypt(getFileBytes(id), password, true));
    }

    /**
     * Stores the bytes of a file: encrypted with its encryption password, or decrypted with it in
     * decrypt mode, or as they are when it has none. The options (image conversion...) are not
     * used by this store, and it runs no events on its own saves.
     */
    public void saveFile(HierarchyFile hf, HashMap options, boolean fireEvents) throws DataResourceException
    {
        byte[] bytes = hf.getBytes();
        String pwd = hf.getEncryptionPassword();
        if (pwd != null && pwd.length() > 0 && (!hf.getPasswordModeDecrypt() || EncryptionUtility.isESEncrypted(bytes)))
        {
            bytes = crypt(bytes, pwd, hf.getPasswordModeDecrypt());
        }
        write(String.valueOf(hf.getId()).length() > 0 ? String.valueOf(hf.getId()) : hf.getName(), bytes);
    }

    /**
     * @return the bytes encrypted with a password in the ES format, or decrypted with it
     */
    static byte[] crypt(byte[] bytes, String password, boolean decrypt) throws DataResourceException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (decrypt)
        {
            EncryptionUtility.decryptDataToStream(new ByteArrayInputStream(bytes), os, password, 0);
        }
        else
        {
            EncryptionUtility.encryptDataToStreamWithESFormat(new ByteArrayInputStream(bytes), os, password, false, null);
        }
        return os.toByteArray();
    }

    private void write(String id, byte[] bytes) throws DataResourceException
    {
        try
        {
            File f = new File(store, id);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    /**
     * @return a stored file or folder as a HierarchyFile or HierarchyFolder, with its keywords
     */
    private HierarchyObject object(File f) throws DataResourceException
    {
        String id = store.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        HierarchyObject ho = f.isDirectory() ? new HierarchyFolder() : new HierarchyFile(new StringId(id));
        ho.setId(new StringId(id));
        ho.setName(f.getName());
        if (ho instanceof HierarchyFile)
        {
            ((HierarchyFile) ho).setPath(id);
        }
        File kf = new File(f.getPath() + ".keywords");
        if (kf.isFile())
        {
            Properties p = new Properties();
            try (FileInputStream is = new FileInputStream(kf))
            {
                p.load(is);
            }
            catch (IOException ioe)
            {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            for (String n : p.stringPropertyNames())
            {
                HierarchyKeywordValue kv = new HierarchyKeywordValue(new StringId(id + "#" + n));
                kv.setName(n);
                kv.setValue(new StringValue(p.getProperty(n)));
                ho.addKeywordValue(kv);
            }
        }
        return ho;
    }

    /**
     * Takes from a remote storage server, through its web service, the records of the tables (';'
     * between them, or "all") changed since a time into this store, at the same place: for
     * "es_folder" its folders this store lacks, for "es_file" and "es_version" its files changed
     * since then, with their dates (a file's record brings its folders). The web service keeps no
     * other records (keywords, security...): their tables bring nothing.
     *
     * @param lastTime the time ("yyyy-mm-dd hh:mm:ss.f"), or empty for all records
     * @param tables the tables
     * @param rse the remote storage engine of that server (its login is the security)
     * @throws DataResourceException if the remote server refuses or a record cannot be stored
     */
    public void synchronizeRecordsIncrementallyForTablesSecurely(String lastTime, String tables, RemoteStorageEngine rse)
        throws DataResourceException
    {
        java.util.List t = java.util.Arrays.asList(tables.toLowerCase().split(";"));
        boolean folders = t.contains("all") || t.contains("es_folder");
        boolean files = t.contains("all") || t.contains("es_file") || t.contains("es_version");
        long after = lastTime == null || lastTime.length() == 0 ? Long.MIN_VALUE : java.sql.Timestamp.valueOf(lastTime).getTime();
        HierarchyFolder[] roots = folders || files ? rse.getRemoteRootFolders() : null;
        for (int i = 0; roots != null && i < roots.length; i++)
        {
            pullRecords(rse, roots[i], roots[i].getName(), after, folders, files);
        }
    }

    private void pullRecords(RemoteStorageEngine rse, HierarchyObject ho, String id, long after, boolean folders, boolean files)
        throws DataResourceException
    {
        if (ho instanceof HierarchyFile)
        {
            long changed = java.sql.Timestamp.valueOf(((HierarchyFile) ho).getLastUpdateTime()).getTime();
            if (files && changed > after)
            {
                write(id, rse.getRemoteFileBytes(String.valueOf(ho.getId())));
                new File(store, id).setLastModified(changed);
            }
            return;
        }
        if (folders)
        {
            new File(store, id).mkdirs();
        }
        HierarchyObject[] children = rse.getRemoteFolderChildren(String.valueOf(ho.getId()));
        for (int i = 0; children != null && i < children.length; i++)
        {
            pullRecords(rse, children[i], id + "/" + children[i].getName(), after, folders, files);
        }
    }

    /**
     * Finds the stored files and folders that meet a search group's criteria. A criterion holds
     * for an object of its object type (files or folders) whose name, id or parent name (by its
     * field type) compares with the value by its operator (=, &lt;&gt;, LIKE and NOT LIKE with %
     * and _, &lt;, &gt;); each criterion is joined to the one before it by its conjunction.
     */
    public HierarchyObject[] search(SearchGroup sg) throws DataResourceException
    {
        ArrayList found = new ArrayList();
        SearchParameter[] sps = sg.getSearchParameters();
        ArrayList all = new ArrayList();
        list(store, all);
        for (int i = 0; i < all.size(); i++)
        {
            File f = (File) all.get(i);
            boolean match = false;
            for (int p = 0; sps != null && p < sps.length; p++)
            {
                boolean m = matches(sps[p].getSearchCriteria(), f);
                match = p == 0 ? m : Conjunction.OR.equals(sps[p].getConjunction()) ? match || m : match && m;
            }
            if (match)
            {
                found.add(object(f));
            }
        }
        return (HierarchyObject[]) found.toArray(new HierarchyObject[0]);
    }

    private void list(File dir, ArrayList all)
    {
        File[] fs = dir.listFiles();
        java.util.Arrays.sort(fs == null ? new File[0] : fs);
        for (int i = 0; fs != null && i < fs.length; i++)
        {
            if (!fs[i].getName().endsWith(".keywords"))
            {
                all.add(fs[i]);
            }
            if (fs[i].isDirectory())
            {
                list(fs[i], all);
            }
        }
    }

    private boolean matches(SearchCriteria sc, File f) throws DataResourceException
    {
        if (!(f.isDirectory() ? ObjectType.FOLDER : ObjectType.FILE).equals(sc.getObjectType()))
        {
            return false;
        }
        String field;
        if (FieldType.NAME.equals(sc.getFieldType()))
            field = f.getName();
        else if (FieldType.ID.equals(sc.getFieldType()))
            field = store.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        else if (FieldType.PARENT_NAME.equals(sc.getFieldType()))
            field = f.getParentFile().equals(store) ? "" : f.getParentFile().getName();
        else
            throw new DataResourceException("This store does not search by '" + sc.getFieldType() + "'.");
        Object v = sc.getSearchValue();
        String value = v instanceof StringValue ? ((StringValue) v).getValue() : String.valueOf(v);
        if (sc.getIgnoreCase())
        {
            field = field.toLowerCase();
            value = value.toLowerCase();
        }
        OperatorType op = sc.getOperatorType();
        if (OperatorType.LIKE.equals(op) || OperatorType.NOT_LIKE.equals(op))
        {
            String regex = Pattern.quote(value).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return field.matches(regex) == OperatorType.LIKE.equals(op);
        }
        int c = field.compareTo(value);
        return OperatorType.EQUAL.equals(op) ? c == 0 : OperatorType.NOT_EQUAL.equals(op) ? c != 0
            : OperatorType.LESS_THAN.equals(op) ? c < 0 : c > 0;
    }

    /**
     * Expands the tags of a text: %action%, %before%, those of the source (a stored file or
     * folder): %id%, %name%, %path%, and any keyword's name for its value; then those of
     * StringValue.expandString (%date%, %timestamp%, environment...). A tag that names nothing is
     * kept, or removed when keepTagOnFailure is false.
     *
     * @param delimiter joins the values of a tag that has several (";" when null)
     */
    public String expandString(String action, boolean before, Object source, String value, boolean keepTagOnFailure,
        String delimiter)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < value.length())
        {
            int start = value.indexOf('%', i);
            int end = start < 0 ? -1 : value.indexOf('%', start + 1);
            if (end < 0)
            {
                sb.append(value.substring(i));
                break;
            }
            sb.append(value, i, start);
            String tag = value.substring(start + 1, end);
            String val = tag(tag, action, before, source, delimiter == null ? ";" : delimiter);
            String other = StringValue.expandString("%" + tag + "%", true, getDateFormat(), getTimestampFormat());
            val = val != null || other.equals("%" + tag + "%") ? val : other;
            if (val != null || !keepTagOnFailure)
            {
                sb.append(val == null ? "" : val);
                i = end + 1;
            }
            else
            {
                sb.append('%');
                i = start + 1;
            }
        }
        return sb.toString();
    }

    private static String tag(String tag, String action, boolean before, Object source, String delimiter)
    {
        if (tag.equalsIgnoreCase("action"))
            return action;
        if (tag.equalsIgnoreCase("before"))
            return String.valueOf(before);
        if (!(source instanceof HierarchyObject) || tag.length() == 0)
            return null;
        HierarchyObject ho = (HierarchyObject) source;
        if (tag.equalsIgnoreCase("id"))
            return String.valueOf(ho.getId());
        if (tag.equalsIgnoreCase("name"))
            return ho.getName();
        if (tag.equalsIgnoreCase("path") && ho instanceof HierarchyFile)
            return ((HierarchyFile) ho).getPath();
        String val = null;
        HierarchyKeywordValue[] kvs = ho.getKeywordValues();
        for (int i = 0; kvs != null && i < kvs.length; i++)
        {
            if (tag.equalsIgnoreCase(kvs[i].getName()))
            {
                String v = kvs[i].getValue() instanceof StringValue ? ((StringValue) kvs[i].getValue()).getValue() : String.valueOf(kvs[i].getValue());
                val = val == null ? v : val + delimiter + v;
            }
        }
        return val;
    }

    /**
     * Does the storage server's part for one event: java ... StorageEngine STORE "EVENT NAME"
     * [FILE ID]. The event (its class and its XML settings) is read from the settings of the event
     * monitor, "Event Monitor Engine.xml" in the working folder; it runs after the action
     * "eventFired" on the stored file (or on the action name when no file is given), and its
     * result is printed. With "-save" in place of the event name, each event's settings are saved
     * as the server saves an event (updateSettingsBeforeSave, which hides the passwords), into that
     * file.
     */
    public static void main(String[] args)
    {
        if (args.length < 2)
        {
            System.out.println("usage: StorageEngine <store folder> <event name> [<file id>]");
            return;
        }
        try
        {
            StorageEngine se = new StorageEngine(new File(args[0]));
            EventMonitorEngine eme = se.getEventMonitorEngine();
            if (args[1].equals("-save"))
            {
                HierarchyEvent[] hes = ((EventMonitorEngineInitializer) eme.getProperties()).getEvents();
                for (int i = 0; hes != null && i < hes.length; i++)
                {
                    Event ev = (Event) Class.forName(hes[i].getClassName()).getDeclaredConstructor().newInstance();
                    hes[i].setSettings(ev.getEmptySettings() instanceof byte[]
                        ? new String(ev.updateSettingsBeforeSave(se, hes[i].getSettings().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)
                        : (String) ev.getClass().getMethod("updateSettingsBeforeSave", StorageEngine.class, String.class).invoke(ev, se, hes[i].getSettings()));
                }
                eme.saveProperties();
                System.out.println("Saved the settings of " + (hes == null ? 0 : hes.length) + " event(s).");
                return;
            }
            HierarchyEvent he = eme.getEventByName(args[1], null, false);
            if (he == null)
            {
                throw new DataResourceException("There is no event '" + args[1] + "' in the settings of '" + EVENT_MONITOR_ENGINE_NAME + "'.");
            }
            Object source = args.length > 2 ? se.getFile(new StringId(args[2])) : "eventFired";
            ArrayList results = new ArrayList();
            HierarchyActionEvent[] acts = eme.getActionEventsForEventsAndAction(new HierarchyEvent[] { he }, "eventFired", false, false);
            eme.actionInternal("eventFired", source, null, false, "eventFired", he.getName(), null, results, new ArrayList(), acts);
            System.out.println(results.isEmpty() ? "The event '" + he.getName() + "' does not run on " + source + "." : results.get(0));
        }
        catch (Exception e)
        {
            Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            System.out.println("The event failed: " + t.getMessage());
            System.exit(1);
        }
        finally
        {
            if (EngineRegistry.getEngine(EVENT_MONITOR_ENGINE_NAME) != null)
            {
                try
                {
                    EngineRegistry.getEngine(EVENT_MONITOR_ENGINE_NAME).shutDown();
                }
                catch (DataResourceException dre)
                {
                    //ending anyway
                }
            }
        }
    }
}
