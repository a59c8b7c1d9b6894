/*
 * Gives JavaScript the milliseconds since the process started; a start at 10000 ms and a current
 * time of 12500 ms give 2500.
 */
package com.telsaren.wireless.performance

import android.os.Process
import android.os.SystemClock
import android.webkit.JavascriptInterface

class PerformanceJSInterface {

    @JavascriptInterface
    fun getTimeSinceStart() = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
}
