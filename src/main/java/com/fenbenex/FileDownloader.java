/*
 * The main thread and the single worker thread share the map of cancel times. onStartCommand
 * writes it as a cancel arrives, and onHandleIntent reads it before a download starts, after each
 * read, and when an IOException ends the download. Every result goes out through broadcast, which
 * copies the request's extras onto a local broadcast. Each failure, including the http, status,
 * content type and cancel checks, throws IOException into one catch, which removes a partly
 * written file and chooses between CANCELLED and ERROR.
 */
package com.fenbenex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI (http or https) to TO_PATH, one request at a time in the order started, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras.
 * CANCEL is handled on the main thread: a request of FROM_URI made before the cancel stops at
 * its next read, or ends CANCELLED before it starts when it is still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.fenbenex.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.fenbenex.extra.FROM_URI";
    /**
     * A cancel sent without TIMESTAMP takes the time it reaches onStartCommand, and a request
     * without one counts as time 0, so any cancel of its uri stops it.
     */
    private static final String TIMESTAMP = "com.fenbenex.extra.TIMESTAMP";

    // the time of the latest cancel of each uri
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader ()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(FROM_URI), intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
        // a cancel is queued too, as a no-op, so that the service stops after the last request
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled (Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(FROM_URI));
        // A cancel at or after the request's time applies: a request stamped 1000 is stopped by a
        // cancel stamped 1000 or 1500 but not by one stamped 900. A later cancel of the same uri
        // replaces the stored time.
        return cancelTime != null && cancelTime >= request.getLongExtra(TIMESTAMP, 0);
    }

    private void broadcast (Intent request, String result, String errorMessage)
    {
        Intent intent = new Intent("com.fenbenex.FileDownloader.broadcast." + result);
        // A receiver's filter must list CATEGORY_DEFAULT too, or this intent won't match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, such as FROM_URI and TO_PATH, go along so that receivers can tell
        // which request this is.
        intent.putExtras(request);
        if (errorMessage != null)
            intent.putExtra("com.fenbenex.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        File to = new File(intent.getStringExtra("com.fenbenex.extra.TO_PATH"));
        // This is checked before the exists test, so a cancelled queued request reports CANCELLED
        // even if TO_PATH exists, and no DOWNLOADING is sent first.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        if (to.exists() && !intent.getBooleanExtra("com.fenbenex.extra.OVERWRITE", false)) {
            broadcast(intent, "ERROR", "File already exists: " + to);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            URLConnection urlConnection = new URL(intent.getStringExtra(FROM_URI)).openConnection();
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not an http or https uri");
            connection = (HttpURLConnection)urlConnection;
            String accept = intent.getStringExtra("com.fenbenex.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenbenex.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type before any parameters is looked up, so Text/HTML;
            // charset=UTF-8 becomes text/html. Listed types must therefore be lower case.
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + contentType);
            // This is -1 when the response gives no length, and that -1 is sent as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long progressTime = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(intent))
                        throw new IOException("Cancelled");
                    out.write(buffer, 0, count);
                    bytes += count;
                    // progress at most twice a second
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        // A copy is used so the progress extras don't reach later broadcasts built
                        // from the request. Since progressTime starts at 0, the first chunk always
                        // reports.
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.fenbenex.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.fenbenex.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            } finally {
                // The stream is closed before DOWNLOADED is sent, so receivers find the whole
                // file. A failing close lands in the catch, which removes the file.
                out.close();
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // a partial file is removed
            if (out != null)
                to.delete();
            // An IOException after a cancel of this request, including the one thrown in the loop,
            // reports CANCELLED instead of its message.
            if (isCancelled(intent))
                broadcast(intent, "CANCELLED", null);
            else
                broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
