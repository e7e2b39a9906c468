/*
 * Tests HistoryScreen and SeasonTableScreen inside IxlaRiaTheme, collecting the indexes that their
 * open callbacks receive. The first test toggles era and league filters and checks which season
 * rows show. It then taps a season and expects index 4. The second test opens season 1, checks its
 * tables, and expects the neighbour buttons to report 0 and 2.
 */
package de.ixlaria.app.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.ixlaria.app.ui.screens.HistoryScreen
import de.ixlaria.app.ui.screens.SeasonTableScreen
import de.ixlaria.app.ui.theme.IxlaRiaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule val rule = createComposeRule()

    @Test fun eraFiltersOpenFullListIndex() {
        val opened = mutableListOf<Int>()
        rule.setContent { IxlaRiaTheme { HistoryScreen({}, { opened += it }) } }
        rule.onNodeWithText("DDR").performClick()
        rule.onNodeWithText("1988/89").assertExists()
        rule.onNodeWithText("1991/92").assertDoesNotExist()
        rule.onNodeWithText("Seit 1991").performClick()
        rule.onNodeWithText("1988/89").assertDoesNotExist()
        rule.onNodeWithText("2000/01").assertExists()
        // After the league filter 1988/89 shows again while 2008/09 does not, so this filter does
        // not combine with the era chosen before.
        rule.onNodeWithText("1. Liga").performClick()
        rule.onNodeWithText("2008/09").assertDoesNotExist()
        rule.onNodeWithText("1988/89").assertExists()
        rule.onNodeWithText("2023/24").performClick()
        // Only the one tap is recorded, so the filter chips never call the open callback.
        assertEquals(listOf(4), opened)
    }

    @Test fun seasonPageShowsTablesAndNeighbours() {
        val opened = mutableListOf<Int>()
        rule.setContent { IxlaRiaTheme { SeasonTableScreen(1, {}, { opened += it }) } }
        rule.onNodeWithText("Meister, in der Aufstiegsrunde gescheitert").assertExists()
        rule.onNodeWithText("52:16").assertExists()
        // league table and the extra round's table
        rule.onAllNodesWithText("1. FC Union Berlin").assertCountEquals(2)
        rule.onNodeWithContentDescription("Vorherige Saison").performClick()
        rule.onNodeWithContentDescription("Nächste Saison").performClick()
        // From season 1 the previous and next buttons report one less and one more, 0 and 2.
        assertEquals(listOf(0, 2), opened)
    }
}
