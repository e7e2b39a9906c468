/*
 * Holds one decoded league table row; the JSON keys p, w, d and l fill the named fields.
 */
package de.ixlaria.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only diff may be missing from the input.
 */
@Serializable
data class TableRow(
    val pos: Int,
    val team: String,
    @SerialName("p") val played: String,
    @SerialName("w") val won: String,
    @SerialName("d") val drawn: String,
    @SerialName("l") val lost: String,
    val goals: String,
    val diff: String = "",
    val pts: String,
) {
    /**
     * This is a case-sensitive substring match on the team name.
     */
    val isUnion: Boolean get() = team.contains("Union Berlin")
}
