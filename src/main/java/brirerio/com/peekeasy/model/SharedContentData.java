/*
 * Carries a link preview (title, image, description, crawl time, URL and a validity flag) that
 * Retrofit returns from a GET on a given URL. It is Parcelable, so it can travel in a Bundle or
 * Intent between components.
 */
package brirerio.com.peekeasy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SharedContentData implements Parcelable {
    public String title;
    public String image;
    public String description;
    public String lastCrawled;
    public String url;
    public boolean isValid;


    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every value. Any nonzero byte reads as true.
     */
    protected SharedContentData(Parcel in) {
        this.title = in.readString();
        this.image = in.readString();
        this.description = in.readString();
        this.lastCrawled = in.readString();
        this.url = in.readString();
        this.isValid = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel and to size
     * arrays.
     */
    public static final Creator<SharedContentData> CREATOR = new Creator<SharedContentData>() {
        @Override
        public SharedContentData createFromParcel(Parcel in) {
            return new SharedContentData(in);
        }

        @Override
        public SharedContentData[] newArray(int size) {
            return new SharedContentData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.description);
        dest.writeString(this.lastCrawled);
        dest.writeString(this.url);
        dest.writeByte((byte) (this.isValid ? 1 : 0));
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getLastCrawled() {
        return lastCrawled;
    }

    public String getUrl() {
        return url;
    }

    public boolean isValid() {
        return isValid;
    }

}
