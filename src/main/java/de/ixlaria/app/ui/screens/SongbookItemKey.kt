package de.ixlaria.app.ui.screens

// Default content type of the songbook list items: none.
private val SongbookItemContentType: (Any?) -> Any? = { null }
