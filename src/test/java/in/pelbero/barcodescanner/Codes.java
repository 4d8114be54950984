/*
 * Builds test inputs from text with ZXing's writers: an opaque black-and-white bitmap, a raw NV21
 * camera frame, and a Barcode read back from that bitmap by the Vision detector, which is how the
 * tests get decoded values like a real scan's.
 */
package in.pelbero.barcodescanner;

import android.graphics.Bitmap;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/** Codes that the tests make with ZXing's writers, as images, preview frames and decoded barcodes. */
final class Codes {

    static Bitmap bitmap(BarcodeFormat format, String text) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 300);
        // Sizing from the matrix rather than the requested 300 keeps the loops below inside both
        // the matrix and the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bitmap;
    }

    /** A 640x480 NV21 preview frame, white but for a QR code of the text in its top left. */
    static byte[] previewFrame(String text) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane followed by half as many chroma bytes: 640 * 480 =
        // 307200, plus 153600, gives 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (matrix.get(x, y)) {
                    // Only the luma plane is written, at a row stride of 640, and the fixed loops
                    // read the matrix at its requested 300 by 300.
                    frame[y * 640 + x] = 0;
                }
            }
        }
        return frame;
    }

    static Barcode decode(BarcodeFormat format, String text) throws WriterException {
        Frame frame = new Frame.Builder().setBitmap(bitmap(format, text)).build();
        // Format mask 0 is the Vision API's all-formats value, and valueAt(0) takes the first
        // barcode found.
        return new BarcodeDetector.Builder(null).setBarcodeFormats(0).build().detect(frame).valueAt(0);
    }
}
