/*
 * Writes the signed-in user's profile, provider directory entry, daily report and remote tickets
 * to Firestore, and streams open providers back as DiscoveredProvider lists. Each write first
 * takes the user id from FirebaseAuth and clamps its inputs. Most then read the target document to
 * choose between an update and a first-time set that adds createdAt, and all return a Result.
 * Failures other than cancellation go through handleFirestoreError, which logs a JSON summary with
 * the current user's auth details. Cancellation is rethrown untouched.
 */
package com.example.data.remote

import android.content.Context
import android.util.Log
import com.example.R
import com.example.model.DiscoveredProvider
import com.example.model.ProviderConfig
import com.example.model.QueueAnalytics
import com.example.model.QueueTicket
import com.example.model.TicketStatus
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a JSON error report, logs it under the "FirestoreError" tag and returns the same text.
 * Every call in this file discards the return value, so here the log is its only effect.
 */
fun handleFirestoreError(
    exception: Throwable,
    operationType: OperationType,
    path: String?,
): String {
    // Walks the cause chain, and the first FirebaseFirestoreException wins. Otherwise it takes the
    // first link that is not a CancellationException, which is the exception itself when it isn't
    // one. The final fallback covers a chain made only of cancellations.
    val rootError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }
            .firstOrNull { it !is CancellationException }
        ?: exception

    // Reads the default Firebase.auth instance, not a repository's injected auth. With no
    // signed-in user each value is null, and org.json's put removes a key whose value is null.
    val authInfoJson = JSONObject().apply {
        val currentUser = Firebase.auth.currentUser
        put("userId", currentUser?.uid)
        put("email", currentUser?.email)
        put("emailVerified", currentUser?.isEmailVerified)
        put("tenantId", currentUser?.tenantId)
        // When nobody is signed in, providers is an empty list, so providerInfo is written as an
        // empty array rather than left out.
        val providers = currentUser?.providerData?.map { provider ->
            JSONObject().apply {
                put("providerId", provider.providerId)
                put("email", provider.email)
            }
        } ?: emptyList()
        put("providerInfo", JSONArray(providers))
    }

    val errorInfoJson = JSONObject().apply {
        // Falls back to toString when the message is null, so the error key always holds text.
        put("error", rootError.message ?: rootError.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", authInfoJson)
    }

    val errorMessage = errorInfoJson.toString()
    Log.e("FirestoreError", "Firestore Error: $errorMessage")
    return errorMessage
}

/**
 * Firestore bridge for online provider discovery, ticket mirroring and user profile sync.
 */
class FirestoreSyncRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {

    /**
     * Convenience constructor using the app's Firestore database ID.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(
            context.applicationContext.getString(R.string.firestore_database_id)
        )
    )

    /**
     * Every public method calls this first. In the write methods its IllegalStateException lands
     * in the generic catch and becomes Result.failure. In observeOnlineProviders it reaches the
     * collector.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("User must be signed in with Google before accessing Firestore.")
    }

    /**
     * Real-time Flow of public directory providers that are currently accepting tickets.
     */
    fun observeOnlineProviders(): Flow<List<DiscoveredProvider>> = flow {
        // Captured on each collection so the catch block below can tell whether the same user is
        // still signed in when the listener fails.
        val userId = requireUserId()
        val path = "providers"
        
        // Only documents with acceptingTickets true match, so a provider that switches it off
        // drops out of the next snapshot.
        val query = db.collection(path)
            .whereEqualTo("acceptingTickets", true)
            
        // snapshots() keeps a listener registered while the flow is collected and emits a fully
        // converted list on every change.
        val listFlow = query.snapshots()
            .map { snapshot ->
                snapshot.documents.mapNotNull { doc ->
                    val dto = doc.toObject(FirestoreProviderDto::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    // ESTIMATE on the line above fills pending server timestamps with local
                    // estimates instead of null. A null from toObject is skipped by mapNotNull.
                    dto?.toDiscoveredProvider(doc.id)
                }
            }
            .catch { e ->
                val fe = generateSequence(e) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
                // Logs when a Firestore exception is anywhere in the chain, or when the error is
                // not a cancellation. A bare cancellation passes through without logging.
                if (fe != null || e !is CancellationException) {
                    // A throwable that is neither a Firestore exception nor an Exception, such as
                    // an Error, leaves this null and is not logged.
                    val exceptionToLog = fe ?: (e as? Exception)
                    if (exceptionToLog != null) {
                        // Only log while the same user is still signed in
                        if (auth.currentUser?.uid == userId) {
                            // For example, a failure that arrives after sign-out or an account
                            // switch is not logged, because the current uid no longer matches.
                            handleFirestoreError(exceptionToLog, OperationType.LIST, path)
                        }
                    }
                }
                // Always rethrown, so the collector sees the failure and the listener ends.
                // Nothing here retries.
                throw e
            }
        // Because the body runs inside flow, requireUserId and the query run anew on each
        // collection, not when observeOnlineProviders is called.
        emitAll(listFlow)
    }

    /**
     * Upserts user preferred settings into "users/{uid}".
     */
    suspend fun upsertUserProfile(displayName: String, preferredLang: String): Result<Unit> {
        // Placeholder path for the error log when requireUserId throws before the real document
        // path is known.
        var docPath = "users/unauthenticated"
        return try {
            val uid = requireUserId()
            val docRef = db.collection("users").document(uid)
            docPath = docRef.path
            
            // Trimmed, capped at 60 characters, and replaced by "User" if blank, so "   " is
            // stored as "User".
            val safeDisplayName = displayName.trim().take(60).ifBlank { "User" }
            // Any value other than "en" is stored as "fa", so "de" becomes "fa".
            val safeLang = if (preferredLang == "en") "en" else "fa"

            // Check if document exists to update or set with createdAt
            val snap = docRef.get().await()
            // update fails on a missing document, so this existence check picks the call. userId
            // and createdAt are written only on first creation and kept by later updates.
            if (snap.exists()) {
                docRef.update(
                    mapOf(
                        "displayName" to safeDisplayName,
                        "preferredLang" to safeLang,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                docRef.set(
                    mapOf(
                        "userId" to uid,
                        "displayName" to safeDisplayName,
                        "preferredLang" to safeLang,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docPath)
            Result.failure(e)
        }
    }

    /**
     * Upserts a provider directory document in Firestore "providers/{sanitized hostUuid}".
     */
    suspend fun syncProviderDirectory(
        config: ProviderConfig,
        waitingCount: Int,
        servedCount: Int
    ): Result<Unit> {
        // Every character outside letters, digits, underscore and hyphen becomes "_", then the id
        // is cut to 120 characters, so "host:1/a b" becomes "host_1_a_b".
        val safeDocId = config.hostUuid.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(120)
        // Built before the try so the error log has a path even when requireUserId throws.
        val path = "providers/$safeDocId"
        return try {
            val uid = requireUserId()
            val docRef = db.collection("providers").document(safeDocId)
            
            // The read decides between update and set, as in upsertUserProfile.
            val snap = docRef.get().await()
            
            // Bound payload inputs
            val safeServiceName = config.serviceName.trim().take(80).ifBlank { "AramSaf Host" }
            val safeCategory = config.category.trim().take(40).ifBlank { "General" }
            val safeLocation = config.locationTag.trim().take(60).ifBlank { "Main" }
            // joinCode is stored as given with no length bound, unlike the other strings.
            val safeJoinCode = config.joinCode
            val safeShortTag = config.shortTag.take(8)
            // A blank SSID gives null, otherwise it is capped at 80 characters.
            val safeHotspotSsid = config.hotspotSsid.takeIf { it.isNotBlank() }?.take(80)
            // A waitingCount of 1500 is stored as 1000 and -2 as 0. Served counts are bounded to
            // 0..10000 and average minutes to 1..240.
            val safeWaitCount = waitingCount.coerceIn(0, 1000)
            val safeServedCount = servedCount.coerceIn(0, 10000)
            val safeAvgMins = config.avgServiceMinutes.coerceIn(1, 240)

            if (snap.exists()) {
                // Updates never rewrite ownerUid or hostUuid, so they keep their first-written
                // values. skillLevel is stored as the enum constant's name.
                val updateMap = mutableMapOf<String, Any?>(
                    "joinCode" to safeJoinCode,
                    "shortTag" to safeShortTag,
                    "serviceName" to safeServiceName,
                    "category" to safeCategory,
                    "locationTag" to safeLocation,
                    "skillLevel" to config.skillLevel.name,
                    "avgServiceMinutes" to safeAvgMins,
                    "waitingCount" to safeWaitCount,
                    "servedCount" to safeServedCount,
                    "acceptingTickets" to config.acceptingTickets,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // A null hint is left out of the update, so a blank SSID keeps any hint already
                // stored instead of clearing it.
                if (safeHotspotSsid != null) {
                    updateMap["hotspotHint"] = safeHotspotSsid
                }
                docRef.update(updateMap).await()
            } else {
                // On creation hostUuid is cut to 64 characters, while the document id allows 120.
                // filterValues removes a null hotspotHint, so that field is absent.
                val setMap = mapOf(
                    "ownerUid" to uid,
                    "hostUuid" to config.hostUuid.take(64),
                    "joinCode" to safeJoinCode,
                    "shortTag" to safeShortTag,
                    "serviceName" to safeServiceName,
                    "category" to safeCategory,
                    "locationTag" to safeLocation,
                    "skillLevel" to config.skillLevel.name,
                    "avgServiceMinutes" to safeAvgMins,
                    "waitingCount" to safeWaitCount,
                    "servedCount" to safeServedCount,
                    "acceptingTickets" to config.acceptingTickets,
                    "hotspotHint" to safeHotspotSsid,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
                docRef.set(setMap).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Synchronizes daily statistics to authenticated user session report path.
     */
    suspend fun syncSessionReport(
        providerName: String,
        analytics: QueueAnalytics
    ): Result<Unit> {
        // Placeholder path for the error log, like docPath in upsertUserProfile.
        var path = "users/unauthenticated/session_reports"
        return try {
            val uid = requireUserId()
            // Store daily rollups inside session_reports
            val collectionRef = db.collection("users").document(uid).collection("session_reports")
            // Daily rollup lives in the "latest_daily" document
            val docRef = collectionRef.document("latest_daily")
            // Each user has one fixed latest_daily document. Every sync replaces its figures with
            // the values passed in rather than adding to them.
            path = docRef.path
            
            val snap = docRef.get().await()
            
            val safeProviderName = providerName.trim().take(80).ifBlank { "AramSaf" }
            // Negative counts and average wait are stored as 0. Average service time is stored as
            // at least 1.
            val safeServed = analytics.servedTodayCount.coerceAtLeast(0)
            val safeSkipped = analytics.skippedOrNoShowCount.coerceAtLeast(0)
            val safeAvgWait = analytics.avgWaitMinutes.coerceAtLeast(0)
            val safeAvgService = analytics.avgServiceMinutes.coerceAtLeast(1)
            val safeSwaps = analytics.swapMatchesCount.coerceAtLeast(0)

            // As in the other writes, userId and createdAt go only into the first set.
            if (snap.exists()) {
                docRef.update(
                    mapOf(
                        "providerName" to safeProviderName,
                        "totalServed" to safeServed,
                        "totalSkipped" to safeSkipped,
                        "avgWaitMinutes" to safeAvgWait,
                        "avgServiceMinutes" to safeAvgService,
                        "swapMatchesCount" to safeSwaps,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                docRef.set(
                    mapOf(
                        "userId" to uid,
                        "providerName" to safeProviderName,
                        "totalServed" to safeServed,
                        "totalSkipped" to safeSkipped,
                        "avgWaitMinutes" to safeAvgWait,
                        "avgServiceMinutes" to safeAvgService,
                        "swapMatchesCount" to safeSwaps,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Saves a remote ticket claim into the provider's ticket mirror path.
     * This assigns ownership to the authenticated Google user only.
     */
    suspend fun createRemoteOnlineTicket(
        providerDocId: String,
        providerOwnerUid: String,
        clientName: String,
        ticketNumber: Int,
        positionIndex: Int,
        note: String
    ): Result<QueueTicket> {
        // The id comes from the local millisecond clock. The path is built before the try so it
        // can be logged even when sign-in is missing.
        val ticketId = "online_${System.currentTimeMillis()}"
        val path = "providers/$providerDocId/tickets/$ticketId"
        return try {
            // clientUid is always the signed-in user, while providerOwnerUid is copied from the
            // caller as passed.
            val uid = requireUserId()
            val safeClientName = clientName.trim().take(60).ifBlank { "Guest" }
            // A blank note becomes null and is removed by filterValues below, so no note field is
            // stored.
            val safeNote = note.trim().take(120).takeIf { it.isNotBlank() }
            val ticketRef = db.collection("providers").document(providerDocId)
                .collection("tickets")
                .document(ticketId)

            // Written with set and no prior read. Each new ticket starts as WAITING with swapCount
            // 0, ticketNumber clamped to 1..99999 and positionIndex clamped to 0..99999.
            ticketRef.set(
                mapOf(
                    "providerOwnerUid" to providerOwnerUid,
                    "clientUid" to uid,
                    "clientName" to safeClientName,
                    "ticketNumber" to ticketNumber.coerceIn(1, 99999),
                    "positionIndex" to positionIndex.coerceIn(0, 99999),
                    "status" to "WAITING",
                    "swapCount" to 0,
                    "note" to safeNote,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
            ).await()

            // The returned ticket carries the caller's original values and untrimmed name and
            // note, not the clamped ones. For example, ticketNumber 0 is stored as 1 but returned
            // as 0. Its joinedAtMs is the local clock, read after the id was made.
            Result.success(
                QueueTicket(
                    ticketId = ticketId,
                    ticketNumber = ticketNumber,
                    clientDeviceId = uid,
                    clientName = clientName,
                    positionIndex = positionIndex,
                    status = TicketStatus.WAITING,
                    note = note,
                    joinedAtMs = System.currentTimeMillis()
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logged as CREATE, while the other write methods log WRITE.
            handleFirestoreError(e, OperationType.CREATE, path)
            Result.failure(e)
        }
    }
}
