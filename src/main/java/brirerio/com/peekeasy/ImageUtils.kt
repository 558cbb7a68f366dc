/*
 * Rotates a decoded bitmap upright using the EXIF orientation tag stored in the image file at a
 * given path, with Glide's rotation helper doing the pixel work.
 */
package brirerio.com.peekeasy

import android.graphics.Bitmap
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.io.IOException

class ImageUtils {

    /**
     * The bitmap should come from the same file as path, because the tag is read from the file and
     * not from the bitmap. The method returns null only when reading the EXIF data throws
     * IOException.
     */
    fun handleImage(path: String, bitmap : Bitmap): Bitmap? {
        try {
            // A file with no orientation tag yields ORIENTATION_UNDEFINED, which falls to the else
            // branch and returns the bitmap unchanged.
            val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED)
            var rotatedBitmap: Bitmap? = null
            when (orientation) {

                ExifInterface.ORIENTATION_ROTATE_90 -> rotatedBitmap =
                    TransformationUtils.rotateImage(bitmap, 90)

                ExifInterface.ORIENTATION_ROTATE_180 -> rotatedBitmap =
                    TransformationUtils.rotateImage(bitmap, 180)

                ExifInterface.ORIENTATION_ROTATE_270 -> rotatedBitmap =
                    TransformationUtils.rotateImage(bitmap, 270)

                ExifInterface.ORIENTATION_NORMAL -> rotatedBitmap = bitmap
                else -> rotatedBitmap = bitmap
            }
            return rotatedBitmap
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("Image rotation", e.message!!)
        }

        return null
    }
}
