/*
 * Checks the type codes, 0 to 9 and -1, that getBarcodeType gives for barcodes the Vision detector
 * reads back from ZXing-drawn images of each kind of content.
 */
package in.pelbero.barcodescanner;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTypeDetectorTest {

    /**
     * Draws the text as a QR code and returns the type of the barcode decoded from it.
     */
    private static int typeOf(String text) throws Exception {
        return BarcodeTypeDetector.getBarcodeType(Codes.decode(BarcodeFormat.QR_CODE, text));
    }

    @Test
    public void decodedCodesGetTheTypeOfTheirKind() throws Exception {
        assertEquals(0, typeOf("https://example.com/a"));
        assertEquals(1, typeOf("MECARD:N:Doe,John;TEL:5551234;EMAIL:john@example.com;ADR:1 Main St;;"));
        assertEquals(2, typeOf("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20261224T180000\nEND:VEVENT"));
        assertEquals(3, typeOf("MATMSG:TO:john@example.com;SUB:Hi;BODY:Hello;;"));
        assertEquals(4, typeOf("tel:5551234"));
        assertEquals(5, typeOf("SMSTO:5551234:Hello"));
        assertEquals(6, typeOf("just some words"));
        assertEquals(7, typeOf("WIFI:S:Home;T:WPA;P:secret;;"));
        assertEquals(8, typeOf("geo:12.5,77.25"));
        assertEquals(9, BarcodeTypeDetector.getBarcodeType(Codes.decode(BarcodeFormat.EAN_13, "4006381333931")));
        // Ten digits in a QR code count as a product (9), while eleven digits fall back to text
        // (6).
        assertEquals(9, typeOf("0123456789"));
        assertEquals(6, typeOf("01234567890"));
        // A Barcode with no decoded fields gets -1.
        assertEquals(-1, BarcodeTypeDetector.getBarcodeType(new Barcode()));
    }
}
