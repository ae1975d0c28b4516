package jni.eperl;

import java.io.IOException;
import java.util.Map;

/**
 * Defines the methods which must be implemented by an interpreter connector.
 */
public interface Interpreter
{
    /**
     * Determines if this Interpreter has been successfully initialized and is
     * available for use.
     * @return true if the Interpreter is initialized and available for use, 
     * false otherwise
     */
    public boolean isInitialized();

    /**
     * <p>Start redirecting STDOUT and STDERR.</p>
     *
     * @throws java.io.IOException If a generic I/O error occurs.
     */
    public void redirectOutput() throws IOException;

    /**
     * <p>Stop redirecting STDOUT and STDERR.</p>
     *
     * @throws java.io.IOException If a generic I/O error occurs.
     */
    public void restoreOutput() throws IOException;

    /**
     * <p>Read and return the contents of the STDOUT buffer (i.e. the last
     * non-empty STDOUT stream read from the last Perl subroutine/statement that
     * was executed.</p>
     *
     * @return The STDOUT buffer.
     */
    public String readStdoutBuffer();

    /**
     * <p>Read and return the contents of the STDERR buffer (i.e. the last
     * non-empty STDERR stream read from the last Perl subroutine/statement that
     * was executed.</p>
     *
     * @return The STDERR buffer.
     */
    public String readStderrBuffer();

    /**
     * Sets the Map of running properties that should be passed into the Perl
     * interpreter.  For example, [use constant] or [use module] pragmas.
     * @param runtimeProperties The runtime properties to be passed to the Perl
     * interpreter
     */
    public void setRuntimeProperties(Map runtimeProperties);

    /**
     * Call a Perl subroutine without passing or receiving any arguments.
     * @param subroutine The name of the Perl subroutine to execute.
     * @return The return value specified by the Perl subroutine call.
     * @throws InterpreterException If the interpreter cannot call the Perl
     * subroutine specified.
     */
    public String call(String subroutine) throws InterpreterException;

    /**
     * Call a Perl subroutine returning the return value as a String.
     * @param subroutine The name of the Perl subroutine to execute.
     * @param argument The single String argument to be passed to the specified
     * Perl subroutine (e.g., "$_[0]").
     * @return The return value specified by the Perl subroutine call.
     * @throws InterpreterException If the interpreter cannot call the Perl
     * subroutine specified.
     */
    public String call(String subroutine, String argument) throws InterpreterException;

    /**
     * Call a Perl subroutine returning the result as an integer value.
     * @param subroutine The name of the Perl subroutine to execute.
     * @param argument1 The first argument to be passed to the specified
     * Perl subroutine (e.g., "$_[0]").
     * @param argument2 The second argument to be passed to the specified
     * Perl subroutine (e.g., "$_[1]").
     * @return The return value specified by the Perl subroutine call.
     * @throws InterpreterException If the interpreter cannot call the Perl
     * subroutine specified.
     */
    public int call(String subroutine, int argument1, int argument2) throws InterpreterException;

    /**
     * Call a Perl subroutine returning the result as a real value.
     * @param subroutine The name of the Perl subroutine to execute.
     * @param argument1 The first argument to be passed to the specified
     * Perl subroutine (e.g., "$_[0]").
     * @param argument2 The second argument to be passed to the specified
     * Perl subroutine (e.g., "$_[1]").
     * @return The return value specified by the Perl subroutine call.
     * @throws InterpreterException If the interpreter cannot call the Perl
     * subroutine specified.
     */
    public double call(String subroutine, double argument1, double argument2) throws InterpreterException;

    /**
     * Call a Perl subroutine returning the result as a String.
     * @param subroutine The name of the Perl subroutine to execute.
     * @param argument1 The first argument to be passed to the specified
     * Perl subroutine (e.g., "$_[0]").
     * @param argument2 The second argument to be passed to the specified
     * Perl subroutine (e.g., "$_[1]").
     * @return The return value specified by the Perl subroutine call.
     * @throws InterpreterException If the interpreter cannot call the Perl
     * subroutine specified.
     */
    public String call(String subroutine, String argument1, String argument2) throws InterpreterException;

    /**
     * Call a Perl subroutine returning the result as a StringArray
     * @param subroutine The name of the Perl subroutine to execute.
     * @param inputArray The StringArray that should be passed to the
     * specified Perl subroutine (e.g., "@inputArray")
     * @return The return value as a StringArray.
     * @throws InterpreterException If the interpreter cannot call the Perl
     * subroutine specified.
     */
    public StringArray call(String subroutine, StringArray inputArray) throws InterpreterException;

    /**
     * Call a Perl subroutine that does not return a result.
     * @param subroutine The name of the Perl subroutine to execute.
     * @throws InterpreterException If the interpreter cannot call the Perl
     * subroutine specified.
     */
    public void callVoid(String subroutine) throws InterpreterException;

    /**
     * Evaluate a PerlStatement.
     * @param perlStatement The PerlStatement to evaluate.
     * @throws InterpreterException If a Perl execution error occurs. 
     */
    public void eval(PerlStatement perlStatement) throws InterpreterException;

    /**
     * Evaluates a block of Perl code.
     * @return The STDOUT output of the evaluated statements when output is
     * redirected, null otherwise.
     * @param statementBlock The Perl statements to evaluate.
     * @throws InterpreterException If a Perl execution error occurs. 
     */
    public String eval(String statementBlock) throws InterpreterException;

    /**
     * Store a Real value in a Perl scalar variable.
     * @param scalarVariable The name of the Perl scalar to store the Real value.
     * @param scalarValue The Real value into the Perl scalar variable.
     * @throws InterpreterException If the specified variable does not exist or
     * is not a scalar.
     */
    public void setFloat(String scalarVariable, double scalarValue) throws InterpreterException;

    /**
     * Retrieve a Real value from a Perl variable.
     * @param scalarVariable The String name of the Perl variable to retrieve a
     * value from.
     * @return The Real value.
     * @throws InterpreterException If the specified variable does not exist or 
     * is not a scalar.
     */
    public double getDouble(String scalarVariable) throws InterpreterException;

    /**
     * Store an Integer value in a Perl scalar.
     * @param scalarVariable The String name of the Perl scalar to store the
     * Integer value.
     * @param scalarValue The Intger value to be stored in the Perl scalar.
     * @throws InterpreterException If the specified variable does not exist or
     * is not a scalar.
     */
    public void setInteger(String scalarVariable, int scalarValue) throws InterpreterException;

    /**
     * Retrieve an Integer value from a Perl variable.
     * @param scalarVariable The String name of the Perl scalar to retrieve an
     * Integer value from.
     * @return The Integer value.
     * @throws InterpreterException If the specified variable does not exist or
     * is not a scalar.
     */
    public int getInteger(String scalarVariable) throws InterpreterException;

    /**
     * Store a String in a Perl scalar.
     * @param scalarVariable The String name of the Perl scalar to store the 
     * String value.
     * @param scalarValue The String value to be stored in the Perl scalar.
     * @throws InterpreterException If the specified variable does not exist or
     * is not a scalar.
     */
    public void setString(String scalarVariable, String scalarValue) throws InterpreterException;

    /**
     * Retrieve a String value from a Perl scalar.
     * @param scalarVariable The String name of the Perl scalar to retrieve a
     * String value from.
     * @return The String value.
     * @throws InterpreterException If the specified variable does not exist or
     * is not a scalar.
     */
    public String getString(String scalarVariable) throws InterpreterException;

    /**
     * Retrieve a StringArray from a Perl array variable.
     * @param arrayVariable The name of the Perl variable to retrieve as an
     * array.
     * @return The String array.
     * @throws InterpreterException If the specified variable does not exist or
     * is not an array.
     */
    public StringArray getStringArray(String arrayVariable) throws InterpreterException;

    /**
     * Set an existing Perl array variable to the specified StringArray.
     * @param stringArray The String array to set into the specified Perl array
     * variable.
     * @throws InterpreterException If the specified variable does not exist or
     * is not an array.
     */
    public void setStringArray(StringArray stringArray) throws InterpreterException;

    /**
     * Retrieve a StringHash from a Perl hash variable.
     * @param hashVariable The name of the Perl variable to retrieve as a
     * hash.
     * @return The String hash.
     * @throws InterpreterException If the specified variable does not exist or
     * is not a hash.
     */
    public StringHash getStringHash(String hashVariable) throws InterpreterException;

    /**
     * Set an existing Perl hash variable to the specified StringHash.
     * @param stringHash The String hash to set into the specified Perl hash
     * variable.
     * @throws InterpreterException If the specified variable does not exist or
     * is not a hash.
     */
    public void setStringHash(StringHash stringHash) throws InterpreterException;
}
