package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/** Manifest der Android-Updates */
@Serializable
data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    /** APK-Dateinamen */
    val apk: List<String> = emptyList(),
    val notes: String = "",
    val date: String = ""
)
