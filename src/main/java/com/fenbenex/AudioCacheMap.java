package com.fenbenex;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's map from uri to CacheItem, least recently used first. Past its capacity the
 * least recently used entry goes and its file is deleted. The methods are synchronized because
 * the loader, saver and updater use maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete (@NonNull String from, @NonNull String to, boolean success);
    }

    // stands for no map
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap (int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // the app's music folder on external storage, known without a Context
    @NonNull
    public String getCacheDirectory ()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenbenex/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    // gives the uri a new file name, keeping its status
    public synchronized void add (@NonNull String from, @NonNull String filename)
    {
        put(from, new CacheItem(filename, getStatus(from), false));
    }

    // the uri's base name, numbered where another entry or a file in the cache directory has it
    @NonNull
    public synchronized String makeUniqueFilename (@NonNull String from)
    {
        String name = AudioCacheService.baseName(from);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = name.substring(stem.length());
        for (int i = 1; isTaken(from, name); i++)
            name = stem + "-" + i + extension;
        return name;
    }

    private boolean isTaken (String from, String name)
    {
        if (new File(getCacheDirectory(), name).exists())
            return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(from) && entry.getValue().filename.equals(name))
                return true;
        }
        return false;
    }

    @NonNull
    public synchronized String getFilePath (String from)
    {
        CacheItem item = items.get(from);
        return item != null ? new File(getCacheDirectory(), item.filename).getPath() : "";
    }

    public synchronized boolean isCached (String from)
    {
        return items.containsKey(from);
    }

    public synchronized boolean isStored (String from)
    {
        return getItem(from).completed;
    }

    public synchronized void setCompleted (@NonNull String from, boolean completed)
    {
        CacheItem item = items.get(from);
        if (item != null)
            item.completed = completed;
    }

    // an unknown uri gets an entry; a change of status is told to statusListener
    public synchronized void setStatus (@NonNull String uri, CacheItem.Status status)
    {
        CacheItem item = items.get(uri);
        if (item == null)
            put(uri, item = CacheItem.empty());
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress (@NonNull String from, int progress)
    {
        CacheItem item = items.get(from);
        if (item != null)
            item.progress = progress;
    }

    public synchronized void setProgressWithStatus (@NonNull String from, int progress, CacheItem.Status status)
    {
        setStatus(from, status);
        setProgress(from, progress);
    }

    public synchronized CacheItem.Status getStatus (String from)
    {
        return getItem(from).status;
    }

    @NonNull
    public synchronized CacheItem getItem (String from)
    {
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    // the uri whose file is at path, "" if none
    @NonNull
    public synchronized String getCacheKey (String path)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (new File(getCacheDirectory(), entry.getValue().filename).getPath().equals(path))
                return entry.getKey();
        }
        return "";
    }

    // puts the entries of other, the newer map, over this map's own
    public synchronized void merge (@NonNull AudioCacheMap other)
    {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                put(entry.getKey(), entry.getValue());
        }
    }

    // past capacity the least recently used entries go, and their stored files are deleted
    private void put (String from, CacheItem item)
    {
        items.put(from, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            final String path = new File(getCacheDirectory(), entry.getValue().filename).getPath();
            if (entry.getValue().completed && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult (boolean success)
                    {
                        if (deleteListener != null)
                            deleteListener.onDelete(entry.getKey(), path, success);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * The map file of the app: one line an entry, least recently used first, with the uri, file
     * name, status and completed flag separated by tabs.
     */
    @NonNull
    static AudioCacheMap read (Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                try {
                    map.items.put(fields[0], new CacheItem(fields[1], CacheItem.Status.valueOf(fields[2]), Boolean.parseBoolean(fields[3])));
                } catch (RuntimeException e) {
                    // too few fields or an unknown status
                    throw new IOException("Malformed line in " + filename + ": " + line, e);
                }
            }
        } finally {
            reader.close();
        }
        return map;
    }

    synchronized void write (Context context, String filename) throws IOException
    {
        Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.filename + "\t" + item.status.name() + "\t" + item.completed + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
