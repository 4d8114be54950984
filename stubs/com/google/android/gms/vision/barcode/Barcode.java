package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Stand-in for Mobile Vision's Barcode (play-services-vision is not served here): one decoded code
 * under the field names the app reads. Only the field of the parsed kind is set; product numbers
 * and plain text set only b and c. It travels in a Parcel as the same Gson JSON the history
 * stores.
 */
public class Barcode implements Parcelable {

    /** Raw value. */
    public String b;
    /** Display value: the URL itself for URL codes, the text for text and products. */
    public String c;
    public Email f;
    public Phone g;
    public Sms h;
    public WiFi i;
    /** The URL, set for URL codes. */
    public String j;
    public GeoPoint k;
    public CalendarEvent l;
    public ContactInfo m;

    public static class Email {
        public String b; // address
        public String c; // subject
        public String d; // body
    }

    public static class Phone {
        public String b; // number
    }

    public static class Sms {
        public String a; // message
        public String b; // number
    }

    public static class WiFi {
        public String a; // ssid
        public String b; // password
        public int c; // security: 1 open, 2 WPA, 3 WEP
    }

    public static class GeoPoint {
        public double a; // latitude
        public double b; // longitude
    }

    public static class CalendarEvent {
        public String b; // title
        public String c; // location
        public CalendarDateTime f; // start
        public CalendarDateTime g; // end
    }

    public static class CalendarDateTime {
        public int a; // year
        public int b; // month, as java.util.Calendar numbers it
        public int c; // day
        public int d; // hour
        public int e; // minute
    }

    public static class ContactInfo {
        public PersonName a;
        public Phone[] d;
        public Email[] e;
        public Address[] g;
    }

    public static class PersonName {
        public String a; // formatted name
    }

    public static class Address {
        public String[] b; // lines
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Barcode.class);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }
}
