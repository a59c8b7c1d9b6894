/*
 * Always returns the same fixed tag string.
 */
package com.telsaren.wireless.webview

object WebViewTag {
    fun get() = "FdsWebView"
}
