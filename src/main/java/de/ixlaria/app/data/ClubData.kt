/*
 * Holds a serializable club snapshot and picks upcoming fixtures by comparing each kickoff with
 * the current clock, so results change between calls.
 */
package de.ixlaria.app.data

import java.time.ZonedDateTime
import kotlinx.serialization.Serializable

@Serializable
data class ClubData(
    val news: List<NewsItem> = emptyList(),
    val press: List<PressItem> = emptyList(),
    val matches: List<MatchItem> = emptyList(),
    val stadium: List<StadiumSection> = emptyList(),
    val lastSync: Long = 0L,
) {
    // Matches that kicked off less than two hours ago still count as upcoming.
    fun nextMatch(): MatchItem? {
        val now = ZonedDateTime.now()
        return matches
            .filter { it.kickoff?.isAfter(now.minusHours(2)) == true }
            .minByOrNull { it.kickoff!! }
    }

    fun upcomingMatches(): List<MatchItem> {
        val now = ZonedDateTime.now()
        return matches
            .filter { it.kickoff?.isAfter(now.minusHours(2)) == true }
            .sortedBy { it.kickoff }
    }
}
