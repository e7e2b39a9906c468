// Stand-in for firebase-auth's FirebaseUser, UserProfileChangeRequest and ActionCodeSettings (not
// served here), backed by the accounts of the FirebaseAuth stand-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    @Volatile var email: String? = null
        private set
    @Volatile var displayName: String? = null
        private set
    @Volatile var isEmailVerified = false
        private set
    internal val signedInAt = System.currentTimeMillis()

    internal fun load(acc: FirebaseAuth.Account) {
        email = acc.email
        displayName = acc.displayName
        isEmailVerified = acc.verified
    }

    fun reload(): Task<Void> = auth.withAccount(this) { load(it); FirebaseAuth.done() }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = auth.withAccount(this) {
        if (request.setsName) {
            it.displayName = request.displayName
            displayName = request.displayName
        }
        FirebaseAuth.done()
    }

    fun sendEmailVerification(): Task<Void> = auth.sendVerification(this)

    fun updatePassword(password: String): Task<Void> = auth.withAccount(this) { acc ->
        if (password.length < 6) FirebaseAuth.fail(FirebaseAuthWeakPasswordException(FirebaseAuth.WEAK))
        else auth.recent(this) { acc.password = password; FirebaseAuth.done() }
    }

    /** Removes the account and signs it out. */
    fun delete(): Task<Void> = auth.delete(this)
}

class UserProfileChangeRequest private constructor(val displayName: String?, internal val setsName: Boolean) {
    /**
     * Only a display name can be set here; the real builder also offers setPhotoUri.
     */
    class Builder {
        private var name: String? = null
        private var setsName = false
        fun setDisplayName(displayName: String?) = apply { name = displayName; setsName = true }
        fun build() = UserProfileChangeRequest(name, setsName)
    }
}

/** The login link is built from [url]; package and link domain matter to no mail of the stand-in. */
class ActionCodeSettings private constructor(val url: String, val handleCodeInApp: Boolean) {
    class Builder internal constructor() {
        private var url: String? = null
        private var inApp = false
        fun setUrl(url: String) = apply { this.url = url }
        fun setHandleCodeInApp(status: Boolean) = apply { inApp = status }
        /**
         * The package name, install flag and minimum version are dropped here, while the real
         * builder keeps them in the settings it builds.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?) = this
        /**
         * The link domain is dropped as well.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setLinkDomain(linkDomain: String) = this
        fun build() = ActionCodeSettings(requireNotNull(url) { "setUrl() is required" }, inApp)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
