package com.NorveNia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** Fetches a URL over HTTP into a file, reporting progress to a listener. */
public class HttpDownloader {

    public interface DownloadListener {
        int getBufferSize();

        /** Called after each chunk; returning true stops the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a GET request with the Accept header and any extra headers, following redirects.
     * Throws when the server answers with an error status.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // HttpURLConnection follows redirects only within one protocol, not from http to https.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request; a redirect that was not followed has a status below
        // 400 and passes through.
        int status = connection.getResponseCode();
        if (status >= 400) {
            // Closed before throwing, since the caller gets no connection to close.
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /** Whether the response's content type is one of the given MIME types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are dropped: "audio/mpeg; charset=x" matches "audio/mpeg".
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the response body to the file; returns the bytes written. */
    public static long writeToFile(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        // -1 when the server sends no Content-Length.
        listener.setTotalBytes(connection.getContentLengthLong());
        // getBufferSize must be greater than 0: with an empty buffer read returns 0 and never
        // reaches -1.
        byte[] buffer = new byte[listener.getBufferSize()];
        long written = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                written += n;
                // A stop leaves a partial file; the count returned is what was written.
                if (listener.onProgress(written)) {
                    break;
                }
            }
        } finally {
            // The connection is closed on success, stop and failure alike.
            connection.disconnect();
        }
        return written;
    }
}
