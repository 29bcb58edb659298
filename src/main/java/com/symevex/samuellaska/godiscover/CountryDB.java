/*
 * Keeps a local SQLite list of destinations and answers search-suggestion queries against it. The
 * list is built once from a JSON asset: on first open, the inner helper creates the countries
 * table and inserts one row per asset entry, and later opens reuse the stored rows. getCountries
 * runs a prefix match capped at ten rows and renames columns through the alias map, so the cursor
 * carries the SearchManager suggestion column names. getCountry fetches one row by _id under the
 * raw column names.
 */
package com.symevex.samuellaska.godiscover;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryDB {

	private static final String FIELD_ID= "_id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_FLAG   = "flag";
	private static final String FIELD_CURRENCY    = "currency";
	private static final String TABLE_NAME  = "countries";
	private static final String DBNAME = "country";
	private static final int VERSION=1;
	/**
	 * Maps each projection name to a SQL expression with an alias, and SQLiteQueryBuilder
	 * substitutes these expressions. Every name in the getCountries projection must therefore be a
	 * key here.
	 */
	private HashMap<String,String> mAliasMap;
	private CountryDBOpenHelper mCountryDBOpenHelper;

	public CountryDB(Context context)
	{
		// create a database
	    mCountryDBOpenHelper = new CountryDBOpenHelper(context,DBNAME,null,VERSION);
		// Column alias map
		// This is needed for the suggestion format
		mAliasMap = new HashMap<String,String>();
		mAliasMap.put("_ID", FIELD_ID + " as " + FIELD_ID);
		mAliasMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
			FIELD_NAME + " as " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		mAliasMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
			FIELD_CURRENCY + " as " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		mAliasMap.put(SearchManager.SUGGEST_COLUMN_ICON_1,
			FIELD_FLAG + " as " + SearchManager.SUGGEST_COLUMN_ICON_1);
		mAliasMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
			FIELD_ID + " as "+SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        // The name column is aliased twice, once as the display text and once as the intent extra
        // data.
        mAliasMap.put(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            FIELD_NAME + " as "+SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
    }

	class CountryDBOpenHelper extends SQLiteOpenHelper
	{
        private Context context;

		public CountryDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int ver)
		{
			// The name and version arguments are not used; the helper always opens DBNAME at
			// VERSION.
			super(context,DBNAME,factory,VERSION);
            this.context=context;
		}
		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db)
		{

			// Create the table and fill it with the destinations from the assets
			String sql = " create table countries ( _id integer primary key autoincrement, name varchar(100), flag  int, currency varchar(100)  ) ";
			db.execSQL(sql);
            ArrayList<HashMap<String,String>> countries =  parseCities();
            for (HashMap<String, String> sourceRecord : countries)
            {
                // Doubling each single quote keeps the value inside its SQL string literal, so
                // O'Neill becomes O''Neill.
                String name=sourceRecord.get("name").replaceAll("'","''");
                String currency=sourceRecord.get("country").replaceAll("'","''");
                // The asset's country value goes into the currency column, and every row gets the
                // same drawable id as its flag.
                sql="insert into countries ( name , flag , currency )  values (  '" + name + "' ,  " + R.drawable.ic_location_city + "  , '" + currency +"' ) ";
                db.execSQL(sql);
            }
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Nothing to do
		}

        public ArrayList<HashMap<String, String>> parseCities()
        {
            ArrayList<HashMap<String, String>> formList = new ArrayList<HashMap<String, String>>();
            String json = null;
            try {
                InputStream is = context.getAssets().open("destinations.js");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                Log.d("CT", "LOAD PROBLEM");
                ex.printStackTrace();
            }
            try {
                // An entry that lacks name or country throws and ends the loop, so the returned
                // list keeps only the entries parsed before it.
                JSONArray destinations = new JSONArray (json);

                for (int i = 0; i < destinations.length(); i++) {
                    JSONObject destination = destinations.getJSONObject(i);
                    HashMap<String, String> city = new HashMap<String, String>();
                    city.put("name", destination.getString("name"));
                    city.put("country", destination.getString("country"));
                    formList.add(city);
                }

            } catch (JSONException ex) {
                Log.d("CT", "PARSE PROBLEM");
                ex.printStackTrace();
            }
            return formList;
        }


	}

	public Cursor getCountries(String[] selectionArgs)
	{
	    String selection = FIELD_NAME +" like ? ";

		if ((selectionArgs != null )) {
			// Appending % turns the argument into a prefix pattern, so par becomes par%. This
			// changes the caller's array in place.
			selectionArgs[0] = selectionArgs[0] + "%";
        }

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Set the column aliases
		qb.setProjectionMap(mAliasMap);
		qb.setTables(TABLE_NAME);

		// Construct the query statement
		String[] projection = new String [] {"_ID",SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

		// The last argument caps the result at ten rows.
		Cursor c = qb.query(
			mCountryDBOpenHelper.getReadableDatabase(),
			projection,
			selection,
			selectionArgs,
			null ,
			null,
			null,
			"10");
		return c;
	}

	public Cursor getCountry(String id)
	{

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);

		// Construct the query statement
		String selection = FIELD_ID + " = ?";
		String[]selectionArgs = new String [] {id};

		// No projection map is set here, so these raw column names come back unchanged. The limit
		// of one returns at most the row with this id.
		Cursor c = qb.query(mCountryDBOpenHelper.getReadableDatabase(),
			new String [] {FIELD_ID, FIELD_NAME, FIELD_FLAG, FIELD_CURRENCY},
			selection,
			selectionArgs,
			null ,
			null,
			null,
			"1");
		return c;
	}

}
