/*
 * Keeps a record per video, holding its lesson, link, title, note, success rate and watched and
 * read states, in one SQLite table, and offers insert, full listing, lookup by lesson or by link,
 * and updates keyed by the link. open() must come first: it builds the helper and the writable
 * handle db every other method uses, and close() releases them. The link acts as the key for
 * single-video work, but the table does not enforce it as unique, so a link stored twice is found
 * and updated twice. All values are stored as text.
 */
package zalrivel.benimhocam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoDatabase {
    public static final String KEY_ROWID = "id";
    public static final String KEY_VİDEO_DERSİ_PREV = "video_dersi";
    public static final String KEY_VİDEO_LİNKİ_PREV = "video_linki";
    public static final String KEY_VİDEO_İSMİ_PREV = "video_ismi";
    public static final String KEY_VİDEO_NOTU_PREV = "video_notu";
    public static final String KEY_BAŞARI_ORANI_PREV = "basari_orani";
    public static final String KEY_İZLENME_DURUMU_PREV = "izlenme_durumu";
    public static final String KEY_OKUNMA_DURUMU_PREV = "okunma_durumu";
    private static final String DATABASE_Table = "VBilgileriTableBenimHocam";
    private final Context context;
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public VideoDatabase(Context ctx)
    {
        this.context = ctx;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // Version 1 with an empty onUpgrade: adding a column means raising this number and
            // writing the upgrade step, or existing installs keep the old table.
            super(context, "VBilgileriBenimHocam", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(
                    "create table VBilgileriTableBenimHocam (id integer primary key autoincrement, "
                            + "video_dersi text not null, "
                            + "video_linki text not null, "
                            + "video_ismi text not null, "
                            + "video_notu text not null, "
                            + "basari_orani text not null, "
                            + "izlenme_durumu text not null, "
                            + "okunma_durumu text not null);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }

    //---opens the database---
    public VideoDatabase open()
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

    //---inserts a video into the database---
    public long insertVideo(String videoDersi, String videoLinki, String videoİsmi, String videoNotu,
                            String başarıOranı, String izlenmeDurumu, String okunmaDurumu)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_VİDEO_DERSİ_PREV, videoDersi);
        initialValues.put(KEY_VİDEO_LİNKİ_PREV, videoLinki);
        initialValues.put(KEY_VİDEO_İSMİ_PREV, videoİsmi);
        initialValues.put(KEY_VİDEO_NOTU_PREV, videoNotu);
        initialValues.put(KEY_BAŞARI_ORANI_PREV, başarıOranı);
        initialValues.put(KEY_İZLENME_DURUMU_PREV, izlenmeDurumu);
        initialValues.put(KEY_OKUNMA_DURUMU_PREV, okunmaDurumu);
        // Returns the new row id, or -1 when the insert fails, as with any null argument under the
        // not-null columns; the same link can be inserted again, giving a second row.
        return db.insert(DATABASE_Table, null, initialValues);
    }

    //---retrieves all the videos---
    public Cursor queryAll()
    {
        // Column order here, id first and then the seven fields as declared, is the same in
        // queryByLesson and queryByLink, so column indexes carry over between the three cursors.
        return db.query(DATABASE_Table, new String[] {KEY_ROWID,
                        KEY_VİDEO_DERSİ_PREV,
                        KEY_VİDEO_LİNKİ_PREV,
                        KEY_VİDEO_İSMİ_PREV,
                        KEY_VİDEO_NOTU_PREV,
                        KEY_BAŞARI_ORANI_PREV,
                        KEY_İZLENME_DURUMU_PREV,
                        KEY_OKUNMA_DURUMU_PREV},
                null,
                null,
                null,
                null,
                null);
    }

    //---retrieves the videos of a particular lesson---
    public Cursor queryByLesson(String videoDersi)
    {
        // Returns the lesson's videos already on their first row, or an empty cursor when the
        // lesson has none; the caller owns and closes it.
        Cursor mCursor =
                db.query(true, DATABASE_Table, new String[] {KEY_ROWID,
                                KEY_VİDEO_DERSİ_PREV,
                                KEY_VİDEO_LİNKİ_PREV,
                                KEY_VİDEO_İSMİ_PREV,
                                KEY_VİDEO_NOTU_PREV,
                                KEY_BAŞARI_ORANI_PREV,
                                KEY_İZLENME_DURUMU_PREV,
                                KEY_OKUNMA_DURUMU_PREV},
                        KEY_VİDEO_DERSİ_PREV + "=?", new String[] {videoDersi},
                        null,
                        null,
                        null,
                        null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Unlike the other queries, any exception here yields null instead of a cursor, so a caller
     * must check for null as well as for an empty cursor when the link is unknown.
     */
    public Cursor queryByLink(String videoLinki) {
        Cursor mCursor = null;
        try{
            mCursor =
                    db.query(true, DATABASE_Table, new String[] {KEY_ROWID,
                                    KEY_VİDEO_DERSİ_PREV,
                                    KEY_VİDEO_LİNKİ_PREV,
                                    KEY_VİDEO_İSMİ_PREV,
                                    KEY_VİDEO_NOTU_PREV,
                                    KEY_BAŞARI_ORANI_PREV,
                                    KEY_İZLENME_DURUMU_PREV,
                                    KEY_OKUNMA_DURUMU_PREV},
                            KEY_VİDEO_LİNKİ_PREV + "=?", new String[] {videoLinki},
                            null,
                            null,
                            null,
                            null);

            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        }
        catch (Exception e){
            mCursor = null;
        }

        return mCursor;
    }

    //---updates a video---
    public boolean updateSuccessRate(String videoLinki, String başarıOranı)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_BAŞARI_ORANI_PREV, başarıOranı);
        // Sets the success rate of every row with this link; true when at least one row changed,
        // false for an unknown link.
        return db.update(DATABASE_Table,
                args,
                KEY_VİDEO_LİNKİ_PREV + "=?",
                new String[] {videoLinki}) > 0;
    }

    public boolean updateWatchStatus(String videoLinki, String izlenmeDurumu)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_İZLENME_DURUMU_PREV, izlenmeDurumu);
        // Same link-keyed update for the watched state; the text written is kept as given, with no
        // check of its value.
        return db.update(DATABASE_Table,
                args,
                KEY_VİDEO_LİNKİ_PREV + "=?",
                new String[] {videoLinki}) > 0;
    }

    public boolean updateNote(String videoLinki, String videoNotu)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_VİDEO_NOTU_PREV, videoNotu);
        // Replaces the whole note instead of appending, so a caller adding to a note reads it
        // first, e.g. through queryByLink, and passes the combined text.
        return db.update(DATABASE_Table,
                args,
                KEY_VİDEO_LİNKİ_PREV + "=?",
                new String[] {videoLinki}) > 0;
    }

}
