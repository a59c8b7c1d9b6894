/*
 * Dagger component that provides the application Context and fills the @Inject fields of the
 * activity and both web view fragments from one singleton graph.
 */
package com.telsaren.wireless

import android.content.Context
import com.telsaren.wireless.webview.LoginWebViewFragment
import com.telsaren.wireless.webview.MainWebViewFragment
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    fun context(): Context
    fun inject(activity: MainActivity)
    fun inject(fragment: MainWebViewFragment)
    fun inject(fragment: LoginWebViewFragment)
}
