/*
 * Gives the Dagger graph the Context that was passed in when the module was built.
 */
package com.telsaren.wireless

import android.content.Context
import dagger.Module
import dagger.Provides

@Module
class AppModule(private val context: Context) {

    @Provides
    fun provideContext(): Context = context
}
