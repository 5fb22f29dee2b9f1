package com.NorveNia;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's SHOUTcast 7.html page. A failure is reported
 * with the stream URL and a code (-1 a page that is no status, -2 a network error, -3 an HTTP
 * error), then the empty result follows.
 */
public class MetadataFetchTask extends TrackInfoTask {

    public interface LoadListener {
        void onLoaded(StreamInfo streamInfo);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Kept for onPostExecute, which reports errors with it.
        url = (String) params[0];
        try {
            Uri stream = Uri.parse(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast serves the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status but 200, a redirect included, counts as an HTTP error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    StreamInfo info = StreamInfo.parse(AudioCacheLoader.readAll(in));
                    // 0 marks success.
                    errorCode = info == null ? -1 : 0;
                    return info;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            // An error is reported first, then onLoaded still runs with the empty result, so
            // listeners get both calls.
            listener.onError(url, errorCode);
        }
        listener.onLoaded(result != null ? (StreamInfo) result : StreamInfo.empty());
    }
}
