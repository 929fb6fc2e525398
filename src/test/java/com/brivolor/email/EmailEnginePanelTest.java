package com.brivolor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivolor.engine.XMLEngine;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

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
        XMLEngine.setXMLDirectory(null);
    }

    /** @return the text component placed after the label with the given text */
    private static JTextComponent field(Container c, String label)
    {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length - 1; i++)
        {
            if (cs[i] instanceof JLabel && label.equals(((JLabel) cs[i]).getText()))
            {
                return (JTextComponent) cs[i + 1];
            }
        }
        return null;
    }

    private static void collect(Container c, Class<?> type, List<Component> found)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(child);
            }
            if (child instanceof Container)
            {
                collect((Container) child, type, found);
            }
        }
    }

    private static <T extends Component> T find(Container c, Class<T> type)
    {
        List<Component> found = new ArrayList<Component>();
        collect(c, type, found);
        return found.isEmpty() ? null : type.cast(found.get(0));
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
        final EmailEngine ee = new EmailEngine("Panel Engine");

        final Exception[] failure = new Exception[1];
        Thread shown = new Thread()
        {
            public void run()
            {
                try
                {
                    ee.showPropertiesDialog();
                }
                catch (Exception e)
                {
                    failure[0] = e;
                }
            }
        };
        shown.start();
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && "ES Email Settings".equals(((JDialog) w).getTitle()))
                {
                    dialog = (JDialog) w;
                }
            }
        }
        assertNotNull("the settings screen did not open", dialog);
        final EmailEnginePanel panel = find(dialog.getContentPane(), EmailEnginePanel.class);
        final AbstractButton ok = findButton(dialog.getContentPane(), "OK");
        final List<String> shownValues = new ArrayList<String>();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                String[][] typed = { { "SMTP Server:", "127.0.0.1" }, { "To Email Address:", "bob@localhost,carol@localhost" },
                    { "From Email Address:", "alice@localhost" }, { "Subject:", "Typed subject" } };
                for (String[] t : typed)
                {
                    shownValues.add(field(panel, t[0]).getText());
                    field(panel, t[0]).setText(t[1]);
                }
                JTextArea message = find(panel, JTextArea.class);
                shownValues.add(message.getText());
                message.setText("Typed body");
                ok.doClick();
            }
        });
        shown.join(10000);
        if (failure[0] != null)
        {
            throw failure[0];
        }
        assertEquals("[127.0.0.2, old@localhost,old2@localhost, old@localhost, Old subject, Old body]", shownValues.toString());

        ee.sendEmail();
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("Typed subject", m.getSubject());
        assertEquals("alice@localhost", m.getFrom()[0].toString());
        assertEquals("bob@localhost", m.getAllRecipients()[0].toString());
        assertEquals("carol@localhost", m.getAllRecipients()[1].toString());
        assertEquals("Typed body", String.valueOf(m.getContent()).trim());
    }

    private static AbstractButton findButton(Container c, String text)
    {
        List<Component> found = new ArrayList<Component>();
        collect(c, AbstractButton.class, found);
        for (Component b : found)
        {
            if (text.equals(((AbstractButton) b).getText()))
            {
                return (AbstractButton) b;
            }
        }
        return null;
    }
}
