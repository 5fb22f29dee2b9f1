/*
 * Downloads one URL per queued intent to a file on a background worker thread and reports each
 * stage as a local broadcast that carries the request's extras. onHandleIntent reads the request,
 * and downloadFile resolves the target path, holds a Wi-Fi lock and streams the data through
 * HttpDownloader with a DownloadProgressListener. The result is announced as downloaded, error or
 * cancelled. Cancel requests arrive through onStartCommand on the main thread, so the cancel flag,
 * the current URI and the timestamp are volatile and shared with the worker.
 */
package com.NorveNia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    
    /**
     * Set true by a matching cancel request or by onDestroy; onHandleIntent reads it after
     * downloadFile returns to choose the cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and URI of the request most recently started by onHandleIntent; onStartCommand
     * compares cancel requests against them.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Listener of the current download, replaced for each one; its stopped flag is how a cancel
     * reaches onProgress.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Marks any running download stopped so its listener stops sending progress broadcasts.
        cancelled = true;
        if (progressListener != null)
            progressListener.stopped = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.NorveNia.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
                long ts = intent.getLongExtra("com.NorveNia.extra.TIMESTAMP", 0);
                // A zero timestamp on either side matches. Otherwise the cancel must be at least
                // as new as the running request: with a running timestamp of 1000, a cancel
                // stamped 900 is ignored and one stamped 1000 or 1200 applies.
                boolean tsMatch = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel without a URI stops whatever is running; with one, the URI must be
                // non-empty, equal the current URI and pass the timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && tsMatch)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.stopped = true;
                    // Reports the running fromUri, not the one in the cancel intent, while copying
                    // the cancel intent's extras.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.NorveNia.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.NorveNia.extra.TIMESTAMP", 0);
        String outPath = intent.getStringExtra("com.NorveNia.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.NorveNia.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.NorveNia.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.NorveNia.extra.OVERWRITE", true);
        
        if (fromUri == null || outPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        
        File outFile = downloadFile(fromUri, outPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        
        // Checked after the download, so a cancel during the transfer takes precedence over
        // success; if downloadFile already sent an error, a cancelled broadcast follows it.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        
        // A null result here means downloadFile already broadcast an error, so nothing more is
        // sent.
        if (outFile != null)
            broadcastDownloaded(fromUri, outFile.getAbsolutePath(), intent);
    }

    /**
     * Each broadcast helper copies all request extras first and then overwrites FROM_URI and its
     * own keys, so receivers can match replies to their request.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.NorveNia.extra.FROM_URI", fromUri);
        intent.putExtra("com.NorveNia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String fromUri, String error, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.NorveNia.extra.FROM_URI", fromUri);
        intent.putExtra("com.NorveNia.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.NorveNia.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File outFile = new File(toPath);
        // For a directory target, the name is guessed from the URL; for example, a URL ending in
        // files/report.pdf with directory dir gives dir/report.pdf.
        if (outFile.isDirectory()) {
            String s = URLUtil.guessFileName(fromUri, null, null);
            if (s == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outFile = new File(outFile, s);
        }

        // An existing file is kept untouched and returned, and onHandleIntent then reports it as
        // downloaded.
        if (!overwrite && outFile.exists())
            return outFile;

        WifiManager.WifiLock lock = ((WifiManager)getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (lock != null) {
                // Not reference-counted, so the single release in finally frees it fully.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A device that refuses the lock still downloads, just without holding it.
                    e.printStackTrace();
                }
            }

            String localPath = outFile.getAbsolutePath();
            // DOWNLOADING is sent before the connection opens and carries the resolved absolute
            // path.
            broadcastDownloading(fromUri, localPath, requestIntent);
            // The listener gets its own copy of the request intent, used for the extras of
            // progress broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is thrown as FileNotFoundException, which is an
                // IOException, so it takes the same error-broadcast path as a network failure.
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.writeToFile(connection, outFile, progressListener);
            } else
                throw new IOException("Unable to open connection.");
            // Reached only after a connection was opened and written to the file.
            return outFile;
        } catch (IOException e) {
            // Failures end here with an ERROR broadcast carrying the exception message, and the
            // method then returns null.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Released only when held, since the acquire above may have failed.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.NorveNia.extra.FROM_URI", fromUri);
        intent.putExtra("com.NorveNia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and hands the stop flag back through
     * onProgress.
     */
    final class DownloadProgressListener implements HttpDownloader.DownloadListener {

        /**
         * Set by a cancel or by onDestroy; once it is true, no further progress broadcasts are
         * sent.
         */
        boolean stopped;
        private Intent intent;
        private long totalBytes;
        private String fromUri;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, with a 2 MiB floor: a 100 MiB total gives 5 MiB, and
            // an unknown total of 0 gives 2 MiB.
            return Math.max((int)(0.05 * (double)totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!stopped) {
                Intent i = new Intent();
                i.setAction("com.NorveNia.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    i.putExtras(intent.getExtras());
                i.putExtra("com.NorveNia.extra.FROM_URI", fromUri);
                i.putExtra("com.NorveNia.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("com.NorveNia.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            // Returns true once stopped is set; this is the only stop signal the listener gives
            // HttpDownloader.
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stored for buffer sizing and progress extras; it stays 0 until this is called.
            this.totalBytes = totalBytes;
        }
    }
}
