/*
 * Opens settings from the main activity and checks that the three switches save their flipped
 * values, that the licences entry shows a dialog, and that the store and feedback entries start
 * their intents.
 */
package in.pelbero.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResolveInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void registerHandler(Intent intent) {
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent,
                ShadowResolveInfo.newResolveInfo("Handler", "handler.app", "handler.app.Main"));
    }

    @Test
    public void switchesAreSavedAndEntriesOpenLicencesStoreAndFeedback() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_settings).performClick();
        ShadowLooper.idleMainLooper();
        // The cast fails if the container holds anything but SettingsFragment.
        SettingsFragment settings = (SettingsFragment) MainActivityTest.shown(activity);

        // One click flips each switch from its default: vibrate starts on, beep and copy-auto
        // start off.
        settings.findPreference("vibrate").performClick();
        settings.findPreference("beep").performClick();
        settings.findPreference("copy_auto").performClick();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(preferences.getBoolean("vibrate", true));
        assertTrue(preferences.getBoolean("beep", false));
        assertTrue(preferences.getBoolean("copy_auto", false));

        settings.findPreference("open_source").performClick();
        AlertDialog licences = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = licences.findViewById(android.R.id.message);
        // The licences dialog's message lists the gson string resource.
        assertTrue(message.getText().toString().contains(app.getString(R.string.gson)));

        // No app takes market: here, so the store's web page opens instead.
        shadowOf(app).checkActivities(true);
        Uri storePage = Uri.parse(app.getString(R.string.uri_play_store_pelbero));
        registerHandler(new Intent(Intent.ACTION_VIEW, storePage));
        settings.findPreference("more_apps").performClick();
        assertEquals(storePage, shadowOf(activity).getNextStartedActivity().getData());

        // Activity checking is still on, so feedback also needs a registered mail handler.
        registerHandler(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        settings.findPreference("send_feedback").performClick();
        // Feedback opens a bare mailto: address.
        assertEquals(Uri.parse("mailto:"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
