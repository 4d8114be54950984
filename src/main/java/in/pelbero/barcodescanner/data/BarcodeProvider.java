package in.pelbero.barcodescanner.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

public class BarcodeProvider extends ContentProvider {

	private static final String TAG = "BarcodeProvider";

	/**
	 * URI matcher code for the content URI for the barcode table
	 */
	private static final int BARCODE = 0x4E;

	/**
	 * URI matcher code for the content URI for a single barcode in the barcodes table
	 */
	private static final int BARCODE_ID = 0x346;

	/**
	 * {@link UriMatcher} object to match a content URI to a corresponding code.
	 * The input passed into the constructor represents the code to return for the root URI.
	 * It's common to use NO_MATCH as the input for this case.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Static initializer. This is run the first time anything is called from this class.
	 */
	static {
		/*
		 * The calls to addURI() go here, for all the content URI patterns that the provider
		 * should recognize.
		 */

		/*
		 * Sets the integer value for multiple rows in barcodes table to BARCODE, notice that no wildcard is used
		 * in the path
		 */
		URI_MATCHER.addURI("in.pelbero.barcodescanner", "barcodes", BARCODE);

		/*
		 * Sets the integer value for single row in barcodes table to BARCODE_ID. Notice that # wildcard is
		 * used in the pattern. This is a really important distinction. * matches any string(consists of alphanumeric
		 * characters) and
		 * # matches a integer.
		 * So it's perfectly safe to use this wildcard matching cause if the pattern is matched
		 * the path segment after barcodes can be nothing other than an integer
		 */
		URI_MATCHER.addURI("in.pelbero.barcodescanner", "barcodes/#", BARCODE_ID);
	}

	private DbHelper dbHelper;

	/**
	 * Validation runs first, so a bad type or null time throws even when nothing would be written.
	 */
	private int updateBarcodes(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		validateValues(values);

		// If there are no values to update, then don't try to update the database
		if (values.size() == 0) {
			return 0;
		}

		// Otherwise, get writeable database to update the data
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		// Returns the number of database rows affected by the update statement
		int rowsUpdated = database.update(DbHelper.TABLE_NAME, values, selection, selectionArgs);

		// If 1 or more rows were updated, then notify all listeners that the data at the
		// given URI has changed
		if (rowsUpdated != 0) {
			// Listeners are notified only when a row changed.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return rowsUpdated;
	}


	/**
	 * A failed insert is logged and returns null, without notifying listeners.
	 */
	private Uri insertBarcode(Uri uri, ContentValues values) {
		// Check that the values are valid
		validateValues(values);

		// Get writeable database
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		// Insert the new barcode with the given values
		long id = database.insert(DbHelper.TABLE_NAME, null, values);
		// If the ID is -1, then the insertion failed. Log it and return null.
		if (id == -1) {
			Log.d(TAG, "Failed to insert row for " + uri);
			return null;
		}

		// Notify all listeners that the data at the given URI has changed
		getContext().getContentResolver().notifyChange(uri, null);

		// Return the new URI with the ID appended to the end
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Sanity checks the {@code ContentValues} for insert and update
	 */
	private void validateValues(ContentValues values) {
		// Keys are checked only if present, so inserts relying on NOT NULL columns fail at the
		// database instead.
		if (values.containsKey("barcodeType")) {
			Integer type = values.getAsInteger("barcodeType");
			// A null or out-of-range type (outside 0 to 9) is rejected.
			if (type == null || !BarcodeEntry.isValidBarcodeType(type)) {
				throw new IllegalArgumentException("Invalid Category");
			}
		}

		if (values.containsKey("timeScanned")) {
			String time = values.getAsString("timeScanned");
			if (time == null) {
				throw new IllegalArgumentException("No time babe");
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Get writeable database
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		final int match = URI_MATCHER.match(uri);
		int rowsDeleted;
		switch (match) {
			// With a null selection this deletes every row.
			case BARCODE:
				// Delete all rows that match the selection and selection args
				break;
			case BARCODE_ID:
				// Delete a single row given by the ID in the URI
				selection = BarcodeEntry._ID + "=?";
				selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
				break;
			default:
				throw new IllegalArgumentException("Deletion is not supported for " + uri);
		}

		rowsDeleted = database.delete(DbHelper.TABLE_NAME, selection, selectionArgs);

		// If 1 or more rows were deleted, then notify all listeners that the data at the
		// given URI has changed
		if (rowsDeleted != 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		final int match = URI_MATCHER.match(uri);
		switch (match) {
			case BARCODE:
				// Directory type for the whole table; the item type below is for one row.
				return "vnd.android.cursor.dir/in.pelbero.barcodescanner/barcodes";
			case BARCODE_ID:
				return "vnd.android.cursor.item/in.pelbero.barcodescanner/barcodes";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri + " with match " + match);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int match = URI_MATCHER.match(uri);
		switch (match) {
			case BARCODE:
				return insertBarcode(uri, values);
			default:
				throw new IllegalArgumentException("Insertion is not supported");
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();

		Cursor cursor;

		final int match = URI_MATCHER.match(uri);
		switch (match) {
			case BARCODE:
				// The Cursor contains all rows from the table.
				cursor = database.query(DbHelper.TABLE_NAME,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				break;
			case BARCODE_ID:
				selection = BarcodeEntry._ID + "=?";
				selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

				// This will perform a query on the barcodes table where the _id
				// equals the ID in the URI to return a
				// Cursor containing that row of the table.
				cursor = database.query(
						DbHelper.TABLE_NAME,
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Cannot query unknown URI " + uri);
		}

		// Cursors watch the queried URI, so notifyChange on it makes loaders re-query.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int match = URI_MATCHER.match(uri);
		switch (match) {
			case BARCODE:
				// Update all rows that match the selection and selection args
				return updateBarcodes(uri, values, selection, selectionArgs);
			case BARCODE_ID:
				// Update a single row given by the ID in the URI
				selection = BarcodeEntry._ID + "=?";
				selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
				return updateBarcodes(uri, values, selection, selectionArgs);
		}
		throw new IllegalArgumentException("Update is not supported for " + uri);
	}
}
