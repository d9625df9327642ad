package pl.drasavex.dhostingpl;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {



        Bundle extras = intent.getExtras();
        // Column order in the table (id, title, message, sound, url, label) must match the
        // getString indexes used when reading rows.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Calling isEmpty forces the extras to be unparcelled before keys are read.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // Pushes missing any of these four keys are dropped without a notification.
                if (extras.containsKey("title") && extras.containsKey("text") && extras.containsKey("sound") && extras.containsKey("actionKey"))
                {

                    String title = extras.getString("title");
                    String text = extras.getString("text");
                    String sound = extras.getString("sound");
                    String actionKey = extras.getString("actionKey");

                    String url = "";
                    String label = "";
                    try {
                        // actionKey must be a JSON object with both url and label; if either is
                        // missing, both fall back to empty.
                        JSONObject json = new JSONObject(actionKey);
                        url = json.getString("url");
                        label = json.getString("label");

                    } catch (JSONException e) {
                        url = "";
                        label = "";
                        Log.v("dhdebug", "Malformed JSON");
                    }

                    // A push with no url is neither shown nor stored.
                    if (!"".equals(url))
                    {
                        sendNotification(title, text, sound, url, label);
                        // Set after sendNotification, so the activity sees the url of the latest
                        // push handled here.
                        MainActivity.urlToLoad = url;
                    }
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void sendNotification(String title, String text, String sound, String url, String label) {

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        DHSQLiteHelper dhSQLiteHelper = new DHSQLiteHelper(getApplicationContext());
        // The database row id doubles as the notification id and travels in both intents so the
        // row can be found or removed later.
        final long id = dhSQLiteHelper.addNotification(title, text, sound, url, label);

        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);


        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", text);
        notificationIntent.putExtra("sound", sound);
        notificationIntent.putExtra("url", url);
        notificationIntent.putExtra("label", label);
        notificationIntent.putExtra("toShow", true);
        // A unique action makes each intent differ under Intent.filterEquals, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier pending notification.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        final Intent delIntent = new Intent(this, DeleteNotificationReceiver.class);
        delIntent.putExtra("id", id);
        delIntent.putExtra("deleted", true);
        delIntent.setAction("notification_deleted");

        // Random request codes keep each notification's PendingIntents distinct
        int random1 = new Random().nextInt(543254);
        int random2 = new Random().nextInt(543254);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), random1,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent deletedIntent = PendingIntent.getBroadcast(getApplicationContext(), random2,
                delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext());

        Notification notification = mBuilder.setContentIntent(contentIntent)
                .setDeleteIntent(deletedIntent)
                .setSmallIcon(R.drawable.app_launcher)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .build();

        // Default sound and vibration are always used; the sound value from the push is only
        // stored and forwarded.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;


        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mBuilder.setContentIntent(contentIntent);
        // The cast keeps the low 32 bits; ids past Integer.MAX_VALUE would wrap and could replace
        // another notification.
        mNotificationManager.notify((int)id, notification);

        // A broadcast with action "push_received", kept to this app's package, so a receiver in a
        // running MainActivity gets the same fields.
        Intent i = new Intent();
        i.putExtra("id", id);
        i.putExtra("title", title);
        i.putExtra("text", text);
        i.putExtra("sound", sound);
        i.putExtra("url", url);
        i.putExtra("label", label);

        i.setAction("push_received");
        i.setPackage(getPackageName());
        sendBroadcast(i);

    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }


}
