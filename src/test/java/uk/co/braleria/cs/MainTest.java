/*
 * Tests the cs command line program in process through the cs helper, which runs Main with
 * standard input and output redirected to byte arrays, and through the same option parser Main
 * uses. Checks cover encrypt and decrypt round trips with raw and base64 text, how salt,
 * passphrase and iteration count change the output, the clipboard modes, provider listing, and
 * every way the parser must reject arguments. Main keeps its options in static fields, so each
 * parse overwrites what the one before it left. The exit on wrong use is checked in a separate
 * JVM.
 */
package uk.co.braleria.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import uk.co.braleria.yago.ParseException;
import uk.co.braleria.yago.parsers.GnuParser;

public class MainTest {
    private static final byte[] PLAIN = "attack at dawn\n".getBytes();

    /** Runs cs as its main() does, with standard input and output swapped; returns what it wrote. */
    static byte[] cs(byte[] input, String... args) {
        // Saves the real streams so the finally block can put them back even when Main throws,
        // keeping later tests and the console working.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input));
        System.setOut(new PrintStream(bytes));
        try {
            new Main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return bytes.toByteArray();
    }

    @Test
    public void encryptThenDecryptGivesTheInputBack() {
        // Raw output must differ from the input and decrypt back to it with the same passphrase.
        byte[] raw = cs(PLAIN, "-e", "-p", "secret");
        assertFalse(Arrays.equals(PLAIN, raw));
        assertArrayEquals(PLAIN, cs(raw, "-d", "-p", "secret"));

        // Salt, iteration count and algorithm are given to both sides, since decrypting needs the
        // same settings that encrypted.
        String[] options = {"-s", "pepper12", "-i", "7", "-a", "PBEWithMD5AndDES"};
        byte[] text = cs(PLAIN, concat(options, "--encrypt", "--pass=secret", "--base64"));
        assertTrue(new String(text).trim().matches("[A-Za-z0-9+/=]+"));
        assertArrayEquals(PLAIN, cs(text, concat(options, "-d", "-b", "-p", "secret")));
        // A wrong passphrase must not return the plain text; the test only needs the output to
        // differ, not an error.
        assertFalse(Arrays.equals(PLAIN, cs(text, concat(options, "-d", "-b", "-p", "wrong"))));
    }

    @Test
    public void eachOfTheFirstEightSaltCharactersCounts() {
        // The two salts differ only in their eighth character, which must still change the output.
        assertFalse(Arrays.equals(cs(PLAIN, "-e", "-p", "x", "-s", "saltysal"),
                cs(PLAIN, "-e", "-p", "x", "-s", "saltysaX")));
    }

    @Test
    public void clipboardGetputReplacesTheClipboardText() throws Exception {
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        clip.setContents(new StringSelection("on the clipboard"), null);
        // With empty input and "getput", the text is taken from the clipboard, processed, and put
        // back, so encrypting and then decrypting must restore the first clipboard text.
        cs(new byte[0], "-e", "-b", "-p", "secret", "-c", "getput");
        assertNotEquals("on the clipboard", clip.getData(DataFlavor.stringFlavor));
        cs(new byte[0], "-d", "-b", "-p", "secret", "-c", "getput");
        assertEquals("on the clipboard", clip.getData(DataFlavor.stringFlavor));
        // "put" writes the result to the clipboard, and "get" reads the input from it, so this
        // pair round trips through the clipboard alone.
        cs(PLAIN, "-e", "-p", "secret", "-c", "put");
        assertArrayEquals(PLAIN, cs(new byte[0], "-d", "-p", "secret", "-c", "get"));
    }

    @Test
    public void listProvidersNeedsNoOtherOption() {
        String out = new String(cs(new byte[0], "-l"));
        assertTrue(out.contains("Provider: SunJCE"));
        assertTrue(out.contains("Alg.Alias.Cipher"));
    }

    @Test
    public void wrongUsePrintsTheUsageAndFails() throws Exception {
        // Runs a separate JVM because a parse failure makes Main call System.exit(1), which would
        // end the test run; error output is merged so the usage text can be read.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName(), "-e", "-p", "x", "-z")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("Unknown option: -z") && out.contains("Usage: cs")
                && out.contains("--iterations") && out.contains("iteration count"));
    }

    @Test
    public void parserRejectsEachWrongUse() {
        // Among the cases: -e with -d breaks the exclusive group, -p alone sets neither of them,
        // "-i x" is not a whole number, --zap is unknown, "stray" is not an option, a final -p has
        // no value, and --encrypt=yes gives a flag a value.
        String[][] wrong = {{"-e"}, {"-e", "-d", "-p", "x"}, {"-p", "x"}, {"-e", "-p", "x", "-i", "x"},
            {"-e", "-p", "x", "-c", "foo"}, {"-e", "-p", "x", "--zap"}, {"-e", "-p", "x", "stray"},
            {"-e", "-p"}, {"-p", "x", "--encrypt=yes"}};
        for (String[] args : wrong) {
            try {
                mainParser().parse(args);
                fail("accepted " + Arrays.toString(args));
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void parserReadsLongFormsAndForgetsTheLastParse() throws Exception {
        GnuParser gp = mainParser();
        // "--pass=a=b" checks that only the first '=' separates the name, keeping "a=b" as the
        // value.
        gp.parse(new String[] {"--decrypt", "--pass=a=b", "--iterations", "42", "-c", "get"});
        assertTrue(Main.decrypt.isSet());
        assertEquals("a=b", Main.pass.getArgValue());
        assertEquals(Integer.valueOf(42), Main.iterations.getArgValue());
        assertEquals(Main.ClipboardOperation.get, Main.clipboard.getArgValue());
        gp.parse(new String[] {"-e", "-p", "x"});
        // The second parse must reset options the first one set, since Main's options are static
        // and shared.
        assertFalse(Main.decrypt.isSet() || Main.iterations.isSet() || Main.clipboard.isSet());
    }

    /** The parser Main reads its options with. */
    private static GnuParser mainParser() {
        GnuParser gp = new GnuParser(Main.encrypt, Main.decrypt, Main.pass, Main.salt, Main.iterations,
                Main.base64, Main.clipboard, Main.algorithm, Main.listProviders);
        gp.createAtLeastOneOptionGroup(Main.encrypt, Main.decrypt);
        gp.createExclusiveOptionGroup(Main.encrypt, Main.decrypt);
        return gp;
    }

    /**
     * head comes first in the result and tail follows, so concat({"-s","pepper12"}, "-d") gives
     * {"-d","-s","pepper12"}.
     */
    private static String[] concat(String[] tail, String... head) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
