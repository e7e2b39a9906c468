package de.ixlaria.app.data

/**
 * Profildaten eines Nutzers.
 */
data class UserProfile(
    val uid: String,
    val email: String?,
    val nickname: String?,
    val isEmailVerified: Boolean,
) {
    /**
     * Schreiben ist nur mit bestätigter E-Mail-Adresse und hinterlegtem
     * Spitznamen erlaubt.
     */
    val canPost: Boolean get() = isEmailVerified && !nickname.isNullOrBlank()
}
