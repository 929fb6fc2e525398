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
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log-servlet job: LogServlet, put in service by the container stand-in in a JVM of its own
 * (its destroy() ends the JVM), mails each access log of its log folder with the named e-mail
 * engine and moves it to the archive folder; an empty log folder sends nothing.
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

    @Test
    public void mailsAndArchivesTheAccessLogsUntilDestroyed() throws Exception
    {
        mail.start();
        File dir = tmp.newFolder("tomcat");
        File logs = new File(dir, "logs");
        File archive = new File(logs, "archive");
        archive.mkdirs();
        EmailEngineInitializer ei = new EmailEngineInitializer("Log Mail");
        ei.setSMTPServerName("127.0.0.1");
        ei.setSMTPPort(mail.getSmtp().getPort());
        XMLEngine.writeEngineInitializer("Log Mail", ei, dir.getPath());

        Process p = Jvm.start(dir, new String[] { "-Djava.awt.headless=true" }, new File(dir, "out.txt"), "servletcontainer.ServletContainer",
            "com.brivolor.distributed.LogServlet", "Email Engine=Log Mail", "Email To=ops@localhost,boss@localhost", "Log Directory=" + logs.getPath(),
            "Log Archive Directory=" + archive.getPath(), "Poll Time=200");
        try
        {
            assertFalse("an empty log folder sent mail", mail.waitForIncomingEmail(1500, 1));

            byte[] log = "127.0.0.1 - - [01/Jan/2024] \"GET / HTTP/1.1\" 200 12\n".getBytes();
            Files.write(new File(logs, "catalina.out").toPath(), "other".getBytes());
            Files.write(new File(logs, "localhost_access_log.2024-01-01.txt").toPath(), log);
            assertTrue("no mail", mail.waitForIncomingEmail(10000, 1));
            MimeMessage m = mail.getReceivedMessages()[0];
            assertEquals("Northwind Access Logs", m.getSubject());
            assertEquals(2, m.getAllRecipients().length);
            Multipart mp = (Multipart) m.getContent();
            assertEquals(2, mp.getCount());
            assertEquals("localhost_access_log.2024-01-01.txt", mp.getBodyPart(1).getFileName());
            // A text attachment travels with the mail's CRLF line ends.
            assertEquals(new String(log), new String(mp.getBodyPart(1).getInputStream().readAllBytes()).replace("\r", ""));
            for (int i = 0; i < 50 && new File(logs, "localhost_access_log.2024-01-01.txt").exists(); i++)
            {
                Thread.sleep(100);
            }
            assertArrayEquals(log, Files.readAllBytes(new File(archive, "localhost_access_log.2024-01-01.txt").toPath()));
            assertFalse(new File(logs, "localhost_access_log.2024-01-01.txt").exists());
            assertTrue(new File(logs, "catalina.out").exists());

            // The container stops: destroy() ends the JVM.
            OutputStream in = p.getOutputStream();
            in.write('\n');
            in.close();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(new String(Files.readAllBytes(new File(dir, "out.txt").toPath())), 0, p.exitValue());
            assertEquals(2, mail.getReceivedMessages().length);
        }
        finally
        {
            p.destroyForcibly();
        }
    }
}
