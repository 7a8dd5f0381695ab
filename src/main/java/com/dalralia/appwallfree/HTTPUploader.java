/*
 * Builds a multipart/form-data POST by hand: a part header, the raw file bytes and a closing
 * delimiter, all sharing one boundary. It then returns the reply body as text. The caller gets
 * either the full reply or an IOException. The connection is always disconnected.
 */
package com.dalralia.appwallfree;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file as multipart/form-data and hands back the server's reply.
 */
public class HTTPUploader {

    /**
     * The same boundary goes into the Content-Type header and the body's delimiters. The server
     * splits the parts on it, so it must not occur inside the file's bytes.
     */
    private static final String BOUNDARY = "----AppWallBoundary7d93b2";

    /**
     * Sends the file as the one part "file" under the given file name. Throws when the file can't
     * be read, the server can't be reached or it answers with an HTTP error.
     */
    public static String upload(String url, File file, String fileName) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // All request headers are set before this call, since the output stream can't be
            // opened until they are final.
            OutputStream out = conn.getOutputStream();
            // The part header ends with an empty line (two CRLFs), and the file bytes follow it
            // directly.
            out.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            // The CRLF before the closing delimiter keeps the file's last byte out of the
            // delimiter line. The two trailing dashes mark the last part.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();

            // Reading the response code completes the request. Any status other than 200, even
            // another 2xx, becomes an IOException.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Upload failed with HTTP " + conn.getResponseCode());

            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream replyIn = conn.getInputStream();
            copy(replyIn, reply);
            replyIn.close();
            // The whole reply is buffered in memory before it is decoded as UTF-8.
            return reply.toString("UTF-8");
        } finally {
            // Runs on every path, including when reading the file or checking the status throws.
            conn.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It closes neither stream; the caller does that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
