/*
 * Drives MainActivity under Robolectric through the intents that start it and through direct calls
 * to its WebViewClient, WebChromeClient, JavaScript bridge and activity callbacks. The results are
 * read from Robolectric shadows: the last URL loaded, activities started, toasts and permission
 * requests. The helpers start a fully set-up activity and fetch its WebView by R.id.webview. They
 * look it up again after renderer loss, because that view is then replaced by a new one.
 */
package ba.autobum.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start, postCreate, resume and visible, so the startup page load and
     * permission request have already happened when it returns.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * The last URL passed to loadUrl on this WebView, as its shadow records it.
     */
    private static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensTheSite() {
        MainActivity activity = start(Start.launcherIntent());
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The user agent is replaced whole by this fixed string, not added to the default.
        assertEquals("webview_autobum_android", settings.getUserAgentString());
        // The page reaches MainActivity.WebAppInterface under the JavaScript name Android.
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        assertEquals("https://app.example", loaded(activity));
    }

    @Test
    public void linkFromOutsideIsLoadedWhenTrusted() {
        // The manifest filter resolves an http link from another app to MainActivity, and the page
        // is then loaded over https.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/oglas/7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        assertEquals("https://app.example/oglas/7", loaded(start(link)));
        // A link with user info before the host is not taken as the site, so the site root loads
        // instead.
        assertEquals("https://app.example", loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://user@app.example/")))));
    }

    @Test
    public void pageLinksStayOnTheSiteOrGoOut() {
        MainActivity activity = start(Start.launcherIntent());
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the WebView does not load the URL itself. The activity loads the https form
        // of the site's link instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://app.example/profil"));
        assertEquals("https://app.example/profil", loaded(activity));
        // A host that only begins with the site's host is not the site, so nothing loads in the
        // WebView and the last URL stays the site root.
        client.shouldOverrideUrlLoading(webView, "https://app.example.other.example/");
        assertEquals("https://app.example", loaded(activity));

        // Any other host goes out as an ACTION_VIEW intent for another app to open.
        client.shouldOverrideUrlLoading(webView, "https://other.example/a");
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/a", out.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, and the activity shows this toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "https://other.example/b");
        assertEquals("Nijedna aplikacija ne može otvoriti ovaj URL.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageSharesText() {
        MainActivity activity = start(Start.launcherIntent());
        MainActivity.WebAppInterface bridge =
                (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
        // The page's share call opens a chooser around a text/plain ACTION_SEND that carries the
        // URL.
        bridge.shareUrl("https://app.example/oglas/7");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://app.example/oglas/7", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileChooserHandsThePicksToThePage() {
        MainActivity activity = start(Start.launcherIntent());
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // true tells the WebView that the activity will answer the callback. The request is made
        // even with null FileChooserParams.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, null));
        // The started intent is a chooser, and its EXTRA_INTENT is the ACTION_GET_CONTENT request
        // for one or more images.
        Intent content = shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");
        ClipData two = ClipData.newRawUri(null, first);
        two.addItem(new ClipData.Item(second));
        Intent picks = new Intent();
        picks.setClipData(two);
        // Each result answers the chooser opened just before it, and the next chooser opens only
        // afterwards. Several picks come as ClipData and one pick as data. A cancel, or an OK
        // without data, gives null.
        activity.onActivityResult(1, Activity.RESULT_OK, picks);
        chrome.onShowFileChooser(webView, answers::add, null);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(first));
        chrome.onShowFileChooser(webView, answers::add, null);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        chrome.onShowFileChooser(webView, answers::add, null);
        activity.onActivityResult(1, Activity.RESULT_OK, null);

        // answers holds one entry per chooser in order, so each of the four callbacks was answered
        // exactly once.
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));
        assertArrayEquals(new Uri[]{first}, answers.get(1));
        assertNull(answers.get(2));
        assertNull(answers.get(3));
    }

    @Test
    public void loadErrorShowsTheErrorPage() throws Exception {
        MainActivity activity = start(Start.launcherIntent());
        WebView webView = webView(activity);
        // The older onReceivedError form, with error code, description and failing URL, is the one
        // called here.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", "https://app.example/");
        assertEquals("file:///android_asset/error.html", loaded(activity));
        // The bundled error page must link back to the site root.
        try (InputStream page = activity.getAssets().open("error.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"https://app.example\""));
        }
    }

    /**
     * Builds the detail that onRenderProcessGone receives. Only didCrash varies, and the exit
     * priority is a fixed 0.
     */
    private static RenderProcessGoneDetail gone(boolean crashed) {
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return crashed;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }

    /** The renderer of webView is gone; returns the WebView that the recreated activity shows. */
    private static WebView loseRenderer(ActivityController<MainActivity> controller, WebView webView, boolean crashed) {
        // Returning true tells the WebView the app has handled the loss, so the app process is not
        // killed along with the renderer.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, gone(crashed)));
        // Runs what the handler posted to the main thread, including the recreation that puts a
        // new WebView in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(webView, webView(controller.get()));
        return webView(controller.get());
    }

    @Test
    public void lostRendererReloadsInANewWebView() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
        WebView webView = webView(controller.get());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.example/oglas/7");
        // A renderer that did not crash reloads the last page opened, here the one the link led
        // to.
        webView = loseRenderer(controller, webView, false);
        assertEquals("https://app.example/oglas/7", shadowOf(webView).getLastLoadedUrl());
        // After a crash the site root loads instead of the last page.
        webView = loseRenderer(controller, webView, true);
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        // Each loss shows one toast, so two losses give a count of 2.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Došlo je do greške. Ponovo učitavam stranicu.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        MainActivity activity = start(Start.launcherIntent());
        WebView webView = webView(activity);
        // Two history entries make canGoBack true for the first press.
        shadowOf(webView).pushEntryToHistory("https://app.example");
        shadowOf(webView).pushEntryToHistory("https://app.example/oglas/7");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The second press finishes the activity instead of going back.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPermissionIsAskedUnlessGranted() {
        // A fresh activity asks for POST_NOTIFICATIONS while that permission is not granted.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(start(Start.launcherIntent())).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the grant, a new activity asks for nothing, and its shadow reports null.
        assertNull(shadowOf(start(Start.launcherIntent())).getLastRequestedPermission());
    }
}
