/*
 * Lets page JavaScript start a PDF download by URL.
 */
package com.telsaren.wireless.pdf

import android.webkit.JavascriptInterface

class PdfJSInterface(private val pdfHandler: PdfHandler) {

    @JavascriptInterface
    fun download(url: String) = pdfHandler.download(url)
}
