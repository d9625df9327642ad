/*
 * Stores notifications in one SQLite table and returns them as DHNotification objects.
 * addNotification inserts a row and returns its autoincrement id. getOldestNotification and
 * getNotification each read one row and then delete it, so reading a notification also removes it.
 * deleteNotification removes a row by id, and count reports how many rows remain. Each method
 * opens the database through the helper and closes it before returning, so no connection is kept
 * between calls.
 */
package pl.drasavex.dhostingpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DHSQLiteHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "dh.db";

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every stored
     * notification.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_NOTIFICATION = "notification";
    /**
     * Column order id, title, message, sound, url, label must stay as is: the readers pass cursor
     * indices 0 to 5 to the DHNotification constructor in this order, and the text field is kept
     * in the column named message.
     */
    private static final String TABLE_NOTIFICATION_CREATE_SQL =
            "create table if not exists " + TABLE_NOTIFICATION + " (" +
                    "id integer primary key autoincrement, title text, message text, sound text, url text, label text" +
                    " )";

    public DHSQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_NOTIFICATION_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("dhdebug", "Aktualizacja wersji bazy z " + oldVersion + " do " + newVersion + " - wszystkie dane zostaną usunięte." );
        // No migration is done: the table is dropped and recreated empty.
        db.execSQL("drop table if exists " + TABLE_NOTIFICATION);
        onCreate(db);
    }

    public long addNotification(String title, String text, String sound, String url, String label)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("message", text);
        values.put("sound", sound);
        values.put("url", url);
        values.put("label", label);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure; GcmIntentService uses
        // this value as the notification id.
        long insertId = db.insert(TABLE_NOTIFICATION, null,
                values);
        db.close();

        return insertId;
    }

    public DHNotification getOldestNotification()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // "limit 0,1" means offset 0 and one row, so ordering by the autoincrement id selects the
        // earliest inserted row.
        String selectSQL = "select * from " + TABLE_NOTIFICATION + " order by id limit 0,1";

        Cursor cursor =
                db.rawQuery(selectSQL, null);

        DHNotification notification = null;

        // moveToFirst is false when the table is empty, and null is then returned.
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);

            notification = new DHNotification(
                    id,
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5)
                    );

            cursor.close();

            // A delete sent through rawQuery runs only when its cursor is stepped, so without the
            // moveToFirst call below the row would stay.
            Cursor cursorDel =
                    db.rawQuery("delete from " + TABLE_NOTIFICATION + " where id=" + Long.toString(id), null);
            cursorDel.moveToFirst();
            cursorDel.close();

            db.close();

        } else {
            cursor.close();
            db.close();
        }

        return notification;
    }

    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        // count(*) always yields exactly one row, so reading column 0 gives 0 on an empty table.
        Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NOTIFICATION, null);

        cursor.moveToFirst();

        int count = cursor.getInt(0);

        cursor.close();
        db.close();

        return count;
    }

    /**
     * Works like getOldestNotification but selects by id; a second call with the same id returns
     * null because the row is deleted after it is read.
     */
    public DHNotification getNotification(long notificationId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // The id is a long turned into text, so only digits and a possible minus sign reach the
        // SQL.
        String selectSQL = "select * from " + TABLE_NOTIFICATION + " where id=" + Long.toString(notificationId);

        Log.v("dhdebug", selectSQL);

        Cursor cursor =
                db.rawQuery(selectSQL, null);

        DHNotification notification = null;

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);

            notification = new DHNotification(
                    id,
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5)
            );

            cursor.close();

            Log.v("dhdebug", "delete from " + TABLE_NOTIFICATION + " where id=" + Long.toString(id));

            Cursor cursorDel =
                    db.rawQuery("delete from " + TABLE_NOTIFICATION + " where id=" + Long.toString(id), null);
            cursorDel.moveToFirst();
            cursorDel.close();

            db.close();

        } else {
            cursor.close();
            db.close();
        }

        return notification;
    }

    /**
     * Has no effect when no row has this id.
     */
    public void deleteNotification(long notificationId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor =
                db.rawQuery("delete from " + TABLE_NOTIFICATION + " where id=" + Long.toString(notificationId), null);

        cursor.moveToFirst();
        cursor.close();
        db.close();
    }
}
