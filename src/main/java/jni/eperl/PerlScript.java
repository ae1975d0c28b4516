/*
 * Loads a Perl file into memory at construction and evaluates it on demand through
 * PerlStatement.execute, which calls the interpreter's eval. execute reports success as a boolean
 * and keeps the failure for getException. getException falls back to a fixed message when no
 * failure occurred or the exception has no message.
 */
package jni.eperl;

import java.io.File;
import java.io.IOException;

/**
 * PerlScript
 */
public class PerlScript
{
    private String script;
    private Exception lastExecutionException;

    public PerlScript(File scriptPath) throws IOException {
        script = loadScript(scriptPath);
    }

    public boolean execute(Interpreter interpreter) {
        boolean success = true;
        lastExecutionException = null;
        try {
            PerlStatement.execute(interpreter, script);
        }
        catch(InterpreterException ie) {
            success = false;
            lastExecutionException = ie;
        }
        return success;
    }

    private String loadScript(File scriptFilePath) throws IOException {
        return PerlInterpreter.readExternalFile(scriptFilePath);
    }

    public String getException() {
        String message = "No exception occurred";
        if (lastExecutionException != null &&
            lastExecutionException.getMessage() != null) {
            message = lastExecutionException.getMessage();
        }
        return message;
    }
}
