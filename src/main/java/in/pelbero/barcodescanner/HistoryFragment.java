/*
 * Shows the scan history in a ListView, newest first. The adapter is created in onCreate with no
 * cursor and attached in onCreateView, which then starts a CursorLoader on
 * BarcodeEntry.CONTENT_URI. Each finished load is swapped into the adapter. The options menu's
 * delete action asks for confirmation and then deletes every history row.
 */
package in.pelbero.barcodescanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import in.pelbero.barcodescanner.data.BarcodeContract.BarcodeEntry;

/**
 * Fragment container for barcode history
 */


public class HistoryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * This adapter is created in onCreate, which the fragment lifecycle runs before onCreateView,
     * so it already exists when it is set on the ListView.
     */
    private BarcodeHistoryAdapter historyAdapter;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * Null selection arguments match all rows, so the whole history is deleted.
     */
    private void clearHistory(DialogInterface dialogInterface, int i) {
        getActivity().getContentResolver().delete(BarcodeEntry.CONTENT_URI, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // Without this call, onCreateOptionsMenu is not invoked and the delete action never
        // appears.
        setHasOptionsMenu(true);
        View emptyView = rootView.findViewById(R.id.empty_history_text);
        ListView barcodeListView = rootView.findViewById(R.id.lv_barcode);
        barcodeListView.setAdapter(historyAdapter);
        // The empty view is shown whenever the adapter has no rows, including before the first
        // cursor arrives.
        barcodeListView.setEmptyView(emptyView);
        // Loader id 0 is reused when the view is recreated, so an existing load delivers its
        // cursor again instead of querying anew.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every column that bindView reads must be listed here. CursorAdapter also requires the
        // _id column.
        String[] projection = {
                "_id",
                "barcodeObject",
                "barcodeType",
                "timeScanned"
        };
        String sortOrder = "timeScanned DESC";
        return new CursorLoader(getActivity(), BarcodeEntry.CONTENT_URI,
                projection, null, null, sortOrder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        historyAdapter = new BarcodeHistoryAdapter(getActivity(), null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its reference before the loader closes the cursor, so no row binds
        // from a closed cursor.
        historyAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the previous cursor open, because the loader owns and closes its
        // cursors.
        historyAdapter.swapCursor(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The dialog has only a Yes button, so the history is deleted only when that button is
            // tapped.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Delete all?")
                    .setPositiveButton("Yes", (dialog, which) -> clearHistory(dialog, which))
                    .create().show();
        }
        return super.onOptionsItemSelected(item);
    }
}
