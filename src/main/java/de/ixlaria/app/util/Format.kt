package de.ixlaria.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

// Alle Zeiten kommen als ISO mit Offset bzw. Unix-ms und werden immer nach
// Europe/Berlin umgerechnet, egal welche Zeitzone das Gerät hat.
private val berlin: ZoneId = ZoneId.of("Europe/Berlin")
private val german = Locale.GERMANY

/**
 * Null or unparseable input, including a string without an offset, gives null, and the format
 * helpers then return "". For example, "2025-11-22T13:30:00Z" becomes 14:30 in Berlin.
 */
fun parseIso(iso: String?): ZonedDateTime? =
    iso?.let { runCatching { OffsetDateTime.parse(it).atZoneSameInstant(berlin) }.getOrNull() }

/** Anstoß: "Sa, 22.11. · 14:30 Uhr". */
fun formatKickoff(iso: String?): String =
    parseIso(iso)?.format(DateTimeFormatter.ofPattern("EE, dd.MM. · HH:mm 'Uhr'", german)).orEmpty()

/** Spieltag: "Sa, 22.11.2025". */
fun formatMatchDay(iso: String?): String =
    parseIso(iso)?.format(DateTimeFormatter.ofPattern("EE, dd.MM.yyyy", german)).orEmpty()

/** Langes Datum: "3. Juni 1996". */
fun formatLongDate(iso: String?): String =
    parseIso(iso)?.format(DateTimeFormatter.ofPattern("d. MMMM yyyy", german)).orEmpty()

/** Zeitstempel aus Unix-ms, "noch nie" für 0 oder weniger. */
fun formatTimestamp(millis: Long): String =
    if (millis <= 0) "noch nie"
    else Instant.ofEpochMilli(millis).atZone(berlin)
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm 'Uhr'", german))

/** Relative Zeitangabe mit Minuten-Auflösung, z. B. "vor 5 Minuten". */
fun relativeTime(date: Date?): String {
    if (date == null) return "gerade eben"
    // This uses the device clock and device locale, not german/berlin, so the wording follows the
    // device language.
    return DateUtils.getRelativeTimeSpanString(
        date.time,
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()
}

/** Link aus der App heraus im Browser öffnen. */
fun openUrl(context: Context, url: String) {
    try {
        // NEW_TASK allows a non-Activity context to start the browser. Only a missing handler is
        // caught here, and other exceptions still propagate.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // Keine passende App installiert — still bleiben.
    }
}
