package de.ixlaria.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Hält einen "Upload läuft"-Zustand und fängt Fehler ab, statt ihn als Absturz auszulösen. */
internal suspend fun runUpload(
    onUpload: suspend (String) -> Unit,
    onError: (Throwable) -> Unit,
    busy: MutableState<Boolean>,
    caption: MutableState<String>,
) {
    busy.value = true
    try {
        onUpload(caption.value)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onError(error)
    } finally {
        // Reset in finally so busy clears after success, error or cancellation.
        busy.value = false
    }
}
