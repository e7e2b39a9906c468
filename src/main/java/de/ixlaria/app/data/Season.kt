/*
 * Serializable record of one season's league result, table, cups and extra rounds, with computed
 * labels and flags.
 */
package de.ixlaria.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val season: String,
    val level: String,             // roman numeral, e.g. "I" to "IV"
    val league: String,
    val place: Int,
    val remark: String = "",
    val source: String,
    val table: List<TableRow>,
    val cups: List<Cup> = emptyList(),
    val rounds: List<ExtraRound> = emptyList(),
) {
    /**
     * Numerals beyond IV and any other text pass through unchanged.
     */
    val levelText: String get() = when (level) {
        "I" -> "1. Liga"; "II" -> "2. Liga"; "III" -> "3. Liga"; "IV" -> "4. Liga"
        else -> level
    }
    /**
     * Prefix match is case-sensitive; the default empty remark makes both flags false.
     */
    val promoted: Boolean get() = remark.startsWith("Aufstieg")
    val relegated: Boolean get() = remark.startsWith("Abstieg")
    val sourceUrl: String get() = wikiUrl(source)
    /**
     * False when cups is empty.
     */
    val cupWin: Boolean get() = cups.any { it.won }
}
