/*
 * Defines the SQLite table that keeps the cards a user has picked: the table name, its column
 * names, and the statements that create and drop it. Other code builds queries and ContentValues
 * from these constants, so a renamed column must also be read and written under the new name.
 */
package com.symevex.samuellaska.godiscover;

import android.provider.BaseColumns;

/**
 * A class that sets up SQLITE persistant storage for the chosen cards
 */
public final class CardStorageContract {

    /**
     * BaseColumns supplies _ID, which becomes the integer primary key. The card's own identifier
     * is kept separately in COLUMN_NAME_CARDID and has no unique constraint, so two rows can hold
     * the same card identifier.
     */
    public static abstract class CardEntry implements BaseColumns {
        public static final String TABLE_NAME = "cards";
        public static final String COLUMN_NAME_TITLE = "name";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_CARDID = "cardid";
        public static final String COLUMN_NAME_LONGTITUDE = "longtitude";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_CATEGORY = "category";
        public static final String COLUMN_NAME_RATING = "rating";
        public static final String COLUMN_NAME_PRICERANGE = "pricerange";
        public static final String COLUMN_NAME_BITMAP = "bitmap";
        public static final String COLUMN_NAME_CITYID = "cityid";
        public static final String COLUMN_NAME_REVIEWS = "reviews";
        private static final String COMMA_SEP = ",";
        private static final String TEXT_TYPE = " TEXT";
        private static final String INTEGER_TYPE = " BLOB";
        private static final String BLOB_TYPE = " BLOB";
        private static final String FLOAT_TYPE = " REAL";
        /**
         * Each column name is joined to its type and a comma. The last column has no comma before
         * the closing parenthesis, so a column added at the end needs a comma after the column
         * before it.
         */
        public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CardEntry.TABLE_NAME + " (" +
                CardEntry._ID + " INTEGER PRIMARY KEY," +
                CardEntry.COLUMN_NAME_CARDID + TEXT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_BITMAP + BLOB_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_RATING + FLOAT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_CITYID + TEXT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_REVIEWS + TEXT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_ADDRESS + TEXT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_CATEGORY + TEXT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_LATITUDE + FLOAT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_LONGTITUDE + FLOAT_TYPE + COMMA_SEP +
                CardEntry.COLUMN_NAME_PRICERANGE + INTEGER_TYPE +
                " )";
        /**
         * IF EXISTS lets the drop succeed even when the table was never created.
         */
        public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CardEntry.TABLE_NAME;
    }
}
