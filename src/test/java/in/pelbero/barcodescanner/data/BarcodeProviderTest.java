/*
 * Exercises the barcode content provider through the app's content resolver: insert, query with a
 * sort order, update and delete on the table and on single rows, MIME types, and the
 * IllegalArgumentException it throws for bad values and unknown URIs.
 */
package in.pelbero.barcodescanner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

@RunWith(RobolectricTestRunner.class)
public class BarcodeProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The boxed time lets a test store null for the scan time.
     */
    private static ContentValues scan(int type, Long timeScanned) {
        ContentValues values = new ContentValues();
        values.put("barcodeObject", "{\"b\":\"x\"}".getBytes());
        values.put("barcodeType", type);
        values.put("timeScanned", timeScanned);
        return values;
    }

    private int typeOfFirst(Uri uri, String sortOrder) {
        // Reads only the first row's type, so the caller picks which row with sortOrder.
        try (Cursor cursor = resolver.query(uri, null, null, null, sortOrder)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("barcodeType"));
        }
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesRows() {
        Uri older = resolver.insert(BarcodeEntry.CONTENT_URI, scan(6, 1000L));
        Uri newer = resolver.insert(BarcodeEntry.CONTENT_URI, scan(9, 2000L));
        // Sorting by time descending puts the later row, type 9, first.
        assertEquals(9, typeOfFirst(BarcodeEntry.CONTENT_URI, "timeScanned DESC"));

        ContentValues update = new ContentValues();
        update.put("barcodeType", 5);
        // An item URI updates only its row, while the table URI below updates both.
        assertEquals(1, resolver.update(older, update, null, null));
        assertEquals(5, typeOfFirst(older, null));
        assertEquals(2, resolver.update(BarcodeEntry.CONTENT_URI, update, null, null));

        // Deleting the newer row by id, then the whole table, removes one row each time.
        assertEquals(1, resolver.delete(newer, null, null));
        assertEquals(1, resolver.delete(BarcodeEntry.CONTENT_URI, null, null));
        try (Cursor cursor = resolver.query(BarcodeEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }

        // The table URI reports a dir MIME type and a row URI an item MIME type.
        assertEquals("vnd.android.cursor.dir/in.pelbero.barcodescanner/barcodes", resolver.getType(BarcodeEntry.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/in.pelbero.barcodescanner/barcodes", resolver.getType(older));
    }

    @Test
    public void refusesBadTypesMissingTimesAndUnknownUris() {
        // Type 10 is out of range, and a null scan time is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(BarcodeEntry.CONTENT_URI, scan(10, 1L)));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(BarcodeEntry.CONTENT_URI, scan(1, null)));

        Uri unknown = Uri.withAppendedPath(BarcodeContract.BASE_CONTENT_URI, "other");
        Uri row = Uri.withAppendedPath(BarcodeEntry.CONTENT_URI, "1");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        // Inserting at a row URI is refused, as is any use of an unknown path.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, scan(1, 1L)));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, scan(1, 1L), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
    }
}
