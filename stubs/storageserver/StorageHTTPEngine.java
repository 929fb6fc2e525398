package storageserver;

import com.brivolor.email.Base64Utility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.security.EncryptionUtility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the remote HTTP engine of the storage server, which HTTPVolumeEngine posts its
 * operations to (form fields loginId, password, operation and the operation's own fields). It does
 * each operation for real on the files under its root folder, on 127.0.0.1: a path that is not
 * absolute is taken under the root, an absolute one must lie inside it. Errors are answered, as
 * the engine reads them, with a text that starts "An error occurred on the server:". The password
 * field must be the login's password as EncryptionUtility.encryptStringXORAsString gives it.
 */
public class StorageHTTPEngine
{
    private static final String ERROR = "An error occurred on the server: ";

    private final File root;
    private final String loginId;
    private final String password;
    private final Map<String, String> tokens = new HashMap<String, String>();

    /**
     * @param root the folder whose files are served
     * @param loginId the login the posts must give
     * @param password the login's password
     */
    public StorageHTTPEngine(File root, String loginId, String password) throws IOException
    {
        this.root = root.getCanonicalFile();
        this.loginId = loginId;
        this.password = password;
    }

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     * @return the server (its address gives the port)
     */
    public HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        byte[] reply;
        try
        {
            Map<String, String> form = new HashMap<String, String>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&"))
            {
                String[] nv = pair.split("=", 2);
                form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
            if (!loginId.equals(form.get("loginId")) || !EncryptionUtility.encryptStringXORAsString(password).equals(form.get("password")))
            {
                throw new IOException("The login is not valid.");
            }
            reply = operate(form.get("operation"), form);
        }
        catch (Exception e)
        {
            reply = (ERROR + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private byte[] operate(String op, Map<String, String> form) throws Exception
    {
        String name = form.get("fileName");
        if ("getFileFromFileSystem".equals(op))
        {
            File f = existing(name);
            long max = Long.parseLong(form.get("maxBytesToRead"));
            try (InputStream is = Files.newInputStream(f.toPath()))
            {
                return max > 0 ? is.readNBytes((int) Math.min(max, f.length())) : is.readAllBytes();
            }
        }
        if ("getFileLastModifiedDateFromFileSystem".equals(op) || "getFileSizeFromFileSystem".equals(op))
        {
            File f = existing(name);
            return text(String.valueOf(op.indexOf("Size") > 0 ? f.length() : f.lastModified()));
        }
        if ("getFilesLastModifiedDateFromFileSystem".equals(op) || "getFileSizesFromFileSystem".equals(op))
        {
            StringBuilder sb = new StringBuilder();
            for (String n : name.split("\u00a7"))
            {
                File f = file(n);
                sb.append(sb.length() > 0 ? "\u00a7" : "").append(!f.isFile() ? -1 : op.indexOf("Sizes") > 0 ? f.length() : f.lastModified());
            }
            return text(sb.toString());
        }
        if ("getDirectoryNames".equals(op) || "getFilePathNames".equals(op))
        {
            String dir = form.get("remoteDirectory");
            List<String> names = new ArrayList<String>();
            list(file(dir), dir, "getDirectoryNames".equals(op), Boolean.parseBoolean(form.get("recurse")), names);
            return text(String.join("|", names));
        }
        if ("moveFileOnFileSystem".equals(op))
        {
            File from = existing(form.get("oldFilePath"));
            File to = file(form.get("newFilePath"));
            to.getParentFile().mkdirs();
            if ((to.exists() && !to.delete()) || !from.renameTo(to))
            {
                throw new IOException("'" + from + "' could not be moved to '" + to + "'.");
            }
            removeEmptyParent(from, form.get("removeEmptyParent"));
            return text("true");
        }
        if ("saveFileToFileSystem".equals(op) || "saveFileToFileSystemWithToken".equals(op))
        {
            boolean append = false;
            if (op.endsWith("Token"))
            {
                String token = form.get("securityToken");
                synchronized (tokens)
                {
                    if (!tokens.containsKey(token))
                    {
                        throw new IOException("The security token is not valid.");
                    }
                }
                append = Integer.parseInt(form.get("packet")) > 0;
            }
            File f = file(form.get("remoteDirectory") + "/" + name);
            f.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(f, append))
            {
                os.write(Base64Utility.decode(form.get("fileBytes")));
            }
            return text("true");
        }
        if ("getSecurityToken".equals(op))
        {
            String token = GUIDUtility.generateGUIDString();
            synchronized (tokens)
            {
                tokens.put(token, token);
            }
            return text(token);
        }
        if ("releaseSecurityToken".equals(op))
        {
            synchronized (tokens)
            {
                tokens.remove(form.get("securityToken"));
            }
            return text("true");
        }
        if ("deleteFileFromFileSystem".equals(op))
        {
            File f = file(name);
            if (!f.isFile())
            {
                throw new IOException("File not found: '" + name + "'.");
            }
            if (!f.delete())
            {
                throw new IOException("'" + name + "' could not be deleted.");
            }
            removeEmptyParent(f, form.get("removeEmptyParent"));
            return text("true");
        }
        throw new IOException("The operation '" + op + "' is not known.");
    }

    /** A path of a post: under the root when relative; it must lie inside the root. */
    private File file(String path) throws IOException
    {
        File f = new File(path);
        f = (f.isAbsolute() ? f : new File(root, path)).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()))
        {
            throw new IOException("'" + path + "' is outside the served folder.");
        }
        return f;
    }

    private File existing(String path) throws IOException
    {
        File f = file(path);
        if (!f.isFile())
        {
            throw new IOException("The file '" + path + "' does not exist.");
        }
        return f;
    }

    private void removeEmptyParent(File f, String flag)
    {
        String[] left = f.getParentFile().list();
        if (Boolean.parseBoolean(flag) && left != null && left.length == 0 && !f.getParentFile().equals(root))
        {
            f.getParentFile().delete();
        }
    }

    /** Adds the files (or folders) of a folder to names, as the folder path given plus their path. */
    private void list(File dir, String prefix, boolean folders, boolean recurse, List<String> names)
    {
        File[] fs = dir.listFiles();
        for (int i = 0; fs != null && i < fs.length; i++)
        {
            if (fs[i].isDirectory() == folders)
            {
                names.add(prefix + "/" + fs[i].getName());
            }
            if (fs[i].isDirectory() && recurse)
            {
                list(fs[i], prefix + "/" + fs[i].getName(), folders, true, names);
            }
        }
    }

    private static byte[] text(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Serves a folder until stopped: args are the folder (default "storage-root"), the port
     * (default 8095), the login and its password (default "user" and "secret").
     */
    public static void main(String[] args) throws Exception
    {
        File root = new File(args.length > 0 ? args[0] : "storage-root").getAbsoluteFile();
        root.mkdirs();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8095;
        StorageHTTPEngine engine = new StorageHTTPEngine(root, args.length > 2 ? args[2] : "user", args.length > 3 ? args[3] : "secret");
        HttpServer server = engine.start(port);
        System.out.println("Storage HTTP engine http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + engine.root);
    }
}
