/*
 * Base class for the Robolectric tests: before each test it starts a local TrackingPage server on
 * a free port and points the HTTP proxy port at it. That server builds its answer from a temporary
 * folder of event files, so a test can write events at any time before the app fetches. After each
 * test the server is stopped. The class also gives helpers to read and write the app's stored
 * parcel files, to drive the main looper, and to collect the text shown by a view tree.
 */
package com.br.th.andrcorreios;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sro.TrackingPage;

/** Starts the tracking page stand-in for each test, with events that the test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * One stored record in the app's format: a leading space, then date, place and status, each
     * wrapped in its own |data|, |lugar| and |status| markers, and a trailing " \n ". It is what
     * the app stores for a single event with no detail line, so tests compare against it.
     */
    static final String LIVRO = " |data|13/12/2026 09:41|data||lugar|CAMPINAS/SP|lugar||status|Postado|status| \n ";

    /**
     * A fresh folder for each test, deleted afterwards, so events written by one test never reach
     * another.
     */
    @Rule public TemporaryFolder events = new TemporaryFolder();
    HttpServer page;
    Context context;

    @Before
    public void startPage() throws Exception {
        // Port 0 lets the system pick a free port. The folder is read again at each request, so
        // events written after this call still count.
        page = TrackingPage.start(0, events.getRoot().toPath());
        System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPage() {
        // This stops whichever server `page` holds at the end, including one that pageAnswers put
        // in its place.
        page.stop(0);
    }

    /**
     * Writes one file named by the tracking code, one event per line, as "date | place | status"
     * with an optional "| detail".
     */
    void events(String code, String... lines) throws Exception {
        Files.write(new File(events.getRoot(), code).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Has every request answered with these page lines instead of the stand-in's. */
    void pageAnswers(String... lines) throws Exception {
        // The first server is stopped before the field is replaced, so the @After method still has
        // exactly one server left to stop.
        page.stop(0);
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            // The body is sent as ISO-8859-1, the charset the TrackingPage server also uses. No
            // Content-Type header is set.
            byte[] body = String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // This points the proxy at the new port. Without it, requests would still go to the
        // stopped server.
        System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
    }

    /**
     * The app keeps its parcels in its internal files folder, named "<code>;<name>.trackinfo".
     */
    File stored(String name) {
        return new File(context.getFilesDir(), name);
    }

    void store(String name, String content) throws Exception {
        Files.write(stored(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(stored(name).toPath()), StandardCharsets.UTF_8);
    }

    static void idle() {
        // Robolectric's main looper is paused, so posted tasks run only when the test drains them
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a worker thread's result has arrived. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 500 turns of 10 ms, about five seconds. A timeout shows up as a
        // failing assertion after this call. Each turn idles the looper so results posted from a
        // worker thread can land.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The text views under a view, in order. */
    static List<TextView> texts(View view) {
        // Walks the tree depth first, each view before its children, so the list follows the
        // layout order.
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    static List<String> strings(View view) {
        List<String> found = new ArrayList<>();
        for (TextView text : texts(view)) {
            found.add(text.getText().toString());
        }
        return found;
    }
}
