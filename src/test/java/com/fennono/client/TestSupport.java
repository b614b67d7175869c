package com.fennono.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.fennono.stub.StubServer;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * What the tests share: the device's part (mounted storage, a media player that opens any source)
 * and the stub server on 127.0.0.1:80, where the hosts file sends the app's host names.
 */
public final class TestSupport {
    /** The server's files: a copy of stubs/server/data that a test may change. */
    public static final File DATA = new File("target/stub-data");
    public static final int VIDEO_DURATION = 5000;

    private TestSupport() {
    }

    public static void startServer() throws IOException {
        if (!DATA.exists()) {
            Path from = new File("stubs/server/data").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, DATA.toPath().resolve(from.relativize(file).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        try {
            StubServer.start(80, DATA, new File("target/feedback.log"));
        } catch (BindException e) {
            // Started by an earlier test class of this run.
        }
    }

    public static void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(VIDEO_DURATION, 100));
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Moves the clock along with real time, so delayed messages of any looper come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
