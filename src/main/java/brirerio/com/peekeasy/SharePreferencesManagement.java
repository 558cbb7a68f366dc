package brirerio.com.peekeasy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named preference files of the app, read and written through the application context.
 */
public class SharePreferencesManagement {

    public static SharedPreferences getSharedPreferences(String name) {
        return Application.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setSharedValue(String name, String key, boolean value) {
        getSharedPreferences(name).edit().putBoolean(key, value).apply();
    }
}
