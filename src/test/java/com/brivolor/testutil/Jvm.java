package com.brivolor.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a JVM of its own, from a working folder, as a user starts it from the
 * README (java -cp ... main args), and gives back its exit code and output.
 */
public class Jvm
{
    public final int exit;
    public final String out;
    public final String err;

    private Jvm(int exit, String out, String err)
    {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    /** Runs main without a display (java.awt.headless), so messages go to the console. */
    public static Jvm run(File dir, String mainClass, String... args) throws IOException, InterruptedException
    {
        return run(dir, new String[] { "-Djava.awt.headless=true" }, mainClass, args);
    }

    /** Runs main with the given JVM options. */
    public static Jvm run(File dir, String[] jvmOptions, String mainClass, String... args) throws IOException, InterruptedException
    {
        File outFile = File.createTempFile("jvm", ".out");
        File errFile = File.createTempFile("jvm", ".err");
        try
        {
            Process p = command(dir, jvmOptions, mainClass, args).redirectOutput(outFile).redirectError(errFile).start();
            if (!p.waitFor(180, TimeUnit.SECONDS))
            {
                p.destroyForcibly();
                throw new IOException(mainClass + " did not end within 180 s");
            }
            return new Jvm(p.exitValue(), read(outFile), read(errFile));
        }
        finally
        {
            outFile.delete();
            errFile.delete();
        }
    }

    /** Starts main in a JVM of its own, left running, its output and errors written to the file given. */
    public static Process start(File dir, String[] jvmOptions, File output, String mainClass, String... args) throws IOException
    {
        return command(dir, jvmOptions, mainClass, args).redirectErrorStream(true).redirectOutput(output).start();
    }

    private static ProcessBuilder command(File dir, String[] jvmOptions, String mainClass, String... args)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(Arrays.asList(jvmOptions));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir);
    }

    private static String read(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public String toString()
    {
        return "exit " + exit + "\n--- out ---\n" + out + "\n--- err ---\n" + err;
    }
}
