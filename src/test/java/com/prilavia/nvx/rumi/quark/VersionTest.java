/*
 * Checks what Version.main prints, with standard output swapped for an in-memory buffer before
 * each test and put back after it.
 */
package com.prilavia.nvx.rumi.quark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the Version program through main, capturing standard output.
 */
public class VersionTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void captureOutput() {
        out = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(out);
    }

    private String printed() {
        // Carriage returns are dropped so the expected strings hold where the line separator is
        // \r\n.
        return printed.toString().replace("\r", "");
    }

    @Test
    public void printsVersionLine() {
        Version.main(new String[0]);
        assertEquals("nvx-rumi-quark v4.0 (build 630)\n", printed());
    }

    @Test
    public void printsBuildPropertiesForForbuildInAnyCase() {
        // The option is matched regardless of case, so -ForBuild selects the build properties
        // form.
        Version.main(new String[] {"-ForBuild"});
        assertEquals("build.version=4.0.630\nbuild.releaseversion=4.0\n", printed());
    }

    @Test
    public void refusesOtherArgumentsBeforePrinting() {
        // An unknown option and a repeated valid one must both be refused.
        for (String[] args : new String[][] {{"-x"}, {"-forbuild", "-forbuild"}}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> Version.main(args));
            assertTrue(e.getMessage().startsWith("[Incorrect usage]"));
        }
        // The buffer stays empty, so refusal happens before anything is written.
        assertEquals("", printed());
    }
}
