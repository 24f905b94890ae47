package ba.autobum.apps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import ba.autobum.api.ApiServer;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity from the launcher intent under Robolectric, against the API stand-in in
 * stubs/api, and plays the WebView's part for the first page: the finished load and the
 * localStorage token answer. The README's start command runs it; the tests share its host parts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String[] logins = System.getProperty("api.logins", "").split(",");
        try (ApiServer api = new ApiServer(System.getProperty("api.version", "1.0"), logins).start()) {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, launcherIntent()).create();
            MainActivity activity = controller.get();
            WebView webView = activity.findViewById(R.id.webview);
            // Read before the version check can reload the page.
            String loaded = shadowOf(webView).getLastLoadedUrl();
            System.out.println("loaded: " + loaded);
            controller.start().postCreate(null).resume().visible();
            finishPage(webView, loaded, System.getProperty("page.token"));
            System.out.println("stored version: "
                    + activity.getSharedPreferences("ABPREFS", 0).getString("VERSION", "none"));
            System.out.println("page reloaded: " + shadowOf(webView).wasClearCacheCalled());
            System.out.println("registrations (token login status): " + api.registrations);
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(BuildConfig.APPLICATION_ID, MainActivity.class.getName());
    }

    /** The page at url finishes loading and its localStorage holds token (null: none). */
    static void finishPage(WebView webView, String url, String token) throws Exception {
        answerPage(webView, url, token);
        finishTasks();
    }

    /** As finishPage, but leaves the tasks that it starts running. */
    static void answerPage(WebView webView, String url, String token) {
        // Delivers the push token to MainActivity first.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(JSONObject.quote(String.valueOf(token)));
    }

    /** Waits for the AsyncTasks started so far and runs what they hand to the main thread. */
    static void finishTasks() throws Exception {
        for (int i = 0; i < 2; i++) {
            FutureTask<Void> last = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(last);
            last.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
