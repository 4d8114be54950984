/*
 * Walks the main activity's buttons, checking after each tap which fragment the container holds
 * and what it shows, starting from the scan screen a fresh launch adds.
 */
package in.pelbero.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnScanAndReachesHistoryAndSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity) instanceof ScanFragment);
        assertTrue(activity.findViewById(R.id.sv_camera).isShown());

        activity.findViewById(R.id.btn_history).performClick();
        // Each switch needs the looper idled, since commit only queues the replace transaction.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof HistoryFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_history_text).getVisibility());

        activity.findViewById(R.id.btn_settings).performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown(activity);
        // The settings screen holds six preferences at its top level.
        assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());

        activity.findViewById(R.id.btn_scan).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof ScanFragment);
    }

    /**
     * Shared with the other tests to read the fragment now in the container.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
