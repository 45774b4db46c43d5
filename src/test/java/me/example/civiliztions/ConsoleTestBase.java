/*
 * Gives each test its own folder and helpers that start the server there, feed it script lines,
 * and capture everything printed as UTF-8 text. A checker then confirms that expected lines appear
 * in order.
 */
package me.example.civiliztions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Runs the stand-in server's console in a fresh folder, so each test starts the plug-in as a server does.
 */
abstract class ConsoleTestBase {
    /**
     * JUnit makes a new folder for each test, and every run in that test reuses it, so a later run
     * sees what an earlier one saved.
     */
    @TempDir
    Path folder;

    /** Starts the server with every stand-in plug-in, runs the lines, stops it and returns what it printed. */
    String run(String... lines) throws Exception {
        return runWithout(List.of(), lines);
    }

    String runWithout(List<String> without, String... lines) throws Exception {
        return run(without, new BufferedReader(new StringReader(String.join("\n", lines))));
    }

    /** The console reads each line from the reader only once the line before it has run. */
    String run(List<String> without, BufferedReader in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console.run(folder.toFile(), without, in, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Each expected line is printed, in this order, after the one before it. */
    static void expect(String out, String... expected) {
        int from = 0;
        for (String line : expected) {
            // Requiring the separator makes each expected text end a printed line, though it may
            // be only the tail of one. The next search starts at that separator, so two expected
            // lines can't match the same text.
            int at = out.indexOf(line + System.lineSeparator(), from);
            assertTrue(at >= 0, "missing, in order: " + line + "\n--- output ---\n" + out);
            from = at + line.length();
        }
    }
}
