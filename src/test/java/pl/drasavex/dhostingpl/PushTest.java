/*
 * Sends GCM RECEIVE broadcasts to the application and checks how a push is stored, notified, shown
 * as a dialog or dropped. push broadcasts the intent, idles the main looper so
 * GcmBroadcastReceiver runs, and checks that GcmIntentService was started. It then runs that
 * service's handleIntent directly and idles again. Stored pushes are counted as rows through
 * DHSQLiteHelper, and posted notifications are read through the shadow NotificationManager. A tap
 * or swipe on a notification is replayed from its saved PendingIntent.
 */
package pl.drasavex.dhostingpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes: a GCM broadcast sent to the app, as Google's service would deliver it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        MainActivity.urlToLoad = "";
        MainActivity.alertShown = false;
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sends the GCM broadcast, then runs the service it starts as the host would. */
    private void push(String... keysAndValues) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key and value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            gcm.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.sendBroadcast(gcm);
        // The broadcast is delivered on the main looper, so idling runs GcmBroadcastReceiver,
        // which records the service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself. Building the IntentService and
        // calling handleIntent processes the push at once, and the following idle runs whatever it
        // posted to the main thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void push(String title, String url) {
        // A complete push: title, text, sound, and an actionKey whose JSON holds a url and a
        // label.
        push("title", title, "text", title + " text", "sound", "default",
                "actionKey", "{\"url\":\"" + url + "\",\"label\":\"Otwórz\"}");
    }

    private int stored() {
        return new DHSQLiteHelper(app).count();
    }

    private AlertDialog dialog() {
        // Returns the last dialog shown, so a dialog that stays on top compares equal to the
        // earlier reference.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void clickOpen(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click handler, such as showing the next dialog, run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushesAreStoredNotifiedAndShownAsDialogsOneByOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);

        // With the activity resumed, a push must open a dialog titled after the push and queue the
        // push's url in urlToLoad.
        push("Faktura", "https://portal.example/faktury/1");
        AlertDialog first = dialog();
        assertEquals("Faktura", shadowOf(first).getTitle());
        assertEquals("https://portal.example/faktury/1", MainActivity.urlToLoad);
        Intent received = null;
        // Keeps the last push_received broadcast. It must name the app's package, which limits
        // delivery to the app's own receivers.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            received = "push_received".equals(broadcast.getAction()) ? broadcast : received;
        }
        assertEquals(app.getPackageName(), received.getPackage());
        // A second push while the first dialog is open must not replace it. The same dialog stays
        // latest, with one row and one notification kept.
        push("Domena", "https://portal.example/domeny/2");
        assertEquals(first, dialog());
        assertEquals(1, stored());
        assertEquals(1, notifications.size());

        // Opening loads the first URL and brings up the second dialog, and it clears the remaining
        // row and notification.
        clickOpen(first);
        assertEquals("https://portal.example/faktury/1", shadowOf(webView).getLastLoadedUrl());
        AlertDialog second = dialog();
        assertEquals("Domena", shadowOf(second).getTitle());
        assertEquals(0, stored());
        assertEquals(0, notifications.size());

        clickOpen(second);
        assertEquals("https://portal.example/domeny/2", shadowOf(webView).getLastLoadedUrl());
        // With nothing left queued, opening the second dialog leaves it as the latest one.
        assertEquals(second, dialog());
    }

    @Test
    public void tappedNotificationOpensItsDialogAndRemovesItsRow() {
        // With no activity running, pushes only store rows and post notifications, and no dialog
        // appears.
        push("Faktura", "https://portal.example/faktury/1");
        push("Domena", "https://portal.example/domeny/2");
        assertNull(ShadowAlertDialog.getLatestDialog());
        Notification[] posted = notifications.getAllNotifications().toArray(new Notification[0]);
        assertEquals("Faktura", posted[0].extras.getString(Notification.EXTRA_TITLE));

        // The saved Intent is what a tap would deliver. Launching with it must show that push's
        // dialog and leave the other push's row.
        Intent tapped = shadowOf(posted[0].contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals("Faktura", shadowOf(dialog()).getTitle());
        assertEquals(1, stored());

        // A tap while the activity runs arrives through onNewIntent, shows that push's dialog and
        // removes the last row.
        activity.onNewIntent(shadowOf(posted[1].contentIntent).getSavedIntent());
        assertEquals("Domena", shadowOf(dialog()).getTitle());
        assertEquals(0, stored());
    }

    @Test
    public void swipedNotificationRemovesItsRow() throws Exception {
        push("Faktura", "https://portal.example/faktury/1");
        assertEquals(1, stored());
        // The delete intent reaches DeleteNotificationReceiver, which deletes the row by its id
        // extra; idling delivers it.
        notifications.getAllNotifications().get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored());
    }

    @Test
    public void pushesWithoutTheKeysAUrlOrAMessageTypeAreDropped() {
        // The four pushes lack sound, have an actionKey that is not JSON, have JSON without a url,
        // or carry the deleted_messages type. None may store a row, post a notification or queue a
        // URL.
        push("title", "Faktura", "text", "t", "actionKey", "{\"url\":\"https://portal.example/\",\"label\":\"Otwórz\"}");
        push("title", "Faktura", "text", "t", "sound", "default", "actionKey", "not json");
        push("title", "Faktura", "text", "t", "sound", "default", "actionKey", "{\"label\":\"Otwórz\"}");
        push("message_type", "deleted_messages", "title", "Faktura", "text", "t", "sound", "default",
                "actionKey", "{\"url\":\"https://portal.example/\",\"label\":\"Otwórz\"}");
        assertEquals(0, stored());
        assertEquals(0, notifications.size());
        assertEquals("", MainActivity.urlToLoad);
    }
}
