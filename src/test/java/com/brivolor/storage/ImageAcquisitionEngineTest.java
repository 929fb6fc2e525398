/*
 * Runs ImageAcquisitionEngine's main in a child JVM twice against one work folder, so both runs
 * share the saved XML settings and the output folder. The first run is started under the name the
 * printer driver settings were saved with. The second run is started as "Scanner", whose settings
 * hand off to a launcher that maps to that same printer driver. The scan folder holds one PNG and
 * one GIF. The test expects both pages to be printed as numbered PNG files, and the captured page
 * files under the work folder to be PNG.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;

import com.brivolor.engine.EngineMapping;
import com.brivolor.engine.XMLEngine;
import com.brivolor.imaging.ImageAcquisitionEngine;
import com.brivolor.imaging.ImageAcquisitionEngineInitializer;
import com.brivolor.imaging.ImageConvertTest;
import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image-acquisition job: ImageAcquisitionEngine's main captures the pages of the scanner (the
 * WIA stand-in, pointed at a folder of two images) as PNG and hands them to the printer driver its
 * settings name, or to the launcher when that engine's XML is a launcher's.
 */
public class ImageAcquisitionEngineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scannedPagesArePrintedByThePrinterDriverOrThroughTheLauncher() throws Exception
    {
        File dir = tmp.newFolder("work");
        File scans = tmp.newFolder("scans");
        ImageConvertTest.png(scans, "page1.png");
        // page2 is made by reading a freshly written PNG and encoding it again as GIF, so the scan
        // folder holds two formats.
        ImageIO.write(ImageIO.read(ImageConvertTest.png(tmp.getRoot(), "scan.png")), "gif", new File(scans, "page2.gif"));
        File out = new File(dir, "out");
        // The printer driver settings are saved under the same name the first run passes as its
        // argument.
        XMLEngine.writeEngineInitializer("Printer Driver Engine", PrinterDriverEngineTest.settings(dir, "Printer Driver Engine", "Image Directory Import Engine", out, false), dir.getPath());
        // Headless keeps AWT off any display; system.temp points at the work folder, which is
        // where the walk below looks for the captured pages.
        String[] options = { "-Djava.awt.headless=true", "-Dwia.source=" + scans, "-Dsystem.temp=" + dir };

        Jvm r = Jvm.run(dir, options, ImageAcquisitionEngine.class.getName(), "Image Acquisition Engine");
        assertEquals(r.toString(), 0, r.exit);
        // File.list gives no fixed order, so the names are sorted before comparing.
        assertEquals(r.toString(), Arrays.asList("printed_1.png", "printed_2.png"), Arrays.asList(out.list()).stream().sorted().toList());
        // The scanner hands its pages over in the format asked (PNG), whatever their own.
        List<Path> pages = Files.walk(dir.toPath()).filter(f -> f.getFileName().toString().startsWith("page")).sorted().toList();
        assertEquals(Arrays.asList("page1.png", "page2.png"), pages.stream().map(f -> f.getFileName().toString()).toList());
        // The reader is chosen from the file's bytes rather than its extension, so this checks
        // that the page which started as a GIF really is PNG data.
        assertEquals("png", ImageIO.getImageReaders(ImageIO.createImageInputStream(pages.get(1).toFile())).next().getFormatName());

        // The launcher's only mapping, which is also its default, routes "Office" to the printer
        // driver engine saved above.
        PrinterDriverLauncherEngineInitializer li = new PrinterDriverLauncherEngineInitializer("Launcher");
        EngineMapping mapping = new EngineMapping("Office", "Printer Driver Engine");
        li.setEngineMappings(new EngineMapping[] { mapping });
        li.setDefaultEngineMapping(mapping);
        XMLEngine.writeEngineInitializer("Launcher", li, dir.getPath());
        ImageAcquisitionEngineInitializer ai = new ImageAcquisitionEngineInitializer("Scanner");
        ai.setPrinterDriverEngineName("Launcher");
        XMLEngine.writeEngineInitializer("Scanner", ai, dir.getPath());
        r = Jvm.run(dir, options, ImageAcquisitionEngine.class.getName(), "Scanner");
        assertEquals(r.toString(), 0, r.exit);
        // The output folder is not cleared between runs: 4 is the two files from the first run
        // plus two more. The second run therefore has to add its pages under new names rather than
        // overwrite the first two.
        assertEquals(r.toString(), 4, out.list().length);
    }
}
