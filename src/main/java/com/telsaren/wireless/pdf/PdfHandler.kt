/*
 * Downloads PDFs into temp files on a worker thread, reports each result on the main thread, and
 * deletes every downloaded file on clear.
 */
package com.telsaren.wireless.pdf

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

class PdfHandler(private val listener: PdfDownloadListener) {

    interface PdfDownloadListener {
        fun onPdfDownloadFinished(wasSuccessful: Boolean)
    }

    private val files = mutableListOf<File>()

    fun download(url: String) {
        // The cookie is read on the calling thread before the worker starts, so the request
        // carries the web view's cookies for that URL.
        val cookie = CookieManager.getInstance().getCookie(url)

        thread {
            val file = try {
                val connection = URL(url).openConnection()
                cookie?.let { connection.setRequestProperty("Cookie", it) }
                connection.getInputStream().use { input ->
                    File.createTempFile("download", ".pdf").also { file -> file.outputStream().use { input.copyTo(it) } }
                }
            } catch (e: IOException) {
                // Any I/O failure reports false and leaves no file in the list.
                null
            }

            // The list is only changed on the main thread, which is why the add happens inside
            // this post.
            Handler(Looper.getMainLooper()).post {
                file?.let { files += it }
                listener.onPdfDownloadFinished(file != null)
            }
        }
    }

    fun clear() {
        files.forEach { it.delete() }
        files.clear()
    }
}
