/*
 * Builds two printer-driver configurations, each with its own image engine and output folder, and
 * a launcher that maps the labels Office and Archive to them, with Archive as the default. The
 * launcher is built in-process under a temporary license. launch is then called while Dialogs
 * answers each prompt. OK must print through the default driver and record an XML packet beside
 * the page, and Cancel must veto with nothing printed. After each test every engine still in the
 * registry is shut down and the XML directory is reset.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.EngineMapping;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.VetoException;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.testutil.Dialogs;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The printer-driver-launcher job under Xvfb: launch(files) asks which of its two print
 * configurations to use and the files come out of the printer driver chosen.
 */
public class PrinterDriverLauncherEngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() throws Exception
    {
        // Looks each name up in the registry and shuts down only engines that were created, so a
        // test that failed early still cleans up.
        for (String name : new String[] { "Launcher", "Office Driver", "Archive Driver" })
            if (EngineRegistry.getEngine(name) != null) EngineRegistry.getEngine(name).shutDown();
        XMLEngine.setXMLDirectory(null);
    }

    @Test
    public void launchPrintsThroughTheConfigurationChosenAndCancelPrintsNothing() throws Exception
    {
        File dir = PrinterDriverEngineTest.inputs(tmp);
        File office = new File(dir, "office");
        File archive = new File(dir, "archive");
        // Separate image engines and output folders let the test tell which configuration printed:
        // office must never be created.
        XMLEngine.writeEngineInitializer("Office Driver", PrinterDriverEngineTest.settings(dir, "Office Driver", "Office Images", office, false), dir.getPath());
        XMLEngine.writeEngineInitializer("Archive Driver", PrinterDriverEngineTest.settings(dir, "Archive Driver", "Archive Images", archive, false), dir.getPath());
        PrinterDriverLauncherEngineInitializer li = new PrinterDriverLauncherEngineInitializer("Launcher");
        EngineMapping archiveMapping = new EngineMapping("Archive", "Archive Driver");
        li.setEngineMappings(new EngineMapping[] { new EngineMapping("Office", "Office Driver"), archiveMapping });
        // The default is the same object as the Archive entry in the mappings.
        li.setDefaultEngineMapping(archiveMapping);
        // Makes the launcher write a packet beside each page, read back as printed_1.png.xml.
        li.setGenerateXMLFile(true);
        XMLEngine.writeEngineInitializer("Launcher", li, dir.getPath());
        // The launcher constructor reads its settings from this folder.
        XMLEngine.setXMLDirectory(dir.getPath());
        LicenseEngine.addAutoLicense("Launcher");
        PrinterDriverLauncherEngine launcher;
        try
        {
            launcher = new PrinterDriverLauncherEngine("Launcher");
        }
        finally
        {
            LicenseEngine.removeAutoLicense("Launcher");
        }

        // Dialogs answers each dialog with the current button and records what it saw;
        // try-with-resources closes it at the end of the test.
        try (Dialogs dialogs = new Dialogs("OK"))
        {
            // OK takes the default configuration, the one chosen at first.
            assertTrue(launcher.launch(new String[] { new File(dir, "a.png").getPath() }));
            assertTrue(dialogs.seen().toString(), dialogs.seen().toString().contains("Launcher: Choose a print configuration:"));
            File page = new File(archive, "printed_1.png");
            assertTrue(page.exists() && !office.exists());
            // The packet lists the pages produced and the GUI input chosen, here the Archive
            // label.
            PrinterDriverLauncherEnginePacket p = (PrinterDriverLauncherEnginePacket) XMLUtility.decode(Files.readAllBytes(new File(archive, "printed_1.png.xml").toPath()));
            assertArrayEquals(new String[] { page.getPath() }, p.getOutputFiles());
            assertEquals("Archive", p.getGUIInput()[0].getValue());

            // From here on dialogs are answered with Cancel.
            dialogs.setButton("CANCEL");
            try
            {
                launcher.launch(new String[] { new File(dir, "b.pdf").getPath() });
                fail("cancel must veto");
            }
            catch (VetoException expected)
            {
                // Neither a second archive page nor the office folder exists after the veto.
                assertFalse(new File(archive, "printed_2.png").exists() || office.exists());
            }
        }
    }
}
