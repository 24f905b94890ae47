/*
 * Runs MainActivity under Robolectric against an ApiServer on loopback and checks the app's two
 * calls to it: the version check and the registration of the push token. Each test starts its own
 * server in the api field. Start.finishPage or Start.answerPage plays a page load and its
 * localStorage login. Start.finishTasks waits for the background work that follows. Results are
 * read from the stored preferences, the WebView's shadow and the server's registrations list.
 */
package ba.autobum.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import ba.autobum.api.ApiServer;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Each test sets this before anything else so that stopApi has a server to close. Closing also
     * clears the proxy and trust-store system properties that start() set, so they do not carry
     * into the next test.
     */
    private ApiServer api;

    @After
    public void stopApi() throws Exception {
        api.close();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ABPREFS", Context.MODE_PRIVATE);
    }

    /**
     * getInstanceId returns an already completed task, so getResult can be read at once. The token
     * is made once per process, so it matches the one the app sends.
     */
    private static String pushToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @Test
    public void newServerVersionIsStoredAndReloadsThePage() throws Exception {
        api = new ApiServer("2.0").start();
        // Only create() runs, so nothing cancels the version request that onCreate starts, and
        // finishTasks waits for its answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).create().get();
        Start.finishTasks();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("2.0", prefs().getString("VERSION", null));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals("javascript:window.location.reload(true)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void errorAnswerOrSameVersionChangesNothing() throws Exception {
        // commit() writes at once, so the old version is stored before onCreate reads it.
        prefs().edit().putString("VERSION", "3.0").commit();
        // While version is null the server answers the version call with 404, which must leave the
        // stored 3.0 untouched.
        api = new ApiServer(null).start();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
        Start.finishTasks();
        assertEquals("3.0", prefs().getString("VERSION", null));
        // version is volatile, so the server thread sees the change. The next check answers the
        // version the app already holds.
        api.version = "3.0";
        // Pausing and resuming runs onResume, which makes the version check again.
        controller.pause().resume();
        Start.finishTasks();
        WebView webView = controller.get().findViewById(R.id.webview);
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
    }

    /** Starts api, then MainActivity from the launcher against it. */
    private WebView startWith(ApiServer api) throws Exception {
        this.api = api.start();
        return Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup().get()
                .findViewById(R.id.webview);
    }

    @Test
    public void trustedPageRegistersThePushTokenOnceWithTheLogin() throws Exception {
        WebView webView = startWith(new ApiServer("1.0", "alice"));
        Start.finishPage(webView, "https://app.example", "alice");
        Start.finishPage(webView, "https://app.example/oglas/7", "alice");
        // Two finished pages with the same login give one entry, so a later page load does not
        // register again.
        assertEquals(List.of(pushToken() + " alice 200"), api.registrations);
    }

    @Test
    public void unknownLoginIsSentAgainWithoutItAndNoLoginSendsNone() throws Exception {
        WebView webView = startWith(new ApiServer("1.0", "alice"));
        Start.finishPage(webView, "https://app.example", "bob");
        Start.finishPage(webView, "https://app.example", null);
        String token = pushToken();
        // Trace: bob gets 401, so the app sends the token again without a login and gets 200. The
        // page with no login then sends one more without Authorization.
        assertEquals(List.of(token + " bob 401", token + " - 200", token + " - 200"), api.registrations);
    }

    @Test
    public void loginWhileARegistrationIsOnItsWayIsRegisteredToo() throws Exception {
        CompletableFuture<Void> posted = new CompletableFuture<>();
        CompletableFuture<Void> answer = new CompletableFuture<>();
        // Holds the server thread on the first POST until answer completes, so a registration is
        // still in flight when the next page reports a login.
        WebView webView = startWith(new ApiServer("1.0", "alice") {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getMethod().equals("POST")) {
                    posted.complete(null);
                    answer.join();
                }
                return super.dispatch(request);
            }
        });
        Start.answerPage(webView, "https://app.example", null);
        // Waits until the first registration has reached the server before the login page is
        // answered.
        posted.get(30, TimeUnit.SECONDS);
        Start.answerPage(webView, "https://app.example", "alice");
        answer.complete(null);
        Start.finishTasks();
        String token = pushToken();
        assertEquals(List.of(token + " - 200", token + " alice 200"), api.registrations);
    }
}
