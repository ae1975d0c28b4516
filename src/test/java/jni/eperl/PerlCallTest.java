/*
 * Exercises calls from Java into Perl subroutines that are compiled fresh for each test. It covers
 * scalar calls with zero to two string, integer or double arguments, void calls, list calls that
 * pass and return whole arrays, and prepared statements that collect parameters before running. It
 * also checks two further things. Perl's die text and undefined-subroutine errors must arrive as
 * InterpreterException, and named arrays, hashes and one hash inside an array of hash references
 * must copy both ways between Java and Perl.
 */
package jni.eperl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/**
 * Subroutine calls, arrays, hashes and prepared statements.
 */
public class PerlCallTest
{
    private PerlInterpreter interpreter;

    @Before
    public void startInterpreter() throws Exception
    {
        // A new interpreter per test keeps globals such as $marked and @arguments from carrying
        // over between tests.
        interpreter = new PerlInterpreter();
        // pairs reads the global @arguments rather than @_, so it only sees values that a list
        // call or prepared statement first copies into that array. fail ends its message with a
        // newline, which stops Perl from appending an "at ... line" location.
        interpreter.eval("sub join2 { join '+', @_ } sub add { $_[0] + $_[1] }"
            + " sub nothing { undef } sub mark { $marked = 'yes' }"
            + " sub fail { die \"failed with @_\\n\" } sub pairs { map { \"$_=$_\" } @arguments }");
    }

    @Test
    public void callFormsReturnWhatTheSubroutineComputes() throws Exception
    {
        // With no arguments, join of an empty list gives the empty string, not null; only the
        // undef from nothing comes back as null.
        assertEquals("", interpreter.call("join2"));
        assertEquals("a", interpreter.call("join2", "a"));
        assertEquals("a+b", interpreter.call("join2", "a", "b"));
        // The integer form returns 3 + 4 = 7, and the double form returns 1.5 + 2.5 = 4.0, so a
        // zero tolerance is enough.
        assertEquals(7, interpreter.call("add", 3, 4));
        assertEquals(4.0, interpreter.call("add", 1.5, 2.5), 0.0);
        assertNull(interpreter.call("nothing"));
        // callVoid discards any result, so the global $marked is the only sign that the subroutine
        // ran.
        interpreter.callVoid("mark");
        assertEquals("yes", interpreter.getString("marked"));
    }

    @Test
    public void failingCallsThrowPerlsMessage() throws Exception
    {
        try {
            interpreter.call("fail", "x");
            fail("No InterpreterException for die");
        }
        catch(InterpreterException ie) {
            // The exact text is expected, trailing newline included, because fail's message ends
            // in a newline and so carries no location.
            assertEquals("failed with x\n", ie.getMessage());
        }
        try {
            interpreter.callVoid("undefined");
            fail("No InterpreterException for an undefined subroutine");
        }
        catch(InterpreterException ie) {
            // Only a substring is checked because Perl appends the caller's location to this
            // message.
            assertTrue(ie.getMessage().contains("Undefined subroutine &main::undefined"));
        }
    }

    @Test
    public void arraysAndHashesRoundTrip() throws Exception
    {
        // @names and %ages are declared so the setters below can find them, and @rows holds hash
        // references for the slice read.
        interpreter.eval("our @names; our %ages;"
            + " @rows = ({ id => 1 }, { id => 2, name => 'two' });");
        // A StringArray carries the name of the Perl array it fills, so setStringArray takes no
        // separate name.
        StringArray names = new StringArray("names");
        names.add("ann");
        names.add("bob");
        interpreter.setStringArray(names);
        StringHash ages = new StringHash("ages");
        ages.put("ann", "30");
        interpreter.setStringHash(ages);
        // Perl adds numerically: the string '30' + 1 = 31, which is read back as the string "31".
        interpreter.eval("push @names, 'cy'; $ages{bob} = $ages{ann} + 1;");

        // The whole array comes back: ann, bob and the pushed cy, so the size is 3.
        StringArray namesBack = interpreter.getStringArray("names");
        assertEquals(3, namesBack.size());
        assertEquals("bob", namesBack.get(1));
        assertEquals("cy", namesBack.get(2));
        StringHash agesBack = interpreter.getStringHash("ages");
        assertEquals(2, agesBack.size());
        assertEquals("31", agesBack.get("bob"));

        // Index 1 selects the second hash in @rows, and its numeric id 2 arrives as the string
        // "2".
        StringHash row = StringHash.getHashSlice(interpreter, "rows", 1);
        assertEquals("two", row.get("name"));
        assertEquals("2", row.get("id"));

        // Reading or writing an undeclared aggregate fails, and the message names it with its
        // sigil.
        try {
            interpreter.getStringArray("absent");
            fail("No InterpreterException for a missing array");
        }
        catch(InterpreterException ie) {
            assertTrue(ie.getMessage().contains("@absent"));
        }
        try {
            interpreter.setStringHash(new StringHash("absent"));
            fail("No InterpreterException for a missing hash");
        }
        catch(InterpreterException ie) {
            assertTrue(ie.getMessage().contains("%absent"));
        }
    }

    @Test
    public void listCallsAndPreparedStatements() throws Exception
    {
        StringArray input = new StringArray("arguments");
        input.add("a");
        input.add("b");
        // The list call copies input into @arguments, runs pairs and returns its list as a
        // StringArray: "a=a", "b=b".
        StringArray output = interpreter.call("pairs", input);
        assertEquals(2, output.size());
        assertEquals("b=b", output.get(1));

        PerlPreparedStatement statement = new PerlPreparedStatement("join2");
        statement.setParameter("x");
        statement.setParameter("y");
        // execute returns true on success and leaves its parameters in @arguments, as the next two
        // checks show.
        assertTrue(statement.execute(interpreter));
        assertEquals(2, interpreter.getStringArray("arguments").size());
        assertEquals("y", interpreter.getStringArray("arguments").get(1));

        PerlPreparedStatement failing = new PerlPreparedStatement("fail");
        failing.setParameter("z");
        // A failing statement returns false instead of throwing, and keeps Perl's message for
        // getException.
        assertFalse(failing.execute(interpreter));
        assertEquals("failed with z\n", failing.getException());
    }
}
