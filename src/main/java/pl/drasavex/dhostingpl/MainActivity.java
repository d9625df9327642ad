/*
 * Wraps a web portal in a WebView, with a loading and connection-error overlay and a bottom button
 * bar, and ties it to push messaging. onCreate wires the views, page callbacks and buttons, loads
 * MAIN_URL and starts GCM registration. Once a page finishes loading, the login cookie is read and
 * the registration ID is posted together with it, so sending waits until both a login and an ID
 * exist. Stored push notifications are shown one at a time as alert dialogs, chained through
 * alertShown and alertClosed, while the activity is resumed or when it is opened from a
 * notification intent.
 */
package pl.drasavex.dhostingpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton buttonBack, buttonHome, buttonRefresh, buttonReload;
    private LinearLayout bottom;
    private ImageView imageViewBg, imageViewLogo;
    private TextView textViewConnectionError;
    /**
     * webViewIsLoading feeds checkOrientationAndLoading. loadingError keeps the error screen in
     * place until a button click clears it, and onCreate sets it before any page callback can read
     * it.
     */
    private Boolean webViewIsLoading = false, loadingError;
    private static final String MAIN_URL = "https://portal.example";
    /**
     * While this is non-empty, onResume skips its stale-page reload; nothing in this class writes
     * it.
     */
    public static String urlToLoad = "";
    /**
     * Set to the resumed instance in onResume and cleared in onPause, so PushBroadcastReceiver
     * only opens dialogs while this activity is in the foreground.
     */
    private static MainActivity _current = null;

    static final String TAG = "devlog";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_NOTIFICATION_ID = "notificationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    Context context;
    SharedPreferences prefs;
    String regId;

    /**
     * Milliseconds of the last onPause. It stays zero until the first pause, which keeps the
     * reload check in onResume from firing on the first resume.
     */
    long pauseTimestamp = 0;
    /**
     * True while one of this class's dialogs is open. It is static, so it is shared across
     * instances, and it stops a push broadcast from stacking a second dialog on top.
     */
    static boolean alertShown =  false;
    private String login = "";
    /**
     * Set true once the POST completes and set false when it throws. onCreate and
     * registerInBackground check it, while onPageFinished sends regardless of it.
     */
    private boolean regIdSent = false;
    private PushBroadcastReceiver receiver;
    private DeleteNotificationReceiver deletedReceiver;

    /**
     * Shows the EXTRA_MESSAGE extra of a received broadcast as a long toast.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);

            Toast.makeText(getApplicationContext(), "Got Message: " + newMessage, Toast.LENGTH_LONG).show();
            Log.v(TAG, "activity receiver");
        }
    };

    // Handle the received push broadcast by showing a stored notification
    private class PushBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "pushBroadcastReceiver");

            // Show the oldest stored notification if the activity is active and no alert is open
            if (_current != null && !alertShown) {
                // The broadcast only has to carry an "id" extra. The dialog then shows the oldest
                // stored notification rather than the one with that id, so notifications come out
                // in stored order.
                Bundle extras = intent.getExtras();

                if (!extras.isEmpty()) {
                    if (extras.containsKey("id")) {
                        showOneNotification();
                    }
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // A notification tap passes its database id in the "id" extra. The dialog is built before
        // the WebView is looked up, which is fine because its positive button only touches webView
        // when clicked, after onCreate has assigned it.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("id")) {
            long notificationId = intent.getLongExtra("id", 0);
            Log.v(TAG, "onCreate opened from notification "+Long.toString(notificationId));

            Log.v(TAG, intent.getStringExtra("text"));

            showNotification(notificationId);
        }

        webView = (WebView)findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        buttonBack = (ImageButton)findViewById(R.id.buttonBack);
        buttonHome = (ImageButton)findViewById(R.id.buttonHome);
        buttonRefresh = (ImageButton)findViewById(R.id.buttonRefresh);
        buttonReload = (ImageButton)findViewById(R.id.buttonReload);
        textViewConnectionError = (TextView)findViewById(R.id.textViewConnectionError);
        bottom = (LinearLayout)findViewById(R.id.bottom);
        imageViewBg = (ImageView)findViewById(R.id.imageViewBg);
        imageViewLogo = (ImageView)findViewById(R.id.imageViewLogo);

        // Runs before any page callback, so the bar starts hidden in portrait and visible in
        // landscape.
        checkOrientationAndLoading();
        loadingError = false;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

        });

        // These callbacks drive the overlay. onPageStarted shows the spinner and splash images,
        // onPageFinished hides them, and onReceivedError shows the reload button and error text.
        // Because loadingError stays true until a button clears it, a later start or finish
        // callback does not hide the error screen.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewIsLoading = false;
                checkOrientationAndLoading();

                loadingError = true;
                progressBar.setVisibility(View.GONE);
                buttonReload.setVisibility(View.VISIBLE);
                textViewConnectionError.setVisibility(View.VISIBLE);
                imageViewBg.setVisibility(View.VISIBLE);
                imageViewLogo.setVisibility(View.VISIBLE);
            }

            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Keep the error screen if an error occurred previously
                if (!loadingError) {
                    webViewIsLoading = true;
                    checkOrientationAndLoading();

                    progressBar.setVisibility(View.VISIBLE);
                    buttonReload.setVisibility(View.GONE);
                    textViewConnectionError.setVisibility(View.GONE);
                    imageViewBg.setVisibility(View.VISIBLE);
                    imageViewLogo.setVisibility(View.VISIBLE);
                }
            }

            public void onPageFinished(WebView view, String url) {
                webViewIsLoading = false;
                checkOrientationAndLoading();

                // onPageFinished also fires for a page that failed. With loadingError true the
                // error overlay stays, and the cookie is read only after a load without error.
                if (!loadingError) {
                    progressBar.setVisibility(View.GONE);
                    buttonReload.setVisibility(View.GONE);
                    textViewConnectionError.setVisibility(View.GONE);
                    imageViewBg.setVisibility(View.GONE);
                    imageViewLogo.setVisibility(View.GONE);

                    // This order is required: sendRegistrationIdToBackend sends nothing until
                    // getLoginCookie has found a login.
                    getLoginCookie();
                    sendRegistrationIdToBackend();
                }
            }
        });

        // Every button clears loadingError before navigating, so the next onPageStarted may
        // replace the error screen. Back clears it only when there is history to go to.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    loadingError = false;
                    webView.goBack();
                }
            }
        });

        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingError = false;
                webView.loadUrl(MAIN_URL);
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingError = false;
                webView.reload();
            }
        });

        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingError = false;
                webView.reload();
            }
        });

        // Loaded before the Play Services check, so the portal appears even when GCM is
        // unavailable. checkPlayServices can still finish the activity on an unsupported device.
        webView.loadUrl(MAIN_URL);

        context = getApplicationContext();

        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regId = getRegistrationId(context);

            // An empty ID means none is stored or the app version changed (see getRegistrationId).
            // Registration then runs on a background thread and sends the ID itself.
            if (regId.isEmpty()) {
                Log.v(TAG, "regId.isEmpty()");
                registerInBackground();
            } else {
                // Callbacks from the load started above run on the main thread after onCreate
                // returns. So login is still empty here and this call only logs; the real send
                // comes from onPageFinished.
                if (!regIdSent)
                    sendRegistrationIdToBackend();
            }
        } else {
            Log.v(TAG, "No valid Google Play Services APK found.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _current = this;
        checkPlayServices();

        // Reloads a page left for more than 60000 ms. Paused at 100000 and resumed at 170000, the
        // time is past 160000, so the page reloads. Resumed at 150000, the page is kept. The
        // reload is skipped while urlToLoad is set.
        if (urlToLoad.isEmpty() && pauseTimestamp > 0 && System.currentTimeMillis() > pauseTimestamp + 60000) {
            webView.reload();
        }

        // New receiver objects replace the references that onPause unregisters, so registration
        // here and unregistration there must stay paired one to one.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("push_received");
        receiver = new PushBroadcastReceiver();
        // Registered on every resume and unregistered in onPause.
        registerReceiver(receiver, intentFilter);


        // Register the receiver for deleted notifications
        IntentFilter deletedFilter = new IntentFilter();
        deletedFilter.addAction("notification_deleted");
        deletedReceiver = new DeleteNotificationReceiver();
        registerReceiver(deletedReceiver, deletedFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by onResume for the one-minute reload rule.
        pauseTimestamp = System.currentTimeMillis();
        unregisterReceiver(receiver);
        unregisterReceiver(deletedReceiver);
        // Cleared after unregistering, so no broadcast can open a dialog on a paused activity.
        _current = null;
    }

    /**
     * Builds a dialog that cannot be cancelled, so only its two buttons close it, and both go
     * through alertClosed. The positive button loads urlTemp in the WebView. showNext true chains
     * to the next stored notification once this one closes.
     */
    public void showAlertDialog(String title, String message, final String urlTemp, String labelPositiveButton, final boolean showNext) {
        // Set before the dialog is built, so a push arriving meanwhile is not shown on top of it.
        alertShown = true;
        Log.v(TAG, title+" "+message+" "+urlTemp);
        Log.v(TAG, "_current not null");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setIcon(R.drawable.app_launcher)
            .setPositiveButton(labelPositiveButton, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,int id) {
                    webView.loadUrl(urlTemp);
                    alertClosed(showNext);
                }
            })
            .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.cancel();
                    alertClosed(showNext);
                }
            });

        alertDialog.create().show();
    }


    public void alertClosed(boolean showNext) {
        // Cleared before showOneNotification, because that method opens a new dialog which sets
        // the flag again. With showNext false the chain stops here.
        alertShown = false;
        if (showNext) {
            showOneNotification();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_home) {
            webView.loadUrl(MAIN_URL);
        } else if (id == R.id.action_reload) {
            webView.reload();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error shows the Play Services resolution
     * dialog with request code 9000; any other error finishes the activity; both cases return
     * false. onResume calls this too, so the dialog can reappear on each resume while the problem
     * remains.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.v(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.v(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.v(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // All GCM values live in a private preferences file named by this class's simple name,
        // "MainActivity".
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns this package's versionCode from PackageManager; a failed lookup is rethrown as an
     * unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        Log.v(TAG, "registerInBackground()");
        // gcm.register blocks on the network, so it runs in doInBackground. onPostExecute ignores
        // the returned message.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // onCreate sets gcm before starting this task; the fallback builds it from the
                    // application context.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regId;

                    Log.v(TAG, msg);

                    // If a page has already finished and set login, the ID is posted now;
                    // otherwise onPageFinished posts it later.
                    if (!regIdSent)
                        sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.v(TAG, msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Does nothing until getLoginCookie has set a login. The form is URL-encoded with the fields
     * deviceToken=regId, action=register and login, and it is sent off the main thread.
     */
    private void sendRegistrationIdToBackend() {
        Log.v(TAG, "trying to send login "+login);
        if (login != "") {
            Log.v(TAG, "sending login "+login);
            new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... params) {
                    // POST login and regId to the push endpoint
                    HttpClient httpClient = new DefaultHttpClient();

                    HttpPost httpPostTest = new HttpPost("https://portal.example/android_push/");
                    HttpPost httpPost = new HttpPost("https://portal.example/android_push/");

                    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);

                    nameValuePair.add(new BasicNameValuePair("deviceToken", regId));
                    nameValuePair.add(new BasicNameValuePair("action", "register"));
                    nameValuePair.add(new BasicNameValuePair("login", login));

                    // Encoding POST data
                    try {
                        httpPostTest.setEntity(new UrlEncodedFormEntity(nameValuePair));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                    }
                    catch (UnsupportedEncodingException e) {
                        // log exception
                        e.printStackTrace();
                    }

                    // Both requests carry the same form. regIdSent becomes true only after the
                    // second response returns; any protocol or I/O error sets it false.
                    try {
                        // make POST request to the given URL
                        httpClient.execute(httpPostTest);

                        HttpResponse response2 = httpClient.execute(httpPost);
                        regIdSent = true;

                        Log.d("Http Response:", response2.toString());
                    }
                    catch (ClientProtocolException e) {
                        regIdSent = false;
                        // writing exception to log
                        e.printStackTrace();

                    }
                    catch (IOException e) {
                        regIdSent = false;
                        // writing exception to log
                        e.printStackTrace();
                    }

                    return "";
                }

                @Override
                protected void onPostExecute(String msg) {
                }
            }.execute(null, null, null);
        }
    }

    private void storeRegistrationId(Context context, String regId) {
        // commit writes synchronously; this runs on the registration background thread, so the
        // main thread is not blocked.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.v(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the bar rule for the new orientation.
        checkOrientationAndLoading();
    }

    private void checkOrientationAndLoading() {
        // The bar is visible only in landscape with no page loading. Portrait, or any load in
        // progress, hides it; in landscape it comes back when onPageFinished or onReceivedError
        // clears webViewIsLoading.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || webViewIsLoading) {
            bottom.setVisibility(View.GONE);
        } else {
            bottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity. It does nothing on the error
        // screen or on the first page of history.
        if (!loadingError && webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void getLoginCookie() {
        // Reset first, so when the cookie is missing, login stays empty and the registration send
        // is skipped.
        login = "";
        String[] entries,keyValue;

        String cookie = CookieManager.getInstance().getCookie(MAIN_URL);
        if (cookie != null) {
            // Cookies come back as "a=1; login=x". Every entry after the first keeps its leading
            // space, so the key is trimmed before it is compared. A value that itself contains
            // '=' is cut at the first '='.
            entries = cookie.split("[;]");
            for(String entry : entries ){
                keyValue = entry.split("=");
                // Entries without '=' are skipped. Example: "sid=abc; login=user1" splits into
                // "sid=abc" and " login=user1", which gives key "login" and value "user1". If
                // several login entries appear, the last one wins.
                if (keyValue.length < 2) {
                    continue;
                }
                String key = keyValue[0].trim();
                String val = keyValue[1];
                if (key.equals("login")) {
                    login = val;
                }
            }
        }
        Log.v(TAG, login);

    }

    public void showOneNotification() {
        // Display oldest notification and cancel it in the status bar
        DHSQLiteHelper dhSQLiteHelper = new DHSQLiteHelper(getApplicationContext());
        // Shows the oldest stored notification with showNext true, so closing its dialog pulls the
        // next one. The matching status bar entry is cancelled using the id narrowed to int.
        if (dhSQLiteHelper.count() > 0) {
            DHNotification dhNotification = dhSQLiteHelper.getOldestNotification();
            if (dhNotification != null) {
                showAlertDialog(dhNotification.title, dhNotification.text, dhNotification.url, dhNotification.label, true);

                // Remove the notification with the received id
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) dhNotification.id);
            }
        }
    }

    public void showNotification(long notificationId) {
        // Display notification passed in argument
        DHSQLiteHelper dhSQLiteHelper = new DHSQLiteHelper(getApplicationContext());
        // Shows only this notification; showNext false means closing it does not chain to others.
        // An unknown id shows nothing.
        DHNotification dhNotification = dhSQLiteHelper.getNotification(notificationId);
        if (dhNotification != null) {
            showAlertDialog(dhNotification.title, dhNotification.text, dhNotification.url, dhNotification.label, false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles a notification tap delivered to an existing instance the same way onCreate
        // handles its launch intent; getIntent() is not updated here.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("id")) {
            long notificationId = intent.getLongExtra("id", 0);
            Log.v(TAG, "Opened from notification "+Long.toString(notificationId));
            showNotification(notificationId);
        }
    }
}
