package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.util.Calendar;

/**
 * Stand-in for Mobile Vision's BarcodeDetector (play-services-vision is not served here): decodes
 * a frame with ZXing core and parses the text into {@link Barcode}'s fields.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
    }

    /** Returns the decoded code under key 0, or an empty array when the frame holds none. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        if (reader == null) {
            throw new IllegalStateException("Detector is released");
        }
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
            barcodes.put(0, toBarcode(result.getText(), ResultParser.parseResult(result)));
        } catch (NotFoundException e) {
            // No code in this frame.
        }
        return barcodes;
    }

    /** Drops the reader with the processor, so detect() on a released detector fails. */
    @Override
    public void release() {
        super.release();
        reader = null;
    }

    private static Barcode toBarcode(String text, ParsedResult parsed) {
        Barcode barcode = new Barcode();
        barcode.b = text;
        barcode.c = parsed.getDisplayResult();
        if (parsed instanceof URIParsedResult) {
            barcode.j = ((URIParsedResult) parsed).getURI();
            barcode.c = barcode.j;
        } else if (parsed instanceof AddressBookParsedResult) {
            AddressBookParsedResult contact = (AddressBookParsedResult) parsed;
            barcode.m = new Barcode.ContactInfo();
            barcode.m.a = new Barcode.PersonName();
            barcode.m.a.a = first(contact.getNames());
            String[] numbers = orEmpty(contact.getPhoneNumbers());
            barcode.m.d = new Barcode.Phone[numbers.length];
            for (int n = 0; n < numbers.length; n++) {
                barcode.m.d[n] = new Barcode.Phone();
                barcode.m.d[n].b = numbers[n];
            }
            String[] emails = orEmpty(contact.getEmails());
            barcode.m.e = new Barcode.Email[emails.length];
            for (int n = 0; n < emails.length; n++) {
                barcode.m.e[n] = new Barcode.Email();
                barcode.m.e[n].b = emails[n];
            }
            String[] addresses = orEmpty(contact.getAddresses());
            barcode.m.g = new Barcode.Address[addresses.length];
            for (int n = 0; n < addresses.length; n++) {
                barcode.m.g[n] = new Barcode.Address();
                barcode.m.g[n].b = addresses[n].split("\n");
            }
        } else if (parsed instanceof CalendarParsedResult) {
            CalendarParsedResult event = (CalendarParsedResult) parsed;
            barcode.l = new Barcode.CalendarEvent();
            barcode.l.b = event.getSummary();
            barcode.l.c = event.getLocation();
            barcode.l.f = dateTime(event.getStartTimestamp());
            // An event with no end ends at its start.
            barcode.l.g = dateTime(event.getEndTimestamp() < 0 ? event.getStartTimestamp() : event.getEndTimestamp());
        } else if (parsed instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
            barcode.f = new Barcode.Email();
            barcode.f.b = first(email.getTos());
            barcode.f.c = email.getSubject();
            barcode.f.d = email.getBody();
        } else if (parsed instanceof TelParsedResult) {
            barcode.g = new Barcode.Phone();
            barcode.g.b = ((TelParsedResult) parsed).getNumber();
        } else if (parsed instanceof SMSParsedResult) {
            SMSParsedResult sms = (SMSParsedResult) parsed;
            barcode.h = new Barcode.Sms();
            barcode.h.a = sms.getBody();
            barcode.h.b = first(sms.getNumbers());
        } else if (parsed instanceof WifiParsedResult) {
            WifiParsedResult wifi = (WifiParsedResult) parsed;
            barcode.i = new Barcode.WiFi();
            barcode.i.a = wifi.getSsid();
            barcode.i.b = wifi.getPassword();
            String encryption = wifi.getNetworkEncryption();
            barcode.i.c = "WEP".equals(encryption) ? 3 : "nopass".equals(encryption) ? 1 : 2;
        } else if (parsed instanceof GeoParsedResult) {
            barcode.k = new Barcode.GeoPoint();
            barcode.k.a = ((GeoParsedResult) parsed).getLatitude();
            barcode.k.b = ((GeoParsedResult) parsed).getLongitude();
        }
        return barcode;
    }

    private static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values;
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    private static Barcode.CalendarDateTime dateTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Barcode.CalendarDateTime dateTime = new Barcode.CalendarDateTime();
        dateTime.a = calendar.get(Calendar.YEAR);
        // Months run from 1, as the barcode writes them.
        dateTime.b = calendar.get(Calendar.MONTH) + 1;
        dateTime.c = calendar.get(Calendar.DAY_OF_MONTH);
        dateTime.d = calendar.get(Calendar.HOUR_OF_DAY);
        dateTime.e = calendar.get(Calendar.MINUTE);
        return dateTime;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** 0 asks for every format, which is what ZXing's MultiFormatReader reads. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
