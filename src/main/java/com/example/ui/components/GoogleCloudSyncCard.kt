/*
 * Draws a card whose content follows currentUser only; it does not watch auth itself, so the
 * caller must pass a fresh user for the card to switch. Sign-in calls signInWithGoogle with
 * authorizedAccountsOnly false, so the picker offers every account and onAuthChanged runs only
 * when a user comes back. Sign-out calls Firebase signOut directly and then onAuthChanged.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import com.example.auth.signInWithGoogle
import com.example.i18n.LocalAppStrings
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch

/**
 * Signed out, a Google sign-in button; signed in, the account and a sign-out button. onAuthChanged runs after a
 * sign-in that succeeded and after each sign-out.
 */
@Composable
fun GoogleCloudSyncCard(currentUser: FirebaseUser?, onAuthChanged: () -> Unit, modifier: Modifier = Modifier) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    // Tied to the composition: if the card leaves the screen mid sign-in the coroutine is
    // cancelled and onAuthChanged is not called.
    val coroutineScope = rememberCoroutineScope()
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (currentUser == null) strings.localOfflineBadge else strings.cloudSyncedBadge,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            if (currentUser == null) {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // A new CredentialManager is made per tap; a null result (cancelled or
                            // failed) changes nothing on screen.
                            if (signInWithGoogle(context, CredentialManager.create(context), authorizedAccountsOnly = false) != null) onAuthChanged()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("google_sign_in_btn")
                ) { Text(strings.signInGoogleBtn) }
            } else {
                Text(
                    text = "${strings.signedInAsLabel} ${listOfNotNull(currentUser.displayName, currentUser.email).joinToString(" · ").ifBlank { currentUser.uid }}",
                    modifier = Modifier.testTag("signed_in_account")
                )
                OutlinedButton(
                    onClick = {
                        Firebase.auth.signOut()
                        onAuthChanged()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("google_sign_out_btn")
                ) { Text(strings.signOutBtn) }
            }
        }
    }
}
