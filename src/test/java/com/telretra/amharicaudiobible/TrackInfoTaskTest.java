/*
 * Tests the tasks that fetch track and stream details. AssetInfoTask runs against RemoteHost's
 * live stream, StreamInfo.parse gets hand-written status pages, AssetTrackInfoTask gets an asset
 * file descriptor, and RemoteTrackInfoTask gets an HTTP URI. Tags come from Robolectric's
 * ShadowMediaMetadataRetriever, which answers only for data sources registered with addMetadata or
 * addException. Each test therefore registers the same source that the task is expected to hand to
 * the retriever. Results are reported on the main looper, so every test collects them through
 * await.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * RemoteHost's live-stream URL; it answers only while a host is started.
     */
    private static final String STREAM = "http://localhost:" + RemoteHost.PORT + "/stream";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Idles the main looper, where the tasks report, until the reference is set. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Runs at most 1000 rounds of one idle plus a 10 ms sleep. A callback that never comes
        // ends the wait after roughly ten seconds with null, and the test then fails where it
        // reads the result.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void liveStreamReportsItsServersStatusPage() throws Exception {
        RemoteHost host = RemoteHost.start(new File("stubs/host"));
        try (InputStream listener = new URL(STREAM).openStream()) {
            // A listener is already connected and reading before the task runs. That is why the
            // status page shows one current, one unique and one peak listener, while 32 and "Live"
            // are the bitrate and title that RemoteHost read from the stream file.
            assertTrue(listener.read(new byte[400]) > 0);
            AtomicReference<StreamInfo> result = new AtomicReference<>();
            new AssetInfoTask(result::set).execute(STREAM);
            StreamInfo info = await(result);
            assertEquals(1, info.streamStatus);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(RemoteHost.MAX_LISTENERS, info.maxListeners);
            assertEquals(32, info.bitrate);
            assertEquals("Live", info.getSongTitle());
        } finally {
            host.stop();
        }
    }

    @Test
    public void offlineOrUnreachableStream() throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        StreamInfoCallback callback = (info, extra) -> result.set(new Object[] {info, extra});
        // An empty temporary folder has no stream file, so the host's status page reports status
        // 0, bitrate 0 and an empty title; the task is still expected to deliver a StreamInfo.
        RemoteHost host = RemoteHost.start(temp.getRoot());
        try {
            new AssetInfoTask(callback).execute(STREAM);
            StreamInfo info = (StreamInfo) await(result)[0];
            assertEquals(0, info.streamStatus);
            assertEquals(0, info.bitrate);
            assertEquals("", info.getSongTitle());
        } finally {
            host.stop();
        }
        // After stop() nothing listens on the port. Clearing the reference makes await wait for
        // the new report, which is expected to be null for both the info and the extra.
        result.set(null);
        new AssetInfoTask(callback).execute(STREAM);
        assertArrayEquals(new Object[] {null, null}, await(result));
    }

    @Test
    public void statusPageParsing() {
        // The fields inside the body run in this order: current, status, peak, max, unique,
        // bitrate, title. The title keeps its own comma, so everything after the sixth comma, here
        // "Psalm 23, read", is the title.
        StreamInfo info = StreamInfo.parse("<HTML><BODY>3,1,7,32,2,128,Psalm 23, read</BODY></HTML>");
        assertEquals(3, info.currentListeners);
        assertEquals(7, info.peakListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Psalm 23, read", info.getSongTitle());
        // A page with only the six numeric fields is expected to give an empty title rather than
        // null.
        assertEquals("", StreamInfo.parse("<body>0,0,0,32,0,0</body>").getSongTitle());
        // Null is expected for a body that isn't the numeric list, for text with no body tag, and
        // for a body with too few fields.
        assertNull(StreamInfo.parse("<html><body><h1>Not found</h1></body></html>"));
        assertNull(StreamInfo.parse("1,1,1,32,1,128,Song"));
        assertNull(StreamInfo.parse("<body>1,1,1</body>"));
        // empty() is expected to return one shared instance, which the remote-track test compares
        // by identity.
        assertSame(StreamInfo.empty(), StreamInfo.empty());
        assertEquals("", StreamInfo.empty().getSongTitle());
    }

    @Test
    public void assetTagsReachTheListenerInTitleAlbumArtistYearOrder() throws Exception {
        File file = temp.newFile("a.mp3");
        // The 1000 zero bytes are never decoded. They only give the descriptor a real file to
        // open, while the shadow answers from the registered tags.
        Files.write(file.toPath(), new byte[1000]);
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 1000);
        // The shadow looks up tags by data source, so this key is built from the same file
        // descriptor, offset 0 and length 1000 that the descriptor carries.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 1000);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Genesis 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AtomicReference<String[]> result = new AtomicReference<>();
        new AssetTrackInfoTask((title, album, artist, year) -> result.set(new String[] {title, album, artist, year}))
                .execute(descriptor);
        assertArrayEquals(new String[] {"Genesis 1", "Genesis", "Reader", "2001"}, await(result));
    }

    @Test
    public void remoteTagsReachTheCallbackWithEmptyStreamInfo() throws Exception {
        String uri = "http://localhost:" + RemoteHost.PORT + "/audio/exodus.mp3";
        // The URI is keyed together with an empty header map; a source the task built any other
        // way would find no tags.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Exodus 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        AtomicReference<Object[]> result = new AtomicReference<>();
        new RemoteTrackInfoTask((info, extra) -> result.set(new Object[] {info, extra})).execute(uri);
        Object[] reported = await(result);
        // For a track URI, the task is expected to report the shared empty StreamInfo and the tags
        // in title, album, artist, year order. Album and year were never registered, so they come
        // back null.
        assertSame(StreamInfo.empty(), reported[0]);
        assertArrayEquals(new String[] {"Exodus 1", null, "Reader", null}, (String[]) reported[1]);
    }

    @Test
    public void unreadableTrackGivesNoTags() throws Exception {
        String uri = "http://localhost:" + RemoteHost.PORT + "/missing.mp3";
        // Registering an exception makes the shadow throw when this source is set, which makes the
        // track unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                new IllegalArgumentException("no such file"));
        AtomicReference<String[]> result = new AtomicReference<>();
        new RemoteTrackInfoTask((title, album, artist, year) -> result.set(new String[] {title, album, artist, year}))
                .execute(uri);
        // With the source throwing, all four tags are expected to arrive as null.
        assertArrayEquals(new String[4], await(result));
    }
}
