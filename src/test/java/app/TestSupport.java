/*
 * Helpers shared by the Robolectric tests. They provide an HTTP server on a free loopback port, a
 * url builder for it, a polling wait that runs the main looper where Volley delivers its results,
 * and a runner that drives the tap service and returns the activity intent it started.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.najva.sdk.push_notification.service.NajvaNotificationIntentService;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * A server on this machine, a wait that runs the main looper, where Volley and Android deliver, and
 * the tap service run as Android would.
 */
public final class TestSupport {

    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and url reads the chosen port back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the main looper until done holds or the seconds pass; says whether done holds.
     */
    public static boolean await(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // idle runs whatever has been posted to the main looper. Without it, Volley's
            // delivered results stay queued and done never turns true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Runs the tap service on the intent, as Android would, and gives the intent that it started.
     */
    public static Intent runService(Application context, Intent intent) throws InterruptedException {
        // startCommand hands the intent to the IntentService, which passes it on to
        // onHandleIntent. The wait below covers the case where that runs later.
        Robolectric.buildService(NajvaNotificationIntentService.class, intent).create().startCommand(0, 1);
        await(() -> shadowOf(context).peekNextStartedActivity() != null, 5);
        // If nothing has started within five seconds, this returns null.
        return shadowOf(context).getNextStartedActivity();
    }
}
