/*
 * Checks the app's push side under Robolectric. MainActivity must receive this install's token
 * from FirebaseInstanceId. A data message delivered to MyFirebaseMessagingService must become a
 * notification whose tap opens MainActivity on the message's link.
 */
package ba.autobum.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void activityGetsThisInstallsPushToken() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup().get();
        // Runs the token task's callback, which reaches the activity on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // deviceToken is private, so reflection reads it.
        Field deviceToken = MainActivity.class.getDeclaredField("deviceToken");
        deviceToken.setAccessible(true);
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), deviceToken.get(activity));
    }

    @Test
    public void dataMessageBecomesNotificationThatOpensItsLink() {
        // The data message arrives as an intent of this action, and its string extras become the
        // message data: title, body and url.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(BuildConfig.APPLICATION_ID)
                .putExtra("title", "Nova poruka")
                .putExtra("body", "Imate novu poruku")
                .putExtra("url", "http://app.example/poruke");
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(message, 0);
        // Confirms that the manifest routes the messaging action to MyFirebaseMessagingService
        // before starting it directly.
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        // startCommand calls onStartCommand, which passes the extras to onMessageReceived. The
        // service stops itself with startId 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nova poruka", shadowOf(notification).getContentTitle());
        assertEquals("Imate novu poruku", shadowOf(notification).getContentText());
        // The PendingIntent's saved intent is what a tap would start. Starting MainActivity with
        // it loads the link in its https form.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://app.example/poruke", shadowOf(webView).getLastLoadedUrl());
    }
}
