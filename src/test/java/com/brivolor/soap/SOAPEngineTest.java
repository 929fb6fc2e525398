package com.brivolor.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.distributed.TransferServers;
import com.brivolor.engine.XMLEngine;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The soap-send job: SOAPEngine.sendFiles, built from "&lt;name&gt;.xml", calls the web method of
 * its settings once per file, in the envelope SOAPRequestBuilder builds, and reads the answer.
 */
public class SOAPEngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendFilesCallsTheWebMethodOncePerFile() throws Exception
    {
        File dir = tmp.newFolder("work");
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff };
        Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(dir, "b.png").toPath(), png);
        ServerSocket endpoint = TransferServers.startSoap();
        XMLEngine.setXMLDirectory(dir.getPath());
        try
        {
            SOAPEngineInitializer ei = new SOAPEngineInitializer("SOAP Engine");
            ei.setHost("127.0.0.1:" + endpoint.getLocalPort());
            ei.setWebServicePath("/axis/services/Files");
            ei.setXmlNamespace("urn:files");
            ei.setSoapAction("send");
            XMLEngine.writeEngineInitializer("SOAP Engine", ei, dir.getPath());
            int before = TransferServers.soapRequests.size();
            SOAPEngine e = new SOAPEngine("SOAP Engine");
            e.sendFiles(new String[] { new File(dir, "a.txt").getPath(), new File(dir, "b.png").getPath() });
            e.shutDown();

            assertEquals(before + 2, TransferServers.soapRequests.size());
            String second = TransferServers.soapRequests.get(before + 1);
            assertTrue(second, second.startsWith("POST /axis/services/Files HTTP/1.1\n") && second.contains("SOAPAction: \"send\"\n")
                && second.contains("<axis2wrapped:sendFile xmlns:axis2wrapped=\"urn:files\"><fileName>b.png</fileName><fileBytes>"));
            Matcher m = Pattern.compile("<fileBytes>([^<]*)</fileBytes>").matcher(second);
            assertTrue(m.find());
            assertArrayEquals(png, Base64.getMimeDecoder().decode(m.group(1)));
            assertTrue(TransferServers.soapRequests.get(before).contains("<fileName>a.txt</fileName>"));
        }
        finally
        {
            XMLEngine.setXMLDirectory(null);
            endpoint.close();
        }
    }
}
