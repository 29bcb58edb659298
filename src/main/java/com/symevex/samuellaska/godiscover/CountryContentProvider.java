package com.symevex.samuellaska.godiscover;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

/**
 * Read-only provider for search suggestions over CountryDB. Every query result starts with a "my
 * location" row, and all write methods throw.
 */
public class CountryContentProvider extends ContentProvider
{
	// Content authority as specified by the service provider
	public static final String AUTHORITY
		= "com.symevex.samuellaska.godiscover.CountryContentProvider";

	// URI to access the content provider, parsed from the authority string
	public static final Uri CONTENT_URI
		= Uri.parse("content://" + AUTHORITY + "/countries");

	// Integer constants to be paired with URI patterns for the UriMatcher
	private static final int SUGGESTIONS_COUNTRY = 1;
	private static final int SEARCH_COUNTRY = 2;
	private static final int GET_COUNTRY = 3;

	CountryDB mCountryDB = null;
	UriMatcher mUriMatcher = buildUriMatcher();

	// URI matcher used to map a URI to the code of the incoming query
	private UriMatcher buildUriMatcher()
	{
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		// Full-text search suggestions pattern
		matcher.addURI(
			AUTHORITY,"search_suggest_query",SUGGESTIONS_COUNTRY);
		// Items search pattern
		matcher.addURI(
			AUTHORITY,"countries",SEARCH_COUNTRY);
		// Get Country pattern
		matcher.addURI(AUTHORITY,"countries/#",GET_COUNTRY);
		return matcher;
	}

	@Override
	public boolean onCreate()
	{
		// Initialize the content provider
	    mCountryDB = new CountryDB(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
	{
		// Use the UriMatcher to see what kind of query we have and
		// format the Uri
		// Remove first blank space
		if (selectionArgs != null && selectionArgs[0].length()>1 && selectionArgs[0].charAt(0)==' ')	selectionArgs[0] =selectionArgs[0].substring(1);
		Cursor c = null;
		switch (mUriMatcher.match(uri))
		{
			case SUGGESTIONS_COUNTRY:
               c = mCountryDB.getCountries(selectionArgs);
               break;
			case SEARCH_COUNTRY:
               c = mCountryDB.getCountries(selectionArgs);
               break;
			case GET_COUNTRY:
				String id = uri.getLastPathSegment();
                c = mCountryDB.getCountry (id);
               break;
		}

        // Same names and order as the projection in CountryDB.getCountries, so both merged cursors
        // share column positions.
        String [] columns = new String [] {"_id" , "suggest_text_1",
                "suggest_icon_1","suggest_text_2", "suggest_intent_extra_data"};
        MatrixCursor extras = new MatrixCursor(columns);
        String city = getContext().getResources().getString(R.string.my_location);
        // Id "-1" cannot clash with the autoincrement ids of the countries table, which are
        // positive. The city label also serves as the intent extra data.
        Object [] row = {"-1" , city , R.drawable.ic_my_location_blue_24dp ,"",city};
        extras.addRow(row);

		// The extra row comes first, so it is listed even when no country matches.
		Cursor[] cursors = { extras,c };

		Cursor extendedCursor = new MergeCursor (cursors);
        return extendedCursor;
	}

	// Other required implementations...
	public String getType(Uri uri){ throw new UnsupportedOperationException(); }
	public Uri insert(Uri uri, ContentValues values){ throw new UnsupportedOperationException(); }
	public int delete(Uri uri, String selection, String[] selectionArgs){ throw new UnsupportedOperationException();}
	public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs){ throw new UnsupportedOperationException(); }
}
