/*
 * Records per-lesson progress, a lesson name with a success rate, a view count and a video count,
 * in one SQLite table, with insert, full listing and three single-column updates keyed by the
 * lesson name. open() must precede any other call since it creates the helper and the writable
 * handle db that all of them share; close() releases them. Every value, numbers included, is
 * stored as text, so callers convert counts and rates themselves.
 */
package zalrivel.benimhocam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LessonDatabase {

    public static final String KEY_ROWID = "id";
    public static final String KEY_BOLUM_ADI_PREV = "ders_adi";
    public static final String KEY_BOLUM_DURUMU_PREV = "basari_orani";
    public static final String KEY_İZLENME_SAYISI_PREV = "izlenme_sayisi";
    public static final String KEY_VİDEO_SAYISI_PREV = "video_sayisi";
    private static final String DATABASE_Table = "DBilgileriTableBenimHocam";
    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public LessonDatabase(Context ctx)
    {
        this.context = ctx;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, "DBilgileriBenimHocam", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(
                    "create table DBilgileriTableBenimHocam (id integer primary key autoincrement, "
                            + "ders_adi text not null, "
                            + "basari_orani text not null, "
                            + "izlenme_sayisi text not null, "
                            + "video_sayisi text not null);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }

    //---opens the database---
    public LessonDatabase open()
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

    //---inserts a lesson into the database---
    public long insertLesson(String dersAdi, String başarıOranı, String izlenmeSayısı, String videoSayısı)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BOLUM_ADI_PREV, dersAdi);
        initialValues.put(KEY_BOLUM_DURUMU_PREV, başarıOranı);
        initialValues.put(KEY_İZLENME_SAYISI_PREV, izlenmeSayısı);
        initialValues.put(KEY_VİDEO_SAYISI_PREV, videoSayısı);
        // Returns the new row id, or -1 when the insert fails, e.g. when any argument is null
        // under the not-null columns.
        return db.insert(DATABASE_Table, null, initialValues);
    }

    //---retrieves all the lessons---
    public Cursor queryAll()
    {
        // Columns come back in the order id, name, rate, view count, video count; the caller owns
        // and closes the cursor.
        return db.query(DATABASE_Table, new String[] {KEY_ROWID,
                        KEY_BOLUM_ADI_PREV,
                        KEY_BOLUM_DURUMU_PREV,
                        KEY_İZLENME_SAYISI_PREV,
                KEY_VİDEO_SAYISI_PREV},
                null,
                null,
                null,
                null,
                null);
    }

    //---updates a lesson---
    public boolean updateSuccessRate(String dersAdi, String başarıOranı)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_BOLUM_DURUMU_PREV, başarıOranı);
        // Matches on the lesson name, which has no unique constraint, so every row with that name
        // gets the new rate; the result is true when at least one row changed and false for an
        // unknown name.
        return db.update(DATABASE_Table,
                        args,
                        KEY_BOLUM_ADI_PREV + "=?",
                        new String[] {dersAdi}) > 0;
    }

    public boolean updateViewCount(String dersAdi, String izlenmeSayısı)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_İZLENME_SAYISI_PREV, izlenmeSayısı);
        // Same name-keyed update as updateSuccessRate, here on the view count; the value replaces
        // the old one outright, so a caller raising the count from "4" passes "5".
        return db.update(DATABASE_Table,
                        args,
                        KEY_BOLUM_ADI_PREV + "=?",
                        new String[] {dersAdi}) > 0;
    }

    public boolean updateVideoCount(String dersAdi, String videoSayısı)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_VİDEO_SAYISI_PREV, videoSayısı);
        // Overwrites the video count for every row of the lesson; a null count is rejected by the
        // not-null column.
        return db.update(DATABASE_Table,
                        args,
                        KEY_BOLUM_ADI_PREV + "=?",
                        new String[] {dersAdi}) > 0;
    }

}
