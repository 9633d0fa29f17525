/*
 * Runs AudioCacheService inside Robolectric against a local HTTP server and checks its downloads,
 * cancels, deletes and the saving, loading and merging of its map files. Each test starts the
 * service, reaches it as AudioCacheApi through its binder, and listens for the cache's and
 * downloader's broadcasts through the shared AndroidHost. Work the service hands on happens only
 * when the host runs, so each step that should have effects is followed by host.run or
 * host.deliver. The server's handler records the Accept header of the last request and can hold a
 * "/slow" response on a semaphore, which lets a test cancel a download while it is part-way
 * through.
 */
package com.fenbenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.fenbenex.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.fenbenex.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.fenbenex.extra.FROM_URI";
    private static final String TO_PATH = "com.fenbenex.extra.TO_PATH";
    private static final String FILENAME = "com.fenbenex.extra.FILENAME";
    /**
     * Every byte is 7 except the first, which setUp makes 1, so a copy that starts at the wrong
     * offset would not match.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * Starts with no permits: a "/slow" request blocks after its first 1000 bytes until a test
     * releases one.
     */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService cache;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception
    {
        Arrays.fill(BODY, (byte) 7);
        BODY[0] = 1;
        // "/slow..." stops after 1000 bytes until the gate opens; "/missing..." is a 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full body, even for a 404, so a download must be
            // refused on the status or content type rather than on a short body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            OutputStream body = exchange.getResponseBody();
            body.write(BODY, 0, 1000);
            body.flush();
            // The first 1000 bytes are flushed before blocking, so the client has begun receiving
            // before the gate holds it.
            if (path.startsWith("/slow"))
                gate.acquireUninterruptibly();
            body.write(BODY, 1000, BODY.length - 1000);
            exchange.close();
        });
        server.start();
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class, new Intent(host.app, AudioCacheService.class));
        // Binding returns a ServiceBinder whose service is the same object as cache, which
        // boundClientsStatusChangesAreBroadcast asserts.
        api = (AudioCacheApi) ((ServiceBinder<?>) cache.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        host.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE",
                DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR");
    }

    @After
    public void tearDown()
    {
        // Releases enough permits that any handler still blocked on the gate can finish before the
        // server is stopped.
        gate.release(10);
        server.stop(0);
    }

    private String url(String path)
    {
        // The server was bound to port 0, so the port the system chose has to be read back for
        // each URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) throws Exception
    {
        host.app.startService(new Intent("com.fenbenex.AudioCache.action." + action)
                .setClass(host.app, AudioCacheService.class).putExtra(extra, value));
        // Lets the host run the started command and whatever it queues before the test checks its
        // broadcasts.
        host.run(null);
    }

    private String extra(String action, String extra)
    {
        // Returns null when no broadcast with that action was heard.
        Intent intent = host.last(action);
        return intent == null ? null : intent.getStringExtra(extra);
    }

    @Test
    public void downloadStoresTheServedFileOnce() throws Exception
    {
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Captures the notification as it stands at each PROGRESS broadcast, so the test
                // can check its text and its maximum.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        String uri = url("/music/track.mp3");
        start("DOWNLOAD", FROM_URI, uri);

        String path = extra(CACHE + "DOWNLOADED", TO_PATH);
        assertEquals(path, extra(CACHE + "DOWNLOADING", TO_PATH));
        // The stored name is the last path segment of the URL inside the cache directory.
        assertEquals(new File(api.getCacheDirectory(), "track.mp3").getPath(), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertEquals("track.mp3", progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The progress maximum is the Content-Length the server sent, here 20000.
        assertEquals(BODY.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(api.isStored(uri));
        assertEquals(path, api.getFilePath(uri));
        assertEquals(uri, api.getCacheKey(path));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);

        // A second DOWNLOAD of a stored URI only reports ALREADY_IN_CACHE with the same path and
        // leaves the service out of the foreground.
        start("DOWNLOAD", FROM_URI, uri);
        assertEquals(path, extra(CACHE + "ALREADY_IN_CACHE", TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, download returns false and does not put the service back in the
        // foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.download(url("/other.mp3"), false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloaderRefusesHtmlHttpErrorsAndExistingFiles() throws Exception
    {
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        api.queueDownload(page);
        api.queueDownload(missing);
        host.run(null);
        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, api.getItem(missing).status);
        assertFalse(new File(api.getFilePath(page)).exists());
        assertFalse(new File(api.getFilePath(missing)).exists());
        List<String> errors = new ArrayList<>();
        for (Intent error : host.heard(CACHE + "ERROR"))
            errors.add(error.getStringExtra("com.fenbenex.extra.FILE"));
        // The two ERROR broadcasts arrive in queue order and carry the refusal text in the FILE
        // extra: the content type for the HTML page, then the status line for the 404.
        assertEquals(Arrays.asList("Unacceptable content type text/html; charset=utf-8", "HTTP 404 Not Found"), errors);

        // without OVERWRITE an existing file is kept
        File existing = new File(api.getCacheDirectory(), "kept.mp3");
        Files.write(existing.toPath(), new byte[] {42});
        // Starts FileDownloader directly with no OVERWRITE extra and a target that already exists.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(FROM_URI, url("/kept.mp3")).putExtra(TO_PATH, existing.getPath()));
        host.run(null);
        assertEquals("File already exists: " + existing, extra(DOWNLOADER + "ERROR", "com.fenbenex.extra.ERROR_MESSAGE"));
        assertArrayEquals(new byte[] {42}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsTheQueuedOne() throws Exception
    {
        String running = url("/slow.mp3");
        String queued = url("/queued.mp3");
        api.queueDownload(running);
        api.queueDownload(queued);
        // Lets the host run only until the slow download reports DOWNLOADING, so both cancels
        // below land while it is blocked on the gate and the second URI is still queued.
        host.run(() -> api.getItem(running).status == CacheItem.Status.DOWNLOADING);
        api.cancelDownload(running);
        api.cancelDownload(queued);
        // Hands the cancel commands over before the gate opens, so the slow download is still
        // running when its cancel arrives.
        host.deliver();
        // Lets the blocked handler finish its response so the cancelled download's connection can
        // end.
        gate.release();
        host.run(null);
        assertEquals(2, host.heard(DOWNLOADER + "CANCELLED").size());
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(running).status);
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(queued).status);
        assertFalse(new File(api.getFilePath(running)).exists());
        // Neither cancelled URI may ever report DOWNLOADED, and the partial file of the running
        // one is removed.
        assertNull(host.last(CACHE + "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheStoredFile() throws Exception
    {
        String uri = url("/gone.mp3");
        start("DOWNLOAD", FROM_URI, uri);
        String path = api.getFilePath(uri);
        assertTrue(new File(path).exists());
        start("DELETE", FROM_URI, uri);
        assertEquals(path, extra(CACHE + "DELETED", TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(api.isStored(uri));
    }

    @Test
    public void setCurrentSavesTheOldFileAndLoadsTheNewOne() throws Exception
    {
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.add("http://h/b.mp3", "b.mp3");
        stored.write(host.app, "b.cache");
        api.setStatus("http://h/early.mp3", CacheItem.Status.QUEUED);
        // a.cache does not exist yet, and the entry made before this first setCurrent is still in
        // the map afterwards.
        cache.setCurrent("a.cache");
        host.run(null);
        assertTrue(api.isCached("http://h/early.mp3"));
        api.setStatus("http://h/a.mp3", CacheItem.Status.ERROR);
        // Switching files saves the current map to a.cache before loading b.cache in its place, so
        // the ERROR entry ends up in a.cache and not in the new current map.
        cache.setCurrent("b.cache");
        host.run(null);
        assertEquals("a.cache", extra(CACHE + "SAVED", FILENAME));
        assertTrue(AudioCacheMap.read(host.app, "a.cache").isCached("http://h/a.mp3"));
        assertTrue(AudioCacheMap.read(host.app, "a.cache").isCached("http://h/early.mp3"));
        assertEquals("b.cache", extra(CACHE + "LOADED", FILENAME));
        assertTrue(api.isCached("http://h/b.mp3"));
        assertFalse(api.isCached("http://h/a.mp3"));

        // An empty FILENAME makes SAVE_CACHE write the current file, now b.cache.
        start("SAVE_CACHE", FILENAME, "");
        assertEquals("b.cache", extra(CACHE + "SAVED", FILENAME));
        host.heard.clear();
        // With ONLY_IF_CHANGED the save is skipped when nothing has changed since the last one, so
        // no SAVED is heard.
        Intent onlyIfChanged = new Intent("com.fenbenex.AudioCache.action.SAVE_CACHE")
                .setClass(host.app, AudioCacheService.class).putExtra("com.fenbenex.extra.ONLY_IF_CHANGED", true);
        host.app.startService(onlyIfChanged);
        host.run(null);
        assertNull(host.last(CACHE + "SAVED"));
        // a change made while a save runs still counts as unsaved once that save ends
        host.app.startService(new Intent("com.fenbenex.AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class));
        host.deliver();
        // A short pause so the status change below comes after the plain save has started.
        Thread.sleep(2);
        api.setStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        host.run(null);
        host.app.startService(onlyIfChanged);
        host.run(null);
        // One SAVED from the plain save and one from the ONLY_IF_CHANGED save, which ran because
        // the change made during the first save still counted as unsaved.
        assertEquals(2, host.heard(CACHE + "SAVED").size());
        assertTrue(AudioCacheMap.read(host.app, "b.cache").isCached("http://h/c.mp3"));

        // An empty FILENAME makes LOAD_CACHE read the current file, b.cache, back in.
        start("LOAD_CACHE", FILENAME, "");
        assertEquals("b.cache", extra(CACHE + "LOADED", FILENAME));
        assertTrue(api.isCached("http://h/c.mp3"));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFileOnce() throws Exception
    {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.add("http://h/old.mp3", "old.mp3");
        old.add("http://h/new.mp3", "stale.mp3");
        old.write(host.app, "old.cache");
        // an entry made before the first setCurrent of an existing file survives its load
        new AudioCacheMap(8, null).write(host.app, "now.cache");
        // This entry exists before now.cache is loaded and must survive both that load and the
        // merge of old.cache.
        api.setStatus("http://h/new.mp3", CacheItem.Status.QUEUED);
        cache.setCurrent("now.cache");
        host.run(null);
        cache.mergeAndDelete("old.cache");
        host.run(null);
        assertTrue(api.isCached("http://h/old.mp3"));
        // Here the current map's entry wins over the merged file's: new.mp3 keeps its QUEUED
        // status and its empty file name instead of the older "stale.mp3".
        assertEquals(CacheItem.Status.QUEUED, api.getItem("http://h/new.mp3").status);
        assertEquals("", api.getItem("http://h/new.mp3").filename);
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        cache.mergeAndDelete("old.cache");
        // old.cache is gone after the first merge, so a second mergeAndDelete starts no service at
        // all.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterAFileChangeUpdatesThatFile() throws Exception
    {
        cache.setCurrent("first.cache");
        host.run(null);
        String uri = url("/late.mp3");
        api.queueDownload(uri);
        // The file changes before the queued download has had a chance to run.
        cache.setCurrent("second.cache");
        host.run(null);
        assertEquals(api.getCacheDirectory() + "/late.mp3", extra(CACHE + "DOWNLOADED", TO_PATH));
        assertTrue(AudioCacheMap.read(host.app, "first.cache").isStored(uri));
        // The finished download is recorded in first.cache, the file that was current when it was
        // queued, and not in second.cache, the one now loaded.
        assertFalse(api.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void boundClientsStatusChangesAreBroadcast() throws Exception
    {
        // The bound API is the service object itself, so its calls run the service's own code.
        assertTrue(api == cache);
        api.setStatus("http://h/s.mp3", CacheItem.Status.QUEUED);
        host.run(null);
        assertEquals("QUEUED", extra(CACHE + "STATUS_CHANGE", "com.fenbenex.extra.STATUS"));
        assertEquals("http://h/s.mp3", extra(CACHE + "STATUS_CHANGE", "com.fenbenex.extra.FILE"));
    }

    @Test
    public void setItemSetsTheStatus() throws Exception
    {
        // SET_ITEM takes the status as the enum constant's name and parses it into a
        // CacheItem.Status.
        host.app.startService(new Intent("com.fenbenex.AudioCache.action.SET_ITEM").setClass(host.app, AudioCacheService.class)
                .putExtra(FROM_URI, "http://h/i.mp3").putExtra("com.fenbenex.extra.STATUS", "ERROR"));
        host.run(null);
        assertEquals(CacheItem.Status.ERROR, api.getItem("http://h/i.mp3").status);
    }
}
