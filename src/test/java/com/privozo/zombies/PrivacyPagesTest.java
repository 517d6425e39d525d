/*
 * Checks the consent dialog's two links against what the config server returns. With ConfigServer
 * running, each link opens a MessageDialog that has the given title and loads the given page, and
 * closing that page leaves the consent dialog up. Without a usable answer, both link fields stay
 * null and clicks open nothing. The fetch runs on its own thread, so each launch joins the new
 * threads before asserting.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPagesTest {

    /** Waits for the threads named Thread-N that started since before, as httpGet's does. */
    static void awaitHttpGet(Set<Thread> before) throws InterruptedException {
        // Java names threads created without a name "Thread-" plus a number, which is how the
        // fetch threads are picked out. The snapshot must be taken before the launch; otherwise
        // the fetch thread is already in before and is not waited for. A join that times out after
        // 10 s doesn't fail, it only lets the test go on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    private static MainActivity launchAndFetch() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = UnityPlayerActivityTest.launch(MainActivity.class).get();
        awaitHttpGet(before);
        return activity;
    }

    /**
     * Clicks one link and expects a new MessageDialog on top; clicking its close view must dismiss
     * it, which depends on the close listener the activity supplies.
     */
    private static void assertOpens(Dialog privacy, int link, String title, String url) {
        privacy.findViewById(link).performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof MessageDialog && page.isShowing());
        assertEquals(title, ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
        page.findViewById(R.id.close).performClick();
        assertFalse(page.isShowing());
    }

    @Test
    public void linksOpenThePagesTheConfigServerGives() throws Exception {
        HttpServer server = ConfigServer.start(UnityPlayerActivityTest.meta().getString("address"));
        try {
            launchAndFetch();
            // With the default meta-data, the latest dialog after launch is the consent dialog.
            Dialog privacy = ShadowDialog.getLatestDialog();
            assertOpens(privacy, R.id.user_agreement, "用户协议", "https://example.com/zombies/user_agreement.html");
            assertOpens(privacy, R.id.privacy_policy, "隐私政策", "https://example.com/zombies/privacy_policy.html");
            // Closing the two pages must not have closed the consent dialog underneath.
            assertTrue(privacy.isShowing());
        } finally {
            server.stop(0);
        }
    }

    /**
     * assertSame proves the link clicks created no new dialog.
     */
    private static void assertNoLinks() throws InterruptedException {
        MainActivity activity = launchAndFetch();
        assertNull(activity.user_agreement);
        assertNull(activity.privacy_policy);
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.user_agreement).performClick();
        privacy.findViewById(R.id.privacy_policy).performClick();
        assertSame(privacy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutAnswerOrMapTheLinksStayUnsetAndShowNothing() throws Exception {
        // First case: nothing is listening at the manifest's address.
        assertNoLinks();

        HttpServer server = ConfigServer.start(UnityPlayerActivityTest.meta().getString("address"));
        // Port 0 lets the OS choose a free port, which is read back with getAddress().getPort().
        HttpServer notAMap = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notAMap.createContext("/", exchange -> {
            byte[] body = {(byte) 0xa1, 'd'}; // MessagePack for the string "d"
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notAMap.start();
        try (ServerSocket raw = new ServerSocket(0)) {
            // Second case: the server is up, but with this apptype the links still stay unset.
            UnityPlayerActivityTest.meta().putInt("apptype", 99);
            assertNoLinks();
            // Third case: the address now points at notAMap, whose 200 reply is not a map.
            UnityPlayerActivityTest.meta().putString("address", "http://localhost:" + notAMap.getAddress().getPort());
            assertNoLinks();

            // The same reply from a bare socket: the client must close its connection after it.
            FutureTask<Boolean> closedAfterReply = new FutureTask<>(() -> {
                try (Socket socket = raw.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n\u00a1d".getBytes(StandardCharsets.ISO_8859_1));
                    socket.setSoTimeout(5000); // reading past the request times out while it stays open
                    // read() returns -1 only once the client has closed; if it keeps the
                    // connection open, the timeout throws, the task fails, and get() rethrows it.
                    while (socket.getInputStream().read() != -1) {
                    }
                    return true;
                }
            });
            // The accept runs on its own thread so that it doesn't block this thread, which has to
            // go on to launch the activity.
            new Thread(closedAfterReply).start();
            UnityPlayerActivityTest.meta().putString("address", "http://localhost:" + raw.getLocalPort());
            assertNoLinks();
            assertTrue(closedAfterReply.get());
        } finally {
            server.stop(0);
            notAMap.stop(0);
        }
    }
}
