/*
 * Opens a URI in a Custom Tab, using the given session when there is one and a plain tab when it
 * is null.
 */
package com.telsaren.wireless.chromecustomtabs

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession

object ChromeCustomTabs {
    fun launch(context: Context, uri: Uri, session: CustomTabsSession?) {
        CustomTabsIntent.Builder(session).build().launchUrl(context, uri)
    }
}
