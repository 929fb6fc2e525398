package com.brivolor.distributed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The hosts the transfer engines send to, on 127.0.0.1 with free ports: an FTP server (Apache
 * FtpServer), an SFTP server (Apache MINA SSHD), an HTTP endpoint (the JDK's HttpServer) that keeps
 * the form posts it gets and serves the files of a folder, and a SOAP endpoint that keeps the
 * requests it gets and answers as an HTTP/1.1 web-service container does. Tests start them; main
 * starts all of them for hand runs.
 */
public class TransferServers
{
    /** The form posts the HTTP endpoint got, each as its parameters in order. */
    public static final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The SOAP requests (headers and envelope) the SOAP endpoint got. */
    public static final List<String> soapRequests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @return a free port on 127.0.0.1 below 32768, since the FTP engine keeps its port in a short
     */
    public static int freePort() throws Exception
    {
        for (int port = 20000 + new java.util.Random().nextInt(12000); ; port = 20000 + (port - 19999) % 12700)
        {
            try (ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")))
            {
                return port;
            }
            catch (java.io.IOException taken)
            {
                //try the next
            }
        }
    }

    /** Starts an FTP server for one user whose home is root; returns it, see ftpPort. */
    public static FtpServer startFtp(File root, String user, String password) throws Exception
    {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(freePort());
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(root.getAbsolutePath());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        FtpServer server = sf.createServer();
        server.start();
        return server;
    }

    public static int ftpPort(FtpServer server)
    {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /**
     * Starts an SFTP server for one user, serving root, and writes its host key to
     * knownHostsHome/.ssh/known_hosts (as ssh-keyscan would) so the engine accepts it.
     */
    public static SshServer startSftp(File root, String user, String password, File knownHostsHome) throws Exception
    {
        // The old BouncyCastle on the class path (an iText dependency) lacks the curves SSHD needs.
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(freePort());
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("EC");
        sshd.setKeyPairProvider(keys);
        sshd.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        KeyPair kp = keys.loadKeys(null).iterator().next();
        File kh = new File(knownHostsHome, ".ssh/known_hosts");
        kh.getParentFile().mkdirs();
        Files.write(kh.toPath(), ("[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(kp.getPublic()) + "\n").getBytes(StandardCharsets.UTF_8));
        return sshd;
    }

    /** Starts the HTTP endpoint: POST keeps the form in posts and answers "received N"; GET and HEAD serve files of root. */
    public static HttpServer startHttp(File root) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            try
            {
                if ("POST".equals(ex.getRequestMethod()))
                {
                    Map<String, String> form = new LinkedHashMap<String, String>();
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    for (String pair : body.split("&"))
                    {
                        String[] nv = pair.split("=", 2);
                        form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
                    }
                    posts.add(form);
                    reply(ex, 200, ("received " + form.size()).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File f = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
                if (!f.isFile())
                {
                    reply(ex, 404, new byte[0]);
                    return;
                }
                ex.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()), java.time.ZoneOffset.UTC)));
                reply(ex, 200, Files.readAllBytes(f.toPath()));
            }
            finally
            {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException
    {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head && code == 200)
        {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0)
        {
            ex.getResponseBody().write(body);
        }
    }

    /**
     * Starts the SOAP endpoint: it keeps each request and answers with a chunked envelope whose
     * &lt;methodReturn&gt; says "received", as an Axis service in Tomcat does.
     */
    public static ServerSocket startSoap() throws Exception
    {
        final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!ss.isClosed())
            {
                try (Socket s = ss.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    int length = 0;
                    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
                    {
                        sb.append(line).append('\n');
                        if (line.toLowerCase().startsWith("content-length:"))
                        {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    char[] body = new char[length];
                    for (int n = 0; n < length; )
                    {
                        int r = in.read(body, n, length - n);
                        if (r < 0) break;
                        n += r;
                    }
                    String request = sb.append('\n').append(body).toString();
                    soapRequests.add(request);
                    Matcher m = Pattern.compile("axis2wrapped:(\\w+) ").matcher(request);
                    String method = m.find() ? m.group(1) : "call";
                    String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + method + "Response><"
                        + method + "Return>received</" + method + "Return></" + method + "Response></soapenv:Body></soapenv:Envelope>";
                    OutputStream os = s.getOutputStream();
                    os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml;charset=utf-8\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                        + Integer.toHexString(env.length()) + "\r\n" + env + "\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
                catch (Exception e)
                {
                    //closed, or a broken request: wait for the next
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /**
     * Starts every host for hand runs and prints their ports: args are the folder the FTP and
     * SFTP servers and the HTTP endpoint serve (default "transfer-root"), the login and the
     * password (default "user" and "secret"). The SFTP host key goes to
     * &lt;folder&gt;-home/.ssh/known_hosts: start the engine with -Duser.home=&lt;folder&gt;-home.
     */
    public static void main(String[] args) throws Exception
    {
        File root = new File(args.length > 0 ? args[0] : "transfer-root").getAbsoluteFile();
        String user = args.length > 1 ? args[1] : "user";
        String password = args.length > 2 ? args[2] : "secret";
        root.mkdirs();
        FtpServer ftp = startFtp(root, user, password);
        System.out.println("FTP  127.0.0.1:" + ftpPort(ftp) + " login " + user + "/" + password + ", home " + root);
        File home = new File(root.getPath() + "-home");
        System.out.println("SFTP 127.0.0.1:" + startSftp(root, user, password, home).getPort()
            + " (start the engine with -Duser.home=" + home + ")");
        System.out.println("HTTP http://127.0.0.1:" + startHttp(root).getAddress().getPort() + "/ (posts are printed)");
        System.out.println("SOAP 127.0.0.1:" + startSoap().getLocalPort() + " (requests are printed)");
        for (int shown = 0, soap = 0; ; Thread.sleep(500))
        {
            for (; shown < posts.size(); shown++)
            {
                System.out.println("HTTP post: " + posts.get(shown));
            }
            for (; soap < soapRequests.size(); soap++)
            {
                System.out.println("SOAP request:\n" + soapRequests.get(soap));
            }
        }
    }
}
