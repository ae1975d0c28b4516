/*
 * Checks the interpreter's life cycle and its basic traffic with Perl. Separate interpreters must
 * keep separate globals, and an interpreter must refuse work once finalized. Integer division by
 * zero must still raise ArithmeticException, and a child JVM with a broken eperl.pm must report
 * itself uninitialized. The later tests copy scalars in and out, turn Perl errors into
 * InterpreterException or into a false result from PerlStatement, and run a script from a file.
 * They also capture what PerlRuntimeExecutable prints. main exists as the program the child JVM
 * runs.
 */
package jni.eperl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Starting interpreters, eval, scalars, scripts and PerlRuntimeExecutable.
 */
public class PerlInterpreterTest
{
    /**
     * Passes only if eval throws InterpreterException containing message; the actual message is
     * the assertion text, so a mismatch shows what Perl said.
     */
    private static void assertThrows(Interpreter interpreter, String statementBlock,
        String message)
    {
        try {
            interpreter.eval(statementBlock);
            fail("No InterpreterException for " + statementBlock);
        }
        catch(InterpreterException ie) {
            assertTrue(ie.getMessage(), ie.getMessage().contains(message));
        }
    }

    @Test
    public void interpretersKeepTheirOwnVariablesUntilReleased() throws Exception
    {
        PerlInterpreter first = new PerlInterpreter();
        PerlInterpreter second = new PerlInterpreter();
        assertTrue(first.isInitialized());
        // Both interpreters set the same name, yet each reads back its own value, so they share no
        // Perl globals.
        first.eval("$shared = 1;");
        second.eval("$shared = 2;");
        assertEquals(1, first.getInteger("shared"));
        assertEquals(2, second.getInteger("shared"));

        // After finalize the first interpreter must reject eval with "No Perl interpreter", while
        // the second keeps its $shared of 2.
        first.finalize();
        assertThrows(first, "1;", "No Perl interpreter");
        assertEquals(2, second.getInteger("shared"));
        // Perl's start-up must leave the JVM's own SIGFPE handling in place.
        int zero = 0;
        try {
            System.out.println(1 / zero);
            fail("No ArithmeticException");
        }
        catch(ArithmeticException ae) {
        }

        // A failing eperl.pm, in a child JVM's own working directory, leaves it uninitialized.
        File folder = Files.createTempDirectory("eperl").toFile();
        // The file must be named eperl.pm and sit in the child's working directory for the
        // interpreter to load it at start-up.
        File broken = new File(folder, "eperl.pm");
        // deleteOnExit deletes in reverse order of registration, so registering the folder first
        // lets the file go before its folder.
        folder.deleteOnExit();
        broken.deleteOnExit();
        FileWriter writer = new FileWriter(broken);
        writer.write("die \"broken\\n\";\n");
        writer.close();
        // The child gets this JVM's library path and classpath so the same native libraries and
        // classes load, and this class's name so that its main runs.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getProperty("java.class.path"), getClass().getName())
            .directory(folder).start();
        // Only the first line is read; "false" is expected because the die in eperl.pm fails
        // start-up.
        assertEquals("false", new BufferedReader(
            new InputStreamReader(child.getInputStream())).readLine());
    }

    /**
     * Prints whether a new interpreter is initialized; the child JVM of the first test.
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println(new PerlInterpreter().isInitialized());
    }

    @Test
    public void scalarsRoundTrip() throws Exception
    {
        PerlInterpreter interpreter = new PerlInterpreter();
        // The scalars are declared first because setting an undeclared one fails, as the end of
        // this test shows.
        interpreter.eval("our ($real, $whole, $text);");
        interpreter.setFloat("real", 2.5);
        interpreter.setInteger("whole", 40);
        interpreter.setString("text", "caf\u00e9");
        interpreter.eval("$real *= 2; $whole += 2; $text = uc $text;");
        // 2.5 doubled is exactly 5.0, so no tolerance is needed, and 40 + 2 gives 42.
        assertEquals(5.0, interpreter.getDouble("real"), 0.0);
        assertEquals(42, interpreter.getInteger("whole"));
        assertEquals("CAF\u00c9", interpreter.getString("text"));

        try {
            interpreter.setString("missing", "value");
            fail("No InterpreterException for a missing variable");
        }
        catch(InterpreterException ie) {
            assertTrue(ie.getMessage().contains("missing"));
        }
    }

    @Test
    public void perlErrorsReachTheCaller() throws Exception
    {
        PerlInterpreter interpreter = new PerlInterpreter();
        assertThrows(interpreter, "die \"broken here\\n\";", "broken here");
        // An empty statement block is treated as invalid rather than as a no-op.
        assertThrows(interpreter, "", "Invalid Perl statement block");

        PerlStatement failing = new PerlStatement("1 +;");
        // PerlStatement reports failure through its return value and getException instead of
        // throwing.
        assertFalse(failing.execute(interpreter));
        assertTrue(failing.getException().contains("syntax error"));
        PerlStatement working = new PerlStatement("$done = 7;");
        assertTrue(working.execute(interpreter));
        // After a success, getException returns this fixed text rather than null.
        assertEquals("No execution exception occurred", working.getException());
        assertEquals(7, interpreter.getInteger("done"));
    }

    @Test
    public void scriptsRunFromFiles() throws Exception
    {
        PerlInterpreter interpreter = new PerlInterpreter();
        File file = File.createTempFile("eperl", ".pl");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("our @lines = ('a', 'b');\n$count = @lines;\n");
        writer.close();

        // PerlScript opens its file when constructed, so a missing path fails with
        // FileNotFoundException before any interpreter is involved.
        PerlScript script = new PerlScript(file);
        assertTrue(script.execute(interpreter));
        // An array in scalar context gives its length, so $count is 2.
        assertEquals(2, interpreter.getInteger("count"));

        try {
            new PerlScript(new File(file.getPath() + ".missing"));
            fail("No IOException for a missing script");
        }
        catch(FileNotFoundException fnfe) {
        }
    }

    @Test
    public void runtimeExecutablePrintsTheFirstLines() throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream standardOutput = System.out;
        // System.out is swapped for a buffer to capture what main prints, and the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(output, true));
        try {
            PerlRuntimeExecutable.main(new String[0]);
        }
        finally {
            System.setOut(standardOutput);
        }
        // Only the start is checked, so later lines of output do not matter.
        assertTrue(output.toString(), output.toString().startsWith("PRE: Hello from Perl"));
    }
}
