package in.pelbero.barcodescanner;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Utility method for detecting the type of the barcode
 */


public class BarcodeTypeDetector {
    /**
     * Returns a code from 0 to 9, or -1 when nothing is set. The order of checks decides the
     * result when several fields are filled: a URL beats a contact, and so on. Code 6 is only
     * reached through the raw-value branch.
     */
    public static int getBarcodeType(Barcode barcode) {
        int barcodeType;
        if (barcode.url != null) {
            barcodeType = 0; //BARCODE TYPE URL
        } else if (barcode.contactInfo != null) {
            barcodeType = 1; //BARCODE TYPE VCARD
        } else if (barcode.calendarEvent != null) {
            barcodeType = 2; //BARCODE TYPE EVENT
        } else if (barcode.email != null) {
            barcodeType = 3; //BARCODE TYPE EMAIL
        } else if (barcode.phone != null) {
            barcodeType = 4; //BARCODE TYPE PHONE
        } else if (barcode.sms != null) {
            barcodeType = 5; //BARCODE TYPE SMS
        } else if (barcode.wifi != null) {
            barcodeType = 7; //BARCODE TYPE WIFI
        } else if (barcode.geoPoint != null) {
            barcodeType = 8; //BARCODE TYPE GEO LOCATION
        } else if (barcode.rawValue != null) {
            // All-digit strings of 10, 12 or 13 characters count as products, such as the 13-digit
            // "4006381333931"; 11 digits count as text.
            if ((barcode.rawValue.length() == 10 || barcode.rawValue.length() == 12
                    || barcode.rawValue.length() == 13) && barcode.rawValue.matches("[0-9]+")) {
                barcodeType = 9; //BARCODE TYPE PRODUCT
            } else {
                barcodeType = 6; //BARCODE TYPE TEXT
            }
        } else {
            barcodeType = -1;
        }
        return barcodeType;
    }
}
