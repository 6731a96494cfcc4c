/*
 * Checks the picocli command line of Application: --help and --version both exit with 0, the
 * printed version must start with three dot-separated numbers, and a lone number argument with
 * nothing after it must give a non-zero exit code.
 */
package fm.taker.mvo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class ApplicationTest {

    @Test
    void commandLine() {
        assertEquals(0, new CommandLine(new Application()).execute("--help"));
        StringWriter version = new StringWriter();
        // setOut sends the version text into the StringWriter so it can be matched, and the second
        // argument of assertTrue shows that text when the match fails.
        assertEquals(0, new CommandLine(new Application()).setOut(new PrintWriter(version)).execute("--version"));
        assertTrue(version.toString().trim().matches("\\d+\\.\\d+\\.\\d+.*"), version.toString());
        // PENALTY without a SYMBOL SPREAD pair
        assertNotEquals(0, new CommandLine(new Application()).execute("0.1"));
    }
}
