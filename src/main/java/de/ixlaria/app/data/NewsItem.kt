package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/** A news/press item. */
@Serializable
data class NewsItem(
    val title: String,
    val kicker: String? = null,
    val category: String? = null,
    val date: String? = null,
    val url: String,
    val imageUrl: String? = null,
)
