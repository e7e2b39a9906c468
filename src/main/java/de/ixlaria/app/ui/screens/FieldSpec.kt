package de.ixlaria.app.ui.screens

/**
 * A field of a board's entry form.
 */
data class FieldSpec(
    val key: String,
    val label: String,
    val required: Boolean = false,
    val number: Boolean = false,
    val multiline: Boolean = false,
    val match: Boolean = false,
    val hint: String? = null,
)
