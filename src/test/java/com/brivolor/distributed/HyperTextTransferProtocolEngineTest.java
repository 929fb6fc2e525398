package com.brivolor.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The http-send job: a HyperTextTransferProtocolEngine built from "&lt;name&gt;.xml" posts a
 * file's text under the parameter names its caller (the printer driver) gives to the URL of its
 * settings. Reading files under the URL is the FTP/HTTP volume engine's test, in VolumeEnginesTest.
 */
public class HyperTextTransferProtocolEngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HyperTextTransferProtocolEngine engine(File dir, String name, String url) throws Exception
    {
        HyperTextTransferProtocolEngineInitializer ei = new HyperTextTransferProtocolEngineInitializer(name);
        ei.setURL(url);
        XMLEngine.writeEngineInitializer(name, ei, dir.getPath());
        return new HyperTextTransferProtocolEngine(name);
    }

    @Test
    public void postsTheCallersNamesAndValues() throws Exception
    {
        File dir = tmp.newFolder("work");
        Files.write(new File(dir, "a.txt").toPath(), "line one\nzwei \u00fc\n".getBytes("UTF-8"));
        HttpServer server = TransferServers.startHttp(dir);
        XMLEngine.setXMLDirectory(dir.getPath());
        try
        {
            HyperTextTransferProtocolEngine e = engine(dir, "HTTP Engine", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            String text = new String(Files.readAllBytes(new File(dir, "a.txt").toPath()));
            byte[] reply = e.doPost(new String[] { "filePath", "file", "guid" }, new String[] { "a.txt", text, "g-1" });
            assertEquals("received 3", new String(reply));
            Map<String, String> expected = new LinkedHashMap<String, String>();
            expected.put("filePath", "a.txt");
            expected.put("file", text);
            expected.put("guid", "g-1");
            assertEquals(expected, TransferServers.posts.get(TransferServers.posts.size() - 1));
            e.shutDown();
        }
        finally
        {
            XMLEngine.setXMLDirectory(null);
            server.stop(0);
        }
    }

    @Test
    public void aRefusedConnectionGivesTheEnginesError() throws Exception
    {
        File dir = tmp.newFolder("errors");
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
            XMLEngine.setXMLDirectory(null);
        }
    }
}
