/*
 * Keeps a string and an ordered list of arguments and runs them as a subroutine call. The instance
 * execute passes the stored string as the subroutine name, together with the arguments
 * StringArray, to Interpreter.call. It records any InterpreterException instead of throwing it,
 * and getException reports the last failure message.
 */
package jni.eperl;

/**
 * PerlPreparedStatement
 */
public class PerlPreparedStatement
{
    private String statementBlock;
    private StringArray arguments;
    private Exception lastExecutionException;

    /**
     * Arguments start empty under the Perl name "arguments"; setParameter appends to the list and
     * nothing clears it.
     */
    public PerlPreparedStatement(String statementBlock) {
        this.statementBlock = statementBlock;
        arguments = new StringArray("arguments"); 
    }

    public static void execute(Interpreter interpreter, String statementBlock)
        throws InterpreterException {
        interpreter.eval(statementBlock);
    }

    public static void execute(Interpreter interpreter, String statementBlock,
        StringArray arguments) throws InterpreterException {
        interpreter.call(statementBlock, arguments);
    }

    public boolean execute(Interpreter interpreter) {
        boolean success = true;
        lastExecutionException = null;
        try {
            execute(interpreter, statementBlock, arguments);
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

    public void setParameter(String value) {
        arguments.add(value);
    }
}
