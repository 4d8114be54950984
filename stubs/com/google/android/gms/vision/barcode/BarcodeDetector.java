/*
 * Finds at most one code a frame by running a hybrid binarizer over the bitmap's ARGB pixels. It
 * sets only rawValue, displayValue and the object for the kind of result ZXing parsed, moving
 * ZXing's getters onto Mobile Vision's field names. A detector that has been released throws on
 * detect.
 */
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
            // One code at most, always under key 0, whereas Mobile Vision can return several codes
            // from one frame, each under its own key.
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
        // Fills in no format, value type, corner points or bounding box, all of which Mobile
        // Vision's Barcode carries for each code.
        Barcode barcode = new Barcode();
        barcode.rawValue = text;
        barcode.displayValue = parsed.getDisplayResult();
        if (parsed instanceof URIParsedResult) {
            barcode.url = ((URIParsedResult) parsed).getURI();
            barcode.displayValue = barcode.url;
        } else if (parsed instanceof AddressBookParsedResult) {
            AddressBookParsedResult contact = (AddressBookParsedResult) parsed;
            barcode.contactInfo = new Barcode.ContactInfo();
            barcode.contactInfo.name = new Barcode.PersonName();
            barcode.contactInfo.name.formattedName = first(contact.getNames());
            String[] numbers = orEmpty(contact.getPhoneNumbers());
            barcode.contactInfo.phones = new Barcode.Phone[numbers.length];
            for (int n = 0; n < numbers.length; n++) {
                barcode.contactInfo.phones[n] = new Barcode.Phone();
                barcode.contactInfo.phones[n].number = numbers[n];
            }
            String[] emails = orEmpty(contact.getEmails());
            barcode.contactInfo.emails = new Barcode.Email[emails.length];
            for (int n = 0; n < emails.length; n++) {
                barcode.contactInfo.emails[n] = new Barcode.Email();
                barcode.contactInfo.emails[n].address = emails[n];
            }
            String[] addresses = orEmpty(contact.getAddresses());
            barcode.contactInfo.addresses = new Barcode.Address[addresses.length];
            for (int n = 0; n < addresses.length; n++) {
                barcode.contactInfo.addresses[n] = new Barcode.Address();
                barcode.contactInfo.addresses[n].addressLines = addresses[n].split("\n");
            }
        } else if (parsed instanceof CalendarParsedResult) {
            CalendarParsedResult event = (CalendarParsedResult) parsed;
            barcode.calendarEvent = new Barcode.CalendarEvent();
            barcode.calendarEvent.summary = event.getSummary();
            barcode.calendarEvent.location = event.getLocation();
            barcode.calendarEvent.start = dateTime(event.getStartTimestamp());
            // An event with no end ends at its start.
            barcode.calendarEvent.end = dateTime(event.getEndTimestamp() < 0 ? event.getStartTimestamp() : event.getEndTimestamp());
        } else if (parsed instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
            barcode.email = new Barcode.Email();
            barcode.email.address = first(email.getTos());
            barcode.email.subject = email.getSubject();
            barcode.email.body = email.getBody();
        } else if (parsed instanceof TelParsedResult) {
            barcode.phone = new Barcode.Phone();
            barcode.phone.number = ((TelParsedResult) parsed).getNumber();
        } else if (parsed instanceof SMSParsedResult) {
            SMSParsedResult sms = (SMSParsedResult) parsed;
            barcode.sms = new Barcode.Sms();
            barcode.sms.message = sms.getBody();
            barcode.sms.phoneNumber = first(sms.getNumbers());
        } else if (parsed instanceof WifiParsedResult) {
            WifiParsedResult wifi = (WifiParsedResult) parsed;
            barcode.wifi = new Barcode.WiFi();
            barcode.wifi.ssid = wifi.getSsid();
            barcode.wifi.password = wifi.getPassword();
            String encryption = wifi.getNetworkEncryption();
            barcode.wifi.encryptionType = "WEP".equals(encryption) ? 3 : "nopass".equals(encryption) ? 1 : 2;
        } else if (parsed instanceof GeoParsedResult) {
            barcode.geoPoint = new Barcode.GeoPoint();
            barcode.geoPoint.lat = ((GeoParsedResult) parsed).getLatitude();
            barcode.geoPoint.lng = ((GeoParsedResult) parsed).getLongitude();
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
        dateTime.year = calendar.get(Calendar.YEAR);
        // Months run from 1, as the barcode writes them.
        dateTime.month = calendar.get(Calendar.MONTH) + 1;
        dateTime.day = calendar.get(Calendar.DAY_OF_MONTH);
        dateTime.hours = calendar.get(Calendar.HOUR_OF_DAY);
        dateTime.minutes = calendar.get(Calendar.MINUTE);
        return dateTime;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** 0 asks for every format, which is what ZXing's MultiFormatReader reads. */
        public Builder setBarcodeFormats(int formats) {
            // The formats argument is ignored, so ZXing's default reader set is always tried,
            // unlike Mobile Vision, which limits detection to the formats given.
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
