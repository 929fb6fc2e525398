/*
 * Exercises the classic solitaire code through its real entry points. The applet opens in
 * AppletViewer with a local HttpServer set as the HTTP proxy, so its background fetch gets a green
 * PNG. The engine's settings screen runs in a separate JVM through Jvm.run, and its file is read
 * back with XMLEngine. The settings panel's main runs in-process under Dialogs. Sprite's main
 * writes a file that is compared with XMLUtility's encoding.
 */
package com.brivolor.games.solitaire.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brivolor.engine.XMLEngine;
import com.brivolor.imaging.GraphicsPanel;
import com.brivolor.imaging.Sprite;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.testutil.Dialogs;
import com.brivolor.testutil.Jvm;
import com.sun.net.httpserver.HttpServer;

import appletviewer.AppletViewer;

/**
 * The solitaire applet in the applet viewer's stand-in, the solitaire engine with its settings
 * screen, and the sprite's XML file.
 */
public class SolitaireTest
{
    /**
     * NAME is both the engine name given on the command line and the base of the settings file
     * name, NAME + ".xml", in the working folder.
     */
    private static final String NAME = "My Solitaire Engine";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appletShowsItsLabelOverTheBackgroundAndWhoAmIChangesIt() throws Exception
    {
        // The background's web host is reached through a proxy setting pointing at this machine.
        BufferedImage green = new BufferedImage(750, 572, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = green.getGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 750, 572);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(green, "png", png);
        List<String> asked = new ArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back through getAddress. Every
        // request path is recorded in asked and answered with the same PNG bytes, so the later
        // check on asked shows exactly one fetch.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        proxy.start();
        // These properties route the applet's URL fetch through the local server, so no outside
        // host is contacted. They must be set before AppletViewer.main starts the applet.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        JFrame viewer = null;
        try
        {
            AppletViewer.main(new String[] { SolitaireApplet.class.getName() });
            // The viewer frame is picked out by its title among all open frames.
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().equals("Applet Viewer: " + SolitaireApplet.class.getName()))
                    viewer = (JFrame) f;
            // Component 0 of the viewer's content pane is taken as the applet, and the applet's
            // component 0 as its GraphicsPanel, so these indexes rely on the order the components
            // were added.
            SolitaireApplet applet = (SolitaireApplet) viewer.getContentPane().getComponent(0);
            GraphicsPanel panel = (GraphicsPanel) applet.getContentPane().getComponent(0);
            assertEquals("[http://www.sample-site.example/background.png]", asked.toString());
            assertNotNull(panel.getBackgroundImage());
            assertEquals("Welcome to the crystal ball applet!  Click the button for the applet to detect who you are!", applet.jl.getText());

            // The label and the button are drawn over the background.
            BufferedImage shown = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Painting on the event thread into an offscreen image of the panel's size gives
            // pixels that can be sampled inside the button's bounds.
            SwingUtilities.invokeAndWait(() -> panel.paint(shown.getGraphics()));
            Rectangle button = applet.jb.getBounds();
            Set<Integer> colours = new HashSet<Integer>();
            for (int x = button.x; x < button.x + button.width; x++)
                for (int y = button.y; y < button.y + button.height; y++)
                    colours.add(shown.getRGB(x, y));
            // A plain green background alone would give one colour there, so more than two
            // distinct colours means the button was drawn over it.
            assertTrue(colours.size() > 2);

            // invokeAndWait returns only after the click's listener has run, so the label and
            // button state can be checked right away.
            SwingUtilities.invokeAndWait(applet.jb::doClick);
            assertEquals("w00t!  The crystal ball is thrilled to be visited by the genius Jordan Miller!  Welcome!  :)", applet.jl.getText());
            assertFalse(applet.jb.isVisible());
        }
        finally
        {
            // The proxy properties are JVM-wide, so they are cleared in finally even when an
            // assertion fails; otherwise later tests would send HTTP through a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
            if (viewer != null)
                viewer.dispose();
        }
    }

    /**
     * Runs Dialogs' main in a separate JVM. It gets the button to press, then the engine's main
     * class with NAME and -settings. The result carries the output and exit code.
     */
    private static Jvm settingsScreen(File dir, String button) throws Exception
    {
        return Jvm.run(dir, new String[0], Dialogs.class.getName(), button, "", SolitaireEngine.class.getName(), NAME, "-settings");
    }

    /** The engine's start with its settings file is EngineSettingsTest's. */
    @Test
    public void settingsScreenCancelKeepsAndOkSavesTheSettings() throws Exception
    {
        File dir = tmp.getRoot();
        SolitaireEngineInitializer settings = new SolitaireEngineInitializer(NAME);
        settings.setUseLogFile(false);
        SolitairePlayer ann = new SolitairePlayer();
        ann.setName("Ann");
        settings.setPotentialPlayers(new SolitairePlayer[] { ann });
        XMLEngine.writeEngineInitializer(NAME, settings, dir.getPath());
        File xml = new File(dir, NAME + ".xml");
        // Setting a fixed modification time means any rewrite by the settings screen shows up as a
        // different lastModified.
        long old = 978307200000L;
        xml.setLastModified(old);

        Jvm cancel = settingsScreen(dir, "CANCEL");
        assertTrue(cancel.toString(), cancel.out.contains("Solitaire Settings: "));
        assertEquals("Cancel keeps the settings file", old, xml.lastModified());

        Jvm ok = settingsScreen(dir, "OK");
        assertTrue(ok.toString(), ok.out.contains("Solitaire Settings: ") && ok.exit == 0);
        assertTrue("OK saves the settings", xml.lastModified() != old);
        // Reading the file back shows that OK saved the values set above, not defaults: useLogFile
        // stays false and the single player is still Ann.
        SolitaireEngineInitializer saved = (SolitaireEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(xml.getPath());
        assertFalse(saved.getUseLogFile());
        assertEquals("Ann", saved.getPotentialPlayers()[0].getName());
    }

    @Test
    public void settingsPanelMainOpensTheSameSettings() throws Exception
    {
        // The Dialogs instance answers with OK while open and is closed by try-with-resources.
        // seen() holds what it met, and its first entry must be the settings dialog.
        try (Dialogs d = new Dialogs("OK"))
        {
            SolitaireEnginePanel.main(new String[0]);
            assertTrue(d.seen().toString(), d.seen().get(0).startsWith("Solitaire Settings: "));
        }
    }

    @Test
    public void spriteMainWritesClubsAceWhereItsPathSaysReadableBackAsTheSameSprite() throws Exception
    {
        File dir = tmp.getRoot();
        Jvm run = Jvm.run(dir, Sprite.class.getName());
        assertEquals(run.toString(), 0, run.exit);
        // The Windows path is one file name on Linux, in the working folder.
        String path = "C:\\sourcecode\\Java\\examplesoft\\solitaire\\images\\";
        // The backslashes are part of one file name, so the file lands directly in dir.
        File written = new File(dir, path + "CLUBS_ACE.xml");
        assertTrue(written.exists());
        Sprite sprite = Sprite.readStaticXmlFile(written.getPath());
        assertEquals("[CLUBS_ACE]", sprite.getFrames().toString());
        assertEquals(path + "1c[1].png", sprite.getCurrentFrameImageFileName());
        assertEquals(path + "CLUBS_ACE.xml", sprite.getXmlFileName());
        // The file's bytes equal XMLUtility.encode of the sprite read from it, so reading and
        // encoding again loses nothing.
        assertEquals(new String(Files.readAllBytes(written.toPath())), XMLUtility.encode(sprite));
    }
}
