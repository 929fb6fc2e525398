/*
 * Opens the e-mail settings dialog of an engine loaded from a written settings file, types a new
 * value over each of five shown values, and then sends the default mail. The test checks that the
 * dialog listed the old values and that GreenMail received a mail built from the typed ones.
 */
package com.brivolor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.brivolor.testutil.Dialogs;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The e-mail settings screen (under Xvfb): EmailEngine.showPropertiesDialog opens EmailEnginePanel
 * with the values of the engine's settings file, and what is typed into it is what the engine then
 * sends with.
 */
public class EmailEnginePanelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

    @After
    public void stop()
    {
        mail.stop();
        // Clears the static XML folder so later tests do not read this temporary one.
        XMLEngine.setXMLDirectory(null);
    }

    @Test
    public void theScreenShowsTheSettingsAndTheEngineSendsWithWhatIsTyped() throws Exception
    {
        mail.start();
        File dir = tmp.newFolder("panel");
        EmailEngineInitializer ei = new EmailEngineInitializer("Panel Engine");
        ei.setSMTPServerName("127.0.0.2");
        ei.setSMTPPort(mail.getSmtp().getPort());
        ei.setDefaultSendTo(new String[] { "old@localhost", "old2@localhost" });
        ei.setDefaultSentFrom("old@localhost");
        ei.setDefaultSubject("Old subject");
        ei.setDefaultMessageBody("Old body");
        XMLEngine.writeEngineInitializer("Panel Engine", ei, dir.getPath());
        XMLEngine.setXMLDirectory(dir.getPath());
        EmailEngine ee = new EmailEngine("Panel Engine");
        try (Dialogs d = new Dialogs("OK"))
        {
            // Each pair is a shown value and what is typed over it; the recipient list appears as
            // one comma-joined field.
            String[][] typed = { { "127.0.0.2", "127.0.0.1" }, { "old@localhost,old2@localhost", "bob@localhost,carol@localhost" },
                { "old@localhost", "alice@localhost" }, { "Old subject", "Typed subject" }, { "Old body", "Typed body" } };
            for (String[] t : typed)
            {
                d.type(t[0], t[1]);
            }
            ee.showPropertiesDialog();
            // The first dialog seen is the settings screen; its text has each shown value set off
            // by spaces.
            String shown = d.seen().get(0);
            assertTrue(shown, shown.startsWith("ES Email Settings: "));
            for (String[] t : typed)
            {
                assertTrue(shown, shown.contains(" " + t[0] + " "));
            }
        }

        // Runs after the dialog has closed, so the engine sends with the typed settings.
        ee.sendEmail();
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("Typed subject", m.getSubject());
        assertEquals("alice@localhost", m.getFrom()[0].toString());
        assertEquals("bob@localhost", m.getAllRecipients()[0].toString());
        assertEquals("carol@localhost", m.getAllRecipients()[1].toString());
        assertEquals("Typed body", String.valueOf(m.getContent()).trim());
    }
}
