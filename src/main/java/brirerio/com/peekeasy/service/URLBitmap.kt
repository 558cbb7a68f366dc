package brirerio.com.peekeasy.service

import android.content.Context
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import brirerio.com.peekeasy.listener.ImageProcessListener

class URLBitmap {

    var context: Context? = null

    var imageProcessListener: ImageProcessListener? =null

    private val uiScope = CoroutineScope(Dispatchers.Main)

    fun startProcessing(
        context: Context,
        imgSrc: String
    ) {
        this.context = context
        uiScope.launch {
            processImage(imgSrc)
        }
    }

    // Downloads and decodes off the main thread, then reports the bitmap on the main thread
    private suspend fun processImage(imgSrc: String) {
        withContext(Dispatchers.Default) {
            // imgSrc must be an absolute URL; URL() throws MalformedURLException otherwise, and
            // openStream throws on network failure.
            val URL = URL(imgSrc)

            val connection = URL.openStream()
            val bitmap = connection.use { BitmapFactory.decodeStream(it) }
            withContext(Dispatchers.Main) {
                // The listener must be set before the download finishes, or !! throws. The bitmap
                // is null when decodeStream cannot decode the bytes.
                imageProcessListener!!.onProcessingComplete(bitmap)
            }
        }
    }
}
