/*
 * Runs the plugin's network actions against a local HTTP server that takes the place of the API,
 * and checks the reachability and transport the plugin reports. Each test starts a fresh
 * StartedApp on Wi-Fi and a server on a free loopback port. The server counts requests and answers
 * with whatever status the test last set. Transport changes go through Robolectric's
 * ShadowConnectivityManager, and useTransport idles the main looper so the plugin's callbacks have
 * run before any assertion. States come back as a JSON array of reachability then transport name,
 * e.g. [true,"wifi"].
 */
package za.co.quavalia.plugins.system_integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import za.co.quavalia.remoteclocking.StartedApp;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private HttpServer server;
    /**
     * Incremented on the server's thread for each request, so tests can count how many probes the
     * plugin made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's thread reads it while the test thread writes it; it sets the
     * status that each later request gets.
     */
    private volatile int status = 200;
    private StartedApp app;
    private ShadowConnectivityManager connectivity;

    @Before
    public void startAppOnWifiAndApiServer() throws Exception {
        // Port 0 lets the OS pick a free port; apiUrl reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        app = new StartedApp();
        connectivity = shadowOf(app.activity.getSystemService(ConnectivityManager.class));
        // Every test begins on Wi-Fi, so states read [x,"wifi"] until a test changes the
        // transport.
        useTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void stopApiServer() {
        server.stop(0);
    }

    private void useTransport(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
        connectivity.setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Runs whatever the capability change posted to the main looper, so the next assertion
        // sees the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String apiUrl() {
        // Wrapped in quotes so it can be spliced straight into a JSON argument array.
        return "\"http://127.0.0.1:" + server.getAddress().getPort() + "/api\"";
    }

    private String state() throws Exception {
        return app.call("getCurrentNetworkState", "[]").last().getMessage();
    }

    @Test
    public void apiBaseUrlIsTestedAtOnce() throws Exception {
        // setApiBaseUrl probes the URL before returning. A 200 gives reachable; a 503, a stopped
        // server and a server that never answers each give unreachable.
        assertTrue(app.call("setApiBaseUrl", "[" + apiUrl() + "]").ok());
        assertEquals("[true,\"wifi\"]", state());

        status = 503;
        app.call("setApiBaseUrl", "[" + apiUrl() + "]");
        assertEquals("[false,\"wifi\"]", state());

        // Taken before stopping, so the URL names the port that now refuses connections.
        String url = apiUrl();
        server.stop(0);
        app.call("setApiBaseUrl", "[" + url + "]");
        assertEquals("[false,\"wifi\"]", state());

        // With a backlog of 1 and no accept, the connection is queued but nothing ever answers the
        // request, so only a timeout can end the probe.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    // Closes the socket after 10 s so a probe that never times out cannot hang the
                    // run; the 8 s check below then fails instead.
                    Thread.sleep(10000);
                    silent.close();
                } catch (Exception ignored) {
                }
            }).start();
            long start = System.nanoTime();
            app.call("setApiBaseUrl", "[\"http://127.0.0.1:" + silent.getLocalPort() + "/api\"]");
            assertEquals("[false,\"wifi\"]", state());
            assertTrue(System.nanoTime() - start < 8_000_000_000L);
        }
    }

    @Test
    public void listenerGetsEventsUntilStopped() throws Exception {
        app.call("setApiBaseUrl", "[" + apiUrl() + "]");
        StartedApp.Call listener = app.call("listenForNetworkEvents", "[]");
        // The first result echoes the callback id that StartedApp.Call was built with.
        assertEquals("\"SystemIntegration1\"", listener.last().getMessage());

        useTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        PluginResult event = listener.last();
        assertEquals("[true,\"ethernet\"]", event.getMessage());
        // keepCallback keeps the listener open for later events.
        assertTrue(event.getKeepCallback());

        assertTrue(app.call("listenForNetworkEvents", "[\"stop\"]").ok());
        // Counted after stop, so any event sent on the next transport change would show up as a
        // larger size.
        int received = listener.results.size();
        useTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(received, listener.results.size());
    }

    @Test
    public void currentStateIsTheLastKnownWithoutRequest() throws Exception {
        app.call("setApiBaseUrl", "[" + apiUrl() + "]");
        status = 500;

        // getCurrentNetworkState answers from the last probe: the 500 is never seen, and the
        // request count stays at the 1 made by setApiBaseUrl.
        assertEquals("[true,\"wifi\"]", state());
        assertEquals(1, requests.get());
    }

    @Test
    public void recheckTestsApiAgainAndTellsListener() throws Exception {
        app.call("setApiBaseUrl", "[" + apiUrl() + "]");
        StartedApp.Call listener = app.call("listenForNetworkEvents", "[]");
        status = 500;

        assertTrue(app.call("recheckNetworkState", "[]").ok());

        // One probe comes from setApiBaseUrl and one from recheckNetworkState, which now gets the
        // 500.
        assertEquals(2, requests.get());
        assertEquals("[false,\"wifi\"]", listener.last().getMessage());
    }

    @Test
    public void lostAndRegainedNetworkReachListener() throws Exception {
        app.call("setApiBaseUrl", "[" + apiUrl() + "]");
        StartedApp.Call listener = app.call("listenForNetworkEvents", "[]");

        // Dropping the default network reports unreachable with transport none; restoring it
        // brings back the Wi-Fi state.
        connectivity.setDefaultNetworkActive(false);
        assertEquals("[false,\"none\"]", listener.last().getMessage());

        connectivity.setDefaultNetworkActive(true);
        assertEquals("[true,\"wifi\"]", listener.last().getMessage());
    }
}
