package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Stand-in for Mobile Vision's Barcode (play-services-vision is not served here): one decoded code
 * under Mobile Vision's field names. Only the field of the parsed kind is set; product numbers
 * and plain text set only rawValue and displayValue. It travels in a Parcel as the same Gson JSON
 * the history stores, whose keys are the short names given in each SerializedName.
 */
public class Barcode implements Parcelable {

    @SerializedName("b")
    public String rawValue;
    /** The URL itself for URL codes, the text for text and products. */
    @SerializedName("c")
    public String displayValue;
    @SerializedName("f")
    public Email email;
    @SerializedName("g")
    public Phone phone;
    @SerializedName("h")
    public Sms sms;
    @SerializedName("i")
    public WiFi wifi;
    /** Set for URL codes. */
    @SerializedName("j")
    public String url;
    @SerializedName("k")
    public GeoPoint geoPoint;
    @SerializedName("l")
    public CalendarEvent calendarEvent;
    @SerializedName("m")
    public ContactInfo contactInfo;

    public static class Email {
        @SerializedName("b")
        public String address;
        @SerializedName("c")
        public String subject;
        @SerializedName("d")
        public String body;
    }

    public static class Phone {
        @SerializedName("b")
        public String number;
    }

    public static class Sms {
        @SerializedName("a")
        public String message;
        @SerializedName("b")
        public String phoneNumber;
    }

    public static class WiFi {
        @SerializedName("a")
        public String ssid;
        @SerializedName("b")
        public String password;
        /** 1 open, 2 WPA, 3 WEP. */
        @SerializedName("c")
        public int encryptionType;
    }

    public static class GeoPoint {
        @SerializedName("a")
        public double lat;
        @SerializedName("b")
        public double lng;
    }

    public static class CalendarEvent {
        @SerializedName("b")
        public String summary;
        @SerializedName("c")
        public String location;
        @SerializedName("f")
        public CalendarDateTime start;
        @SerializedName("g")
        public CalendarDateTime end;
    }

    public static class CalendarDateTime {
        @SerializedName("a")
        public int year;
        /** From 1. */
        @SerializedName("b")
        public int month;
        @SerializedName("c")
        public int day;
        @SerializedName("d")
        public int hours;
        @SerializedName("e")
        public int minutes;
    }

    public static class ContactInfo {
        @SerializedName("a")
        public PersonName name;
        @SerializedName("d")
        public Phone[] phones;
        @SerializedName("e")
        public Email[] emails;
        @SerializedName("g")
        public Address[] addresses;
    }

    public static class PersonName {
        @SerializedName("a")
        public String formattedName;
    }

    public static class Address {
        @SerializedName("b")
        public String[] addressLines;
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
        // The whole object goes into the Parcel as one Gson JSON string, which is not the parcel
        // layout of Mobile Vision's Barcode.
        dest.writeString(new Gson().toJson(this));
    }
}
