/*
 * Named String map mirroring a Perl hash, whose name identifies the Perl variable that native code
 * reads or writes.
 */
package jni.eperl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * StringHash
 */
public class StringHash
{
    private String hashName;
    private Map stringHash;

    public StringHash(String stringHashName, int initialCapacity) {
        stringHash = new HashMap(initialCapacity);
        hashName = stringHashName;
    }

    public StringHash(String stringHashName) {
        this(stringHashName, 23);
    }

    /**
     * Copies one hash reference out of a Perl array into a temporary global hash and reads that
     * hash back. For arraySlice rows and index 2 it evaluates "%rows1 = %{$rows[2]};" and returns
     * hash rows1. The temporary name does not depend on index, so each call overwrites the same
     * Perl hash.
     */
    public static StringHash getHashSlice(Interpreter interpreter,
        String arraySlice, int index) throws InterpreterException {
        String perlTemporaryHashName =
            new StringBuffer().append(arraySlice).append('1').toString();
        interpreter.eval(new StringBuffer().append('%').
            append(perlTemporaryHashName).append(" = %{$").append(arraySlice).
            append("[").append(index).append("]};").toString());
        return interpreter.getStringHash(perlTemporaryHashName);
    }

    public String getName() {
        return hashName;
    }

    /**
     * A missing key throws NullPointerException, because toString is called on the null lookup.
     */
    public String get(String key) {
        return stringHash.get(key).toString();
    }

    public void put(String key, String value) {
        stringHash.put(key, value);
    }

    public Iterator iterator() {
        return stringHash.keySet().iterator();
    }

    public void clear() {
        stringHash.clear();
    }

    public int size() {
        return stringHash.size();
    }
}
