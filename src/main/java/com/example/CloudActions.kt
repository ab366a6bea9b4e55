package com.example

import androidx.compose.material3.SnackbarHostState
import com.example.data.local.UserSettings
import com.example.model.DiscoveredProvider
import com.example.ui.state.CloudSyncViewModel
import com.example.ui.state.CloudUiState
import com.example.ui.state.NobatViewModel
import com.google.firebase.auth.FirebaseUser

/**
 * Books a ticket online through the cloud queue service and stores it as the joined ticket,
 * or shows the failure in a snackbar.
 */
suspend fun bookOnlineTicket(
    cloudVm: CloudSyncViewModel,
    prov: DiscoveredProvider,
    name: String,
    combinedNote: String,
    nobatVm: NobatViewModel,
    snackbarHostState: SnackbarHostState
) {
    // showSnackbar suspends until the snackbar is dismissed, so a failure holds this call open; a
    // null error message falls back to a fixed text.
    cloudVm.bookOnlineCloudTicket(prov, name, combinedNote).fold(
        onSuccess = { ticket ->
            nobatVm.setCloudJoinedTicket(prov, ticket)
        },
        onFailure = { err ->
            snackbarHostState.showSnackbar(err.localizedMessage ?: "Booking failed")
        }
    )
}

/**
 * Clears the cloud providers held by the view model.
 */
fun clearCloudProviders(nobatVm: NobatViewModel) {
    // An empty list replaces whatever providers were held before.
    nobatVm.updateCloudProviders(emptyList())
}

/**
 * Passes the loaded cloud providers to the view model once loading has succeeded.
 */
fun refreshCloudProviders(nobatVm: NobatViewModel, providersState: CloudUiState<List<DiscoveredProvider>>) {
    // Loading and error states leave the current provider list as it is instead of clearing it.
    if (providersState is CloudUiState.Success) {
        nobatVm.updateCloudProviders(providersState.data)
    }
}

/**
 * Syncs the signed-in user's display name and chosen language code to the cloud profile.
 */
fun syncCloudProfile(cloudVm: CloudSyncViewModel, currentUser: FirebaseUser, userSettings: UserSettings) {
    // A missing display name falls back to a fixed name, so the sync always sends one.
    cloudVm.syncUserProfile(currentUser.displayName ?: "NobatYar User", userSettings.language.code)
}
