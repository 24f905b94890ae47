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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private ApiServer api;

    @After
    public void stopApi() throws Exception {
        api.close();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ABPREFS", Context.MODE_PRIVATE);
    }

    private static String pushToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @Test
    public void newServerVersionIsStoredAndReloadsThePage() throws Exception {
        api = new ApiServer("2.0").start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).create().get();
        Start.finishTasks();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("2.0", prefs().getString("VERSION", null));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals("javascript:window.location.reload(true)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void errorAnswerOrSameVersionChangesNothing() throws Exception {
        prefs().edit().putString("VERSION", "3.0").commit();
        api = new ApiServer(null).start();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
        Start.finishTasks();
        assertEquals("3.0", prefs().getString("VERSION", null));
        api.version = "3.0";
        controller.pause().resume();
        Start.finishTasks();
        WebView webView = controller.get().findViewById(R.id.webview);
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
    }

    /** Starts MainActivity from the launcher against a server that knows the login alice. */
    private WebView startWithLoginAlice() throws Exception {
        api = new ApiServer("1.0", "alice").start();
        return Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup().get()
                .findViewById(R.id.webview);
    }

    @Test
    public void trustedPageRegistersThePushTokenOnceWithTheLogin() throws Exception {
        WebView webView = startWithLoginAlice();
        Start.finishPage(webView, "https://app.example", "alice");
        Start.finishPage(webView, "https://app.example/oglas/7", "alice");
        assertEquals(List.of(pushToken() + " alice 200"), api.registrations);
    }

    @Test
    public void unknownLoginIsSentAgainWithoutItAndNoLoginSendsNone() throws Exception {
        WebView webView = startWithLoginAlice();
        Start.finishPage(webView, "https://app.example", "bob");
        Start.finishPage(webView, "https://app.example", null);
        String token = pushToken();
        assertEquals(List.of(token + " bob 401", token + " - 200", token + " - 200"), api.registrations);
    }
}
