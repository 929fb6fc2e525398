/*
 * Runs the upgrade installer headless twice, with user.home set to a temporary folder so the
 * Applications path it targets lies inside that folder. The first run finds no installed jar and
 * must report the full expected path. The test then writes a three-byte file at that path. The
 * second run must overwrite it with a jar the same size as the es_encrypt.jar resource on the test
 * classpath.
 */
package com.brivolor.installer.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mac-encrypt-upgrade job: the upgrade installer replaces es_encrypt.jar of an install in the
 * Applications folder (the user's, given by user.home) with the program's own jar, and says so when
 * there is no install.
 */
public class MacOSXEncryptUpgradeTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void replacesTheInstalledJarOrReportsTheMissingInstall() throws Exception
    {
        File home = tmp.getRoot();
        // Headless mode keeps the installer from needing a display, and user.home redirects the
        // Applications folder.
        String[] jvm = { "-Djava.awt.headless=true", "-Duser.home=" + home.getPath() };
        String main = "com.brivolor.installer.security.MacOSXEncryptUpgrade";
        File java = new File(home, "Applications/ES Encrypt/ES Encrypt.app/Contents/Resources/Java");
        File jar = new File(java, "es_encrypt.jar");

        Jvm none = Jvm.run(home, jvm, main);
        assertTrue(none.toString(), none.out.contains("The ES Encrypt binaries could not be found to upgrade at '" + jar.getPath() + "'."));

        java.mkdirs();
        // Three bytes, so a replaced file is plainly distinct from the real jar checked below.
        Files.write(jar.toPath(), "old".getBytes());
        Jvm up = Jvm.run(home, jvm, main);
        assertTrue(up.toString(), up.out.contains("Upgrade is complete!"));
        try (JarFile jf = new JarFile(jar))
        {
            // Opening it as a JarFile shows the three-byte file became a real jar that holds the
            // encryption engine and no example.purchase classes.
            assertNotNull("the program's own classes", jf.getEntry("com/brivolor/security/EncryptionEngine.class"));
            assertNull("a stand-in", jf.getEntry("example/purchase/PurchaseServlet.class"));
        }
        // The installed jar must have the same length as the es_encrypt.jar resource on the test
        // classpath.
        assertEquals(Files.size(new File(getClass().getResource("/es_encrypt.jar").toURI()).toPath()), jar.length());
    }
}
