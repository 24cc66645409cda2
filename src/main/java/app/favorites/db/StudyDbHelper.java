package app.favorites.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the study database that StudyDatabase queries.
 */
public class StudyDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "study.db";
    private static final int DATABASE_VERSION = 1;

    public StudyDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, color TEXT, " +
                "image TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE word (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, langId INTEGER, " +
                "isPrimary INTEGER DEFAULT 0, favId INTEGER, transcription TEXT, bookmark TEXT, audio BLOB, " +
                "errorCount INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE word_translation (id INTEGER PRIMARY KEY AUTOINCREMENT, idWord INTEGER, " +
                "idTranslation INTEGER)");
        db.execSQL("CREATE TABLE result (id INTEGER PRIMARY KEY AUTOINCREMENT, idWord INTEGER, " +
                "idFavorite INTEGER, type TEXT, count INTEGER DEFAULT 0, isError INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE lesson (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, " +
                "isLearn INTEGER DEFAULT 0, favoriteId INTEGER)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, langId INTEGER, " +
                "count INTEGER DEFAULT 0, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
