package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/**
 * Ein Pressespiegel-Eintrag: Tag, Medium, Titel und Link zum Artikel.
 */
@Serializable
data class PressItem(
    val day: String,
    val source: String,
    val title: String,
    val url: String,
)
