/*
 * Runs TrackLoader against a local HTTP server that answers 404 to every request. It then runs it
 * again on the same port after the server has stopped, so the connection fails. The load helper
 * returns the last state the listener reported and checks that load's boolean result agrees with
 * it.
 */
package com.fenbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {

    /** Loads the URL and returns the state reported, or 1 when it was loaded. */
    private static int load(String url) {
        // An array lets the anonymous listener write the value. It starts at 1, which is what
        // stays when no state is reported.
        final int[] state = {1};
        AudioItem item = new AudioItem("song.mp3", url);
        boolean loaded = new TrackLoader(item, new TrackLoader.Listener() {
            @Override
            public void onStateChanged(String name, int newState) {
                state[0] = newState;
            }

            @Override
            public void onLoaded(LoadResult result) {
            }
        }).load();
        // load must return true only when the state is still 1. For example, a 404 reports -1, so
        // load has to return false.
        assertEquals(state[0] == 1, loaded);
        return state[0];
    }

    @Test
    public void notFoundGivesMinusOneAndIoErrorMinusThree() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        assertEquals(-1, load(url));
        // Nothing listens on the port once the server has stopped.
        server.stop(0);
        assertEquals(-3, load(url));
    }
}
