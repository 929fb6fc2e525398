/*
 * Runs Base64Utility's main in a separate JVM three times in a temporary folder: encoding a text
 * file, decoding a Base64 file, and naming a file that does not exist.
 */
package com.brivolor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Jvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The base64 job: Base64Utility's main encodes a file, decodes a Base64 file, and reports a
 * missing file with its own error.
 */
public class Base64UtilityTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodesAndDecodesFilesFromMain() throws Exception
    {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "a.txt").toPath(), "hello world".getBytes("UTF-8"));
        Jvm enc = Jvm.run(dir, "com.brivolor.email.Base64Utility", "a.txt");
        // Carriage returns are dropped so the expected output holds under either line-end
        // convention; aGVsbG8gd29ybGQ= is the Base64 of hello world.
        assertEquals(enc.toString(), "a.txt: \naGVsbG8gd29ybGQ=\n", enc.out.replace("\r", ""));

        Files.write(new File(dir, "b64.txt").toPath(), "aGVsbG8gd29ybGQ=".getBytes("UTF-8"));
        Jvm dec = Jvm.run(dir, "com.brivolor.email.Base64Utility", "-decode", "b64.txt");
        assertTrue(dec.toString(), dec.out.contains("hello world"));

        Jvm missing = Jvm.run(dir, "com.brivolor.email.Base64Utility", "nope.txt");
        // The missing file is reported on standard error.
        assertTrue(missing.toString(), missing.err.contains("Could not find file") && missing.err.contains("nope.txt"));
    }
}
