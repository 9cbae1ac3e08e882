/*
 * Stores flash cards, each a title, the adding teacher and an image text, in one SQLite table,
 * with insert, delete by title, full listing and an emptiness check. open() must run first: it
 * builds the helper and keeps the writable handle db that every other method uses, and close()
 * releases it. At schema version 2 the helper adds the image column to tables created at version
 * 1.
 */
package zalrivel.benimhocam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class CardsDatabase {
    public static final String KEY_ROWID = "id";
    public static final String KEY_BİLGİ_ADI_PREV = "bilgi_adi";
    public static final String KEY_EKLEYEN_HOCA_PREV = "ekleyen_hoca";
    public static final String KEY_IMAGE_PREV = "image";
    private static final String DATABASE_Table = "KartlarimTableBenimHocam";
    /**
     * Raising this makes the helper call onUpgrade with the stored and new versions on the next
     * open, so it must move together with the upgrade steps there.
     */
    private static final int DATABASE_VERSION = 2;
    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public CardsDatabase(Context ctx)
    {
        this.context = ctx;
    }

    //---opens the database---
    public CardsDatabase open()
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

    //---inserts a card into the database---
    public long insertCard(String bilgiAdı,
                           String ekleyenHoca,
                           String image)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BİLGİ_ADI_PREV, bilgiAdı);
        initialValues.put(KEY_EKLEYEN_HOCA_PREV, ekleyenHoca);
        initialValues.put(KEY_IMAGE_PREV, image);
        // Returns the new row id, or -1 when the insert fails, as it does for any null argument
        // because every column is not null.
        return db.insert(DATABASE_Table, null, initialValues);
    }

    //---deletes a particular title---
    public boolean deleteTitle(String bilgiAdı)
    {
        // The title is quoted as an SQL literal with inner quotes doubled, e.g. O'Neil becomes
        // 'O''Neil'; every card with that exact title is removed, and the result is true when at
        // least one was.
        String query = KEY_BİLGİ_ADI_PREV + "=" + DatabaseUtils.sqlEscapeString(bilgiAdı);
        return db.delete(
                DATABASE_Table,
                query,
                null
        ) > 0;
    }

    //---retrieves all the cards---
    public Cursor queryAll()
    {
        // Columns come back as id, title, teacher, image, in no requested order; the caller owns
        // the cursor and closes it.
        return db.query(DATABASE_Table, new String[] {KEY_ROWID,
                        KEY_BİLGİ_ADI_PREV,
                        KEY_EKLEYEN_HOCA_PREV,
                        KEY_IMAGE_PREV},
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * True when the table has no rows, and also when counting throws, since each exception is
     * printed and falls through to the final return true.
     */
    public boolean isEmpty() {
        String Query = "SELECT count(*) FROM " + DATABASE_Table;
        try{
            Cursor cursor = db.rawQuery(Query, null);
            cursor.moveToFirst();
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
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, "KartlarimDbBenimHocam", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(
                    "create table KartlarimTableBenimHocam (id integer primary key autoincrement, "
                    + "bilgi_adi text not null, "
                    + "ekleyen_hoca text not null, "
                    + "image text not null);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Version 1 tables had no image column; onCreate already creates it, so this step runs
            // only on upgrade. Their cards were text cards, so they get "resimsiz".
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE KartlarimTableBenimHocam ADD image text not null default 'resimsiz'");
            }
        }
    }
}
