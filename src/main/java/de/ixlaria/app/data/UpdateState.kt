package de.ixlaria.app.data

/**
 * Stages of an update check. Available carries the fetched info, and Failed carries an error
 * message.
 */
sealed interface UpdateState {
    data object Unknown : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: VersionInfo) : UpdateState
    data class Failed(val message: String) : UpdateState
}
