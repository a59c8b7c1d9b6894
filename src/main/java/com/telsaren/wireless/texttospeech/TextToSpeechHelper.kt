/*
 * Owns one TextToSpeech engine and turns its utterance progress into idle or speaking states,
 * which are sent to every added listener.
 */
package com.telsaren.wireless.texttospeech

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import javax.inject.Inject

class TextToSpeechHelper @Inject constructor(context: Context) {

    interface TextToSpeechListener {
        fun onTextToSpeechStateChanged(state: Int)
    }

    private val listeners = mutableListOf<TextToSpeechListener>()

    /**
     * The init callback is empty, so engine readiness is not tracked. Start maps to speaking, and
     * done and error both map to idle.
     */
    private val textToSpeech = TextToSpeech(context) {}.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = changeState(STATE_SPEAKING)

            override fun onDone(utteranceId: String?) = changeState(STATE_IDLE)

            override fun onError(utteranceId: String?) = changeState(STATE_IDLE)
        })
    }

    /**
     * True only when at least one speech engine service is installed.
     */
    val isSupported get() = textToSpeech.engines.isNotEmpty()

    fun addListener(listener: TextToSpeechListener) = listeners.add(listener)

    /**
     * QUEUE_FLUSH drops anything queued or still speaking; the text itself serves as the utterance
     * id.
     */
    fun speak(text: String) = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)

    fun stop() = textToSpeech.stop()

    fun shutdown() = textToSpeech.shutdown()

    private fun changeState(state: Int) = listeners.forEach { it.onTextToSpeechStateChanged(state) }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_SPEAKING = 1
    }
}
