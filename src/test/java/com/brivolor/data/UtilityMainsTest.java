/*
 * Checks SHA256Utility's main against sums computed here with MessageDigest, and checks
 * MathEvaluator's precedence, right-grouping of ^, and its handling of a missing operand and a
 * zero divisor.
 */
package com.brivolor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.testutil.Jvm;

import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sha256 and math jobs.
 */
public class UtilityMainsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String sha256(String s) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")))
        {
            // b & 0xff turns the signed byte into 0..255, so %02x always gives two hex digits; for
            // example -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void sha256MainPrintsSumsOrUsage() throws Exception
    {
        Jvm r = Jvm.run(tmp.getRoot(), "com.brivolor.data.SHA256Utility", "abc", "hello");
        // Each argument is printed as "value = sum".
        assertTrue(r.toString(), r.out.contains("abc = " + sha256("abc")));
        assertTrue(r.toString(), r.out.contains("hello = " + sha256("hello")));
        // With no arguments the main prints usage text.
        Jvm usage = Jvm.run(tmp.getRoot(), "com.brivolor.data.SHA256Utility");
        assertTrue(usage.toString(), usage.out.contains("Usage"));
    }

    @Test
    public void mathEvaluatorFollowsPrecedence()
    {
        // 3^2 = 9 is worked out before the multiply, and the parenthesised 1+2 = 3 comes first of
        // all, giving 3*9 = 27.
        assertEquals(27.0, new MathEvaluator("(1+2)*3^2").getValue(), 0.0);
        // 512 = 2^9 shows ^ groups from the right, as 2^(3^2); grouping from the left would give
        // (2^3)^2 = 64.
        assertEquals(512.0, new MathEvaluator("2^3^2").getValue(), 0.0);
        // A missing operand reads as 0.
        assertEquals(-3.0, new MathEvaluator("-3").getValue(), 0.0);
        // A zero divisor leaves the left operand.
        assertEquals(8.0, new MathEvaluator("8/0").getValue(), 0.0);
    }
}
