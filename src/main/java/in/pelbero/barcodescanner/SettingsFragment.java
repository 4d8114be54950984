/*
 * Loads the settings screen from XML and attaches click handlers to three preferences by key.
 * These open a license dialog, open a store listing, or start a feedback email. Each handler
 * returns true so the click counts as handled.
 */
package in.pelbero.barcodescanner;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Fragment for barcode settings.
 */

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_settings);

        // These keys must exist in pref_settings. findPreference returns null for an unknown key,
        // and the call would then throw.
        findPreference("open_source").setOnPreferenceClickListener(preference -> showOpenSourceLicenses(preference));
        findPreference("more_apps").setOnPreferenceClickListener(preference -> openMoreApps(preference));
        findPreference("send_feedback").setOnPreferenceClickListener(preference -> sendFeedback(preference));
    }

    private boolean sendFeedback(Preference preference) {
        // The mailto URI with the recipient in EXTRA_EMAIL limits the chooser to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Regarding FastQR app");

        // If no email app is installed, the tap does nothing instead of throwing.
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }

        return true;
    }

    private boolean openMoreApps(Preference preference) {
        // The market URI is tried first. If no app can open it, the web store URI is started
        // instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.uri_market_pelbero))));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.uri_play_store_pelbero))));
        }
        return true;
    }

    private boolean showOpenSourceLicenses(Preference preference) {
        // The message joins the two library notice strings in the order shown.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.os_library)
                .setMessage(getString(R.string.mobile_vision)
                        + getString(R.string.gson))
                .setPositiveButton(R.string.ok,
                        (dialogInterface, i) -> cancelDialog(dialogInterface, i))
                .show();

        return true;
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        // cancel dismisses the dialog and runs any cancel listener, so OK simply closes it.
        dialogInterface.cancel();
    }


}
