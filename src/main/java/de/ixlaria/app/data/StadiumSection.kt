package de.ixlaria.app.data

import kotlinx.serialization.Serializable

/** Ein Abschnitt der Stadion-Seite: Überschrift und ihre Zeilen. */
@Serializable
data class StadiumSection(val heading: String?, val lines: List<String>)
