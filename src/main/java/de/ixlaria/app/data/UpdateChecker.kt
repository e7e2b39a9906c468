/*
 * Compares a remote JSON version descriptor with the built-in version code and publishes the
 * outcome through a state flow. check() sets Checking, fetches and parses on the IO dispatcher,
 * then emits Available, UpToDate or Failed. checkInBackground() wraps check() with a six-hour
 * throttle and one notification per new version. Shared preferences hold the time of the last
 * successful check and the last notified version code.
 */
package de.ixlaria.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.ixlaria.app.R
import de.ixlaria.app.ServiceLocator
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Prüft, ob eine neue APK bereitsteht, und benachrichtigt selbst darüber.
 */
class UpdateChecker(private val context: Context) {

    private val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    /**
     * Stays Unknown until the first check() call.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Unknown)

    /** Aktueller Update-Stand zum Anzeigen. */
    val state: StateFlow<UpdateState> = _state

    /** Installierte Version. */
    val currentName: String get() = "1.0"
    val currentCode: Int get() = 1

    /**
     * Fragt [VERSION_URL] ab und meldet zurück, ob ein Update verfügbar ist.
     * Keine Exception-Wurfe – alle Fehler werden im Ergebnis verpackt.
     */
    suspend fun check(): UpdateState {
        _state.value = UpdateState.Checking
        val result = try {
            val info = fetch()
            // Only a successful fetch stores the timestamp, so after a failure the next background
            // call tries again instead of waiting six hours.
            prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
            // A remote code of 2 against currentCode 1, with at least one apk entry, gives
            // Available; an equal code gives UpToDate.
            if (info.versionCode > currentCode && info.apk.isNotEmpty()) {
                UpdateState.Available(info)
            } else {
                UpdateState.UpToDate
            }
        } catch (e: Exception) {
            // Network, HTTP-status and JSON errors all end up here; a null message falls back to
            // the fixed text.
            UpdateState.Failed(e.localizedMessage ?: "Keine Verbindung")
        }
        _state.value = result
        return result
    }

    /**
     * Prüft höchstens alle 6 Stunden und benachrichtigt einmal pro neuer Version.
     */
    suspend fun checkInBackground() {
        val last = prefs.getLong(KEY_LAST_CHECK, 0)
        // With no stored timestamp, last is 0 and the check runs; a clock set backwards gives a
        // negative difference and skips it.
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return
        val next = check()
        if (next is UpdateState.Available) {
            val known = prefs.getInt(KEY_NOTIFIED_VERSION, 0)
            // Recording the code right after notify() keeps later checks from announcing the same
            // version twice, even when notify() returned early without posting.
            if (known < next.info.versionCode) {
                notify(next.info)
                prefs.edit().putInt(KEY_NOTIFIED_VERSION, next.info.versionCode).apply()
            }
        }
    }

    private suspend fun fetch(): VersionInfo = withContext(Dispatchers.IO) {
        val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            // A 404, for example, throws "Fehler 404", which check() turns into Failed.
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("Fehler ${conn.responseCode}")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            json.decodeFromString<VersionInfo>(body)
        } finally {
            // Runs on success and on every throw, including a parse failure in decodeFromString.
            conn.disconnect()
        }
    }

    private fun notify(info: VersionInfo) {
        if (!ServiceLocator.notifier.permissionGranted) return

        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL, "App-Updates", NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Meldet, wenn eine neue Version von IxlaRia bereitsteht" }
        nm?.createNotificationChannel(channel)

        // Tapping opens the first apk entry as a URI in whichever app handles ACTION_VIEW.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.apk.first()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code with FLAG_UPDATE_CURRENT reuses a single PendingIntent across
        // notifications.
        val pi = PendingIntent.getActivity(
            context, 9001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Notes are appended only when they are not blank.
        val body = "Version ${info.versionName} kann heruntergeladen werden." +
            if (info.notes.isNotBlank()) " ${info.notes}" else ""

        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFFD4011D.toInt())
            .setContentTitle("Update für IxlaRia")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            // The fixed id 9001 makes each new update notification replace the previous one.
            NotificationManagerCompat.from(context).notify(9001, n)
        } catch (_: SecurityException) { /* Keine Berechtigung */ }
    }

    companion object {
        /**
         * Re-reads the system property on every access and uses the default when it is unset.
         */
        val VERSION_URL: String get() = System.getProperty("ixlaria.versionUrl", "https://app-updates.example/version.json")
        private const val CHANNEL = "app_updates"
        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_NOTIFIED_VERSION = "notified_code"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

        // `ignoreUnknownKeys` – unbekannte Felder im JSON werden ignoriert.
        private val json = Json { ignoreUnknownKeys = true }
    }
}
