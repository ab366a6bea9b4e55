package com.example.auth

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.example.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** The signed-in user (null when signed out), emitted at once and again on every sign-in or sign-out. */
fun authStateFlow(auth: FirebaseAuth): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
    auth.addAuthStateListener(listener)
    awaitClose { auth.removeAuthStateListener(listener) }
}

/**
 * Signs in silently with a Google account that already authorized the app, if Credential Manager has one; a user who
 * is already signed in is reported as is.
 */
fun attemptAutoSignIn(
    context: Context,
    credentialManager: CredentialManager,
    onSignedIn: (FirebaseUser) -> Unit,
    onSignedOut: () -> Unit,
    coroutineScope: CoroutineScope
) {
    Firebase.auth.currentUser?.let { return onSignedIn(it) }
    coroutineScope.launch {
        signInWithGoogle(context, credentialManager, authorizedAccountsOnly = true)?.let(onSignedIn) ?: onSignedOut()
    }
}

/**
 * Asks Credential Manager for a Google ID token and signs Firebase in with it. Returns null when no credential comes
 * back (no provider on the device, the user cancelled, no authorized account) or Firebase refuses it.
 */
suspend fun signInWithGoogle(context: Context, credentialManager: CredentialManager, authorizedAccountsOnly: Boolean): FirebaseUser? = try {
    val googleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(authorizedAccountsOnly)
        .setAutoSelectEnabled(authorizedAccountsOnly)
        .setServerClientId(context.getString(R.string.default_web_client_id))
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
    val credential = credentialManager.getCredential(context, request).credential
    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
    Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Log.w("GoogleAuth", "Google sign-in unavailable: ${e.message}")
    null
}
