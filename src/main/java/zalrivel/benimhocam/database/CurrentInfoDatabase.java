/*
 * Keeps current-information items, each a title, the adding teacher, a category and an image text,
 * in one SQLite table, and lets callers add items and read or count them by category. open() must
 * run first: it builds the helper and stores the writable handle in db, which insertInfo,
 * isCategoryEmpty and queryByCategory all use, and close() releases it. The schema is at version 1
 * and onUpgrade does nothing, so a column change needs a new version and an upgrade step.
 */
package zalrivel.benimhocam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CurrentInfoDatabase {
    public static final String KEY_ROWID = "id";
    public static final String KEY_BİLGİ_ADI_PREV = "bilgi_adi";
    public static final String KEY_EKLEYEN_HOCA_PREV = "ekleyen_hoca";
    public static final String KEY_KATEGORİ_PREV = "kategori";
    public static final String KEY_IMAGE_PREV = "image";
    private static final String DATABASE_Table = "GuncelBilgilerTableBenimHocam";
    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public CurrentInfoDatabase(Context ctx)
    {
        this.context = ctx;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, "GuncelBilgilerDbBenimHocam", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(
                    "create table GuncelBilgilerTableBenimHocam (id integer primary key autoincrement, "
                    + "bilgi_adi text not null, "
                    + "ekleyen_hoca text not null, "
                    + "kategori text not null, "
                    + "image text not null);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }

    //---opens the database---
    public CurrentInfoDatabase open()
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

    //---inserts an info into the database---
    public long insertInfo(String bilgiAdı,
                           String ekleyenHoca,
                           String kategori,
                           String image)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BİLGİ_ADI_PREV, bilgiAdı);
        initialValues.put(KEY_EKLEYEN_HOCA_PREV, ekleyenHoca);
        initialValues.put(KEY_KATEGORİ_PREV, kategori);
        initialValues.put(KEY_IMAGE_PREV, image);
        // Returns the new row id, or -1 when the insert fails, as it does when any argument is
        // null because every column is not null.
        return db.insert(DATABASE_Table, null, initialValues);
    }

    public boolean isCategoryEmpty(String kategori)
    {
        String Query = "SELECT count(*) FROM " + DATABASE_Table + " where " + KEY_KATEGORİ_PREV + "=?";
        // String.valueOf turns a null category into the text "null", so a null argument counts
        // rows whose category is that word instead of failing.
        Cursor cursor = db.rawQuery(Query, new String[] {String.valueOf(kategori)});
        cursor.moveToFirst();
        // count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
        // count, 0 for an unknown category.
        int count = cursor.getInt(0);
        cursor.close();
        if(count > 0)
        {
            //Kayit var
            return false;
        }
        else{
            return true;
        }
    }

    //---retrieves the infos of a particular category---
    public Cursor queryByCategory(String kategori)
    {
        // Returns every column of the matching rows already moved to the first one, so a caller
        // can read it at once; with no match the cursor is empty and moveToFirst just returns
        // false. The caller owns and closes the cursor.
        Cursor mCursor = db.rawQuery("SELECT * FROM "+DATABASE_Table+" WHERE " + KEY_KATEGORİ_PREV + " = ?", new String[] {String.valueOf(kategori)});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
}
