package in.pelbero.barcodescanner.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class BarcodeContract {

	/**
	 * Base content URI of the provider.
	 * The "Content authority" is a name for the entire content provider, similar to the
	 * relationship between a domain name and its website. A convenient string to use for the
	 * content authority is the package name for the app, which is guaranteed to be unique on the
	 * device
	 */
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://in.pelbero.barcodescanner");


	/**
	 * Constants for barcode
	 */
	public static abstract class BarcodeEntry implements BaseColumns {
		/**
		 * The content URI to access the barcode data in the provider
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BarcodeContract.BASE_CONTENT_URI, DbHelper.TABLE_NAME);

		public static boolean isValidBarcodeType(int type) {
			// Accepts 0 to 9 inclusive; this range is what the provider enforces on insert and
			// update.
			return (type <= 9 && type >= 0);
		}
	}
}
