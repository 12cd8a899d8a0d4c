/*
 * Drives the ad library against a local HTTP server under Robolectric. Each test sets the answer
 * for the next load, runs PopupTask or MyWall and waits for its result, then idles the main looper
 * so the dialog appears. It then checks the dialog, the started intent and the queries the server
 * saw. Loads and click reports share one queue, so each test polls them in the order the library
 * sends them. The server's address reaches the library through the adserver system property.
 */
package ir.lanvarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    // The ad server of these tests: it keeps each request's query and answers a load with `answer`, a report with 1.
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * The server's thread reads this, so it is volatile and a load sees the answer the test thread
     * set just before it.
     */
    private volatile String answer;
    private String loaded;
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the adserver
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requests.add(query);
            // contains is case-sensitive: a report sends popupid= or wallid=, while a load sends
            // popupId=. So a load such as ...&popupId=0 gets answer, and a report such as
            // ...&popupid=5 gets 1.
            byte[] body = (query.contains("popupid=") || query.contains("wallid=") ? "1" : answer).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is set before the activity or any task exists, because the StringCipher of these
        // tests answers with this property and throws without it.
        System.setProperty("adserver", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing it makes a later run without a server throw in decrypt rather than reach a
        // stopped port.
        System.clearProperty("adserver");
    }

    /**
     * The leading 1 marks an ad, as the load answered with "0" in the no-ad test shows no dialog.
     * The tagged fields follow, with autoInstall sent as given and duration always 0.
     */
    private static String ad(String id, String pn, String autoInstall) {
        return "1<id>" + id + "</id><title>Title " + id + "</title><text>Text " + id + "</text><pn>" + pn
                + "</pn><duration>0</duration><positive_>Open</positive_><negative_>Later</negative_><AutoInstall>"
                + autoInstall + "</AutoInstall>";
    }

    // Loads a popup as an app does; the load's query goes to `loaded`, and its dialog, if any, is answered.
    private AlertDialog load(Context context, String answer) throws Exception {
        this.answer = answer;
        // The server queues a query before it answers. Once get returns within ten seconds, the
        // load's query is already in the queue to be polled.
        new PopupTask(context).get(10, TimeUnit.SECONDS);
        loaded = requests.poll(10, TimeUnit.SECONDS);
        // Running the main looper's queued work lets the task's result reach the UI, so any dialog
        // is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when no alert dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Presses the popup's positive button and answers the intent that it started.
    private Intent click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if the click started nothing, and each call takes the intent off
        // Robolectric's list.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 1;
        // Registers the package with Robolectric's package manager, so the library's lookups find
        // it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void popupShowsTheServedAd() throws Exception {
        AlertDialog dialog = load(activity, ad("5", "com.example.other", "0"));
        assertEquals("Title 5", shadowOf(dialog).getTitle());
        assertEquals("Text 5", shadowOf(dialog).getMessage());
        // The load's query starts with the app's package name and ends with a 36-character UUID
        // and popupId=0, the value sent on the first load.
        assertTrue(loaded, loaded.startsWith("package=" + activity.getPackageName() + "&"));
        assertTrue(loaded, loaded.matches(".*&uuid=[0-9a-f-]{36}&popupId=0"));
        // The stored MY_PopupId is 1 after this first load, one more than the popupId it sent.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("MY_PopupId", 0));
    }

    @Test
    public void popupIsNotShownForNoAdNorForTheAppsOwnAdOnceTurnedOff() throws Exception {
        assertNull(load(activity, "0"));
        // commit writes synchronously, so the next load already reads showStartUp as false.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("showStartUp", false).commit();
        assertNull(load(activity, ad("6", activity.getPackageName(), "0")));
    }

    @Test
    public void popupClickOpensTheStorePageAndReports() throws Exception {
        Intent intent = click(load(activity, ad("5", "com.example.other", "0")));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://cafebazaar.ir/app/com.example.other", intent.getDataString());
        // load already took the load's query off the queue, so this poll gets the click's report.
        assertTrue(requests.poll(10, TimeUnit.SECONDS).endsWith("&popupid=5"));

        // A pn that is a URL is opened as it stands.
        intent = click(load(activity, ad("6", "https://example.com/page", "0")));
        assertEquals("https://example.com/page", intent.getDataString());
    }

    @Test
    public void popupClickWithTheStoreApp() throws Exception {
        // With the store app's package installed and AutoInstall 1, the click is expected to give
        // ACTION_INSERT and the store app's details URI instead of the web page.
        install("com.farsitel.bazaar");
        Intent intent = click(load(activity, ad("5", "com.example.other", "1")));
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("bazaar://details?id=com.example.other", intent.getDataString());
        assertTrue(requests.poll(10, TimeUnit.SECONDS).endsWith("&popupid=5"));

        // The app's own ad: the listener takes only names under com. for packages, so this app is one.
        install("com.example.app");
        Context app = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.example.app";
            }
        };
        // For the app's own ad the click gives ACTION_EDIT and turns showStartUp off in the
        // preferences seen through the wrapped context.
        intent = click(load(app, ad("6", "com.example.app", "0")));
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("bazaar://details?id=com.example.app", intent.getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showStartUp", true));
        assertTrue(requests.poll(10, TimeUnit.SECONDS).endsWith("&popupid=6"));

        // A pn not under com. is taken as a developer id and opens that developer's collection. No
        // report is sent, so the one-second poll finds nothing.
        intent = click(load(activity, ad("7", "someDeveloper", "0")));
        assertEquals("bazaar://collection?slug=by_author&aid=someDeveloper", intent.getDataString());
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void wallShowsTheAdAndItsTapOpensReportsAndDismisses() throws Exception {
        answer = ad("8", "com.example.other", "0");
        MyWall wall = new MyWall(activity);
        // The wall is run directly, not through load, so its load query is dropped below rather
        // than kept in loaded.
        wall.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wall.dialog.isShowing());
        assertEquals("Title 8", shadowOf(wall.dialog).getTitle());
        // setContentView puts the TextView as the only child of the window's content frame.
        TextView view = (TextView) ((ViewGroup) wall.dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Text 8", view.getText().toString());
        requests.poll(10, TimeUnit.SECONDS);

        // The tap is checked without idling the looper: it opens the store page, sends a report
        // ending in wallid=8 and dismisses the dialog.
        view.performClick();
        assertEquals("http://cafebazaar.ir/app/com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(requests.poll(10, TimeUnit.SECONDS).endsWith("&wallid=8"));
        assertFalse(wall.dialog.isShowing());
    }
}
