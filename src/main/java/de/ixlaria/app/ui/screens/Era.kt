package de.ixlaria.app.ui.screens

import de.ixlaria.app.data.Season

/**
 * Filters for seasons, each with its label and the test a season must pass.
 */
enum class Era(
    val label: String,
    val test: (Season) -> Boolean,
) {
    ALL("Alle", { true }),
    FIRST("1. Liga", { it.level == "I" }),
    /**
     * Text comparison, correct only while seasons begin with a four-digit year.
     */
    GDR("DDR", { it.season < "1991" }),
    UNIFIED("Seit 1991", { it.season >= "1991" }),
}
