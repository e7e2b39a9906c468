/*
 * Compose UI tests that render the songbook list and one song page inside IxlaRiaTheme and drive
 * them by typing and clicking. The list test reuses its single text field node, clearing it
 * between queries, and checks which entries are shown; the page test records each number the page
 * passes to its third callback.
 */
package de.ixlaria.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.ixlaria.app.ui.screens.SongDetailScreen
import de.ixlaria.app.ui.screens.SongbookScreen
import de.ixlaria.app.ui.theme.IxlaRiaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SongbookTest {
    @get:Rule val rule = createComposeRule()

    @Test fun searchByNumberWordAndTextFilter() {
        rule.setContent { IxlaRiaTheme { SongbookScreen({}, {}) } }
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("1")
        // The query "1" must show "Nr. 1" but not "Nr. 12", so a number is matched whole, not as a
        // prefix.
        rule.onNodeWithText("Nr. 1").assertExists()
        rule.onNodeWithText("Nr. 12").assertDoesNotExist()
        field.performTextClearance(); field.performTextInput("wald")
        rule.onNodeWithText("Lied vom Wald").assertExists() // title
        rule.onNodeWithText("Auswärtsfahrt").assertExists() // text
        rule.onNodeWithText("Eisern am Morgen").assertDoesNotExist()
        field.performTextClearance(); field.performTextInput("Hymne der")
        // A song without text stays hidden until the "Nur Lieder mit Text" toggle is clicked.
        rule.onNodeWithText("Hymne der Alten").assertDoesNotExist() // no text: hidden
        rule.onNodeWithText("Nur Lieder mit Text").performClick()
        rule.onNodeWithText("Hymne der Alten").assertExists()
    }

    @Test fun songPageNeighboursWalkFullList() {
        val opened = mutableListOf<Int>()
        rule.setContent { IxlaRiaTheme { SongDetailScreen(5, {}, { opened += it }) } }
        rule.onNodeWithContentDescription("Vorheriges Lied").performClick()
        rule.onNodeWithContentDescription("Nächstes Lied").performClick()
        // The page is given song 5 throughout, so both recorded numbers are its neighbours: 4
        // before it and 12 after it.
        assertEquals(listOf(4, 12), opened)
    }
}
