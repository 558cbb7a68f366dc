// Local stand-in of ParseFacebookUtils (com.parse.facebook) for this app, not the real library: Facebook sign-in is not rebuilt.
package com.parse.facebook;

import android.content.Context;

public final class ParseFacebookUtils {

    public static void initialize(Context context) {
    }
}
