package de.ixlaria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.theme.unionRed
import de.ixlaria.app.ui.theme.unionWhite

/** Rote Kopfzeile mit Titel, optionalem Untertitel, Zurück-Pfeil und optionaler Aktion. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    onAction: (() -> Unit)? = null,
) {
    TopAppBar(
        title = {
            Column {
                Text(title)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
            }
        },
        actions = {
            onAction?.let {
                IconButton(onClick = it) {
                    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = "Im Browser öffnen")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = unionRed,
            navigationIconContentColor = unionWhite,
            titleContentColor = unionWhite,
            actionIconContentColor = unionWhite,
        ),
    )
}
