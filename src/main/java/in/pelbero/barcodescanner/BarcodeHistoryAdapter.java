/*
 * Binds each row of the scan history cursor to a list item view. bindView reads the row's id,
 * stored barcode JSON, scan time and type code, decodes the barcode with Gson, and fills in the
 * text, a relative time and a type icon. Listeners on the copy button, the delete button and the
 * whole row lead to copyResult, deleteItem and openResult. These copy the raw value, delete the
 * row through the content resolver once a slide-out animation ends, or open ScanResultActivity
 * with the barcode and type as extras.
 */
package in.pelbero.barcodescanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

/**
 * {@link BarcodeHistoryAdapter} exposes a list of barcode from a {@link android.database.Cursor}
 * to a {@link android.widget.ListView}.
 */

public class BarcodeHistoryAdapter extends CursorAdapter {

    /**
     * Flags of 0 register no content observer and no auto-requery, so the shown data changes only
     * when a new cursor is swapped in. The cursor may be null until the first load arrives.
     */
    public BarcodeHistoryAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    /**
     * The row is deleted only after the slide-out ends, so the list refresh cannot cut the
     * animation short. The row is animated, and the tapped button is unused.
     */
    private void deleteItem(Context context, int id, View row, View button) {
        Animation slideOut = AnimationUtils.loadAnimation(context,
                android.R.anim.slide_out_right);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Appending the row id to the content URI addresses one row, so id 42 gives
                // CONTENT_URI/42 and only that row is deleted.
                Uri barcodeUri = ContentUris.withAppendedId(BarcodeEntry.CONTENT_URI, id);
                int rowsDeleted = context.getContentResolver().delete(barcodeUri, null, null);
                // A count of zero means no row matched the id, for example one that was already
                // removed, so the error toast is shown instead.
                if (rowsDeleted != 0) {
                    Toast.makeText(context, R.string.toast_deleted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.toast_delete_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        row.startAnimation(slideOut);
    }

    private static void openResult(Context context, Barcode result, int type, View v) {
        Intent intent = new Intent(context, ScanResultActivity.class);
        // The keys RESULT and TYPE must match the ones ScanResultActivity.onCreate reads. The
        // Barcode is passed as a Parcelable extra.
        intent.putExtra("RESULT", result);
        intent.putExtra("TYPE", type);
        context.startActivity(intent);
    }

    private static void copyResult(Context context, Barcode result, View v) {
        ClipboardManager clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The raw value is copied, even though the row shows the display value.
        ClipData clipData = ClipData.newPlainText("barcode data", result.rawValue);
        if (clipData != null) {
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(context, R.string.toast_copied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the view itself. The parent is still
        // passed so that the item's layout params apply.
        return LayoutInflater.from(context).inflate(R.layout.list_item_barcode, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        byte[] barBlob = cursor.getBlob(cursor.getColumnIndex("barcodeObject"));
        // The blob holds the barcode serialized as JSON and is decoded here with the platform
        // default charset before Gson rebuilds the Barcode.
        String barcodeJson = new String(barBlob);
        Barcode barcode = new Gson().fromJson(barcodeJson, Barcode.class);
        TextView barcodeContent = view.findViewById(R.id.tv_display);
        barcodeContent.setText(barcode.displayValue);
        long barcodeTime = cursor.getLong(cursor.getColumnIndex("timeScanned"));
        // The label is measured against the clock at bind time and rounded to whole minutes, so it
        // changes only when the row is rebound.
        String barcodeTimeString = DateUtils.
                getRelativeTimeSpanString(barcodeTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        TextView barcodeTimeText = view.findViewById(R.id.tv_time);
        barcodeTimeText.setText(barcodeTimeString);
        int barcodeType = cursor.getInt(cursor.getColumnIndex("barcodeType"));
        ImageView barcodeTypeImage = view.findViewById(R.id.iv_bar_type);
        int drawableId;
        // The codes match those returned by BarcodeTypeDetector.getBarcodeType, from 0 for a URL
        // through 9 for a product. A -1 or any other value falls to the not-found icon.
        switch (barcodeType) {
            case 0:
                drawableId = R.drawable.ic_url;
                break;
            case 1:
                drawableId = R.drawable.ic_vcard;
                break;
            case 2:
                drawableId = R.drawable.ic_cal;
                break;
            case 3:
                drawableId = R.drawable.ic_email;
                break;
            case 4:
                drawableId = R.drawable.ic_phone;
                break;
            case 5:
                drawableId = R.drawable.ic_sms;
                break;
            case 6:
                drawableId = R.drawable.ic_text;
                break;
            case 7:
                drawableId = R.drawable.ic_wifi;
                break;
            case 8:
                drawableId = R.drawable.ic_geo;
                break;
            case 9:
                drawableId = R.drawable.ic_product;
                break;
            default:
                drawableId = R.drawable.ic_not_found;
        }
        barcodeTypeImage.setImageResource(drawableId);
        ImageButton copyButton = view.findViewById(R.id.ib_copy);
        // Listeners are reset on every bind because list item views are recycled. Without this, a
        // reused view would act on a previous row's id and barcode.
        copyButton.setOnClickListener(v -> copyResult(context, barcode, v));
        ImageButton deleteButton = view.findViewById(R.id.ib_delete);
        deleteButton.setOnClickListener(v -> deleteItem(context, id, view, v));
        view.setOnClickListener(v -> openResult(context, barcode, barcodeType, v));
    }
}
