package brirerio.com.peekeasy.service

import android.content.Context
import android.graphics.BitmapFactory
import java.io.IOException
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
            // openStream throws on network failure: both give a null bitmap.
            val bitmap = try {
                val url = URL(imgSrc)

                val stream = url.openStream()
                stream.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            withContext(Dispatchers.Main) {
                // The listener must be set before the download finishes, or !! throws. The bitmap
                // is null when the download fails or decodeStream cannot decode the bytes.
                imageProcessListener!!.onProcessingComplete(bitmap)
            }
        }
    }
}
