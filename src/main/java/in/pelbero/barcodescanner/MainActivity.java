/*
 * Hosts one screen at a time in the container view, swapping in the scan, history or settings
 * fragment when its button is tapped, and opens on the scan screen.
 */
package in.pelbero.barcodescanner;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Launcher activity hosting the scan, history and settings screens.
 */
public class MainActivity extends AppCompatActivity {

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_scan).setOnClickListener(view -> showFragment(ScanFragment.newInstance()));
        findViewById(R.id.btn_history).setOnClickListener(view -> showFragment(HistoryFragment.newInstance()));
        findViewById(R.id.btn_settings).setOnClickListener(view -> showFragment(new SettingsFragment()));
        // Only a fresh start adds the scan screen; on recreation the fragment manager restores
        // whichever screen was shown, and adding scan again would replace it.
        if (savedInstanceState == null) {
            showFragment(ScanFragment.newInstance());
        }
    }
}
