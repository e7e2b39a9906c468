/*
 * Carries one round's placement, result strings, table rows and matches as a serializable value.
 */
package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/**
 * kotlinx decoding may omit any field except name, because the others have defaults.
 */
@Serializable
data class ExtraRound(
    val name: String,
    val place: Int = 0,
    val of: Int = 0,
    val w: String = "", val d: String = "", val l: String = "",
    val goals: String = "", val pts: String = "",
    val table: List<TableRow> = emptyList(),
    val matches: List<CupMatch> = emptyList(),
    val source: String? = null,
)
