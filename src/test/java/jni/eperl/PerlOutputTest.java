/*
 * After redirectOutput, eval returns the stdout it produced and keeps stderr for readStderrBuffer,
 * and output from call or prepared statements is read with readStdoutBuffer. restoreOutput makes
 * eval return null again. A MODULE_LIST runtime property loads the listed modules, and a missing
 * entry does not stop the rest.
 */
package jni.eperl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Captured output and module loading.
 */
public class PerlOutputTest
{
    @Test
    public void redirectedOutputIsCapturedPerCall() throws Exception
    {
        PerlInterpreter interpreter = new PerlInterpreter();
        interpreter.eval("sub hello { print \"hello @_\" }"
            + " sub show { print join(',', @arguments) }");
        interpreter.redirectOutput();
        assertEquals("first", interpreter.eval("print 'first';"));
        assertEquals("second\n", interpreter.eval("print \"second\\n\"; warn \"careful\\n\";"));
        // The warning goes to the stderr buffer and is absent from the eval's stdout.
        assertEquals("careful\n", interpreter.readStderrBuffer());

        interpreter.eval("1;");
        interpreter.call("hello", "you");
        // The buffer holds only this call's output, "hello you", not the earlier prints.
        assertEquals("hello you", interpreter.readStdoutBuffer());
        interpreter.eval("1;");
        PerlPreparedStatement statement = new PerlPreparedStatement("show");
        statement.setParameter("p");
        statement.setParameter("q");
        statement.execute(interpreter);
        assertEquals("p,q", interpreter.readStdoutBuffer());

        interpreter.restoreOutput();
        // Once output is restored, eval no longer returns captured text, so the result is null.
        assertNull(interpreter.eval("$quiet = 1;"));
    }

    @Test
    public void moduleListLoadsModules() throws Exception
    {
        PerlInterpreter interpreter = new PerlInterpreter();
        ArrayList modules = new ArrayList();
        modules.add("No::Such::Module");
        modules.add("POSIX");
        Map properties = new HashMap();
        properties.put(PerlInterpreter.MODULE_LIST, modules);
        interpreter.setRuntimeProperties(properties);
        // floor from POSIX is callable from main, and floor(2.7) = 2 comes back as the string "2",
        // so the unknown module listed first did not block POSIX.
        assertEquals("2", interpreter.call("floor", "2.7"));
    }
}
