package brirerio.com.peekeasy;

import com.parse.ParseGeoPoint;

/**
 * A map pin: the name its info window shows and where it stands.
 */
public class CustomMarker {

    private String mName;
    private ParseGeoPoint mLocation;

    // The third argument is 0 at every caller and not read.
    public CustomMarker(String name, ParseGeoPoint location, int unused) {
        this.mName = name;
        this.mLocation = location;
    }

    public String getmName() {
        return mName;
    }

    public ParseGeoPoint getmLocation() {
        return mLocation;
    }
}
