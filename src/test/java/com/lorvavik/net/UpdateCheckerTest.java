/*
 * Runs UpdateChecker.startUpdateCheck against a local HTTP server that answers every path with a
 * given version file, and checks the message it posts back. check points the update_server setting
 * at that server, waits for the message and leaves it in got for each test to read.
 */
package com.lorvavik.net;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lorvavik.TestPhone;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Holds a copy, because the looper recycles the dispatched Message once handleMessage returns.
     */
    private Message got;

    /** Serves the version file and runs the check as the menu does. */
    private String check(String versionFile) throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = versionFile.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("update_server", base).commit();
        UpdateChecker.startUpdateCheck(context, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) { got = Message.obtain(m); }
        });
        // Waits at most 50 rounds of settle; if no message has arrived by then, the assertion on
        // got fails.
        for (int i = 0; i < 50 && got == null; i++) TestPhone.settle(100);
        server.stop(0);
        assertEquals(UpdateChecker.MSG_UPDATE, got.what);
        return base;
    }

    @Test
    public void newerVersionFromTheStandIn() throws Exception {
        String base = check(new String(Files.readAllBytes(Paths.get("stubs/server/version.txt")), "UTF-8"));
        assertEquals(UpdateChecker.NEWER, got.arg1);
        assertArrayEquals(new String[] {"1.1", base + "download.html"}, (String[]) got.obj);
    }

    @Test
    public void sameVersionIsCurrent() throws Exception {
        // A version file whose first line is 1.0.0 must count as current.
        check("1.0.0\nhttp://localhost/x.apk\n");
        assertEquals(UpdateChecker.CURRENT, got.arg1);
    }

}
