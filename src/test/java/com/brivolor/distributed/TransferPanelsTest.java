/*
 * Opens each of three engine settings panels with settings read back from a written XML file. It
 * types a new value over one shown value through the Dialogs helper and checks what getInitializer
 * returns. Fields left alone keep their file values, and a panel closed with Cancel throws
 * VetoException instead of returning settings.
 */
package com.brivolor.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EnginePanel;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.VetoException;
import com.brivolor.soap.SOAPEngineInitializer;
import com.brivolor.soap.SOAPEnginePanel;
import com.brivolor.testutil.Dialogs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FTP, HTTP and SOAP settings screens (tabs of the printer driver settings) show the values of
 * a settings file and hand back what is typed in on OK; Cancel hands back nothing.
 */
public class TransferPanelsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Dialogs dialogs = new Dialogs("OK");

    /** Opens the panel with the settings read from a file, types to over from, and answers the dialog with button. */
    private EngineInitializer open(EnginePanel panel, EngineInitializer ei, String from, String to, String button) throws Exception
    {
        // Writing then reading the file makes the panel show the settings as they come from disk,
        // not the object built here.
        File dir = tmp.getRoot();
        XMLEngine.writeEngineInitializer(ei.getEngineName(), ei, dir.getPath());
        panel.setInitializer(XMLEngine.getEngineInitializerFromXMLFile(new File(dir, ei.getEngineName() + ".xml").getPath()));
        dialogs.setButton(button);
        dialogs.type(from, to);
        // Dialogs seen before this call are skipped, so the check below looks at the dialog this
        // panel opened.
        int seen = dialogs.seen().size();
        panel.showGUI(null, true);
        assertTrue(dialogs.seen().toString(), dialogs.seen().get(seen).contains(from));
        return panel.getInitializer();
    }

    @Test
    public void panelsShowTheSettingsFileAndHandBackWhatIsTyped() throws Exception
    {
        FileTransferProtocolEngineInitializer fi = new FileTransferProtocolEngineInitializer("FTP");
        fi.setRemoteHostName("ftp.old");
        // The port setter takes a short.
        fi.setRemotePort((short) 2121);
        fi.setUseSFTP(true);
        fi = (FileTransferProtocolEngineInitializer) open(new FileTransferProtocolEnginePanel(), fi, "2121", "2222", "OK");
        assertEquals(2222, fi.getRemotePort());
        // The host and the SFTP flag were not typed over, so they keep the file's values.
        assertEquals("ftp.old", fi.getRemoteHostName());
        assertTrue(fi.getUseSFTP());

        HyperTextTransferProtocolEngineInitializer hi = new HyperTextTransferProtocolEngineInitializer("HTTP");
        hi.setURL("http://old/");
        hi = (HyperTextTransferProtocolEngineInitializer) open(new HyperTextTransferProtocolEnginePanel(), hi, "http://old/", "http://new/", "OK");
        assertEquals("http://new/", hi.getURL());

        SOAPEngineInitializer si = new SOAPEngineInitializer("SOAP");
        si.setHost("old:80");
        si = (SOAPEngineInitializer) open(new SOAPEnginePanel(), si, "old:80", "new:8080", "OK");
        assertEquals("new:8080", si.getHost());
        // This method name is never set in this test, so it comes from the initializer or the
        // panel itself.
        assertEquals("sendFile", si.getMethodName());

        try
        {
            // Reopens with the settings returned by the last OK, so new:8080 is the value shown.
            open(new SOAPEnginePanel(), si, "new:8080", "other:1", "CANCEL");
            fail("Cancel handed the settings back");
        }
        catch (VetoException ve)
        {
            assertEquals("The SOAP settings were cancelled.", ve.getMessage());
        }
        finally
        {
            dialogs.close();
        }
    }
}
