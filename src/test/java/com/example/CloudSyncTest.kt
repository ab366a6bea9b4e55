/*
 * Drives MainActivity under Robolectric with a Firebase user signed in, and checks both what
 * reaches Firestore and what the UI shows in return: the user profile, another account's published
 * provider and a ticket taken from it, closed directory entries, sign-in with no credential
 * provider, the sync outbox upload, and sign-out. Each test signs in through signIn. It then polls
 * with waitTag or waitUntil, idling the main looper each round so Firestore callbacks and
 * recomposition run. Documents are read back through read, which splits a slash path into
 * collection and document id. signOut runs after every test so one test's auth state does not
 * reach the next.
 */
package com.example

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.content.Context
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.credentials.CredentialManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.auth.attemptAutoSignIn
import com.example.data.local.PreferencesRepository
import com.example.data.remote.FirestoreSyncRepository
import com.example.i18n.stringsFor
import com.example.model.AppLanguage
import com.example.model.ProviderConfig
import com.example.model.SkillLevel
import com.example.ui.state.NobatViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** Job 14: cloud sync through MainActivity with the Firebase stand-ins (stubs/) holding a signed-in user. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w320dp-h1600dp")
class CloudSyncTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value: ViewModelProvider returns the activity's existing
     * NobatViewModel, so the test reads and drives the same state the screens use.
     */
    private val vm: NobatViewModel get() = ViewModelProvider(rule.activity)[NobatViewModel::class.java]
    /**
     * Opens Firestore for the database id held in the app's resources, so reads here see the
     * documents the app writes.
     */
    private val db: FirebaseFirestore get() = FirebaseFirestore.getInstance(rule.activity.getString(R.string.firestore_database_id))

    /** Shapes of the stored documents, read back with toObject. */
    data class Profile(val userId: String = "", val displayName: String = "", val preferredLang: String = "")
    /**
     * totalServed defaults to -1 rather than 0, so a document that lacks the field cannot pass an
     * assertion that expects 0.
     */
    data class Report(val providerName: String = "", val totalServed: Long = -1)
    data class Entry(val ownerUid: String = "", val serviceName: String = "", val joinCode: String = "")
    data class Ticket(val clientUid: String = "", val clientName: String = "", val providerOwnerUid: String = "", val ticketNumber: Long = 0)

    /** Signs the stand-in in with a Google ID token whose claims name the user, as Credential Manager would hand one over. */
    private fun signIn(uid: String, name: String) {
        // The claims are Base64url-encoded without padding and placed between two dot-separated
        // filler parts, in the three-part JWT shape. sub becomes the uid and name the display
        // name, which the profile and account-card assertions later expect.
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$uid","name":"$name","email":"$uid@example.com"}""".toByteArray())
        // The returned Task is not awaited. waitForIdle lets the sign-in settle before the caller
        // continues.
        rule.runOnUiThread { Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("h.$claims.s", null)) }
        rule.waitForIdle()
    }

    /**
     * Leaves no current user for the next test's activity. Tests that need a user call signIn
     * themselves.
     */
    @After fun signOut() = Firebase.auth.signOut()

    /**
     * With present = false, the wait ends only when no node carries the tag.
     */
    private fun waitTag(tag: String, present: Boolean = true) =
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Takes get().result without awaiting, so the read's Task is expected to be complete on
     * return. A missing document yields null, which lets callers poll until it appears. ESTIMATE
     * makes pending server timestamps read as local estimates.
     */
    private fun <T> read(path: String, type: Class<T>): T? =
        db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result.toObject(type, ESTIMATE)

    /** Another account publishes its provider to the cloud directory; returns the directory document id. */
    private fun publishOtherProvider(code: String, accepting: Boolean = true): String {
        // Signs in as the owner so the directory entry is written under that account. Callers then
        // sign in as a different user.
        signIn("owner-$code", "Owner")
        // The join code is also the suffix of the card and take-ticket test tags. The host id is
        // returned as the directory document id.
        val cfg = ProviderConfig("cloud-host-$code", code, "#C1", "Cloud Barber $code", "Beauty", "Mall", SkillLevel.STANDARD, 7, accepting)
        // Writes through the repository directly, bypassing the UI, and fails at once if the write
        // was not successful.
        assertTrue(runBlocking { FirestoreSyncRepository(db).syncProviderDirectory(cfg, 2, 0) }.isSuccess)
        return "cloud-host-$code"
    }

    @Test
    fun job14_profileIsWrittenToUsersDocInCurrentLanguageAndAgainAfterLanguageSwitch() {
        // The settings DataStore outlives a test in this JVM, so the start language is read, not assumed.
        val start = runBlocking { PreferencesRepository(rule.activity).settingsFlow.first().language }
        // Picks whichever language the start is not, so the switch always changes the stored
        // value.
        val other = if (start == AppLanguage.FA) AppLanguage.EN else AppLanguage.FA
        signIn("u-profile", "Sara")
        // Waiting for the start-language write first means the next wait can only be met by the
        // write that the switch causes.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); read("users/u-profile", Profile::class.java)?.preferredLang == start.code }
        rule.runOnUiThread { vm.setLanguage(other) }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); read("users/u-profile", Profile::class.java)?.preferredLang == other.code }
        // Whole-object equality also checks that userId and displayName came from the token's sub
        // and name claims.
        assertEquals(Profile("u-profile", "Sara", other.code), read("users/u-profile", Profile::class.java))
    }

    @Test
    fun job14_otherAccountsProviderShowsAsCloudProviderAndTakingItsTicketBooksItAndShowsThePass() {
        val doc = publishOtherProvider("314159")
        signIn("u-client", "Client")
        waitTag("provider_card_314159")
        // The badge text comes from the current language's strings, so the check holds whichever
        // language earlier tests left in the DataStore.
        rule.onNode(hasText(stringsFor(vm.settings.value.language).onlineCloudBadge) and hasAnyAncestor(hasTestTag("provider_card_314159"))).assertExists()
        // single() also fails if the provider is listed more than once.
        assertTrue(vm.allDiscoveredProviders.value.single { it.joinCode == "314159" }.let { it.isOnlineCloud && it.cloudOwnerUid == "owner-314159" })

        // Granted up front so that an empty notification list below means the app posted nothing,
        // not that the permission was missing.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithTag("take_ticket_314159").performClick()
        rule.onNodeWithTag("ticket_name_input").performTextReplacement("Reza")
        rule.onNodeWithTag("confirm_take_ticket_btn").performClick()
        waitTag("live_pass_card")
        rule.onNodeWithTag("pass_ticket_number").assertTextContains("3", substring = true)
        // With no local snapshot the count ahead is unknown: no "0 left" alert.
        assertTrue(shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // Queries through the first snapshot emission filtered to this client, because the
        // ticket's document id is generated and unknown to the test.
        val tickets = runBlocking { db.collection("providers").document(doc).collection("tickets").whereEqualTo("clientUid", "u-client").snapshots().first().documents }
        // single() also proves exactly one ticket was written for this client. providerOwnerUid
        // ties it to the publishing account.
        assertEquals(Ticket("u-client", "Reza", "owner-314159", 3), tickets.single().toObject(Ticket::class.java, ESTIMATE))
    }

    @Test
    fun job14_closedDirectoryEntryIsNotListed() {
        // The closed entry is published first, and the open one's card is awaited. That way the
        // directory has loaded before the absence check, which an empty list would otherwise pass
        // trivially.
        publishOtherProvider("271828", accepting = false)
        publishOtherProvider("161803")
        signIn("u-closed", "Client")
        waitTag("provider_card_161803")
        assertTrue(vm.allDiscoveredProviders.value.none { it.joinCode == "271828" })
    }

    @Test
    fun job14_withNoCredentialProviderSignInReportsSignedOutWithoutCrashing() {
        // A device without any credential provider: no framework credential service, no Play services provider.
        Shadow.extract<ShadowContextImpl>(rule.activity.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        var signedOut = false
        rule.runOnUiThread {
            // Only the second callback sets the flag, so the wait below ends once
            // attemptAutoSignIn reports the signed-out outcome.
            attemptAutoSignIn(rule.activity, CredentialManager.create(rule.activity), { }, { signedOut = true }, rule.activity.lifecycleScope)
        }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); signedOut }
        rule.onNodeWithTag("nav_settings").performClick()
        // The settings screen scrolls, so the button is brought into view through the scrollable
        // container before it is clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("google_sign_in_btn"))
        rule.onNodeWithTag("google_sign_in_btn").performClick()
        rule.waitForIdle()
        // The sign-in button still showing, together with no current user, means the manual
        // attempt left the app signed out without crashing.
        rule.onNodeWithTag("google_sign_in_btn").assertExists()
        assertEquals(null, Firebase.auth.currentUser)
    }

    @Test
    fun job14_flushSyncOutboxUploadsDirectoryEntryAndSessionReport() {
        signIn("u-host", "Host")
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); vm.providerConfig.value != null } // seeded first
        rule.runOnUiThread { vm.saveAndStartHostServer("Cloud Clinic", "Health", "Floor 1", SkillLevel.SENIOR, 9) }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); vm.providerConfig.value?.serviceName == "Cloud Clinic" }
        // Every character of hostUuid outside letters, digits, underscore and hyphen becomes an
        // underscore; for example, a:b/c gives a_b_c.
        val docId = vm.providerConfig.value!!.hostUuid.replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
        rule.onNodeWithTag("nav_provider").performClick()
        waitTag("flush_outbox_btn")
        rule.onNodeWithTag("flush_outbox_btn").performScrollTo().performClick()
        // Only the session report is awaited. The directory entry is read after it without a wait
        // of its own.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); read("users/u-host/session_reports/latest_daily", Report::class.java) != null }
        assertEquals(Entry("u-host", "Cloud Clinic", vm.providerConfig.value!!.joinCode), read("providers/$docId", Entry::class.java))
        // A freshly started host has served no one, hence 0.
        assertEquals(Report("Cloud Clinic", 0), read("users/u-host/session_reports/latest_daily", Report::class.java))
        // Stops the host started above so its service does not run past the test.
        rule.runOnUiThread { vm.stopHostServer() }
    }

    @Test
    fun job14_settingsAccountCardSignsOutAndTheCloudListClears() {
        publishOtherProvider("577215")
        signIn("u-leaving", "Leila")
        // Seeing the card before sign-out shows that its later disappearance is caused by the
        // sign-out.
        waitTag("provider_card_577215")
        rule.onNodeWithTag("nav_settings").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("google_sign_out_btn"))
        rule.onNodeWithTag("signed_in_account").assertTextContains("Leila", substring = true)
        rule.onNodeWithTag("google_sign_out_btn").performClick()
        // Signed out, the app starts over on the discover tab, now without the cloud entry.
        waitTag("provider_card_577215", present = false)
        // No cloud entry of any kind may remain, not just this account's.
        assertTrue(vm.allDiscoveredProviders.value.none { it.isOnlineCloud })
        assertEquals(null, Firebase.auth.currentUser)
        rule.onNodeWithTag("nav_settings").performClick()
        // performScrollToNode fails when no child matches, so this passes only if the sign-in
        // button is shown again.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("google_sign_in_btn"))
    }
}
