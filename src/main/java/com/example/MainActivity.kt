/*
 * Builds the app's single activity and its Compose tree: theme, language, sign-in, per-account
 * cloud state and the navigation shell around four screens. MainActivity asks for runtime
 * permissions on a fresh start and hands its content to NobatYarApp. NobatYarApp observes
 * NobatViewModel's settings and the Firebase auth user. It picks a signed-out or signed-in branch;
 * the signed-in branch builds a CloudSyncViewModel for that uid and feeds its provider list and
 * profile into NobatViewModel and the cloud. NobatMainScaffold collects NobatViewModel's flows,
 * draws a bottom bar or a side rail by width, and wires each screen's callbacks back to
 * NobatViewModel, or to the cloud model when one exists.
 */
package com.example

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.example.auth.attemptAutoSignIn
import com.example.auth.authStateFlow
import com.example.data.remote.FirestoreSyncRepository
import com.example.i18n.LocalAppStrings
import com.example.i18n.stringsFor
import com.example.model.AppLanguage
import com.example.ui.components.TurnGuardAutoExitDialog
import com.example.ui.screens.ClientQueueScreen
import com.example.ui.screens.ProviderConsoleScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.WaitTimeHubScreen
import com.example.ui.state.CloudSyncViewModel
import com.example.ui.state.NobatViewModel
import com.example.ui.theme.NobatYarTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

/** The app's start: its whole content is NobatYarApp. */
class MainActivity : ComponentActivity() {
    /**
     * Runs on every creation, including recreation after a configuration change; only the first
     * creation has a null savedInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asked once: the turn alert needs notifications, the local hotspot nearby-Wi-Fi or location.
        if (savedInstanceState == null) {
            // Request code 0 identifies this batch; the user is asked for every permission in the
            // array at once.
            requestPermissions(
                if (Build.VERSION.SDK_INT >= 33) {
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES)
                } else {
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                },
                0
            )
        }
        // The default viewModel() argument scopes NobatViewModel to this activity, so the same
        // instance outlives rotation and is shared by every composable below that receives it.
        setContent { NobatYarApp() }
    }
}

/**
 * Root composable: it chooses language, layout direction and theme from settings, and chooses the
 * signed-in or signed-out content from the Firebase user. Every piece of cloud state is tied to
 * the current uid.
 */
@Composable
fun NobatYarApp(nobatViewModel: NobatViewModel = viewModel()) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Settings drive three things here: the strings table, the layout direction and dark mode. Any
    // settings change recomposes this whole root.
    val settings by nobatViewModel.settings.collectAsStateWithLifecycle()
    // Seeding with the current user means an already signed-in start never composes the signed-out
    // branch, so its clearing effect does not fire on the first frame.
    val signedInUser by authStateFlow(Firebase.auth).collectAsStateWithLifecycle(initialValue = Firebase.auth.currentUser)

    // Keyed on Unit, so it runs once while NobatYarApp stays in composition. Both callbacks are
    // empty: what the UI shows follows signedInUser from the auth flow, not these callbacks.
    LaunchedEffect(Unit) {
        // A new CredentialManager is made from the composition's context each time this effect
        // starts.
        val credentialManager = CredentialManager.create(context)
        attemptAutoSignIn(
            context = context,
            credentialManager = credentialManager,
            onSignedIn = {},
            onSignedOut = {},
            coroutineScope = coroutineScope
        )
    }

    // Remembered per language, so the strings table is only rebuilt when the language changes, not
    // on every settings change such as dark mode.
    val strings = remember(settings.language) { stringsFor(settings.language) }
    // Only FA switches to right-to-left; EN, or any other language value, gives left-to-right.
    val layoutDirection = if (settings.language == AppLanguage.FA) LayoutDirection.Rtl else LayoutDirection.Ltr

    NobatYarTheme(darkTheme = settings.darkMode) {
        // Both locals reach everything inside, including NobatMainScaffold, its screens and the
        // turn-guard dialog.
        CompositionLocalProvider(
            LocalAppStrings provides strings,
            LocalLayoutDirection provides layoutDirection
        ) {
            // Copied into a local val because a delegated property cannot be smart-cast;
            // activeUser is then non-null in the else branch.
            val activeUser = signedInUser
            if (activeUser == null) {
                // Keyed on Unit inside the null branch, so it runs each time this branch enters
                // composition: at a signed-out start and again after every sign-out. It clears
                // cloud providers that an earlier account loaded into NobatViewModel.
                LaunchedEffect(Unit) {
                    clearCloudProviders(nobatViewModel)
                }
                // Without a user or cloud model, cloud-only paths fall back: joins go local and
                // the sync callback's safe call does nothing.
                NobatMainScaffold(
                    nobatViewModel = nobatViewModel,
                    currentUser = null,
                    cloudSyncViewModel = null
                )
            } else {
                // The uid keys the composition, the ViewModel and the profile effect, so all
                // per-account state follows one value.
                val ownerUid = activeUser.uid
                // Per-account composition: switching users resets the cloud state below
                key(ownerUid) {
                    // The factory is rebuilt on each recomposition, but viewModel() only calls it
                    // when no CloudSyncViewModel exists yet under this key.
                    val initializerFactory = InitializerViewModelFactoryBuilder().apply {
                        addInitializer(CloudSyncViewModel::class) {
                            // CreationExtras from a ComponentActivity carry the Application;
                            // checkNotNull throws IllegalStateException if the key is absent.
                            val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                            // The database id comes from a string resource, so a named Firestore
                            // database is used instead of the project's default one.
                            val firestoreDb = FirebaseFirestore.getInstance(
                                app.getString(R.string.firestore_database_id)
                            )
                            // The uid is captured at creation, so this instance only ever serves
                            // the account it was built for.
                            CloudSyncViewModel(FirestoreSyncRepository(firestoreDb), ownerUid)
                        }
                    }.build()
                    // The ViewModel key is the uid, so each account gets its own instance in the
                    // activity's ViewModelStore. Going back to an earlier account in the same
                    // activity finds that account's stored instance again.
                    val cloudVm: CloudSyncViewModel = viewModel(key = ownerUid, factory = initializerFactory)

                    // Collection pauses while the lifecycle is below STARTED, so background
                    // emissions reach NobatViewModel only after the app returns.
                    val cloudProviders by cloudVm.onlineProvidersState.collectAsStateWithLifecycle()
                    // Restarts only when the emitted state differs by equality, copying each loaded
                    // cloud list into NobatViewModel.
                    LaunchedEffect(cloudProviders) {
                        // Runs in the composition's scope; leaving this key block, as on sign-out
                        // or an account switch, cancels a copy still in progress.
                        refreshCloudProviders(nobatViewModel, cloudProviders)
                    }

                    // Reruns on an account switch or a language change, uploading the profile in
                    // the current language each time.
                    LaunchedEffect(ownerUid, settings.language) {
                        // The settings object is the one in place when the effect starts. Changes
                        // to other fields, such as dark mode, do not upload the profile again
                        // until the uid or the language changes.
                        syncCloudProfile(cloudVm, activeUser, settings)
                    }

                    // The signed-in scaffold sits inside key(ownerUid), so an account switch
                    // discards its nav controller and snackbar state along with the cloud state.
                    NobatMainScaffold(
                        nobatViewModel = nobatViewModel,
                        currentUser = activeUser,
                        cloudSyncViewModel = cloudVm
                    )
                }
            }
        }
    }
}

/**
 * Shared shell for both auth states. It reads every NobatViewModel flow once and passes the values
 * and callbacks to the screen on the current route. A null cloudSyncViewModel marks the signed-out
 * case.
 */
@Composable
private fun NobatMainScaffold(
    nobatViewModel: NobatViewModel,
    currentUser: FirebaseUser?,
    cloudSyncViewModel: CloudSyncViewModel?
) {
    val strings = LocalAppStrings.current
    // The controller lives in this composition, so moving between the signed-out and signed-in
    // branches, or between accounts, starts a new back stack at DISCOVER.
    val navController: NavHostController = rememberNavController()
    // One host is shared by the status-message effect and the online booking call.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // Each collected value recomposes this scaffold when it changes. The screens receive plain
    // values, not flows, and only the composable for the current route reads them.
    val settings by nobatViewModel.settings.collectAsStateWithLifecycle()
    val providerConfig by nobatViewModel.providerConfig.collectAsStateWithLifecycle()
    val hostTickets by nobatViewModel.hostTickets.collectAsStateWithLifecycle()
    val analytics by nobatViewModel.analytics.collectAsStateWithLifecycle()
    val swapAudits by nobatViewModel.swapAudits.collectAsStateWithLifecycle()
    val isHostRunning by nobatViewModel.isHostRunning.collectAsStateWithLifecycle()
    val hostIp by nobatViewModel.hostIp.collectAsStateWithLifecycle()
    val hostPort by nobatViewModel.hostPort.collectAsStateWithLifecycle()
    val connectedPeers by nobatViewModel.connectedPeers.collectAsStateWithLifecycle()
    val hostQrBitmap by nobatViewModel.hostQrBitmap.collectAsStateWithLifecycle()
    val hotspotInfo by nobatViewModel.hotspotInfo.collectAsStateWithLifecycle()
    val hotspotError by nobatViewModel.hotspotError.collectAsStateWithLifecycle()
    val pendingOutboxCount by nobatViewModel.pendingOutboxCount.collectAsStateWithLifecycle()

    val allProviders by nobatViewModel.allDiscoveredProviders.collectAsStateWithLifecycle()
    val filteredProviders by nobatViewModel.filteredProviders.collectAsStateWithLifecycle()
    val searchQuery by nobatViewModel.searchQuery.collectAsStateWithLifecycle()
    val selectedLocation by nobatViewModel.selectedLocationFilter.collectAsStateWithLifecycle()
    val selectedSkill by nobatViewModel.selectedSkillFilter.collectAsStateWithLifecycle()

    val myTicket by nobatViewModel.myActiveTicket.collectAsStateWithLifecycle()
    val clientProvider by nobatViewModel.clientProvider.collectAsStateWithLifecycle()
    val clientSnapshot by nobatViewModel.clientSnapshot.collectAsStateWithLifecycle()
    val peopleAhead by nobatViewModel.peopleAhead.collectAsStateWithLifecycle()
    val estWaitMin by nobatViewModel.estimatedWaitMinutes.collectAsStateWithLifecycle()
    val clientError by nobatViewModel.clientError.collectAsStateWithLifecycle()

    val articles by nobatViewModel.articles.collectAsStateWithLifecycle()
    val activeDuel by nobatViewModel.activeDuel.collectAsStateWithLifecycle()
    val triviaState by nobatViewModel.triviaState.collectAsStateWithLifecycle()
    val turnGuardTriggered by nobatViewModel.turnGuardTriggered.collectAsStateWithLifecycle()
    val statusMessage by nobatViewModel.statusMessage.collectAsStateWithLifecycle()

    // Restarts when the message changes. If a new message arrives while a snackbar is still
    // showing, the old effect is cancelled before it can clear, and the new one is shown instead.
    // Clearing to null afterwards means the same text sent later counts as a change and is shown
    // again.
    LaunchedEffect(statusMessage) {
        statusMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            nobatViewModel.clearStatusMessage()
        }
    }

    // Rebuilt only when the strings table changes, which gives new labels after a language switch.
    // Routes, icons and test tags stay the same.
    val destinations = remember(strings) {
        listOf(
            NavDest(Routes.DISCOVER, strings.navDiscover, Icons.Default.ConfirmationNumber, "nav_discover"),
            NavDest(Routes.WAIT_HUB, strings.navWaitHub, Icons.Default.SportsEsports, "nav_waithub"),
            NavDest(Routes.PROVIDER, strings.navProvider, Icons.Default.Podcasts, "nav_provider"),
            NavDest(Routes.SETTINGS, strings.navSettings, Icons.Default.Settings, "nav_settings")
        )
    }

    // State-backed, so the tab highlight recomposes on every navigation.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDest = navBackStackEntry?.destination

    // maxWidth is the width this box is given, which decides bar or rail on each layout.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Navigation rail instead of the bottom bar when width >= 600.dp
        val isWideScreen = maxWidth >= 600.dp

        // The bottom bar slot is empty on wide screens, so content padding then has no bar height
        // to reserve.
        Scaffold(
            bottomBar = {
                if (!isWideScreen) {
                    NavigationBar {
                        destinations.forEach { dest ->
                            val selected = currentDest?.hierarchy?.any { it.route == dest.route } == true
                            NavigationBarItem(
                                selected = selected,
                                onClick = {
                                    navController.navigate(dest.route) {
                                        // Popping to the start destination with saveState keeps
                                        // the stack shallow. launchSingleTop stops repeated taps
                                        // from stacking copies, and restoreState brings back each
                                        // tab's saved state. Without these, every tab switch would
                                        // grow the back stack.
                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = { Icon(dest.icon, contentDescription = dest.label) },
                                label = { Text(dest.label, maxLines = 1) },
                                modifier = Modifier.testTag(dest.testTag)
                            )
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            contentWindowInsets = WindowInsets.safeDrawing
        ) { innerPadding ->
            Row(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The rail is the first child of a Row that follows layout direction. Under FA's
                // right-to-left direction it appears on the right, on the left otherwise.
                if (isWideScreen) {
                    NavigationRail {
                        destinations.forEach { dest ->
                            val selected = currentDest?.hierarchy?.any { it.route == dest.route } == true
                            NavigationRailItem(
                                selected = selected,
                                onClick = {
                                    navController.navigate(dest.route) {
                                        // Same navigation options as the bottom bar, so both ways
                                        // of switching tabs keep one back stack shape.
                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = { Icon(dest.icon, contentDescription = dest.label) },
                                label = { Text(dest.label, maxLines = 1) },
                                modifier = Modifier.testTag(dest.testTag)
                            )
                        }
                    }
                }

                // weight(1f) gives the content whatever width the rail leaves, or the full width
                // when there is no rail.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // DISCOVER is the start destination, so popUpTo in every navigate call targets
                    // its id.
                    NavHost(navController = navController, startDestination = Routes.DISCOVER) {
                        composable(Routes.DISCOVER) {
                            // isSignedIn only reflects whether a user exists; whether a join goes
                            // to the cloud is decided in onJoinLocalProvider.
                            ClientQueueScreen(
                                allDiscoveredProviders = allProviders,
                                filteredProviders = filteredProviders,
                                searchQuery = searchQuery,
                                selectedLocationFilter = selectedLocation,
                                selectedSkillFilter = selectedSkill,
                                persistedClientDisplayName = settings.clientDisplayName,
                                activeTicket = myTicket,
                                activeProvider = clientProvider,
                                peopleAhead = peopleAhead,
                                estimatedWaitMinutes = estWaitMin,
                                clientError = clientError,
                                currentLanguage = settings.language,
                                isSignedIn = currentUser != null,
                                onToggleLanguage = { nobatViewModel.setLanguage(if (settings.language == AppLanguage.FA) AppLanguage.EN else AppLanguage.FA) },
                                onStartDiscovery = { nobatViewModel.startDiscovery() },
                                onStopDiscovery = { nobatViewModel.stopDiscovery() },
                                onSearchQueryChange = { nobatViewModel.setSearchQuery(it) },
                                onSetLocationFilter = { nobatViewModel.setLocationFilter(it) },
                                onSetSkillFilter = { nobatViewModel.setSkillFilter(it) },
                                onJoinLocalProvider = { provider, clientName, notes, deskLabel ->
                                    // Desk label and note, non-blank ones only, joined into one note
                                    val combinedNotes = listOfNotNull(deskLabel.takeIf { it.isNotBlank() }, notes.takeIf { it.isNotBlank() })
                                        .joinToString(" · ")

                                    // Cloud provider without a LAN address joins through the cloud; otherwise join locally
                                    if (provider.isOnlineCloud && provider.hostIp.isBlank() && cloudSyncViewModel != null) {
                                        // The launch uses the scaffold's coroutine scope; if the
                                        // scaffold leaves composition mid-booking, as on an
                                        // account switch, the booking coroutine is cancelled.
                                        coroutineScope.launch {
                                            // combinedNotes example: deskLabel "Desk 2" with
                                            // notes "late" gives "Desk 2 · late"; blank notes give
                                            // just "Desk 2"; both blank give "".
                                            bookOnlineTicket(cloudSyncViewModel, provider, clientName, combinedNotes, nobatViewModel, snackbarHostState)
                                        }
                                    } else {
                                        // The local join takes notes and deskLabel separately,
                                        // not combinedNotes.
                                        nobatViewModel.joinLocalProvider(provider, clientName, notes, deskLabel)
                                    }
                                },
                                onJoinByQrPayload = { payload, name, notes -> nobatViewModel.joinByQrPayload(payload, name, notes) },
                                onJoinBy6DigitCode = { code, clientName, notes -> nobatViewModel.joinBySixDigitCode(code, clientName, notes) },
                                onCancelTicket = { nobatViewModel.cancelMyTicket() },
                                onLeaveSession = { nobatViewModel.leaveClientSession() },
                                onGoWaitHub = {
                                    navController.navigate(Routes.WAIT_HUB) {
                                        // Same options as the tab buttons, so this jump restores
                                        // the wait hub tab's saved state instead of stacking a new
                                        // copy.
                                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            )
                        }

                        composable(Routes.PROVIDER) {
                            // onSyncNow gives flushSyncOutbox a lambda that forwards config and
                            // stats to the cloud model. When signed out, the safe call on a null
                            // cloudSyncViewModel makes that forwarding do nothing.
                            ProviderConsoleScreen(
                                serviceCreated = settings.serviceCreated,
                                providerConfig = providerConfig,
                                allTickets = hostTickets,
                                analytics = analytics,
                                swapAudits = swapAudits,
                                isHostRunning = isHostRunning,
                                hostIp = hostIp,
                                hostPort = hostPort,
                                connectedPeers = connectedPeers,
                                hostQrBitmap = hostQrBitmap,
                                hotspotInfo = hotspotInfo,
                                hotspotError = hotspotError,
                                pendingOutboxCount = pendingOutboxCount,
                                onSaveNewServiceAndStart = { name, cat, location, skill, avg, multi, desks, regenerateCode ->
                                    nobatViewModel.saveAndStartHostServer(name, cat, location, skill, avg, multi, desks, regenerateCode)
                                },
                                onStopHostServer = { nobatViewModel.stopHostServer() },
                                onForceResetServiceState = { nobatViewModel.closeAndResetService() },
                                onStartHotspot = { nobatViewModel.startLocalHotspot() },
                                onCallNext = { nobatViewModel.callNextTicket() },
                                onUpdateTicketStatus = { ticketId, status -> nobatViewModel.updateTicketStatus(ticketId, status) },
                                onWalkIn = { name, notes, isPriority, deskLabel ->
                                    nobatViewModel.addWalkInTicket(name, notes, isPriority, deskLabel)
                                },
                                onToggleAccepting = { nobatViewModel.toggleAcceptingTickets() },
                                onPullExternalBookings = { nobatViewModel.pullExternalBookings() },
                                onSyncNow = {
                                    nobatViewModel.flushSyncOutbox { config, stats ->
                                        cloudSyncViewModel?.syncProviderAndAnalytics(config, stats)
                                    }
                                },
                                onExportCsv = { nobatViewModel.buildCsvReport() }
                            )
                        }

                        composable(Routes.WAIT_HUB) {
                            // The wait hub shares myTicket, peopleAhead and estWaitMin with the
                            // discover screen, so both routes show the same queue position from
                            // one set of collected values.
                            WaitTimeHubScreen(
                                onlineArticles = articles,
                                activeTicket = myTicket,
                                activeSnapshot = clientSnapshot,
                                peopleAhead = peopleAhead,
                                estimatedWaitMinutes = estWaitMin,
                                activeDuel = activeDuel,
                                triviaState = triviaState,
                                onRefreshContent = { nobatViewModel.refreshOnlineArticles() },
                                onSendTicTacToeChallenge = { rivalId, stake -> nobatViewModel.sendPeerChallenge(rivalId, stake) },
                                onRespondChallenge = { matchId, accept, stakeAccepted -> nobatViewModel.respondToPeerChallenge(matchId, accept, stakeAccepted) },
                                onPlayMove = { cell -> nobatViewModel.playDuelMove(cell) },
                                onStartPracticeBotDuel = { stake -> nobatViewModel.startPracticeBotDuel(stake) },
                                onCloseDuel = { nobatViewModel.closeDuel() },
                                onStartTrivia = { waitMin -> nobatViewModel.startGroupTrivia(waitMin) },
                                onSelectTriviaOption = { opt -> nobatViewModel.selectTriviaOption(opt) },
                                onNextTriviaRound = { nobatViewModel.nextTriviaRound() }
                            )
                        }

                        composable(Routes.SETTINGS) {
                            // onAuthChanged does nothing; a new account reaches the UI through
                            // the auth flow in NobatYarApp, which swaps this scaffold under a new
                            // key.
                            SettingsScreen(
                                settings = settings,
                                currentUser = currentUser,
                                onLanguageSelected = { nobatViewModel.setLanguage(it) },
                                onDarkModeChanged = { nobatViewModel.setDarkMode(it) },
                                onSaveConnectors = { threshold, apiUrl, webhookUrl, apiToken ->
                                    nobatViewModel.saveSettings(threshold, apiUrl, webhookUrl, apiToken)
                                },
                                onAuthChanged = {}
                            )
                        }
                    }
                }
            }
        }
    }

    // Drawn after BoxWithConstraints but inside the theme and locals, so it overlays any route.
    // Both buttons clear the turn-guard flag, and only confirm also returns to DISCOVER.
    TurnGuardAutoExitDialog(
        show = turnGuardTriggered,
        onConfirm = {
            nobatViewModel.dismissTurnGuardBanner()
            navController.navigate(Routes.DISCOVER) {
                // Same tab options as the bars, so after the dialog DISCOVER restores its saved
                // state and the stack stays one entry above the start.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        },
        onDismiss = {
            nobatViewModel.dismissTurnGuardBanner()
        }
    )
}
