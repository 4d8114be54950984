/*
 * Creates and opens the SQLite file history.db behind the barcode content provider. Its single
 * table, barcodes, holds an autoincrement _id, the scanned barcode as a non-null BLOB, an integer
 * type and the scan time. TABLE_NAME also forms the provider's content URI path, so renaming it
 * changes that URI.
 */
package in.pelbero.barcodescanner.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

public class DbHelper extends SQLiteOpenHelper {

    static final String TABLE_NAME = "barcodes";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "history.db";
    private static final String COMMA_SEP = ", ";
    /**
     * Column names here must match the ContentValues keys that ScanFragment writes and the
     * provider validates.
     */
    private static final String CREATE_TABLE_BARCODES = "CREATE TABLE " +
            TABLE_NAME + "(" +
            BarcodeEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
            "barcodeObject" + " BLOB NOT NULL" + COMMA_SEP +
            "barcodeType" + " INTEGER NOT NULL" + COMMA_SEP +
            "timeScanned" + " INT NOT NULL" +
        ");";

    public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_BARCODES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
