/*
 * Writes an error message and an optional stack trace to a stream, an HTTP response or a string,
 * wrapping checked I/O and encoding failures in TeamRepositoryException. The stream and response
 * forms close the output they write to. getErrorString reuses the stream form on an in-memory
 * buffer.
 */
package com.ibm.rational.datacollection.service.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

public class ErrorUtil {
    public static void writeError(OutputStream output, String message, Exception exception) throws TeamRepositoryException {
        // Closing this PrintStream in the finally block also closes the given output, so callers
        // cannot write to it after this returns.
        PrintStream printStream = new PrintStream(output);
        try {
            if (message != null) {
                printStream.write(message.getBytes("UTF-8")); // $NON-NLS-1$
            }
            if (exception != null) {
                if (message != null) {
                    // The blank line is written only when both a message and an exception are
                    // present.
                    printStream.write("\n\n".getBytes("UTF-8")); // $NON-NLS-1$
                }
                // The stack trace is printed in the platform default charset, not in UTF-8.
                exception.printStackTrace(printStream);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        finally {
            printStream.close();
        }
    }
    
    public static void writeError(HttpServletResponse response, Exception exception, int status) throws TeamRepositoryException {
        // The status is set before any body is written. Only the exception's message goes out,
        // with no stack trace, and a null message leaves the body empty.
        response.setStatus(status);
        try {
            ErrorUtil.writeError(response.getOutputStream(), exception.getMessage(), null);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }        
    }
    
    public static String getErrorString(String message, Exception exception) throws TeamRepositoryException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ErrorUtil.writeError(output, message, exception);
        
        try {
            // Decodes as UTF-8 to match how the message bytes were written.
            return new String(output.toByteArray(), "UTF-8"); // $NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
