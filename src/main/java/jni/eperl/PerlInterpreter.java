/*
 * Binds Java to a native embedded Perl interpreter through JNI. Each instance allocates a native
 * interpreter under an int id, and every public method forwards to a native method that takes that
 * id as its first argument. The constructor allocates the interpreter and runs eperl.pm through
 * PerlScript, and finalize releases it. Output capture is stateful: redirectOutput sets a flag,
 * and from then on each call and each successful eval copies the native STDOUT and STDERR buffers
 * into fields. readStdoutBuffer and readStderrBuffer return those fields until the next capture.
 * Perl variables are exchanged as Strings, ints, doubles, StringArray and StringHash objects.
 */
package jni.eperl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PerlInterpreter implements Interpreter
{
    /**
     * Key looked up in the map given to setRuntimeProperties; its value must be an ArrayList of
     * module name Strings.
     */
    public static String MODULE_LIST = "MODULE_LIST";

    /**
     * Set only by the constructor, from the boolean result of running eperl.pm; isInitialized
     * reports it.
     */
    private boolean initialized;
    /**
     * True between redirectOutput and restoreOutput; while it is true, every call variant and
     * every successful eval refreshes the two buffer fields below.
     */
    private boolean redirected;
    /**
     * Passed as the first argument of every native method so the native side can pick this
     * instance's interpreter.
     */
    private int interpreterId;
    /**
     * Holds the last captured output and starts as null. Calls made while output is not
     * redirected, and calls skipped for an empty subroutine name, leave it unchanged, so a reader
     * may see the output of an earlier call.
     */
    private String lastStdoutBuffer;
    private String lastStderrBuffer;

    /**
     * Runs once when the class is initialized, before any native method can be reached.
     * System.loadLibrary maps the name to the platform file, for example libeperl.so or eperl.dll,
     * on java.library.path, and throws UnsatisfiedLinkError if the file is absent.
     */
    static
    {
        System.loadLibrary("eperl");
    }

    public PerlInterpreter() throws IOException
    {
        // The id comes from hashCode. allocate must run before eperl.pm is evaluated, because eval
        // needs the native interpreter. initialized stays false when allocate throws or when
        // eperl.pm fails, which PerlScript.execute reports through its return value. An
        // IOException from reading the file leaves the constructor. The file name is resolved
        // against the working directory.
        interpreterId = hashCode();
        try {
            allocate(interpreterId);

            // Initialize the Perl extensions
            PerlScript perlScript = new PerlScript(new File("eperl.pm"));
            initialized = perlScript.execute(this);
        }
        catch(InterpreterException ie) {
            // The failure is only printed; the object is still returned, and isInitialized reports
            // false.
            ie.printStackTrace();
        }
    }

    /**
     * This is the only place in the class that calls deallocate; it runs when the garbage
     * collector finalizes the object.
     */
    public void finalize() throws InterpreterException
    {
        deallocate(interpreterId);
    }

    /**
     * Reads the whole file into one byte array sized from File.length and decodes it with the
     * platform default charset; a missing file raises FileNotFoundException carrying the path.
     */
    public static String readExternalFile(File file) throws IOException
    {
        byte[] contentBuffer = null;
        if (file.exists()) {
            FileInputStream fileInputStream = new FileInputStream(file);
            contentBuffer = new byte[(int) file.length()];
            fileInputStream.read(contentBuffer);
            fileInputStream.close();
        }
        else {
            throw new FileNotFoundException(file.getPath());
        }
        return new String(contentBuffer);
    }

    public void initialize(Properties preRuntimeProperties,
                            Properties postRuntimeProperties)
    {
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void redirectOutput() throws IOException
    {
        // The native redirect runs first, then the flag is set that makes later calls capture
        // output.
        redirectOutputStreams(interpreterId);
        redirected = true;
    }

    public void restoreOutput() throws IOException
    {
        restoreOutputStreams(interpreterId);
        redirected = false;
    }

    /**
     * Only the MODULE_LIST entry is used and any other keys are ignored. A missing key does
     * nothing, and a value that is not an ArrayList raises ClassCastException.
     */
    public void setRuntimeProperties(Map runtimeProperties)
    {
        ArrayList moduleList =
            (ArrayList)runtimeProperties.get(MODULE_LIST);

        if (moduleList != null) {
            useModules(moduleList);
        }
    }

    /**
     * Evaluates one use statement per element in list order; for example "POSIX" becomes "use
     * POSIX;". A module that fails to load is printed and skipped, so the rest still load. A
     * non-String element ends the loop with ClassCastException.
     */
    private void useModules(ArrayList moduleList)
    {
        Iterator iterator = moduleList.iterator();
        while (iterator.hasNext()) {
            String perlModule = (String)iterator.next();
            try {
                eval(new StringBuffer().append("use ").append(perlModule).
                    append(';').toString());
            }
            catch(InterpreterException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * The native call receives the input array's Perl name, its size and the object itself, and it
     * fills a new empty StringArray named returnArray with the result. This variant passes the
     * subroutine name on without the empty-name check the scalar variants make, and a null
     * inputArray throws NullPointerException.
     */
    public StringArray call(String subroutine, StringArray inputArray)
        throws InterpreterException {
        StringArray perlReturnArray =
            new StringArray("returnArray");
        call(interpreterId, subroutine, inputArray.getName(),
            inputArray.size(), inputArray, perlReturnArray);
        if (redirected) {
            lastStdoutBuffer = readStdoutBuffer(interpreterId);
            lastStderrBuffer = readStderrBuffer(interpreterId);
        }
        return perlReturnArray;
    }

    /**
     * A null or empty name skips the native call and returns null without touching the output
     * buffers. Otherwise the native result is returned, and the buffers are refreshed when output
     * is redirected. The other scalar variants and callVoid follow the same pattern; the numeric
     * ones return 0 when skipped.
     */
    public String call(String subroutine) throws InterpreterException
    {
        String returnValue = null;
        if (subroutine != null && subroutine.length() > 0) {
            returnValue = call(interpreterId, subroutine);
            if (redirected) {
                lastStdoutBuffer = readStdoutBuffer(interpreterId);
                lastStderrBuffer = readStderrBuffer(interpreterId);
            }
        }
        return returnValue;
    }

    public String call(String subroutine, String argument)
        throws InterpreterException
    {
        String returnValue = null;
        if (subroutine != null && subroutine.length() > 0) {
            returnValue = call(interpreterId, subroutine, argument);
            if (redirected) {
                lastStdoutBuffer = readStdoutBuffer(interpreterId);
                lastStderrBuffer = readStderrBuffer(interpreterId);
            }
        }
        return returnValue;
    }

    public String call(String subroutine, String argument1, String argument2)
        throws InterpreterException
    {
        String returnValue = null;
        if (subroutine != null && subroutine.length() > 0) {
            returnValue = call(interpreterId, subroutine, argument1, argument2);
            if (redirected) {
                lastStdoutBuffer = readStdoutBuffer(interpreterId);
                lastStderrBuffer = readStderrBuffer(interpreterId);
            }
        }
        return returnValue;
    }

    public int call(String subroutine, int argument1, int argument2)
        throws InterpreterException
    {
        int returnValue = 0;
        if (subroutine != null && subroutine.length() > 0) {
            returnValue = call(interpreterId, subroutine, argument1, argument2);
            if (redirected) {
                lastStdoutBuffer = readStdoutBuffer(interpreterId);
                lastStderrBuffer = readStderrBuffer(interpreterId);
            }
        }
        return returnValue;
    }

    public double call(String subroutine, double argument1, double argument2)
        throws InterpreterException
    {
        double returnValue = 0;
        if (subroutine != null && subroutine.length() > 0) {
            returnValue = call(interpreterId, subroutine, argument1, argument2);
            if (redirected) {
                lastStdoutBuffer = readStdoutBuffer(interpreterId);
                lastStderrBuffer = readStderrBuffer(interpreterId);
            }
        }
        return returnValue;
    }

    public void callVoid(String subroutine)throws InterpreterException
    {
        if (subroutine != null && subroutine.length() > 0) {
            callVoid(interpreterId, subroutine);
            if (redirected) {
                lastStdoutBuffer = readStdoutBuffer(interpreterId);
                lastStderrBuffer = readStderrBuffer(interpreterId);
            }
        }
    }

    /**
     * Hands the statement to PerlStatement.execute, which calls back into eval(String) and keeps
     * any InterpreterException itself. This method therefore returns normally even when the Perl
     * code fails, and a null statement is ignored.
     */
    public void eval(PerlStatement perlStatement)throws InterpreterException
    {
        if (perlStatement != null) {
            perlStatement.execute(this);
        }
    }

    /**
     * A null or empty block is rejected with InterpreterException, and the block's character count
     * is passed along with the text. Output is returned only when the native eval reports true and
     * redirection is on; otherwise the result is null.
     */
    public String eval(String statementBlock)throws InterpreterException
    {
        String returnValue = null;
        if (statementBlock != null && statementBlock.length() > 0) {
            if (eval(interpreterId, statementBlock, statementBlock.length())) {
                if (redirected) {
                    lastStdoutBuffer = returnValue =
                        readStdoutBuffer(interpreterId);
                    lastStderrBuffer = readStderrBuffer(interpreterId);

                    // Only eval clears the native buffers after copying them; the call variants
                    // read the buffers without clearing them.
                    clearOutputBuffers(interpreterId);
                }
            }
        }
        else {
            throw new InterpreterException("Invalid Perl statement block specified");
        }
        return returnValue;
    }

    public void setFloat(String scalarVariable, double scalarValue)
        throws InterpreterException
    {
        setFloat(interpreterId, scalarVariable, scalarValue);
    }

    /**
     * Exposed as getDouble but served by the native getFloat, which returns a double.
     */
    public double getDouble(String scalarVariable)
        throws InterpreterException
    {
        return getFloat(interpreterId, scalarVariable);
    }

    public void setInteger(String scalarVariable, int scalarValue)
        throws InterpreterException
    {
        setInteger(interpreterId, scalarVariable, scalarValue);
    }

    public int getInteger(String scalarVariable)
        throws InterpreterException
    {
        return getInteger(interpreterId, scalarVariable);
    }

    public void setString(String scalarVariable, String scalarValue)
        throws InterpreterException
    {
        setString(interpreterId, scalarVariable, scalarValue);
    }

    public String getString(String scalarVariable)
        throws InterpreterException
    {
        return getString(interpreterId, scalarVariable);
    }

    /**
     * The Perl array to set is named by the StringArray's own name, and the element count is
     * passed separately.
     */
    public void setStringArray(StringArray stringArray)
        throws InterpreterException
    {
        setStringArray(interpreterId, stringArray.getName(), stringArray,
            stringArray.size());
    }

    /**
     * The returned StringArray carries the Perl variable name, so after it is changed it can be
     * passed straight back to setStringArray.
     */
    public StringArray getStringArray(String stringArray)
        throws InterpreterException
    {
        StringArray perlArray = new StringArray(stringArray);
        retrieveStringArray(interpreterId, stringArray, perlArray);
        return perlArray;
    }

    /**
     * Follows the same pattern as getStringArray: native code fills an empty StringHash named
     * after the variable.
     */
    public StringHash getStringHash(String stringHash)
        throws InterpreterException
    {
        StringHash perlHash = new StringHash(stringHash);
        retrieveStringHash(interpreterId, stringHash, perlHash);
        return perlHash;
    }

    public void setStringHash(StringHash stringHash)
        throws InterpreterException
    {
        setStringHash(interpreterId, stringHash.getName(), stringHash);
    }

    /**
     * Returns the copy made by the last capturing call, not the live native buffer, and returns
     * null before any capture has happened.
     */
    public String readStdoutBuffer()
    {
        return lastStdoutBuffer;
    }

    public String readStderrBuffer()
    {
        return lastStderrBuffer;
    }

    ///////////////////////////////////////////////////////////////////////////
    // JNI declarations
    ///////////////////////////////////////////////////////////////////////////

    protected native void allocate(int interpreterId)
        throws InterpreterException;
    public native void deallocate(int interpreterId)
        throws InterpreterException;
    /**
     * These native methods are public, so callers can invoke them directly with an id; doing so
     * skips the empty-name checks and the buffer capture done by the wrappers.
     */
    public native String call(int interpreterId, String subroutine)
        throws InterpreterException;
    public native String call(int interpreterId, String subroutine,
        String argument) throws InterpreterException;

    public native String call(int interpreterId, String subroutine,
        String argument1, String argument2) throws InterpreterException;

    public native int call(int interpreterId, String subroutine,
        int argument1, int argument2) throws InterpreterException;

    public native double call(int interpreterId, String subroutine,
        double argument1, double argument2) throws InterpreterException;

    public native void call(int interpreterId, String subroutine,
        String arrayVariable, int arraySize, StringArray inputArray,
        StringArray outputArray) throws InterpreterException;

    public native void callVoid(int interpreterId, String subroutine)
        throws InterpreterException;
    /**
     * eval(String) captures output only when this returns true.
     */
    private native boolean eval(int interpreterId, String statementBlock,
        int charCount)
        throws InterpreterException;
    private native void setFloat(int interpreterId, String scalarVariable,
        double scalarValue)
        throws InterpreterException;
    public native double getFloat(int interpreterId, String scalarVariable)
        throws InterpreterException;
    private native void setInteger(int interpreterId, String scalarVariable,
        int scalarValue)
        throws InterpreterException;
    private native int getInteger(int interpreterId, String scalarVariable)
        throws InterpreterException;
    private native void setString(int interpreterId, String scalarVariable,
        String scalarValue)
        throws InterpreterException;
    private native String getString(int interpreterId, String scalarVariable)
        throws InterpreterException;
    private native void setStringArray(int interpreterId, String perlArray,
        StringArray stringArray, int count)
        throws InterpreterException;
    private native void retrieveStringArray(int interpreterId, String perlArray,
        StringArray stringArray)
        throws InterpreterException;
    private native void setStringHash(int interpreterId, String perlHash,
        StringHash stringHash)
        throws InterpreterException;
    private native void retrieveStringHash(int interpreterId, String perlHash,
        StringHash stringHash)
        throws InterpreterException;

    /**
     * Buffer management used by redirectOutput, restoreOutput and the wrappers; only eval(String)
     * calls clearOutputBuffers.
     */
    private native void clearOutputBuffers(int interpreterId);
    private native void redirectOutputStreams(int interpreterId);
    private native void restoreOutputStreams(int interpreterId);
    private native String readStdoutBuffer(int interpreterId);
    private native String readStderrBuffer(int interpreterId);
}
