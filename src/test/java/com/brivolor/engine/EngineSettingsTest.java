package com.brivolor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivolor.games.solitaire.classic.SolitaireEngineInitializer;
import com.brivolor.testutil.Jvm;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine settings round trip: what XMLEngine.writeEngineInitializer writes is what an engine's
 * start reads back from its working folder, and the start logs into logs/ beside the settings.
 */
public class EngineSettingsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsWrittenAreReadBackByTheStart() throws Exception
    {
        File dir = tmp.newFolder("engine");
        SolitaireEngineInitializer ei = new SolitaireEngineInitializer("My Solitaire Engine");
        ei.setUseLogFile(false);
        XMLEngine.writeEngineInitializer("My Solitaire Engine", ei, dir.getPath());

        // useLogFile off: the start opens no log.
        Jvm r = Jvm.run(dir, "com.brivolor.games.solitaire.classic.SolitaireEngine", "My Solitaire Engine");
        assertEquals(r.toString(), 0, r.exit);
        assertFalse(new File(dir, "logs").exists());

        // useLogFile on (the default, with no settings file): logs/ beside the settings.
        ei.setUseLogFile(true);
        XMLEngine.writeEngineInitializer("My Solitaire Engine", ei, dir.getPath());
        r = Jvm.run(dir, "com.brivolor.games.solitaire.classic.SolitaireEngine", "My Solitaire Engine");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(new File(dir, "logs").isDirectory());
    }
}
