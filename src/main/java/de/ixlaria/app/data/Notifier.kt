package de.ixlaria.app.data

/** Human-readable label for a board, used in notification text. */
val Board.displayName: String
    get() = when (this) {
        // The when has no else branch, so a new Board value breaks compilation here.
        Board.TICKETS -> "Tickets"
        Board.MEETUPS -> "Treffpunkt"
        Board.RIDES -> "Mitfahrgelegenheit"
        Board.PHOTOS -> "Fotos"
    }

/** Internal key for a board: its collection name. */
val Board.route: String get() = collection
