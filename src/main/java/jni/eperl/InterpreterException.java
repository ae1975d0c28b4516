package jni.eperl;

/**
 * InterpreterException
 */
public class InterpreterException extends Exception
{
    /**
     * Constructs a new <code>InterpreterException</code> with the
     * specified detail message.
     * @param message the detail message.
     */
    public InterpreterException(String message) {
        // This message is what PerlScript and PerlStatement return from getException.
        super(message);
    }
}
