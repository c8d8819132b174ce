/*
 * Fetches a live stream's status page in the background, reads the body whole as UTF-8 text for
 * StreamInfo.parse and delivers the result to the listener or callback given at construction.
 */
package com.telretra.amharicaudiobible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for the stream's status: its status page /7.html on the stream's
 * host. Reports null when the page can't be had or isn't a status page.
 */
public class AssetInfoTask extends TrackInfoTask<String> {

    /** Gets the stream's status, or null when it couldn't be read. */
    public interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    private final Listener streamListener;

    public AssetInfoTask(AssetInfoTask.Listener listener) {
        // No TrackInfoTask listener or callback here; results go only to streamListener.
        super(null, null);
        this.streamListener = listener;
    }

    public AssetInfoTask(StreamInfoCallback callback) {
        super(null, callback);
        this.streamListener = null;
    }

    @Override
    protected Object doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Only the first uri is used; none at all throws an ArrayIndexOutOfBoundsException,
            // caught below as a null result.
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server answers a player with the stream itself, a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and for reading, so a silent server ends in a
            // SocketTimeoutException and a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            }
            return StreamInfo.parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // A listener, when given, wins over the callback; the callback gets null as its second
        // value.
        if (streamListener != null) {
            streamListener.onStreamInfo((StreamInfo) info);
        } else if (callback != null) {
            callback.streamInfoResult((StreamInfo) info, null);
        }
    }
}
