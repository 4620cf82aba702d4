/*
 * Describes an available app update: version code and name, whether it is mandatory, the download
 * URL and release notes.
 */
package com.valrera.looklog.viewmodels

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val releaseNotes: List<String>
)
