/*
 * Serializable cup entry whose matches are CupMatch records.
 */
package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/** Eine Pokal-Teilnahme. */
@Serializable
data class Cup(
    val name: String,
    val result: String = "",
    val source: String? = null,
    val matches: List<CupMatch> = emptyList(),
) {
    /**
     * Exact string match, so the empty default result yields false.
     */
    val won: Boolean get() = result == "Sieger"
}
