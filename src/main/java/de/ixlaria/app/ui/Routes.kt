/*
 * Route strings for every screen; SEASON and SONG hold the placeholders {index} and {nr} for
 * navigation arguments.
 */
package de.ixlaria.app.ui

/** Alle Routen der App, dazu Saisonseite und Song-Detail mit Parametern. */
object Routes {
    const val HOME = "home"
    const val NEWS = "news"
    const val STADIUM = "stadium"
    const val MEETUPS = "meetups"
    const val RIDES = "rides"
    const val PHOTOS = "photos"
    const val FIXTURES = "fixtures"
    const val PRESS = "press"
    const val HISTORY = "history"
    const val TICKETS = "tickets"
    const val ACCOUNT = "account"
    const val SONGS = "songs"
    const val SEASON = "season/{index}"
    /**
     * Concrete routes replace the placeholder, for example "song/3".
     */
    const val SONG = "song/{nr}"
}
