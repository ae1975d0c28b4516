# The Perl side of jni.eperl, evaluated by every new PerlInterpreter. The native library calls
# these subroutines to capture what the interpreter prints to STDOUT and STDERR.
package eperl;

our ($stdout, $stderr, $savedStdout, $savedStderr);

# Points STDOUT and STDERR at new, empty in-memory handles; fd 1 and 2 stay open.
sub capture
{
    ($stdout, $stderr) = ('', '');
    open(my $out, '>:utf8', \$stdout) or die "Cannot capture STDOUT: $!";
    open(my $err, '>:utf8', \$stderr) or die "Cannot capture STDERR: $!";
    *STDOUT = *$out{IO};
    *STDERR = *$err{IO};
}

sub redirect
{
    return if defined $savedStdout;
    ($savedStdout, $savedStderr) = (*STDOUT{IO}, *STDERR{IO});
    capture();
}

sub restore
{
    return unless defined $savedStdout;
    *STDOUT = $savedStdout;
    *STDERR = $savedStderr;
    ($savedStdout, $savedStderr) = (undef, undef);
}

sub clear
{
    capture() if defined $savedStdout;
}

# The captured bytes as text.
sub decoded
{
    my ($text) = @_;
    utf8::decode($text) if defined $text;
    return $text;
}

sub stdout
{
    return decoded($stdout);
}

sub stderr
{
    return decoded($stderr);
}

1;
