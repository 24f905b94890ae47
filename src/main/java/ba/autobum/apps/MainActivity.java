/*
 * Hosts one WebView for pages of the MAIN host, sends links to any other host to outside apps, and
 * registers this device's push token with the API host. onCreate picks the first page from the
 * launch intent's data or its "url" extra, loads it only when isTrustedUrl accepts it, and
 * installs clients that route links, recover from renderer loss and open file pickers. After each
 * trusted page finishes, the page's localStorage token is read into accessToken and
 * SaveTokenToDatabase posts it together with deviceToken, skipping a pair it has already sent.
 * CheckVersion runs at creation and on every resume, and a changed server version clears the cache
 * and reloads the page. Picker results return through onActivityResult to the callback held in
 * file_path.
 */
package ba.autobum.apps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private WebView webView;
    private static final String API = "api.app.example";
    private static final String MAIN = "app.example";
    /**
     * Push token from Firebase, filled asynchronously by the callback set up in onCreate; it stays
     * null until that callback succeeds.
     */
    private String deviceToken;
    /**
     * Login token read from the page's localStorage with quotes stripped; when nothing is stored
     * the script yields the text "null", which is why checks compare against "null".
     */
    private String accessToken;
    /**
     * Last pair posted without an IOException; SaveTokenToDatabase compares the current tokens
     * against these to avoid repeat posts.
     */
    private String deviceTokenSent = null;
    private String accessTokenSent = null;
    /**
     * onCreate and onResume cancel the previous check before starting a new one, and onDestroy
     * cancels it.
     */
    private CheckVersion checkVersionTask;
    private SaveTokenToDatabase saveTokenTask;
    /**
     * onActivityResult does not test this code; it relies on file_path being set instead.
     */
    private final static int file_req_code = 1;
    private static String file_type = "image/*";
    private ValueCallback<Uri> file_data;
    /**
     * Set when a picker opens and set back to null once onActivityResult has delivered a result,
     * so a later result is not delivered twice.
     */
    private ValueCallback<Uri[]> file_path = null;
    private boolean multiple_files = true;
    /**
     * Recomputed for each link followed in shouldOverrideUrlLoading; onRenderProcessGone reopens
     * the current page only when this is true.
     */
    private boolean isCurrentUrlTrusted = false;

    public class WebAppInterface {
        Context mContext;
        WebView webView;

        WebAppInterface(Context c, WebView wv) {
            mContext = c;
            this.webView = wv;
        }

        /**
         * Wrapping the intent in createChooser shows the app picker every time instead of reusing
         * a default share target.
         */
        @JavascriptInterface
        public void shareUrl(String str) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, str);
            mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }

    /**
     * Runs on a background thread; the returned string is ignored because onPostExecute does
     * nothing.
     */
    public class SaveTokenToDatabase extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            if (isCancelled()) {
                return "cancelled";
            }

            // Read once, so the pair recorded below is the one sent even when a page load
            // changes the tokens meanwhile.
            String accessToken = MainActivity.this.accessToken;
            String deviceToken = MainActivity.this.deviceToken;
            // An unchanged pair since the last post needs no request.
            if (accessToken.equals(accessTokenSent) &&
                    deviceToken.equals(deviceTokenSent)) {
                return "done";
            }

            // No push token yet, or the literal "null": there is nothing to register. For example,
            // before the Firebase callback fires deviceToken is null and the task ends here.
            if (!(deviceToken != null && !deviceToken.isEmpty() && !deviceToken.equals("null"))) {
                return "done";
            }

            OkHttpClient client = new OkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("token", deviceToken)
                    .build();

            Request request;
            // The "null" test covers the text the page script returns when localStorage holds no
            // token.
            if (accessToken != null && !accessToken.isEmpty() && !accessToken.equals("null")) {
                request = new Request.Builder().url("https://" + API + "/api/public/device/android")
                    .header("Authorization", "Bearer " + accessToken)
                    .post(formBody)
                    .build();
            } else {
                request = new Request.Builder().url("https://" + API + "/api/public/device/android")
                    .post(formBody)
                    .build();
            }

            try (Response response = client.newCall(request).execute()) {
                // On 401 the same form is sent again without Authorization, so the device is still
                // registered without a login; the second response is closed unread.
                if (response.code() == 401) {
                    try (Response response2 = client.newCall(request.newBuilder().removeHeader("Authorization").build()).execute()) {}
                }
                // Recorded after any HTTP response, error codes included, so the same pair is not
                // posted again until a token changes.
                accessTokenSent = accessToken;
                deviceTokenSent = deviceToken;
            } catch (IOException io) {}
            return "done";
        }

        @Override
        protected void onPostExecute(String str) {

        }
    }

    /**
     * Reads "version" from the server's JSON and compares it with the value under "VERSION" in
     * ABPREFS, defaulting to "1.0"; the server value is stored on each 200 reply with valid JSON,
     * and "refresh" is returned only when it differs.
     */
    public class CheckVersion extends AsyncTask<String, Void, String> {

        private final WeakReference<Context> contextRef;

        public CheckVersion(Context c) {
            this.contextRef = new WeakReference<>(c);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (isCancelled()) {
                return "cancelled";
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url("https://" + API + "/api/public/version").get().build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 200 && response.body() != null) {
                    String str = response.body().string();
                    String version = new JSONObject(str).getString("version");
                    Boolean reload = false;
                    SharedPreferences sharedpreferences = this.contextRef.get().getSharedPreferences("ABPREFS", Context.MODE_PRIVATE);
                    // Example: stored "1.0" or nothing, server "1.2", so reload becomes true; on a
                    // first run with server "1.0" nothing reloads.
                    if (!version.equals(sharedpreferences.getString("VERSION", "1.0"))) {
                        reload = true;
                    }
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("VERSION", version);
                    editor.apply();
                    if (reload) {
                        return "refresh";
                    }
                }
            } catch (IOException e) {
            } catch (JSONException e) {}
            // A non-200 status, a missing body, bad JSON or a network error all end as "done", so
            // no reload happens.
            return "done";
        }

        @Override
        protected void onPostExecute(String str) {
            // onPostExecute runs on the main thread, which is why the WebView may be touched here.
            if (str.equals("refresh")) {
                if (webView != null) {
                    webView.clearCache(true);
                    // The javascript: URL runs in the current page, so whatever page is shown
                    // reloads rather than the start page.
                    webView.loadUrl("javascript:window.location.reload(true)");
                }
            }
        }
    }

    /**
     * Turns a picker result into a Uri array for file_path: several picks via ClipData, one pick
     * via the data string, or a bitmap in the "data" extra saved to MediaStore.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the onShowFileChooser path sets file_path; with no pending callback the result is
        // ignored.
        if (file_path == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            // A null value tells the WebView the pick ended without files.
            file_path.onReceiveValue(null);
            file_path = null;
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            String dataString = null;
            ClipData clipData = null;
            try {
                // The intent may be null; the caught exception then leaves both values null.
                clipData = intent.getClipData();
                dataString = intent.getDataString();
            } catch (Exception e) {}
            if (clipData != null) {
                // Example: three images chosen gives ClipData with 3 items and an array of 3 URIs.
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else {
                // Without ClipData, a bitmap under the "data" extra is inserted into MediaStore
                // and its content URI replaces dataString; with no such extra the exception is
                // swallowed and the intent's data string is kept.
                try {
                    Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    dataString = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null);
                } catch (Exception e) {}
                results = dataString == null ? null : new Uri[]{Uri.parse(dataString)};
            }
        }

        // Result codes other than OK and CANCELED, and an OK without a pick, arrive here with
        // results still null, which means no selection.
        if (file_path != null) {
            file_path.onReceiveValue(results);
            file_path = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The token request is asynchronous, so SaveTokenToDatabase skips registration until the
        // listener has stored deviceToken; exceptions here are swallowed.
        try {
            // Get token
            FirebaseInstanceId.getInstance().getInstanceId()
                  .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                      @Override
                      public void onComplete(@NonNull Task<InstanceIdResult> task) {
                          if (!task.isSuccessful()) {
                              return;
                          }
                          deviceToken = task.getResult().getToken();
                      }
                  });
        } catch (Exception e) {}

        // The theme is set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.Theme_Autobumba);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the site itself, the localStorage read in onPageFinished and
        // the Android bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        cookieManager.getCookie("https://" + MAIN + "/");
        // Page scripts reach shareUrl as Android.shareUrl(text).
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "Android");
        CookieManager.setAcceptFileSchemeCookies(true);

        // Replaces the default user agent string entirely rather than appending to it.
        webView.getSettings().setUserAgentString("webview_autobum_android");

        // Start page: intent data wins, then the "url" extra set by notifications, else the MAIN
        // root. Example: an extra with http and the MAIN host is upgraded to https and loaded; one
        // naming another host fails isTrustedUrl, so the root loads.
        Intent intent = getIntent();
        Uri data = intent.getData();
        String intentUrl = intent.getStringExtra("url");
        String urlToLoad = "https://" + MAIN;
        if (data != null && !data.toString().isEmpty()) {
            intentUrl = data.toString();
        } else if (intentUrl != null && !intentUrl.isEmpty() && !intentUrl.equals("null")) {
            intentUrl = intentUrl.toString();
        } else {
            intentUrl = "https://" + MAIN;
        }
        intentUrl = withHttpsScheme(intentUrl);
        if(isTrustedUrl(intentUrl)) {
            urlToLoad = intentUrl;
        }

        if (checkVersionTask != null && !checkVersionTask.isCancelled()) {
            checkVersionTask.cancel(true);
        }
        checkVersionTask = new CheckVersion(webView.getContext());
        checkVersionTask.execute();

        webView.loadUrl(urlToLoad);

        webView.setWebViewClient(new WebViewClient() {
            // A renderer killed without crashing reopens the current page only when it was
            // trusted; after a crash the MAIN root is reopened. Returning true tells the system
            // the app handled the loss instead of letting it end the app.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!detail.didCrash())
                    {
                        if (isCurrentUrlTrusted) {
                            view.clearCache(true);
                            // The WebView of a lost renderer can't load again, so the activity is
                            // recreated with a new one, which opens the page shown as its link.
                            getIntent().setData(Uri.parse(view.getUrl()));
                            recreate();
                            showToast("Došlo je do greške. Ponovo učitavam stranicu.");
                        }
                    } else {
                        if(isTrustedUrl("https://" + MAIN)) {
                            view.clearCache(true);
                            getIntent().setData(Uri.parse("https://" + MAIN));
                            recreate();
                            showToast("Došlo je do greške. Ponovo učitavam stranicu.");
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
            // Stops the failed load, steps back when history allows, then shows the bundled error
            // page.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    view.stopLoading();
                } catch (Exception e) {}
                if (view.canGoBack()) {
                    view.goBack();
                }
                view.loadUrl("file:///android_asset/error.html");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            // Each finished trusted page starts a token read and a new SaveTokenToDatabase;
            // unchanged tokens are filtered inside the task.
            public void onPageFinished(WebView view, String url) {
                if(isTrustedUrl(url)) {
                    view.evaluateJavascript("(function() { return '' + localStorage.getItem('token'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // evaluateJavascript returns a JSON string literal, so quotes are
                            // stripped: a stored abc arrives as "abc" with quotes and becomes abc,
                            // while no token gives null, then "null" as text.
                            accessToken = s.replaceAll("\"","");
                            saveTokenTask = new SaveTokenToDatabase();
                            saveTokenTask.execute();
                        }
                    });
                }
            }
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    String target = withHttpsScheme(url);
                    isCurrentUrlTrusted = isTrustedUrl(target);
                    if (url.startsWith("https://" + MAIN)
                          || url.startsWith("https://www." + MAIN)
                          || url.startsWith("http://" + MAIN)
                          || url.startsWith("http://www." + MAIN)) {
                        // A www link or a host that merely begins with the MAIN text passes the
                        // prefix test but fails isTrustedUrl, so the MAIN root loads instead; an
                        // http link to MAIN is upgraded and loaded.
                        if (isCurrentUrlTrusted) {
                            view.loadUrl(target);
                        } else {
                            view.loadUrl("https://" + MAIN);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the link; a short toast reports it.
                    showToast("Nijedna aplikacija ne može otvoriti ovaj URL.");
                }
                return true;
            }
        });


        // On Android 13 and later, asks for notification permission when it is not yet granted.
        notificationPermission();
        webView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                file_data = uploadMsg;
                Intent content = new Intent(Intent.ACTION_GET_CONTENT);
                content.addCategory(Intent.CATEGORY_OPENABLE);
                content.setType(file_type);
                if (multiple_files) {
                    content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                startActivityForResult(Intent.createChooser(content, "File chooser"), file_req_code);
            }

            // The page's FileChooserParams are ignored: the type is fixed by file_type and
            // multi-select by multiple_files. Returning false when permission is missing means the
            // page must try again after granting; returning true commits to calling
            // filePathCallback from onActivityResult.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (filePermission()) {
                    file_path = filePathCallback;
                    Intent content = new Intent(Intent.ACTION_GET_CONTENT);
                    content.addCategory(Intent.CATEGORY_OPENABLE);
                    content.setType(file_type);
                    if (multiple_files) {
                        content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                    chooser.putExtra(Intent.EXTRA_INTENT, content);
                    chooser.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    startActivityForResult(chooser, file_req_code);
                    return true;
                }
                return false;
            }

            // Returning true marks page console messages as handled, so the default logging is
            // skipped.
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                return true;
            }
        });
    }

    /**
     * doInBackground checks isCancelled only at its start, so a request already under way still
     * runs after cancel.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveTokenTask != null && !saveTokenTask.isCancelled()) {
            saveTokenTask.cancel(true);
        }
        if (checkVersionTask != null && !checkVersionTask.isCancelled()) {
            checkVersionTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The read-storage permission is requested only on API 23 to 29; other versions report true
     * without asking. Returns false when it had to ask, so the picker opens only on a later
     * attempt.
     */
    public boolean filePermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void notificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.POST_NOTIFICATIONS)
                  != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void showToast(String str) {
        try {
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }

    /**
     * Accepts only https, a host exactly equal to MAIN and no user-info part. Examples: https with
     * host MAIN is true; http, a www host, or a user@ prefix each give false.
     */
    private boolean isTrustedUrl(String url) {
      Uri uri = Uri.parse(url);
      return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && MAIN.equals(uri.getHost());
  }

    /**
     * Changes only the http scheme to https, keeping host, path and query; null and other schemes
     * pass through unchanged.
     */
    private String withHttpsScheme(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme())) {
            return uri.buildUpon().scheme("https").build().toString();
        }
        return url;
    }

    /**
     * Starts a new version check each time the activity returns to the foreground; at launch this
     * follows the onCreate check, which is cancelled here if still running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkVersionTask != null && !checkVersionTask.isCancelled()) {
            checkVersionTask.cancel(true);
        }
        checkVersionTask = new CheckVersion(webView.getContext());
        checkVersionTask.execute();
    }

}
