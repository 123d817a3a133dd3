/*
 * Starts an external WebDAV server process, rclone, on a free loopback port. It serves a fresh
 * temporary directory with one user account, and the constructor blocks until the port accepts
 * connections. Tests build it once, call pointAppAtIt to write its URL into the app's WebDAV
 * preference, look in root for uploaded files, and call stop at the end. waitFor is a shared
 * polling helper for results that arrive asynchronously on the main looper.
 */
package com.velneria.accountbook.util.backup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velneria.accountbook.AppConstants;
import com.velneria.accountbook.util.AppPrefs;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Debian's rclone serving a temporary folder over WebDAV on loopback, with one account; the app's
 * WebDAV setting points at it.
 */
final class LocalDavServer {
    /**
     * The single account the server accepts; tests sign in with it or deliberately with another
     * password.
     */
    static final String USER = "keeper";
    static final String PASSWORD = "s3cret";
    /**
     * The directory being served, so files the app uploads can be checked on disk directly.
     */
    final File root;
    private final Process process;
    private final int port;

    LocalDavServer() throws Exception {
        root = Files.createTempDirectory("dav").toFile();
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // server process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Output is discarded so nothing reads a pipe that could fill up. A /dev/null config
        // avoids any local settings, and a zero directory cache keeps listings current with the
        // files.
        process = new ProcessBuilder("rclone", "serve", "webdav", root.getPath(), "--addr", "127.0.0.1:" + port,
                "--user", USER, "--pass", PASSWORD, "--config", "/dev/null", "--dir-cache-time", "0s")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect every 100 ms for up to 15 s; after the deadline the last connection
        // error is rethrown.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }

    void pointAppAtIt() {
        AppPrefs.putString(AppConstants.KEY_DAV_SERVER_URL, "http://127.0.0.1:" + port + "/");
    }

    /**
     * Waits after destroying, so the process has exited before the test class finishes.
     */
    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Runs the main looper (where the network results arrive) until the condition holds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 s. Each round advances the main looper 20 ms and sleeps 10 ms of real
        // time, so network threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
