package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/** A numbered song with its title and text. */
@Serializable
data class Song(val nr: Int, val title: String, val text: String) {
    /** True when the song has a non-blank text. */
    val hasText: Boolean get() = text.isNotBlank()
}
