/*
 * Lets page JavaScript speak text, cutting off any current speech, or stop speaking.
 */
package com.telsaren.wireless.texttospeech

import android.webkit.JavascriptInterface

class TextToSpeechJSInterface(private val helper: TextToSpeechHelper) {

    @JavascriptInterface
    fun speak(text: String) = helper.speak(text)

    @JavascriptInterface
    fun stop() = helper.stop()
}
