/*
 * Drives MainActivity under Robolectric and checks what it shows and sends: the WebView's loading
 * and error screens, the navigation buttons, back key and options menu, the landscape bottom bar,
 * the reload after a long pause, receiver registration while resumed, the GCM registration id kept
 * in preferences, and the POST of that id to the portal. Each test first calls launch, which
 * builds a new activity from the launcher intent and caches the WebView, its shadow and its
 * WebViewClient. Tests then call the client's callbacks by hand instead of loading real pages.
 */
package pl.drasavex.dhostingpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as Robolectric starts it from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load at launch and on going home; the portal tests also
     * set their cookies on this host.
     */
    private static final String MAIN_URL = "https://portal.example";

    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    /**
     * Set only by the portal tests; tearDown stops it so loopback port 443 is free for the next
     * test.
     */
    private PortalStandIn portal;

    @Before
    public void setUp() {
        // The app's AsyncTasks run at once on the calling thread, so their effects are seen here.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive any activity, so a URL queued or an alert flagged by an earlier
        // test would change this one, for example by suppressing the stale-page reload.
        MainActivity.urlToLoad = "";
        MainActivity.alertShown = false;
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (portal != null) {
            portal.stop();
        }
    }

    /**
     * Runs the activity through its start-up lifecycle with setup. Each call makes a new activity,
     * and the registration tests rely on this to run registration again.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // The client the activity installed; tests invoke its page callbacks directly.
        client = shadowWebView.getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The connection error text and the reload button are expected to share one visibility, so a
     * single argument covers both.
     */
    private void assertLoadingScreen(int loading, int error) {
        assertEquals(loading, visibility(R.id.progressBar));
        assertEquals(error, visibility(R.id.textViewConnectionError));
        assertEquals(error, visibility(R.id.buttonReload));
    }

    private SharedPreferences prefs() {
        // The preferences file where the activity is expected to keep the registration id and the
        // app version.
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void launchLoadsMainUrlBehindTheLoadingScreen() {
        launch();
        assertEquals(MAIN_URL, shadowWebView.getLastLoadedUrl());
        assertLoadingScreen(View.VISIBLE, View.GONE);
        assertEquals(View.VISIBLE, visibility(R.id.imageViewBg));
        assertEquals(View.VISIBLE, visibility(R.id.imageViewLogo));
    }

    @Test
    public void finishedPageHidesTheLoadingScreen() {
        launch();
        client.onPageStarted(webView, MAIN_URL, null);
        // A started and then finished page must hide the progress bar and the background and logo
        // images.
        client.onPageFinished(webView, MAIN_URL);
        assertLoadingScreen(View.GONE, View.GONE);
        assertEquals(View.GONE, visibility(R.id.imageViewBg));
        assertEquals(View.GONE, visibility(R.id.imageViewLogo));
    }

    @Test
    public void errorScreenStaysUntilAButtonClearsIt() {
        launch();
        // Any received error is expected to switch to the error screen.
        client.onReceivedError(webView, -2, "offline", MAIN_URL);
        assertLoadingScreen(View.GONE, View.VISIBLE);

        // A later finished page and the back key must leave the error screen up. Back must not
        // call goBack while it shows, even though history is available.
        client.onPageStarted(webView, MAIN_URL, null);
        client.onPageFinished(webView, MAIN_URL);
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertLoadingScreen(View.GONE, View.VISIBLE);
        assertEquals(0, shadowWebView.getGoBackInvocations());

        // Only the reload button clears it. The button reloads once, and the next page start shows
        // the progress bar again with the error views hidden.
        activity.findViewById(R.id.buttonReload).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());
        client.onPageStarted(webView, MAIN_URL, null);
        assertLoadingScreen(View.VISIBLE, View.GONE);
    }

    @Test
    public void navigationButtonsAndBackKeyDriveTheWebView() {
        launch();
        // Loading a subpage first lets the home button's load of MAIN_URL show up as a change of
        // the last loaded URL.
        webView.loadUrl(MAIN_URL + "/faktury/");
        shadowWebView.setCanGoBack(true);

        activity.findViewById(R.id.buttonBack).performClick();
        activity.onBackPressed();
        // The back button and the back key each call goBack once, which gives 2.
        assertEquals(2, shadowWebView.getGoBackInvocations());
        activity.findViewById(R.id.buttonHome).performClick();
        assertEquals(MAIN_URL, shadowWebView.getLastLoadedUrl());
        activity.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void bottomBarShowsOnlyInLandscapeWhileNothingLoads() {
        launch();
        // With the default portrait qualifiers the bar stays hidden.
        assertEquals(View.GONE, visibility(R.id.bottom));

        // In landscape the bar is expected to show, hide while a page loads and come back when the
        // page finishes.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.VISIBLE, visibility(R.id.bottom));
        client.onPageStarted(webView, MAIN_URL, null);
        assertEquals(View.GONE, visibility(R.id.bottom));
        client.onPageFinished(webView, MAIN_URL);
        assertEquals(View.VISIBLE, visibility(R.id.bottom));
    }

    @Test
    public void optionsMenuGoesHomeAndReloads() {
        launch();
        webView.loadUrl(MAIN_URL + "/faktury/");
        // RoboMenu gives the activity a real Menu to inflate into, so findItem returns its own
        // items.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.action_home));
        assertEquals(MAIN_URL, shadowWebView.getLastLoadedUrl());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_reload));
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void stalePageReloadsAfterSixtySecondsInTheBackground() {
        launch();
        controller.pause();
        // Moving the pause time 61000 ms into the past replaces real waiting. At over 60 seconds
        // this resume must reload exactly once.
        activity.pauseTimestamp -= 61000;
        controller.resume();
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void noStaleReloadWithinSixtySecondsOrWithAQueuedUrl() {
        launch();
        controller.pause();
        // 59000 ms is under the 60-second limit, so this resume must not reload.
        activity.pauseTimestamp -= 59000;
        controller.resume();

        controller.pause();
        // A URL queued by a push must win over the stale-page reload even after 61000 ms, so the
        // count stays 0 across both resumes.
        MainActivity.urlToLoad = MAIN_URL + "/faktury/";
        activity.pauseTimestamp -= 61000;
        controller.resume();
        assertEquals(0, shadowWebView.getReloadInvocations());
    }

    /**
     * Counts the application's registered receivers whose filter has the action. A register
     * without a matching unregister would show up as 2 on resume, or as a leftover 1 after pause.
     */
    private long receivers(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(action)).count();
    }

    @Test
    public void receiversAreRegisteredOnlyWhileResumed() {
        launch();
        // The pause and resume check that registering again on resume leaves exactly one receiver
        // for each action.
        controller.pause().resume();
        assertEquals(1, receivers("push_received"));
        assertEquals(1, receivers("notification_deleted"));
        controller.pause();
        assertEquals(0, receivers("push_received"));
        assertEquals(0, receivers("notification_deleted"));
    }

    @Test
    public void launchRegistersWithGcmAndStoresTheIdWithTheAppVersion() {
        launch();
        // The register shown returns the first sender id, a colon and a random UUID, so only the
        // prefix can be checked.
        assertTrue(prefs().getString(MainActivity.PROPERTY_REG_ID, "").startsWith("YOUR_GCM_SENDER_ID:"));
        assertEquals(1, prefs().getInt("appVersion", 0));
    }

    @Test
    public void storedIdIsReusedForTheSameAppVersionOnly() {
        // commit writes the values at once, so the launch below reads them.
        prefs().edit().putString(MainActivity.PROPERTY_REG_ID, "stored").putInt("appVersion", 1).commit();
        launch();
        assertEquals("stored", prefs().getString(MainActivity.PROPERTY_REG_ID, ""));

        // A saved version of 0 no longer matches, so the next launch must register again and save
        // version 1 beside the new id.
        prefs().edit().putInt("appVersion", 0).commit();
        launch();
        assertNotEquals("stored", prefs().getString(MainActivity.PROPERTY_REG_ID, ""));
        assertEquals(1, prefs().getInt("appVersion", 0));
    }

    @Test
    public void finishedPageSendsTheDeviceTokenWithTheLoginToThePortal() throws Exception {
        // Started before launch so the server is already listening when the finished page makes
        // the activity post.
        portal = new PortalStandIn();
        launch();
        // Two cookies on the host mean the activity must pick the login value out of the cookie
        // string. It must not send the whole string.
        CookieManager.getInstance().setCookie(MAIN_URL, "theme=dark");
        CookieManager.getInstance().setCookie(MAIN_URL, "login=jan");
        client.onPageFinished(webView, MAIN_URL);

        // The newest POST must carry the stored id as deviceToken, the action register, and the
        // value of the login cookie.
        Map<String, String> post = portal.posts.get(portal.posts.size() - 1);
        assertEquals(prefs().getString(MainActivity.PROPERTY_REG_ID, ""), post.get("deviceToken"));
        assertEquals("register", post.get("action"));
        assertEquals("jan", post.get("login"));
    }

    @Test
    public void loginCookieIsFoundFirstAndNothingIsSentWithoutIt() throws Exception {
        portal = new PortalStandIn();
        launch();
        // With no login cookie yet, a finished page must send nothing.
        client.onPageFinished(webView, MAIN_URL);
        assertTrue(portal.posts.isEmpty());

        // Here login comes before theme, the opposite of the order in the test above, so the value
        // must be found in either position.
        CookieManager.getInstance().setCookie(MAIN_URL, "login=jan");
        CookieManager.getInstance().setCookie(MAIN_URL, "theme=dark");
        client.onPageFinished(webView, MAIN_URL);
        assertEquals("jan", portal.posts.get(0).get("login"));
    }
}
