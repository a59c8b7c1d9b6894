/*
 * A one-way shown flag, marked volatile so writes from any thread are seen.
 */
package com.telsaren.wireless.welcomepage

class WelcomePageImpl {

    @Volatile
    private var shown = false

    fun isShown() = shown

    fun setShown() {
        shown = true
    }
}
