/*
 * Runs the log-mailing servlet in a separate JVM under Jetty and checks its mail and file moves
 * against GreenMail. The test writes an e-mail engine's settings, two access logs and one other
 * log into a temporary folder. It copies the project's web.xml with two values changed and starts
 * this class's main there. It then waits for the mail, checks its subject, recipients and
 * attachments, and waits for the logs to move to the archive. Finally it checks that no further
 * mail comes and ends the child by feeding its standard input a newline.
 */
package com.brivolor.distributed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.email.EmailEngineInitializer;
import com.brivolor.engine.XMLEngine;
import com.brivolor.testutil.Jvm;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log-servlet job: LogServlet, put in service by Jetty from the project's web.xml in a JVM of
 * its own (its destroy() stops its thread), mails the access logs of its log folder with the named
 * e-mail engine and moves them to the archive folder; the emptied folder sends nothing.
 */
public class LogServletTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

    @After
    public void stop()
    {
        mail.stop();
    }

    /** Jetty serving the web app folder given; Enter stops it. */
    public static void main(String[] args) throws Exception
    {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new WebAppContext(args[0], "/"));
        server.start();
        // Blocks until a byte arrives on standard input; the test writes a newline there to stop
        // the server.
        System.in.read();
        server.stop();
    }

    @Test
    public void mailsAndArchivesTheAccessLogsUntilDestroyed() throws Exception
    {
        mail.start();
        File dir = tmp.newFolder("jetty");
        File logs = new File(dir, "logs");
        File archive = new File(logs, "archive");
        archive.mkdirs();
        EmailEngineInitializer ei = new EmailEngineInitializer("Email Engine");
        ei.setSMTPServerName("127.0.0.1");
        ei.setSMTPPort(mail.getSmtp().getPort());
        XMLEngine.writeEngineInitializer("Email Engine", ei, dir.getPath());
        byte[] log = "127.0.0.1 - - [01/Jan/2024] \"GET / HTTP/1.1\" 200 12\n".getBytes();
        String[] names = { "localhost_access_log.2024-01-01.txt", "localhost_access_log.2024-01-02.txt" };
        Files.write(new File(logs, names[0]).toPath(), log);
        Files.write(new File(logs, names[1]).toPath(), log);
        Files.write(new File(logs, "catalina.out").toPath(), "other".getBytes());
        File web = new File(dir, "webapp/WEB-INF");
        web.mkdirs();
        // The copy swaps 60000 for 200, and the single recipient bob@localhost for ops@localhost
        // and boss@localhost.
        Files.writeString(new File(web, "web.xml").toPath(), Files.readString(Path.of("src/main/webapp/WEB-INF/web.xml"))
            .replace("60000", "200").replace("bob@localhost", "ops@localhost,boss@localhost"));

        Process p = Jvm.start(dir, new String[] { "-Djava.awt.headless=true" }, new File(dir, "out.txt"), LogServletTest.class.getName(), "webapp");
        try
        {
            // GreenMail stores one received message per recipient, so the one mail to two
            // addresses counts as two.
            assertTrue("no mail", mail.waitForIncomingEmail(30000, 1));
            MimeMessage m = mail.getReceivedMessages()[0];
            assertEquals("Northwind Access Logs", m.getSubject());
            assertEquals(2, m.getAllRecipients().length);
            Multipart mp = (Multipart) m.getContent();
            // Three parts: the body text and one attachment for each access log; catalina.out is
            // not among them.
            assertEquals(3, mp.getCount());
            assertEquals(Set.of(names), Set.of(mp.getBodyPart(1).getFileName(), mp.getBodyPart(2).getFileName()));
            // A text attachment travels with the mail's CRLF line ends.
            assertEquals(new String(log), new String(mp.getBodyPart(1).getInputStream().readAllBytes()).replace("\r", ""));
            // Polls up to 50 times, 100 ms apart (about 5 seconds), until only two entries are
            // left in the log folder.
            for (int i = 0; i < 50 && logs.list().length > 2; i++)
            {
                Thread.sleep(100);
            }
            assertArrayEquals(log, Files.readAllBytes(new File(archive, names[0]).toPath()));
            assertArrayEquals(log, Files.readAllBytes(new File(archive, names[1]).toPath()));
            assertEquals(Set.of("archive", "catalina.out"), Set.of(logs.list()));
            // Two messages are already in, so waiting 1.5 seconds for a third must time out.
            assertFalse("the emptied log folder sent mail", mail.waitForIncomingEmail(1500, 3));

            // Jetty stops: destroy() stops the log thread and the JVM ends.
            OutputStream in = p.getOutputStream();
            in.write('\n');
            in.close();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            // On a nonzero exit the failure message shows the child's out.txt.
            assertEquals(new String(Files.readAllBytes(new File(dir, "out.txt").toPath())), 0, p.exitValue());
            assertEquals(2, mail.getReceivedMessages().length);
        }
        finally
        {
            // Kills the child if an assertion failed while it was still running.
            p.destroyForcibly();
        }
    }
}
