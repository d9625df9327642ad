package pl.drasavex.dhostingpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the delete intent of a swiped notification and removes that push's stored row.
 */
public class DeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "id" extra reads as 0, and 0 is then passed as the row id.
        new DHSQLiteHelper(context).deleteNotification(intent.getLongExtra("id", 0));
    }
}
