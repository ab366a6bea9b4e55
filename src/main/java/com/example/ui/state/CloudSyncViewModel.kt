/*
 * Turns the repository's stream of online providers into UI state that starts as Loading, becomes
 * Success for each emitted list and Error on failure. Profile and provider syncs run in
 * viewModelScope and write their outcome into one shared status flow. Booking is a suspend call
 * that returns its Result to the caller.
 */
package com.example.ui.state

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.FirestoreSyncRepository
import com.example.model.DiscoveredProvider
import com.example.model.ProviderConfig
import com.example.model.QueueAnalytics
import com.example.model.QueueTicket
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CloudSyncViewModel(
    private val repository: FirestoreSyncRepository,
    private val currentUserId: String
) : ViewModel() {

    // Online providers from the cloud directory, exposed as UI state
    val onlineProvidersState: StateFlow<CloudUiState<List<DiscoveredProvider>>> = repository
        .observeOnlineProviders()
        .map<List<DiscoveredProvider>, CloudUiState<List<DiscoveredProvider>>> { list ->
            CloudUiState.Success(list)
        }
        .catch { error ->
            val firestoreError = generateSequence(error) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()
            // Cancellation is rethrown so collection stops quietly, unless a
            // FirebaseFirestoreException sits somewhere in the cause chain, in which case it is
            // reported as an error.
            if (firestoreError == null && error is CancellationException) throw error

            val rootError = firestoreError ?: error
            Log.w(TAG, "Error observing online providers", rootError)
            // For example, a wrapper whose cause is a Firestore exception shows the Firestore
            // message, and a null message falls back to the default text; emitting here ends the
            // upstream, so Error stays the last value.
            emit(CloudUiState.Error(rootError.message ?: "Cloud directory unavailable"))
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = CloudUiState.Loading
        )

    // Latest cloud sync status or error message
    private val _lastSyncStatus = MutableStateFlow<String?>(null)
    /**
     * Read-only view that stays null until a sync reports something.
     */
    val lastSyncStatus: StateFlow<String?> = _lastSyncStatus.asStateFlow()

    // Uploads the user profile; failures are reported through lastSyncStatus
    fun syncUserProfile(displayName: String, preferredLang: String) {
        viewModelScope.launch {
            // Only failures write the status, so a successful upload leaves the previous message
            // in place.
            repository.upsertUserProfile(displayName, preferredLang)
                .onFailure { error ->
                    _lastSyncStatus.value = error.localizedMessage
                }
        }
    }

    // Syncs the provider directory entry and the session report to the cloud
    fun syncProviderAndAnalytics(config: ProviderConfig, analytics: QueueAnalytics) {
        viewModelScope.launch {
            val dirResult = repository.syncProviderDirectory(
                config,
                analytics.waitingCount,
                analytics.servedTodayCount
            )

            // Runs after the directory sync finishes, even if that sync failed, because both
            // results are checked together below.
            val repResult = repository.syncSessionReport(config.serviceName, analytics)

            val resultMsg = if (dirResult.isSuccess && repResult.isSuccess) {
                "Cloud synced"
            } else {
                // When both calls fail, the directory error is shown; if the chosen error has no
                // message, "Cloud sync pending" is used.
                val err = dirResult.exceptionOrNull() ?: repResult.exceptionOrNull()
                err?.localizedMessage ?: "Cloud sync pending"
            }
            _lastSyncStatus.value = resultMsg
        }
    }

    // Books an online ticket with a cloud provider
    suspend fun bookOnlineCloudTicket(
        provider: DiscoveredProvider,
        clientName: String,
        note: String
    ): Result<QueueTicket> {
        // Both numeric arguments are the provider's waiting count plus one, taken from the passed
        // snapshot, so 4 waiting gives 5 for each.
        return repository.createRemoteOnlineTicket(
            provider.cloudProviderDocId,
            provider.cloudOwnerUid,
            clientName,
            provider.waitingCount + 1,
            provider.waitingCount + 1,
            note
        )
    }

    private companion object {
        const val TAG = "CloudSyncVM"
    }
}
