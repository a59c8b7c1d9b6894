/*
 * Reads the version name from this app's own package info.
 */
package com.telsaren.wireless.utils

import android.content.Context

object AppVersion {
    fun getVersion(context: Context): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
