package brirerio.com.peekeasy.listener

import android.graphics.Bitmap

/**
 * Callback that receives the bitmap once image processing has finished, or null when there is
 * none.
 */
interface ImageProcessListener {
    fun onProcessingComplete(bitmap:Bitmap?)
}
