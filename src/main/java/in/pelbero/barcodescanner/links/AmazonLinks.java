package in.pelbero.barcodescanner.links;

import android.net.Uri;

/**
 * Helper class to provide and build Amazon search links
 */
public class AmazonLinks {

    public static Uri buildIndiaSearchUri(String query) {
        String amazonIn = "www.amazon.in";
        String searchParam = "keywords";
        String path = "s";
        String aflTagParam = "tag";
        String aflCodeIn = "YOUR_AMAZON_IN_TAG";

        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("https")
                .authority(amazonIn)
                .appendPath(path)
                .appendQueryParameter(searchParam, query)
                .appendQueryParameter(aflTagParam, aflCodeIn)
                .build();
    }

    public static Uri buildUsSearchUri(String query) {
        String amazonUs = "www.amazon.com";
        String searchParam = "keywords";
        String path = "s";
        String aflTagParam = "tag";
        String aflCodeUs = "YOUR_AMAZON_US_TAG";

        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("https")
                .authority(amazonUs)
                .appendPath(path)
                .appendQueryParameter(searchParam, query)
                .appendQueryParameter(aflTagParam, aflCodeUs)
                .build();
    }

    public static Uri buildSearchUri(String countryCode, String barcode) {
        // Matching is exact and case-sensitive, so "IN" returns null; a null countryCode throws
        // NullPointerException.
        switch (countryCode) {
            case "in":
                return buildIndiaSearchUri(barcode);
            case "us":
                return buildUsSearchUri(barcode);
        }
        return null;
    }
}
