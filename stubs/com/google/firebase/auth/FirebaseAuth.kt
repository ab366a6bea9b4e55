// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here serves: one
// in-process sign-in service holding the current user, telling auth-state listeners of each change, signing in with a
// Google ID token credential (the user is read from the token's claims) and signing out.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** Like Firebase, a new listener is told the current state at once. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken.split('.')[1])))
        val user = FirebaseUser(
            claims.getString("sub"), claims.optString("name").ifBlank { null },
            claims.optString("email").ifBlank { null }, claims.optBoolean("email_verified")
        )
        setUser(user)
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(IllegalArgumentException("Malformed Google ID token", e))
    }

    fun signOut() = setUser(null)

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

interface UserInfo {
    val providerId: String
    val email: String?
}

class FirebaseUser(val uid: String, val displayName: String?, override val email: String?, val isEmailVerified: Boolean) : UserInfo {
    override val providerId: String get() = "firebase"
    val tenantId: String? get() = null
    val providerData: List<UserInfo> get() = listOf(this, object : UserInfo {
        override val providerId = GoogleAuthProvider.PROVIDER_ID
        override val email = this@FirebaseUser.email
    })
}

class AuthResult(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}
