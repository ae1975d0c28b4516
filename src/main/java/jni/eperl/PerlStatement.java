/*
 * Wraps a Perl source block for Interpreter.eval. The static execute passes a block straight
 * through and lets InterpreterException propagate. The instance execute runs the stored block,
 * clears and then records any failure, and returns false on error. getException returns the last
 * failure message, or a fixed text when there was none.
 */
package jni.eperl;

/**
 * PerlStatement
 */
public class PerlStatement
{
    private String statementBlock;
    private Exception lastExecutionException;

    public PerlStatement(String statementBlock) {
        this.statementBlock = statementBlock;
    }

    public static void execute(Interpreter interpreter, String statementBlock)
        throws InterpreterException {
        interpreter.eval(statementBlock);
    }

    public boolean execute(Interpreter interpreter) {
        boolean success = true;
        lastExecutionException = null;
        try {
            execute(interpreter, statementBlock);
        }
        catch(InterpreterException ie) {
            success = false;
            lastExecutionException = ie;
        }
        return success;
    }

    public String getException() {
        String exception = null;
        if (lastExecutionException != null) {
            exception = lastExecutionException.getMessage();
        }
        if (exception == null) {
            exception = "No execution exception occurred";
        }
        return exception;
    }
}
