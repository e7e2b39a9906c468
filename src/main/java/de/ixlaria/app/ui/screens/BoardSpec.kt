package de.ixlaria.app.ui.screens

import de.ixlaria.app.data.Board

/**
 * Texts, form fields and options of a board screen, as plain data.
 */
data class BoardSpec(
    val board: Board,
    val title: String,
    val intro: String,
    val empty: String,
    val addLabel: String,
    val fields: List<FieldSpec>,
    val joinLabel: String,
    val leaveLabel: String,
    val participantsLabel: String,
    val capacityKey: String? = null,
    val kind: String? = null,
    /** Another spec that can be used instead of this one. */
    val alternate: BoardSpec? = null,
    /** The label the tab row shows for this board. */
    val tabLabel: String = "",
    val privateOption: Boolean = false,
)
