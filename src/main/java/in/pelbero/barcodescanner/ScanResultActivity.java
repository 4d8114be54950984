/*
 * Shows one scanned barcode that arrives as the RESULT and TYPE intent extras. showResult uses the
 * type code to pick an icon, a caption, a label and a handler for the action button. Each handler
 * builds an intent or a browser tab from the matching structured field of the barcode, such as
 * sms, phone, email, wifi or geoPoint. The result field is set in onCreate before showResult runs,
 * and all handlers read it. Copying to the clipboard can happen on a button tap or, when the
 * copy_auto preference is on, at once.
 */
package in.pelbero.barcodescanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.Calendar;

import in.pelbero.barcodescanner.links.AmazonLinks;

public class ScanResultActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the RESULT extra. Every action handler reads it.
     */
    private Barcode result;
    private TextView foundText;
    private TextView resultText;
    private ImageView typeImage;
    private Button actionButton;
    private Button copyButton;
    private Button affiliateButton;
    /**
     * Default shared preferences, read for the copy_auto flag.
     */
    private SharedPreferences mPreferences;

    /**
     * Opens the URI in a Custom Tab whose toolbar uses the primary dark color.
     */
    private void openCustomTab(Uri uri, View view) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        builder.build().launchUrl(this, uri);
    }

    private void openMap(View v) {
        Double lat = result.geoPoint.lat;
        Double lng = result.geoPoint.lng;
        // String concatenation of the two doubles builds the geo URI, so 12.5 and 77.25 give
        // geo:12.5,77.25.
        Uri mapUri = Uri.parse("geo:" + lat + "," + lng);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(mapUri);
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    private void connectWifi(View v) {
        String networkSSID = result.wifi.ssid;
        String networkPassword = result.wifi.password;
        int security = result.wifi.encryptionType;

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects a text SSID wrapped in double quotes, so Home becomes "Home"
        // including the quotes.
        wifiConfig.SSID = "\"" + networkSSID + "\"";

        // encryptionType follows the Barcode.WiFi constants, where 1 is open and 2 is WPA. Any
        // other value is handled by the last branch.
        if (security == 1) {
            // Open network
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security == 2) {
            // WPA
            wifiConfig.preSharedKey = "\"" + networkPassword + "\"";
        } else {
            // WEP
            wifiConfig.wepKeys[0] = "\"" + networkPassword + "\"";
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }

        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns -1 if the configuration is rejected; the current network is then kept.
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1) return;
        // Dropping the current network first lets enableNetwork with true select the new one, and
        // reconnect then connects to it.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();

    }

    private void showResult(int type) {
        // When the copy_auto preference is on, the copy happens before anything is displayed.
        if (mPreferences.getBoolean("copy_auto", false)) copyToClipboard();
        // The screen shows the display value, while copying uses the raw value.
        resultText.setText(result.displayValue);
        // The copy listener is set for every type. Only the default case then hides the button.
        copyButton.setOnClickListener(this::onCopyClicked);
        // The codes come from BarcodeTypeDetector.getBarcodeType, and each case sets the icon,
        // caption, button label and handler. A type of -1 never reaches this switch because
        // onCreate skips showResult, so the default case handles only codes outside -1 to 9.
        switch (type) {
            case 0:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_url));
                foundText.setText(R.string.found_website);
                actionButton.setText(R.string.btn_url);
                actionButton.setOnClickListener(this::openWebsite);
                break;
            case 1:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_vcard));
                foundText.setText(R.string.found_contact);
                actionButton.setText(R.string.btn_vcard);
                actionButton.setOnClickListener(this::addContact);
                break;
            case 2:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_cal));
                foundText.setText(R.string.found_event);
                actionButton.setText(R.string.btn_calendar);
                actionButton.setOnClickListener(this::addEvent);
                break;
            case 3:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_email));
                foundText.setText(R.string.found_email);
                actionButton.setText(R.string.btn_email);
                actionButton.setOnClickListener(this::sendEmail);
                break;
            case 4:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_phone));
                foundText.setText(R.string.found_phone);
                actionButton.setText(R.string.btn_phone);
                actionButton.setOnClickListener(this::dialPhone);
                break;
            case 5:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_sms));
                foundText.setText(R.string.found_sms);
                actionButton.setText(R.string.btn_sms);
                actionButton.setOnClickListener(this::sendSms);
                break;
            case 6:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_text));
                foundText.setText(R.string.found_text);
                actionButton.setText(R.string.btn_text);
                actionButton.setOnClickListener(this::searchText);
                break;
            case 7:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi));
                foundText.setText(R.string.found_wifi);
                actionButton.setText(R.string.btn_wifi);
                actionButton.setOnClickListener(this::connectWifi);
                break;
            case 8:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_geo));
                foundText.setText(R.string.found_location);
                actionButton.setText(R.string.btn_geo);
                actionButton.setOnClickListener(this::openMap);
                break;
            case 9:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_product));
                foundText.setText(R.string.found_product);
                // The affiliate button is shown only for products and is hidden again below if no
                // search URI can be built.
                affiliateButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.btn_product);
                actionButton.setOnClickListener(this::searchProduct);
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM's ISO country code selects the regional search link. A null code leaves
                // amazonUri null.
                String countryCode = tm.getSimCountryIso();
                Uri amazonUri = null;
                if (countryCode != null) {
                    amazonUri = AmazonLinks.buildSearchUri(countryCode, result.displayValue);
                }
                if (amazonUri != null) {
                    // A final copy is needed because amazonUri is assigned twice, so the lambda
                    // cannot capture it directly.
                    final Uri finalAmazonUri = amazonUri;
                    affiliateButton.setOnClickListener(view -> openCustomTab(finalAmazonUri, view));
                } else {
                    affiliateButton.setVisibility(View.GONE);
                }
                break;
            default:
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_found));
                foundText.setText(R.string.found_nothing);
                actionButton.setText(R.string.btn_default);
                // Disabling the action and hiding the copy button leaves nothing to act on.
                // INVISIBLE keeps the button's space in the layout.
                actionButton.setEnabled(false);
                copyButton.setVisibility(View.INVISIBLE);
        }


    }

    private void searchProduct(View view) {
        // The display value is appended unencoded to the search prefix held in uri_google.
        Uri uri = Uri.parse(getString(R.string.uri_google) + result.displayValue);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        builder.build().launchUrl(this, uri);
    }

    private void searchText(View view) {
        // Unlike searchProduct, this version encodes the text, so "a b&c" becomes a%20b%26c and
        // cannot break the query.
        Uri uri = Uri.parse(getString(R.string.uri_google) + Uri.encode(result.displayValue));
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        builder.build().launchUrl(this, uri);
    }

    private void sendSms(View view) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        // The smsto URI selects the recipient, and the sms_body extra fills in the message text.
        smsIntent.setData(Uri.parse("smsto:" + result.sms.phoneNumber));
        smsIntent.putExtra("sms_body", result.sms.message);
        // The resolveActivity check avoids an ActivityNotFoundException. When no app can handle
        // the intent, the tap does nothing.
        if (smsIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(smsIntent);
        }
    }

    private void dialPhone(View view) {
        Intent pIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in. It places no call and needs
        // no call permission.
        pIntent.setData(Uri.parse("tel:" + result.phone.number));
        if (pIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(pIntent);
        }
    }

    private void sendEmail(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The bare mailto URI limits handlers to email apps, while the recipient goes in the
        // EXTRA_EMAIL array.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{result.email.address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, result.email.subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, result.email.body);
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    private void addEvent(View view) {
        Calendar start = Calendar.getInstance();
        // Calendar.set takes year, month, day, hour and minute; clear() first zeroes the seconds
        // and milliseconds, which would otherwise keep the current time's values. The barcode's
        // month runs from 1, Calendar's from 0.
        start.clear();
        // Seconds and milliseconds stay zero, and the 1-based month shifts down, so a barcode
        // month of 3 (March) becomes 2.
        start.set(
                result.calendarEvent.start.year,
                result.calendarEvent.start.month - 1,
                result.calendarEvent.start.day,
                result.calendarEvent.start.hours,
                result.calendarEvent.start.minutes
        );
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(
                result.calendarEvent.end.year,
                result.calendarEvent.end.month - 1,
                result.calendarEvent.end.day,
                result.calendarEvent.end.hours,
                result.calendarEvent.end.minutes
        );
        // ACTION_INSERT on the events URI opens the calendar app's editor already filled in. The
        // begin and end times are epoch milliseconds built in the device's default time zone.
        Intent calIntent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, result.calendarEvent.summary)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, result.calendarEvent.location)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());
        if (calIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(calIntent);
        }
    }

    private void addContact(View view) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Only the name, first phone, first email and first address line are passed. Each array is
        // checked for length and a null first entry before it is read.
        if (result.contactInfo.name.formattedName != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, result.contactInfo.name.formattedName);
        }
        if (result.contactInfo.phones.length >= 1 && result.contactInfo.phones[0] != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, result.contactInfo.phones[0].number);
        }
        if (result.contactInfo.emails.length >= 1 && result.contactInfo.emails[0] != null) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, result.contactInfo.emails[0].address);
        }
        if (result.contactInfo.addresses.length >= 1 && result.contactInfo.addresses[0] != null) {
            if (result.contactInfo.addresses[0].addressLines.length >= 1
                    && result.contactInfo.addresses[0].addressLines[0] != null) {
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL,
                        result.contactInfo.addresses[0].addressLines[0]);
            }
        }
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void openWebsite(View v) {
        // The display value is parsed as the URL exactly as it was scanned.
        Uri uri = Uri.parse(result.displayValue);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        builder.build().launchUrl(this, uri);
    }

    /**
     * Adapts copyToClipboard to the View.OnClickListener shape used by the method reference in
     * showResult.
     */
    private void onCopyClicked(View view) {
        copyToClipboard();
    }

    private void copyToClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the raw value, as BarcodeHistoryAdapter does.
        ClipData clipData = ClipData.newPlainText("barcode data", result.rawValue);
        if (clipData != null) {
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(this, R.string.toast_copied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        // All views are looked up before showResult, which writes to every one of them.
        typeImage = findViewById(R.id.iv_barcode_type);
        foundText = findViewById(R.id.tv_we_found);
        resultText = findViewById(R.id.tv_result);
        actionButton = findViewById(R.id.btn_result_action);
        copyButton = findViewById(R.id.btn_result_copy);
        affiliateButton = findViewById(R.id.btn_result_affiliate);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra leaves result null, and showResult then fails on its display value.
            result = intent.getParcelableExtra("RESULT");
            // -1 is both the fallback for a missing TYPE extra and the undetected code from
            // BarcodeTypeDetector. In either case the screen keeps its layout defaults.
            int type = intent.getIntExtra("TYPE", -1);
            if (type != -1) {
                showResult(type);
            }
        }

    }
}
