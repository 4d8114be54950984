/*
 * Opens the result screen directly with RESULT and TYPE extras and checks what it shows and does:
 * labels, icon, copying, auto-copy, the unknown-type state, the intent each content kind starts,
 * the Wi-Fi network it adds, and the store button that depends on the SIM country.
 */
package in.pelbero.barcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ScanResultActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity from an intent carrying the Barcode and type in the extras the scanner
     * uses, and runs it through setup.
     */
    private ScanResultActivity open(Barcode result, int type) {
        Intent intent = new Intent(app, ScanResultActivity.class).putExtra("RESULT", result).putExtra("TYPE", type);
        return Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
    }

    /**
     * Uses the detector's own type for the code, as a real scan would.
     */
    private ScanResultActivity open(String text) throws Exception {
        Barcode barcode = Codes.decode(BarcodeFormat.QR_CODE, text);
        return open(barcode, BarcodeTypeDetector.getBarcodeType(barcode));
    }

    /** Taps the action of a QR code of the text, with an app registered for the handled intent. */
    private Intent act(String text, Intent handled) throws Exception {
        // Registers a handler for the expected intent when one is given; the method returns null
        // when tapping started no activity.
        if (handled != null) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled,
                    ShadowResolveInfo.newResolveInfo("Handler", "handler.app", "handler.app.Main"));
        }
        ScanResultActivity activity = open(text);
        activity.findViewById(R.id.btn_result_action).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the primary clip's first item as text, failing if nothing has been copied.
     */
    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void showsResultCopiesRawValueAndDisablesUnknownTypes() throws Exception {
        ScanResultActivity activity = open("https://example.com/a");
        ImageView icon = activity.findViewById(R.id.iv_barcode_type);
        assertEquals(R.drawable.ic_url, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A URL gets the website label, its icon and the URL action text.
        assertEquals(app.getString(R.string.found_website), text(activity, R.id.tv_we_found));
        assertEquals("https://example.com/a", text(activity, R.id.tv_result));
        assertEquals(app.getString(R.string.btn_url), text(activity, R.id.btn_result_action));
        activity.findViewById(R.id.btn_result_copy).performClick();
        assertEquals("https://example.com/a", clip());
        assertEquals(app.getString(R.string.toast_copied), ShadowToast.getTextOfLatestToast());

        // Type 10 lies outside the known 0 to 9, so the screen says found-nothing, disables the
        // action and hides copy.
        ScanResultActivity unknown = open(Codes.decode(BarcodeFormat.QR_CODE, "words"), 10);
        assertEquals(app.getString(R.string.found_nothing), text(unknown, R.id.tv_we_found));
        assertFalse(unknown.findViewById(R.id.btn_result_action).isEnabled());
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.btn_result_copy).getVisibility());

        // With auto-copy on, opening the result copies the raw value without a tap, while the
        // screen shows the display value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("copy_auto", true).commit();
        ScanResultActivity phone = open("tel:5551234");
        assertEquals("5551234", text(phone, R.id.tv_result));
        assertEquals("tel:5551234", clip());
    }

    @Test
    public void actionButtonActsOnEachKind() throws Exception {
        // The URL here and the plain text below are started with no handler registered.
        assertEquals(Uri.parse("https://example.com/a"), act("https://example.com/a", null).getData());

        // MECARD writes the name surname first; the contact insert gets given name then surname,
        // and TEL, EMAIL and ADR map to phone, email and postal address.
        Intent contact = act("MECARD:N:Doe,John;TEL:5551234;EMAIL:john@example.com;ADR:1 Main St;;",
                new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE));
        assertEquals("John Doe", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("5551234", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("john@example.com", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("1 Main St", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // DTSTART and DTEND carry no zone and are read in the default time zone, matching the
        // GregorianCalendar values below.
        Intent event = act("BEGIN:VEVENT\nSUMMARY:Party\nLOCATION:Home\nDTSTART:20261224T180000\n"
                        + "DTEND:20261224T200000\nEND:VEVENT",
                new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));
        assertEquals("Party", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Home", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 18, 0).getTimeInMillis(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 20, 0).getTimeInMillis(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // The email action fills the address array, subject and body from the MATMSG fields.
        Intent email = act("MATMSG:TO:john@example.com;SUB:Hi;BODY:Hello;;",
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        assertArrayEquals(new String[]{"john@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_TEXT));

        // A phone code starts a dial action.
        assertEquals(Intent.ACTION_DIAL, act("tel:5551234",
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"))).getAction());
        // The SMS body travels in the sms_body extra.
        assertEquals("Hello", act("SMSTO:5551234:Hello",
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234"))).getStringExtra("sms_body"));
        // Reading q back unchanged shows the search URI encodes the ampersand, spaces and hash.
        assertEquals("fish & chips #1", act("fish & chips #1", null).getData().getQueryParameter("q"));

        // Wi-Fi starts no activity; the network is added with its SSID and key in quotes and then
        // enabled.
        assertNull(act("WIFI:S:Home;T:WPA;P:secret;;", null));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", network.SSID);
        assertEquals("\"secret\"", network.preSharedKey);
        assertEquals(network.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // A geo code starts a view intent.
        assertEquals(Intent.ACTION_VIEW, act("geo:12.5,77.25",
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:12.5,77.25"))).getAction());
    }

    @Test
    public void productSearchesAndOffersTheStoreOnlyForItsSimCountries() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM country of in shows the store button; fr below hides it.
        shadowOf(telephony).setSimCountryIso("in");
        ScanResultActivity activity = open(Codes.decode(BarcodeFormat.EAN_13, "4006381333931"), 9);
        activity.findViewById(R.id.btn_result_action).performClick();
        // The action searches the product's raw value appended to the uri_google string.
        assertEquals(Uri.parse(app.getString(R.string.uri_google) + "4006381333931"),
                shadowOf(activity).getNextStartedActivity().getData());
        View affiliate = activity.findViewById(R.id.btn_result_affiliate);
        assertEquals(View.VISIBLE, affiliate.getVisibility());
        affiliate.performClick();
        // The store button opens a keyword search for the same code.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString()
                .startsWith("https://www.amazon.in/s?keywords=4006381333931"));

        shadowOf(telephony).setSimCountryIso("fr");
        activity = open(Codes.decode(BarcodeFormat.EAN_13, "4006381333931"), 9);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_result_affiliate).getVisibility());
    }
}
