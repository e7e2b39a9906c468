/*
 * Serializable match record with round, teams and optional score fields, deriving a display label,
 * a played flag and a kickoff from the date string.
 */
package de.ixlaria.app.data

import de.ixlaria.app.util.parseIso
import kotlinx.serialization.Serializable

@Serializable
data class MatchItem(
    val round: String,
    val date: String? = null,
    val home: String,
    val away: String,
    val homeGoals: String? = null,
    val awayGoals: String? = null,
    val halftime: String? = null,
    val url: String? = null,
) {
    val label get() = "$home – $away"
    /**
     * Both goal strings must be present; a match with only one side's goals counts as not played.
     */
    val played get() = homeGoals != null && awayGoals != null
    val kickoff get() = parseIso(date)
}
