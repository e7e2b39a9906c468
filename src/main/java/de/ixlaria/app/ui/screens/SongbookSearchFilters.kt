/*
 * Draws the songbook's search controls inside a lazy list item: a single-line search field and a
 * chip that limits results to songs with text. Both write straight into MutableState objects the
 * caller owns, so the filtering itself happens wherever those states are read.
 */
package de.ixlaria.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.ixlaria.app.ui.theme.unionRed
import de.ixlaria.app.ui.theme.unionWhite

@Composable
private fun LazyItemScope.SongbookSearchFilters(
    query: MutableState<String>,
    onlyWithText: MutableState<Boolean>,
) {
    // Each keystroke replaces the whole query string, with no trimming or case folding here.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        placeholder = { Text("Suchen") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // The spacer puts an 8 dp gap between the search field and the chip.
    Spacer(Modifier.height(8.dp))
    // A click inverts the stored flag, and when selected the chip shows unionWhite text on
    // unionRed.
    FilterChip(
        selected = onlyWithText.value,
        onClick = { onlyWithText.value = !onlyWithText.value },
        label = { Text("Nur Lieder mit Text") },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = unionRed,
            selectedLabelColor = unionWhite,
        ),
    )
}
