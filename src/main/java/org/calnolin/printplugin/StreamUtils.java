/*
 * Copies all bytes from one stream to another and then closes both streams, including when the
 * copy throws.
 */
package org.calnolin.printplugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Try-with-resources closes the buffered wrappers, and they close the caller's streams
        // too. The output is closed and flushed first.
        try (BufferedInputStream bufferedInput = new BufferedInputStream(in)) {
            try (BufferedOutputStream bufferedOutput = new BufferedOutputStream(out)) {
                // The data moves in 8192-byte chunks until read returns -1. An empty input writes
                // nothing.
                byte[] buffer = new byte[8192];

                int bytesRead;
                while((bytesRead = bufferedInput.read(buffer)) != -1) {
                    bufferedOutput.write(buffer, 0, bytesRead);
                }
            }
        }
    }
}
