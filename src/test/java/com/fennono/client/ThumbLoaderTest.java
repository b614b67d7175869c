/*
 * Checks thumbnail loading against the stub server: setUp mounts storage, starts the server and
 * fetches its playlist through the network parser, so every test works on videos whose thumb urls
 * the server answers. A loader from ThumbLoader.createThumbsLoader puts the default drawable into
 * the view at once, fetches in the background and reports through the LoadListener callbacks.
 * Tests record the callbacks in one-element arrays and wait for them with TestSupport.idleUntil,
 * which runs the main looper meanwhile; results are checked by the drawable's source resource and
 * by the cache file on disk.
 */
package com.fennono.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.fennono.client.app.FennonoApplication;
import com.fennono.client.model.VideoItem;
import com.fennono.client.parser.JSONNetworkParser;
import com.fennono.client.util.JSONUtil;
import com.fennono.client.util.PathUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThumbLoaderTest {
    private FennonoApplication mApp;
    /**
     * Parsed afresh in every setUp from the server's current playlist.
     */
    private List<VideoItem> mPlaylist;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpDevice();
        TestSupport.startServer();
        mApp = (FennonoApplication) RuntimeEnvironment.getApplication();
        mPlaylist = JSONUtil.createVideosFrom(new JSONNetworkParser(Constants.PLAYLIST_URL).parse());
    }

    @Test
    public void networkParserReturnsTheServersPlaylist() throws Exception {
        JSONArray playlist = new JSONNetworkParser(Constants.PLAYLIST_URL).parse();
        // The server lists one playlist entry per file in the copied videos directory, with
        // absolute http urls.
        assertEquals(new File(TestSupport.DATA, "videos").list().length, playlist.length());
        assertTrue(playlist.getJSONObject(0).getString("videoURL").startsWith("http"));
    }

    @Test
    public void showsTheDefaultThumbWhileLoadingThenTheFetchedOne() {
        ImageView view = new ImageView(mApp);
        // An array, because the anonymous listener can only capture effectively final locals yet
        // must record the callback.
        final boolean[] finished = new boolean[1];
        ThumbLoader.createThumbsLoader(mApp).loadThumb(view, mPlaylist.get(0), new ThumbLoader.LoadListener() {
            public void onStart() {
            }

            public void onFail() {
            }

            public void onFinish() {
                finished[0] = true;
            }
        });
        // The default drawable is set synchronously, before any looper runs.
        assertEquals(R.drawable.thumb_default, shadowOf(view.getDrawable()).getCreatedFromResId());

        TestSupport.idleUntil(() -> finished[0], 10000);
        // After onFinish the view shows an image not built from the default resource, and the
        // fetched file sits in the cache under the thumb url's path.
        assertNotEquals(R.drawable.thumb_default, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertTrue(new File(PathUtil.getCacheFilePath(mPlaylist.get(0).getThumbUrl())).exists());
    }

    @Test
    public void aThumbThatCannotBeFetchedFailsOnceAndKeepsTheDefault() {
        VideoItem first = mPlaylist.get(0);
        // Same video url, but a thumb name the server has no file for, so the fetch fails.
        VideoItem missing = new VideoItem("Missing", first.getUrl(), first.getThumbUrl().replace(".png", "-missing.png"));
        ImageView view = new ImageView(mApp);
        final int[] failed = new int[1];
        ThumbLoader.createThumbsLoader(mApp).loadThumb(view, missing, new ThumbLoader.LoadListener() {
            public void onStart() {
            }

            public void onFail() {
                failed[0]++;
            }

            public void onFinish() {
            }
        });
        TestSupport.idleUntil(() -> failed[0] > 0, 5000);
        // Two more seconds of looper time let any retry or repeated callback come due, so a count
        // of 1 shows onFail fires only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, failed[0]);
        assertEquals(R.drawable.thumb_default, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void preloadsThePlaylistsThumbsIntoTheCache() {
        // Preloading reads the playlist from the application, so it is set first.
        mApp.setPlaylist(mPlaylist);
        ThumbLoader.createThumbsLoader(mApp).preloadThumbsInBackground();
        // Passes only once every playlist thumb has its cache file, within 15 seconds.
        TestSupport.idleUntil(() -> {
            for (VideoItem video : mPlaylist) {
                if (!new File(PathUtil.getCacheFilePath(video.getThumbUrl())).exists()) {
                    return false;
                }
            }
            return true;
        }, 15000);
    }
}
