/*
 * Declares an empty public class with no state or behavior.
 */
package jni.eperl;

public class PerlModule
{
   
}
