/*
 * Reads an HTTP multipart stream one part at a time and hands each part back as JPEG bytes, text
 * or a temporary file. read opens the connection, records it in the shared static slot and takes
 * the boundary from the Content-Type header. Each readMultipartJpegFrame call then skips to the
 * next boundary line, parses the part headers and reads the body. closeConnection and read lock
 * the same class monitor, so another thread can disconnect the one open connection and end a
 * blocked read.
 */
package com.talvatia.lite.base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Reads the parts of an HTTP multipart/x-mixed-replace (MJPEG) response. The one open connection
 * is static so that closeConnection can end a read blocked on another thread.
 */
public class MultipartJpegInputStream extends DataInputStream {

    private static HttpURLConnection sConnection = null;

    private final String mBoundary;

    private MultipartJpegInputStream(InputStream in, String boundary) {
        super(new BufferedInputStream(in));
        mBoundary = boundary;
    }

    public static MultipartJpegInputStream read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        // a device that stops sending ends the read instead of blocking the preview thread
        connection.setReadTimeout(10000);

        // Any earlier connection is closed before the new one is stored, so at most one stays
        // open.
        synchronized (MultipartJpegInputStream.class) {
            closeConnection();
            sConnection = connection;
        }

        // The connection is stored before this call, so closeConnection can also abort a stalled
        // connect.
        InputStream in = connection.getInputStream();
        String type = connection.getContentType();
        int index = type == null ? -1 : type.indexOf("boundary=");
        // The offset 9 is the length of "boundary=". For example, boundary="--frame" gives --frame
        // after quotes are removed, then frame below; with no boundary parameter the boundary is
        // empty.
        String boundary = index < 0 ? "" : type.substring(index + 9).replace("\"", "").trim();
        if (boundary.startsWith("--")) {
            boundary = boundary.substring(2);
        }

        return new MultipartJpegInputStream(in, boundary);
    }

    public static synchronized void closeConnection() {
        if (sConnection != null) {
            sConnection.disconnect();
            sConnection = null;
        }
    }

    /**
     * @return byte[] for an image/jpeg part, String for a text part, File (temporary) for any
     *         other part
     */
    public Object readMultipartJpegFrame() throws IOException {
        String line;
        do {
            // Lines are skipped until one starts with "--" plus the boundary; with an empty
            // boundary any line starting with "--" matches.
            line = readHeaderLine();
        } while (!line.startsWith("--" + mBoundary));

        String type = "";
        int length = -1;
        while (!(line = readHeaderLine()).isEmpty()) {
            // A header line without a colon gets an empty name and its whole text as the value, so
            // it is ignored.
            String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim().toLowerCase();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equals("content-type")) {
                type = value.toLowerCase();
            } else if (name.equals("content-length")) {
                // A non-numeric Content-Length throws NumberFormatException out of this method.
                length = Integer.parseInt(value);
            }
        }

        byte[] body;
        if (length >= 0) {
            // readFully throws EOFException if the stream ends before length bytes arrive.
            body = new byte[length];
            readFully(body);
        } else {
            // no length: the JPEG ends with its EOI marker FF D9
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int prev = 0;
            int b;
            while ((b = read()) != -1) {
                out.write(b);
                // The two marker bytes are kept in the body; if the stream ends first, the body
                // holds whatever was read.
                if (prev == 0xFF && b == 0xD9) {
                    break;
                }
                prev = b;
            }
            body = out.toByteArray();
        }

        if (type.startsWith("image/jpeg")) {
            return body;
        } else if (type.startsWith("text/")) {
            return new String(body);
        }
        // The caller owns the temporary file; a part with no Content-Type also ends up here.
        File file = File.createTempFile("part", null);
        Files.write(file.toPath(), body);
        return file;
    }

    private String readHeaderLine() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != '\n') {
            if (b == -1) {
                throw new EOFException();
            }
            out.write(b);
        }
        // trim removes the CR of a CRLF line end, so a blank separator line comes back as an empty
        // string.
        return out.toString().trim();
    }
}
