/*
 * Builds the Dagger component in onCreate and stores it in a static lateinit field, which throws
 * if it is read before then.
 */
package com.telsaren.wireless

import android.app.Application

class FdsApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        appComponent = DaggerAppComponent.builder().appModule(AppModule(this)).build()
    }

    companion object {
        lateinit var appComponent: AppComponent
    }
}
