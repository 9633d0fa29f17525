package com.fenbenex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an item: opens the local file, or asks the http or https URL for it. It blocks, so it runs
 * off the main thread, and it reports to its listener on that thread.
 */
final class TrackLoader {

    interface Listener {
        /** A failed load gives -1 when the file or URL is not found and -3 on an I/O error. */
        void onStateChanged(String name, int state);

        void onLoaded(LoadResult result);
    }

    private final AudioItem item;
    private final Listener listener;

    TrackLoader(AudioItem item, Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    /** Returns whether the item was loaded. */
    boolean load() {
        boolean local = !item.path.startsWith("http:") && !item.path.startsWith("https:");
        try {
            // A URL that answers 404 throws FileNotFoundException, as a missing file does.
            InputStream in = local ? new FileInputStream(item.path)
                    : new URL(item.path).openStream();
            in.close();
        } catch (FileNotFoundException e) {
            listener.onStateChanged(item.title, -1);
            return false;
        } catch (IOException e) {
            listener.onStateChanged(item.title, -3);
            return false;
        }
        listener.onLoaded(new LoadResult(item.path, local));
        return true;
    }
}
