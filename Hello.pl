# The script that jni.eperl.PerlRuntimeExecutable runs as "perl Hello.pl".
use strict;
use warnings;

print "Hello from Perl $^V\n";
print "This is process $$\n";
print "Goodbye\n";
