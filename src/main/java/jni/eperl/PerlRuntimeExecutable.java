package jni.eperl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * PerlRuntimeExecutable.
 */
public class PerlRuntimeExecutable
{
    /**
     * Runs "perl Hello.pl" from the working directory. Prints up to three non-empty STDOUT lines,
     * each prefixed "PRE: ".
     */
    public static void main(String[] args)
    {
        String perlCommand = "perl Hello.pl";

        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try{

            // Execute the process
            process = runtime.exec(perlCommand);

            // Open the input that reads the output from process
            InputStreamReader inputStreamReaderFromProcess =
                new InputStreamReader(process.getInputStream());

            // Now we have a reader, let's have a java buffer so we can read
            // nicely formatted result
            BufferedReader bufferedReaderOfInputFromProcess =
                new BufferedReader(inputStreamReaderFromProcess);

            // Read the first lines coming back from process
            int i = 0;
            // Exactly three reads, for i = 0, 1 and 2. Blank lines still count toward the three.
            // Once the stream ends, readLine returns null and nothing is printed.
            while (i++ < 3)
            {
                String lineFromProcessToParse = bufferedReaderOfInputFromProcess.readLine();

                if (lineFromProcessToParse != null && lineFromProcessToParse.length() > 0) {
                    System.out.println("PRE: " + lineFromProcessToParse);
                }
            }
        }
        catch(IOException io)
        {
            io.printStackTrace();
        }
    }

    public static void writeToInput(OutputStream outputStream) throws IOException
    {
        // Sends "HELLO\n" in the platform default charset. The flush makes it reach the process
        // immediately.
        outputStream.write("HELLO\n".getBytes());
        outputStream.flush();
    }
}
