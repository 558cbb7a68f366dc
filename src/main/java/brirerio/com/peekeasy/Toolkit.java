package brirerio.com.peekeasy;

import android.app.ProgressDialog;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small static helpers shared by the screens.
 */
public class Toolkit {

    /**
     * Gives every bare "www." link in the text an "http://" scheme, so stored descriptions and
     * tickets URLs open in a browser; links that already have a scheme are left as they are, so
     * calling it again changes nothing.
     */
    public static String checkURL(String text) {
        return text.replaceAll("(?i)(?<![\\w/.@-])www\\.", "http://$0");
    }

    /**
     * Cloud function results carry numbers as Integer, Long or Double; a missing value counts as 0.
     */
    public static Double getDoubleValue(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    /**
     * A "loading" dialog, not yet shown: callers show and dismiss it themselves.
     */
    public static ProgressDialog loaderDiaog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Caricamento...");
        return dialog;
    }

    /**
     * "business" becomes "Business"; the rest of the word is lowercased.
     */
    public static String toUpperCaseFirstOnly(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern, e.g. "dd.MM.yyyy".
     */
    public static String parseDateTimeFromFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
