/*
 * Named list of Strings exchanged with Perl arrays: the name identifies the Perl variable, and
 * native code fills or reads the elements. The default capacity is 23.
 */
package jni.eperl;

import java.util.ArrayList;
import java.util.List;

/**
 * StringArray
 */
public class StringArray
{
    private String arrayName;
    private List stringList;

    public StringArray(String stringArrayName, int initialCapacity) {
        stringList = new ArrayList(initialCapacity);
        arrayName = stringArrayName;
    }

    public StringArray(String stringArrayName) {
        this(stringArrayName, 23);
    }

    public String getName() {
        return arrayName;
    }

    public void add(String string) {
        stringList.add(string);
    }

    /**
     * Calls toString, so a null element throws NullPointerException; a bad index throws
     * IndexOutOfBoundsException.
     */
    public String get(int index) {
        return stringList.get(index).toString();
    }

    public void clear() {
        stringList.clear();
    }

    public int size() {
        return stringList.size();
    }
}
