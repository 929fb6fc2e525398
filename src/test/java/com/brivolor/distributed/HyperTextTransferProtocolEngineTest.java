/*
 * Checks that posting through a HyperTextTransferProtocolEngine whose URL has no listener ends in
 * a DataResourceException that names the URL and the refusal. The test writes the engine's
 * settings file into a temporary folder and points XMLEngine at that folder. It then builds the
 * engine by name, posts one pair, and restores the folder setting afterwards.
 */
package com.brivolor.distributed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The http-send job's error path: a HyperTextTransferProtocolEngine built from "&lt;name&gt;.xml"
 * whose URL refuses the connection. Its posts are checked in PrinterDriverEngineTest, reading files
 * under the URL in VolumeEnginesTest (the FTP/HTTP volume engine).
 */
public class HyperTextTransferProtocolEngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the settings under name into dir. The engine constructor finds them only if
     * XMLEngine's folder already points at dir, which the test sets before calling this.
     */
    private HyperTextTransferProtocolEngine engine(File dir, String name, String url) throws Exception
    {
        HyperTextTransferProtocolEngineInitializer ei = new HyperTextTransferProtocolEngineInitializer(name);
        ei.setURL(url);
        XMLEngine.writeEngineInitializer(name, ei, dir.getPath());
        return new HyperTextTransferProtocolEngine(name);
    }

    @Test
    public void aRefusedConnectionGivesTheEnginesError() throws Exception
    {
        File dir = tmp.newFolder("errors");
        // freePort opens and closes a socket on the port to find it free, so nothing listens there
        // and the connect is refused.
        int port = TransferServers.freePort();
        XMLEngine.setXMLDirectory(dir.getPath());
        try
        {
            HyperTextTransferProtocolEngine e = engine(dir, "HTTP Engine", "http://127.0.0.1:" + port + "/files");
            try
            {
                e.doPost(new String[] { "a" }, new String[] { "b" });
                fail("a closed port took the post");
            }
            catch (DataResourceException dre)
            {
                assertTrue(dre.getMessage(), dre.getMessage().equals("An error occurred while posting to 'http://127.0.0.1:" + port + "/files': Connection refused"));
            }
            e.shutDown();
        }
        finally
        {
            // The XML folder is static state; clearing it keeps later tests from reading this
            // temporary folder.
            XMLEngine.setXMLDirectory(null);
        }
    }
}
