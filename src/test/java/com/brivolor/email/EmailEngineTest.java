/*
 * Tests EmailEngine against one GreenMail instance with SMTP, POP3 and IMAP on dynamic ports of
 * 127.0.0.1. The sending tests write settings from settings() to a folder, point XMLEngine there,
 * send the default mail and compare the received parts, using attachment() to pull bytes by file
 * name. The reading test delivers three mails straight into a user's mailbox and runs
 * EmailEngine's main in separate JVMs over POP3 and then IMAP. It matches the printed text against
 * one pattern and finally reads the attachments of the third mail in process.
 */
package com.brivolor.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.testutil.Jvm;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The e-mail jobs against GreenMail on 127.0.0.1: sending the engine's default mail with its
 * attachments (email-send), and EmailEngine's main printing the waiting mail over POP3 and IMAP
 * (email-read).
 */
public class EmailEngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One server setup per protocol, each given a free port on start; getSmtp, getPop3 and getImap
     * report them.
     */
    private final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
        new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3"), new ServerSetup(0, "127.0.0.1", "imap") }));

    @After
    public void stop()
    {
        mail.stop();
        // XMLEngine's folder is static; clearing it keeps other tests from loading these temporary
        // settings.
        XMLEngine.setXMLDirectory(null);
    }

    /** Settings of an engine whose servers are this test's GreenMail. */
    public static EmailEngineInitializer settings(String name, GreenMail mail) throws Exception
    {
        EmailEngineInitializer ei = new EmailEngineInitializer(name);
        ei.setSMTPServerName("127.0.0.1");
        ei.setSMTPPort(mail.getSmtp().getPort());
        ei.setDefaultSendTo(new String[] { "bob@localhost" });
        ei.setDefaultSentFrom("alice@localhost");
        ei.setDefaultSubject("Report");
        ei.setDefaultMessageBody("See the attachments.");
        return ei;
    }

    /** @return the bytes of the named attachment of a received mail */
    static byte[] attachment(MimeMessage m, String name) throws Exception
    {
        Multipart mp = (Multipart) m.getContent();
        for (int i = 0; i < mp.getCount(); i++)
        {
            Part p = mp.getBodyPart(i);
            if (name.equals(p.getFileName()))
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream is = p.getInputStream();
                // Copies the decoded part one byte at a time until read returns -1.
                for (int b; (b = is.read()) >= 0;)
                {
                    bos.write(b);
                }
                return bos.toByteArray();
            }
        }
        fail("no attachment " + name);
        // Not reached, since fail throws; the method still needs a return.
        return null;
    }

    @Test
    public void sendEmailSendsTheDefaultMailWithItsAttachments() throws Exception
    {
        mail.start();
        File dir = tmp.newFolder("send");
        File text = new File(dir, "notes.txt");
        File bin = new File(dir, "scan.bin");
        Files.write(text.toPath(), "first attachment".getBytes());
        byte[] bytes = new byte[3000];
        // A fixed seed gives the same 3000 bytes on each run, so any byte value can appear in the
        // attachment.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(bin.toPath(), bytes);
        EmailEngineInitializer ei = settings("Send Engine", mail);
        ei.setDefaultAttachments(new String[] { text.getPath(), bin.getPath() });
        XMLEngine.writeEngineInitializer("Send Engine", ei, dir.getPath());
        XMLEngine.setXMLDirectory(dir.getPath());

        new EmailEngine("Send Engine").sendEmail();
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("Report", m.getSubject());
        assertEquals("alice@localhost", m.getFrom()[0].toString());
        assertEquals("bob@localhost", m.getAllRecipients()[0].toString());
        // Part 0 is the text body; the attachments follow it.
        assertEquals("See the attachments.", ((Multipart) m.getContent()).getBodyPart(0).getContent());
        assertArrayEquals("first attachment".getBytes(), attachment(m, "notes.txt"));
        assertArrayEquals(bytes, attachment(m, "scan.bin"));
    }

    @Test
    public void attachmentsWithTheSameFileNameKeepTheirOwnBytes() throws Exception
    {
        mail.start();
        File dir = tmp.newFolder("same");
        File a = new File(tmp.newFolder("a"), "notes.txt");
        // Two files named notes.txt in different folders, so each attachment must carry its own
        // file's content, not the other's.
        File b = new File(tmp.newFolder("b"), "notes.txt");
        Files.write(a.toPath(), "first".getBytes());
        Files.write(b.toPath(), "second".getBytes());
        EmailEngineInitializer ei = settings("Same Engine", mail);
        ei.setDefaultAttachments(new String[] { a.getPath(), b.getPath() });
        XMLEngine.writeEngineInitializer("Same Engine", ei, dir.getPath());
        XMLEngine.setXMLDirectory(dir.getPath());

        new EmailEngine("Same Engine").sendEmail();
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        Multipart mp = (Multipart) mail.getReceivedMessages()[0].getContent();
        assertEquals(3, mp.getCount());
        // Parts after the body follow the order of the attachment list.
        assertEquals("first", new String(mp.getBodyPart(1).getInputStream().readAllBytes()));
        assertEquals("second", new String(mp.getBodyPart(2).getInputStream().readAllBytes()));
    }

    @Test
    public void withSmtpAuthenticationAWrongPasswordFails() throws Exception
    {
        // GreenMail creates bob with password secret; the settings below log in with a wrong one.
        mail.setUser("bob@localhost", "bob", "secret");
        mail.start();
        File dir = tmp.newFolder("auth");
        EmailEngineInitializer ei = settings("Auth Engine", mail);
        ei.setSMTPAuthentication(true);
        ei.setSMTPAuthenticationUserName("bob");
        ei.setSMTPAuthenticationPassword("wrong");
        XMLEngine.writeEngineInitializer("Auth Engine", ei, dir.getPath());
        XMLEngine.setXMLDirectory(dir.getPath());
        EmailEngine ee = new EmailEngine("Auth Engine");
        try
        {
            ee.sendEmail();
            fail("sent with a wrong password");
        }
        catch (DataResourceException dre)
        {
            assertTrue(dre.getMessage(), dre.getMessage().startsWith("SMTP authentication failed"));
        }
        // The engine's own setter changes the password in place, and the same engine then sends.
        ee.setSMTPAuthenticationPassword("secret");
        ee.sendEmail();
        assertTrue(mail.waitForIncomingEmail(5000, 1));
    }

    @Test
    public void mainPrintsTheWaitingMailOverPop3AndImap() throws Exception
    {
        GreenMailUser bob = mail.setUser("bob@localhost", "bob", "secret");
        mail.start();
        File dir = tmp.newFolder("read");
        EmailEngineInitializer ei = settings("Read Engine", mail);
        ei.setPOPServerName("127.0.0.1");
        ei.setPOPPort(mail.getPop3().getPort());
        ei.setPOPAuthenticationUserName("bob");
        ei.setPOPAuthenticationPassword("secret");
        XMLEngine.writeEngineInitializer("Read Engine", ei, dir.getPath());

        // This first run comes before any mail is delivered: the empty mailbox prints nothing and
        // the exit code is 0.
        Jvm r = Jvm.run(dir, "com.brivolor.email.EmailEngine", "Read Engine");
        assertEquals(r.toString(), 0, r.exit);
        assertEquals(r.toString(), "", r.out.trim());

        // The mails have no sender, so reading makes no DNS look-up of a sender's mail servers.
        // The second mail is multipart: its text part is the body (over IMAP too) and the other
        // part an attachment. The third is mixed with its text and HTML in an alternative block:
        // the text is the body, the HTML and the file the attachments.
        for (int i = 1; i <= 3; i++)
        {
            // A session with no properties is enough to build messages that are never sent through
            // it.
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
            m.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress("bob@localhost"));
            m.setSubject("Mail " + i);
            // Mails 2 and 3 replace this plain body with their multipart content below.
            m.setText("Body " + i);
            if (i == 2)
            {
                MimeBodyPart text = new MimeBodyPart();
                text.setText("Body 2");
                MimeBodyPart bin = new MimeBodyPart();
                bin.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2, 3 }, "application/octet-stream")));
                bin.setFileName("a.bin");
                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(text);
                mp.addBodyPart(bin);
                m.setContent(mp);
            }
            if (i == 3)
            {
                MimeBodyPart text = new MimeBodyPart();
                text.setText("Body 3");
                MimeBodyPart html = new MimeBodyPart();
                html.setContent("<b>Body 3</b>", "text/html");
                MimeMultipart alt = new MimeMultipart("alternative");
                alt.addBodyPart(text);
                alt.addBodyPart(html);
                MimeBodyPart altPart = new MimeBodyPart();
                altPart.setContent(alt);
                MimeBodyPart bin = new MimeBodyPart();
                bin.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 4, 5, 6 }, "application/octet-stream")));
                bin.setFileName("c.bin");
                MimeMultipart mp = new MimeMultipart();
                mp.addBodyPart(altPart);
                mp.addBodyPart(bin);
                m.setContent(mp);
            }
            // Puts the message straight into bob's mailbox, without going through SMTP.
            bob.deliver(m);
        }
        r = Jvm.run(dir, "com.brivolor.email.EmailEngine", "Read Engine");
        assertEquals(r.toString(), 0, r.exit);
        // (?s) lets .* span lines. The pattern expects From: null for the first mail and a run of
        // 17 dashes after each mail. For mail 3 it expects exactly one line after the subject,
        // then a blank line and Body 3, so neither the HTML nor the file is printed as body.
        String printed = "(?s)From: null\nTo: bob@localhost\n.*Subject: Mail 1\n.*Body 1\n+-{17}\n+From: .*Subject: Mail 2\n.*Body 2\n+-{17}\n+From: .*Subject: Mail 3\n[^\n]*\n\nBody 3\n+-{17}\n*";
        // Carriage returns are removed so the pattern holds whatever line ends the child prints.
        assertTrue(r.out, r.out.replace("\r", "").matches(printed));

        // The same settings now read over IMAP from the same mailbox; the POP3 run left the three
        // mails there, since the pattern still needs all three.
        ei.setDefaultMailProtocol("imap");
        ei.setIMAPServerName("127.0.0.1");
        ei.setIMAPPort(mail.getImap().getPort());
        ei.setIMAPAuthenticationUserName("bob");
        ei.setIMAPAuthenticationPassword("secret");
        // The child JVM reads the settings file, so the IMAP values must be written back before it
        // starts.
        XMLEngine.writeEngineInitializer("Read Engine", ei, dir.getPath());
        Jvm i = Jvm.run(dir, "com.brivolor.email.EmailEngine", "Read Engine");
        assertEquals(i.toString(), 0, i.exit);
        assertTrue(i.out, i.out.replace("\r", "").matches(printed));
        // The in-process engine finds Read Engine's file only after XMLEngine points at dir.
        XMLEngine.setXMLDirectory(dir.getPath());
        // Index 2 is the third mail, the one with text, HTML and a file.
        EmailAttachment[] at = new EmailEngine("Read Engine").readMail()[2].getAttachments();
        assertEquals(3, at.length);
        // The attachments come in this order: raw.eml, then the HTML part as body.html, then the
        // mail's own c.bin.
        assertEquals("raw.eml", at[0].getName());
        assertEquals("body.html", at[1].getName());
        assertEquals("c.bin", at[2].getName());
    }
}
