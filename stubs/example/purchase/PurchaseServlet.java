package example.purchase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the registration (licence) server that ES Encrypt posts to at
 * http://purchase.example/PurchaseServlet. It cannot be had, and as a licence server it always
 * refuses: every request to /PurchaseServlet is answered "false" ("invalid registration id").
 * It listens on 127.0.0.1; the engine reaches it through the JDK's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the URL in the code stays as it is.
 */
public class PurchaseServlet implements HttpHandler
{
    /**
     * Starts the stand-in.
     *
     * @param port the port on 127.0.0.1, or 0 for a free one
     * @return the server (its address gives the port)
     * @throws IOException if the port cannot be opened
     */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/PurchaseServlet", new PurchaseServlet());
        server.start();
        return server;
    }

    /**
     * Answers a request with the refusal.
     */
    public void handle(HttpExchange exchange) throws IOException
    {
        InputStream is = exchange.getRequestBody();
        while (is.read() >= 0)
        {
            // the request is read and not used: every registration is refused
        }
        byte[] answer = "false".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    /**
     * Runs the stand-in until the process is ended.
     *
     * @param args the port (default 8089)
     */
    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Registration stand-in refusing at 127.0.0.1:" + server.getAddress().getPort() + "/PurchaseServlet");
    }
}
