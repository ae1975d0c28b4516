/*
 * Runs Perl in an embedded interpreter, prints a greeting built in the package variable $greeting,
 * then stores 41 in it, increments it in Perl and prints 42.
 */
import jni.eperl.PerlInterpreter;

/**
 * Starts an embedded Perl interpreter, evaluates Perl, and sets and reads back a scalar.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        PerlInterpreter perl = new PerlInterpreter();
        perl.eval("our $greeting = join ' ', 'Hello', 'from', 'Perl';");
        System.out.println(perl.getString("greeting"));

        perl.setInteger("greeting", 41);
        perl.eval("$greeting++;");
        System.out.println("The answer is " + perl.getInteger("greeting"));
    }
}
