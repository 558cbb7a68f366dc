/*
 * Holds the title, image, description, lastCrawled and url strings plus an isValid flag, and
 * flattens them into a Parcel and back so instances can travel in Intents and Bundles.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because a
 * Parcel is read by position.
 */
package brirerio.com.peekeasy.model

import android.os.Parcel
import android.os.Parcelable

class CrawledData : Parcelable {

    /**
     * Empty-string defaults mean a blank instance from the no-arg constructor never holds null.
     */
    var title : String = ""
    var image : String = ""
    var description : String = ""
    var lastCrawled : String = ""
    var url : String = ""
    var isValid : Boolean = false

    constructor()

    constructor(parcel: Parcel) : this() {
        // These !! reads rely on writeToParcel never writing null, which holds because every field
        // is a non-null String.
        title = parcel.readString()!!
        image = parcel.readString()!!
        description = parcel.readString()!!
        lastCrawled = parcel.readString()!!
        url = parcel.readString()!!
        // The Boolean travels as one byte, 1 for true and 0 for false. Any nonzero byte reads back
        // as true.
        isValid = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(image)
        parcel.writeString(description)
        parcel.writeString(lastCrawled)
        parcel.writeString(url)
        parcel.writeByte(if (isValid) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcelable mechanism finds this companion by the name CREATOR and uses it to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<CrawledData> {
        override fun createFromParcel(parcel: Parcel): CrawledData {
            return CrawledData(parcel)
        }

        override fun newArray(size: Int): Array<CrawledData?> {
            // The array starts filled with nulls, to be populated by the caller.
            return arrayOfNulls(size)
        }
    }

}
