package com.brivolor.webservice.storage;

import com.brivolor.io.xml.XMLUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the web-service container (Axis in Tomcat) that serves the storage server's
 * StorageWebService over SOAP. It listens on 127.0.0.1 and answers each POST of the SOAP
 * operations callRemote and callRemoteByteArray (parameters loginId, password, method and the
 * string array "parameters") with the envelope an HTTP/1.1 container sends: chunked, with
 * "Connection: close" as its last header, which is how RemoteStorageEngine's SOAPRequestBuilder
 * reads replies. It reads requests with bare "\n" line ends, which that builder writes on Linux.
 * Run it by hand with: StorageWebServiceServer FOLDER [PORT [LOGIN [PASSWORD [STORE]]]]; it then
 * prints each call and the start of its answer.
 */
public class StorageWebServiceServer
{
    private final StorageWebService service;
    private final ServerSocket socket;
    private boolean verbose = false;

    /**
     * Starts the endpoint.
     *
     * @param service the service it serves
     * @param port the port on 127.0.0.1, or 0 for a free one (one that does not end in 443, which
     *        the client would take for SSL)
     * @throws IOException if the port cannot be opened
     */
    public StorageWebServiceServer(StorageWebService service, int port) throws IOException
    {
        this.service = service;
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        while (port == 0 && String.valueOf(ss.getLocalPort()).endsWith("443"))
        {
            ss.close();
            ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        }
        socket = ss;
        Thread t = new Thread(this::accept, "Storage web service stand-in");
        t.setDaemon(true);
        t.start();
    }

    /**
     * @return the port it listens on
     */
    public int getPort()
    {
        return socket.getLocalPort();
    }

    /**
     * Stops listening.
     */
    public void close() throws IOException
    {
        socket.close();
    }

    private void accept()
    {
        while (!socket.isClosed())
        {
            try
            {
                final Socket s = socket.accept();
                Thread t = new Thread(() -> answer(s), "Storage web service call");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException closed)
            {
                //closed: stop
            }
        }
    }

    /**
     * Reads one request from a connection and answers it.
     */
    private void answer(Socket s)
    {
        try (Socket c = s)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            int length = 0;
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
            {
                if (line.toLowerCase().startsWith("content-length:"))
                {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            char[] body = new char[length];
            for (int n = 0; n < length; )
            {
                int r = in.read(body, n, length - n);
                if (r < 0)
                {
                    break;
                }
                n += r;
            }
            String request = new String(body);
            int b = request.indexOf("Body");
            int o = b < 0 ? -1 : request.indexOf('<', b);
            String op = o < 0 ? "" : request.substring(o + 1).split("[\\s>/]", 2)[0];
            op = op.substring(op.indexOf(':') + 1);
            String reply;
            try
            {
                if (!op.equals("callRemote") && !op.equals("callRemoteByteArray"))
                {
                    throw new UnsupportedOperationException("The storage web service stand-in lacks the SOAP operation '" + op + "'.");
                }
                List<String> parms = new ArrayList<String>();
                for (int i = request.indexOf("<item"); i >= 0; i = request.indexOf("<item", i + 1))
                {
                    int e = request.indexOf("</item>", i);
                    parms.add(XMLUtility.decodeString(request.substring(request.indexOf('>', i) + 1, e)));
                }
                String method = element(request, "method");
                String value = service.call(op.equals("callRemoteByteArray"), element(request, "loginId"), element(request, "password"),
                    method, parms.toArray(new String[0]));
                if (verbose)
                {
                    System.out.println(method + " " + (value.length() > 60 ? value.substring(0, 60) + "..." : value));
                }
                reply = "<ns:" + op + "Response xmlns:ns=\"http://storage.webservice.example\"><" + op + "Return>" + escape(value)
                    + "</" + op + "Return></ns:" + op + "Response>";
            }
            catch (RuntimeException e)
            {
                if (verbose)
                {
                    System.out.println(e.getMessage());
                }
                reply = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soapenv:Fault>";
            }
            String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + reply + "</soapenv:Body></soapenv:Envelope>";
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 " + (reply.startsWith("<soapenv:Fault>") ? "500 Internal Server Error" : "200 OK")
                + "\r\nContent-Type: text/xml;charset=utf-8\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                + Integer.toHexString(env.length()) + "\r\n" + env + "\r\n0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            os.flush();
        }
        catch (Exception e)
        {
            //a broken request: the client sees the connection close
        }
    }

    private static String element(String xml, String name)
    {
        int s = xml.indexOf("<" + name + ">");
        int e = xml.indexOf("</" + name + ">");
        return s < 0 || e < s ? null : XMLUtility.decodeString(xml.substring(s + name.length() + 2, e));
    }

    /**
     * Escapes a text for the envelope on one ASCII line: the characters XML reserves, line ends
     * and every non-ASCII character become character references.
     */
    static String escape(String text)
    {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch == '&') sb.append("&amp;");
            else if (ch == '<') sb.append("&lt;");
            else if (ch == '>') sb.append("&gt;");
            else if (ch < 32 || ch > 126) sb.append("&#").append((int) ch).append(';');
            else sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Starts the stand-in by hand and prints where it listens.
     *
     * @param args the folder the hierarchy is kept in; optionally the port (default 8080), the
     *        login id (default "user"), the password (default "secret") and the store of the
     *        storage server it synchronizes records with
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.out.println("Usage: StorageWebServiceServer FOLDER [PORT [LOGIN [PASSWORD [STORE]]]]");
            return;
        }
        String login = args.length > 2 ? args[2] : "user";
        String password = args.length > 3 ? args[3] : "secret";
        StorageWebService service = new StorageWebService(new File(args[0]), login, password);
        service.setSynchronizeStore(args.length > 4 ? new File(args[4]) : null);
        StorageWebServiceServer server = new StorageWebServiceServer(service, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.verbose = true;
        System.out.println("Storage web service stand-in on 127.0.0.1:" + server.getPort() + " (host setting 127.0.0.1:" + server.getPort()
            + "), login " + login + "/" + password + ", folder " + service.getRoot());
        Thread.currentThread().join();
    }
}
