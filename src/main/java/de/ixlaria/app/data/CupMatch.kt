/*
 * One cup match, with every field a string.
 */
package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/**
 * Only opponent and score lack defaults, so they must be supplied.
 */
@Serializable
data class CupMatch(
    val round: String = "",
    val date: String = "",
    val opponent: String,
    val venue: String = "",
    val score: String,
    val result: String = "",
)
