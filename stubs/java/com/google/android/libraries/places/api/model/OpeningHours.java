// Local stand-in of the Places SDK for Android (com.google.android.libraries.places) for this app, not the real library.
package com.google.android.libraries.places.api.model;

/** Only a type here: the stand-in places carry none. */
public abstract class OpeningHours {
}
