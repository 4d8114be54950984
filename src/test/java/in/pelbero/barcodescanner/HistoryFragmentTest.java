/*
 * Drives the history screen end to end: rows go in through the content provider, the screen is
 * opened from the main activity, and the test checks order, relative times and icons, then tapping
 * a row, copying, deleting one row and clearing all through the menu.
 */
package in.pelbero.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a row with the same columns the scanner saves: the Barcode as Gson JSON bytes, its
     * detected type and the scan time in milliseconds.
     */
    private void insertScan(String text, long timeScanned) throws Exception {
        Barcode barcode = Codes.decode(BarcodeFormat.QR_CODE, text);
        ContentValues values = new ContentValues();
        values.put("barcodeObject", new Gson().toJson(barcode).getBytes());
        values.put("barcodeType", BarcodeTypeDetector.getBarcodeType(barcode));
        values.put("timeScanned", timeScanned);
        app.getContentResolver().insert(BarcodeEntry.CONTENT_URI, values);
    }

    /** The loader queries on a background thread: idles the main looper until the rows are in. */
    private static void awaitRows(ListView list, int rows) throws InterruptedException {
        // Gives up after 200 rounds of 10 ms, about two seconds, and lets the assertion report the
        // count it reached.
        for (int i = 0; i < 200 && list.getChildCount() != rows; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(rows, list.getChildCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstReopensCopiesAndDeletes() throws Exception {
        long now = System.currentTimeMillis();
        // Times are set relative to now so the rows read exactly as 2 days and 5 minutes ago.
        insertScan("tel:5551234", now - 2 * DateUtils.DAY_IN_MILLIS);
        insertScan("https://example.com/a", now - 5 * DateUtils.MINUTE_IN_MILLIS);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_history).performClick();
        // Runs the fragment transaction, which commit only queues.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.lv_barcode);
        awaitRows(list, 2);

        // The URL was scanned later, so it sits first.
        View newest = list.getChildAt(0);
        assertEquals("https://example.com/a", text(newest, R.id.tv_display));
        assertEquals("5 minutes ago", text(newest, R.id.tv_time));
        ImageView icon = newest.findViewById(R.id.iv_bar_type);
        assertEquals(R.drawable.ic_url, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("2 days ago", text(list.getChildAt(1), R.id.tv_time));

        // Tapping a row reopens the stored scan in the result activity, with its type and Barcode
        // as extras.
        newest.performClick();
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(0, reopened.getIntExtra("TYPE", -1));
        assertEquals("https://example.com/a", ((Barcode) reopened.getParcelableExtra("RESULT")).displayValue);

        // The copy button on the older row copies its raw value, prefix included.
        list.getChildAt(1).findViewById(R.id.ib_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tel:5551234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.toast_copied), ShadowToast.getTextOfLatestToast());

        newest.findViewById(R.id.ib_delete).performClick();
        // Advances the main looper clock by one second, running anything scheduled in that span
        // before the toast and list are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.toast_deleted), ShadowToast.getTextOfLatestToast());
        awaitRows(list, 1);
        // The remaining row shows the display value, without the tel: prefix its raw value has.
        assertEquals("5551234", text(list.getChildAt(0), R.id.tv_display));

        // Clearing all goes through a confirmation dialog; only its positive button deletes, after
        // which the empty-history text shows.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows(list, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_history_text).getVisibility());
    }
}
