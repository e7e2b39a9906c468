package de.ixlaria.app.data

/** Die Bretter der Mitglieder-Seite; je Brett eine eigene Sammlung. */
enum class Board(val collection: String) {
    /**
     * The strings name the stored collections; changing one points to other data.
     */
    TICKETS("tickets"),
    MEETUPS("meetups"),
    RIDES("rides"),
    PHOTOS("photos"),
}
