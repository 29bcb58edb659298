package com.symevex.samuellaska.godiscover;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of chosen cards described by CardStorageContract. An upgrade drops the table
 * and creates it again.
 */
public class CardStorageHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "CardStorage.db";

    public CardStorageHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CardStorageContract.CardEntry.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CardStorageContract.CardEntry.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
