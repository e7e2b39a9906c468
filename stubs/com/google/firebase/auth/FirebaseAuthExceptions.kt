// Stand-in for the firebase-auth exceptions the app names (not served here); the FirebaseAuth
// stand-in fails its Tasks with them where the real service fails.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

class FirebaseAuthWeakPasswordException(message: String) : FirebaseAuthInvalidCredentialsException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)

class FirebaseAuthInvalidUserException(message: String) : FirebaseAuthException(message)

class FirebaseAuthRecentLoginRequiredException(message: String) : FirebaseAuthException(message)
