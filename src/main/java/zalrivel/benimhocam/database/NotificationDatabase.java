/*
 * Stores a notification switch setting per teacher, as a teacher name and a switch state text, in
 * one SQLite table, and lets callers add, list, look up and change these settings. open() must run
 * before the other methods because it creates the helper and the writable handle db they share;
 * close() releases them. Nothing stops two rows for the same name, so lookups and updates by name
 * act on all of them.
 */
package zalrivel.benimhocam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDatabase {
    public static final String KEY_ROWID = "id";
    public static final String KEY_HOCA_ADI_PREV = "hoca_adi";
    public static final String KEY_SWITCH_DURUMU_PREV = "switch_durumu";
    private static final String DATABASE_Table = "BildirimlerTableBenimHocam";
    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public NotificationDatabase(Context ctx)
    {
        this.context = ctx;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, "BildirimlerDbBenimHocam", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(
                    "create table BildirimlerTableBenimHocam (id integer primary key autoincrement, "
                    + "hoca_adi text not null, "
                    + "switch_durumu text not null);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }

    //---opens the database---
    public NotificationDatabase open()
    {
        DBHelper = new DatabaseHelper(context);
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close()
    {
        DBHelper.close();
    }

    //---inserts a teacher's notification setting---
    public long insertNotification(String hocaAdi, String switchDurumu)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_HOCA_ADI_PREV, hocaAdi);
        initialValues.put(KEY_SWITCH_DURUMU_PREV, switchDurumu);
        // Returns the new row id, or -1 when the insert fails; calling it again for a teacher adds
        // a second row instead of replacing the first.
        return db.insert(DATABASE_Table, null, initialValues);
    }

    //---retrieves all the rows---
    public Cursor queryAll()
    {
        // No order is requested, so rows come in whatever order SQLite returns them; the caller
        // closes the cursor.
        return db.query(DATABASE_Table, new String[] {KEY_ROWID,
                        KEY_HOCA_ADI_PREV,
                        KEY_SWITCH_DURUMU_PREV},
                null,
                null,
                null,
                null,
                null);
    }

    //---retrieves the setting of a particular teacher---
    public Cursor queryByTeacher(String hocaAdi)
    {
        // Only the id and switch state are selected, so the returned cursor has no name column; it
        // is moved to its first row and is empty when the teacher has none.
        Cursor mCursor =
                db.query(true,
                        DATABASE_Table,
                        new String[] {KEY_ROWID,
                                KEY_SWITCH_DURUMU_PREV}, KEY_HOCA_ADI_PREV + "=?", new String[] {hocaAdi},
                        null,
                        null,
                        null,
                        null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateSwitchState(String hocaAdi, String switchDurumu)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_SWITCH_DURUMU_PREV, switchDurumu);
        // True when at least one row for the teacher changed; an unknown name changes nothing and
        // returns false, so a caller may need to insert instead.
        return db.update(DATABASE_Table,
                args,
                KEY_HOCA_ADI_PREV + "=?",
                new String[] {hocaAdi}) > 0;
    }
}
