/*
 * Starts the manifest's launcher activity under Robolectric and prints what the main screen shows:
 * the loaded URL, the visible views as an indented tree, and the stored GCM registration id. The
 * activity class is read from the launch intent, so whatever the manifest marks as the launcher is
 * started.
 */
package pl.drasavex.dhostingpl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start, not a test: Robolectric, the app's host here, starts the manifest's launcher
 * activity and this prints what the main screen then shows. The plain test run leaves it out;
 * run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // AsyncTasks run inline, so the registration id is already stored when it is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs anything the activity posted during setup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Started " + launcher.getName());
        System.out.println("URL loaded: " + shadowOf(webView).getLastLoadedUrl());
        printVisible((ViewGroup) activity.findViewById(android.R.id.content), "");
        System.out.println("Registration id stored: " + context.getSharedPreferences(
                "MainActivity", Context.MODE_PRIVATE).getString(MainActivity.PROPERTY_REG_ID, ""));
    }

    private static void printVisible(ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                // Views with no id print only their class name. getResourceEntryName would throw
                // for an id that is not a resource id.
                String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
                System.out.println(indent + "visible: " + view.getClass().getSimpleName() + id);
                // Only visible groups are walked, so a hidden parent also hides its children from
                // the listing. The WebView is printed, but its inner views are skipped.
                if (view instanceof ViewGroup && !(view instanceof WebView)) {
                    printVisible((ViewGroup) view, indent + "  ");
                }
            }
        }
    }
}
