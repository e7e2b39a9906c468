package de.ixlaria.app.data

import java.util.Date

/**
 * Generisches Modell für User-Inhalte: `data` wird generisch als Map gelesen.
 */
data class Post(
    val id: String,
    val authorUid: String,
    val authorNick: String,
    /** Erstellzeitpunkt; kann null sein. */
    val createdAt: Date?,
    /** Rohe Felder des Posts. */
    val data: Map<String, Any?>,
    /** Collection, aus der der Post stammt. */
    val collection: String = "",
) {
    /** True, wenn der Post in der Collection `meetups_private` liegt. */
    val isPrivate: Boolean get() = collection == PRIVATE_MEETUPS

    /** `invited`-Map, generisch ausgelesen; ohne passendes Feld `emptyMap()`. */
    val invited: Map<String, String>
        get() = when (val v = data["invited"]) {
            is Map<*, *> -> v.entries.associate { (k, nick) -> k.toString() to nick.toString() }
            else -> emptyMap()
        }

    /**
     * Liest ein nicht-leeres String-Feld aus [data] — liefert `null`, wenn
     * der Key fehlt, kein String ist oder leer/whitespace-only ist.
     */
    fun str(key: String): String? =
        (data[key] as? String)?.takeIf { it.isNotBlank() }

    /**
     * `participants`-Map, generisch ausgelesen; ohne passendes Feld [emptyMap].
     */
    val participants: Map<String, String>
        get() = when (val v = data["participants"]) {
            is Map<*, *> -> v.entries.associate { (k, nick) -> k.toString() to nick.toString() }
            else -> emptyMap()
        }
}
