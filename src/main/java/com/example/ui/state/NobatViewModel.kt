/*
 * Backs the queue app's screens: one device can host a local queue over a socket server and
 * network service discovery, and other devices can find and join hosted queues as clients.
 * Room-backed DAO flows and preference flows are exposed as StateFlows shared while a subscriber
 * exists. Host actions write tickets to the database, queue outbox events and then push a fresh
 * snapshot to connected peers. Client state is built from the local client's snapshot plus an
 * optional cloud ticket, and it drives the wait estimate and the turn guard. Practice duels
 * against a random-move bot and timed trivia rounds are held in-memory and cleared when the
 * ViewModel is cleared.
 */
package com.example.ui.state

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ContentArticleEntity
import com.example.data.local.NobatDatabase
import com.example.data.local.PendingSyncEventEntity
import com.example.data.local.PreferencesRepository
import com.example.data.local.ProviderConfigEntity
import com.example.data.local.QueueTicketEntity
import com.example.data.local.SeedContent
import com.example.data.local.UserSettings
import com.example.data.remote.ExternalQueueConnector
import com.example.model.AppLanguage
import com.example.model.ContentArticle
import com.example.model.DiscoveredProvider
import com.example.model.GameChallenge
import com.example.model.GameStatus
import com.example.model.GameType
import com.example.model.LiveTriviaState
import com.example.model.ProviderConfig
import com.example.model.QueueAnalytics
import com.example.model.QueueTicket
import com.example.model.ServiceDesk
import com.example.model.ServiceDeskCodec
import com.example.model.SkillLevel
import com.example.model.SwapAuditEntry
import com.example.model.TicketStatus
import com.example.network.LocalQueueClient
import com.example.network.LocalQueueHostService
import com.example.network.LocalQueueTcpServer
import com.example.network.NsdHelper
import com.example.network.QrCodeUtils
import com.example.network.TurnAlertNotifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * ViewModel for hosting a local queue, joining queues as a client, practice and peer duels,
 * timed trivia rounds, bilingual status messages and turn-approaching alerts.
 */
class NobatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single database handle shared with the TCP server below, so tickets the server writes and
     * tickets this class writes land in the same tables.
     */
    private val db = NobatDatabase.getInstance(application)
    private val prefs = PreferencesRepository(application)
    private val tcpServer = LocalQueueTcpServer(db)
    /**
     * Internal rather than private so other code in the same module, such as the turn guard
     * collector this class passes itself to, can reach it.
     */
    internal val localClient = LocalQueueClient()
    val nsdHelper = NsdHelper(application)
    private val externalConnector = ExternalQueueConnector()

    // Pre-service turn alert notifier
    internal val turnNotifier = TurnAlertNotifier(application)
    /**
     * Internal and mutable; nothing in this class reads or writes it.
     */
    internal var lastAlertedKey: String? = null

    /**
     * Until the preferences flow emits, or after five seconds with no subscriber, value holds a
     * default UserSettings, so the language checks below fall back to its default language.
     */
    val settings: StateFlow<UserSettings> = prefs.settingsFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        UserSettings()
    )

    /**
     * Starts as an empty string and is filled by init; joinLocalProvider also fills it on demand
     * if it is still blank.
     */
    private val _deviceId = MutableStateFlow("")
    val deviceId: StateFlow<String> = _deviceId.asStateFlow()

    // Host config
    val providerConfig: StateFlow<ProviderConfig?> = db.providerConfigDao().observeConfig()
        .map { it?.toDomain() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Every ticket in the local table, in whatever status, mapped to domain objects; analytics and
     * the CSV report read from this.
     */
    val hostTickets: StateFlow<List<QueueTicket>> = db.queueTicketDao().observeAllTickets()
        .map { list -> list.map { it.toDomain() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val swapAudits: StateFlow<List<SwapAuditEntry>> = db.swapAuditDao().observeRecentSwaps()
        .map { list -> list.map { it.toDomain() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Counts every pending outbox row regardless of target.
     */
    val pendingOutboxCount: StateFlow<Int> = db.pendingSyncDao().observePending()
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val articles: StateFlow<List<ContentArticle>> = db.contentArticleDao().observeArticles()
        .map { list -> list.map { it.toDomain() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Host runtime server state
    val isHostRunning: StateFlow<Boolean> = tcpServer.isRunning
    val hostPort: StateFlow<Int> = tcpServer.serverPort
    val hostIp: StateFlow<String> = tcpServer.localIp
    val connectedPeers: StateFlow<Int> = tcpServer.connectedPeerCount
    val hotspotInfo = nsdHelper.hotspotState
    val hotspotError = nsdHelper.hotspotError

    // Join QR code for the running host
    private val _hostQrBitmap = MutableStateFlow<Bitmap?>(null)
    val hostQrBitmap: StateFlow<Bitmap?> = _hostQrBitmap.asStateFlow()

    // --- Discovery & search filtering ---
    private val _cloudProviders = MutableStateFlow<List<DiscoveredProvider>>(emptyList())

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    private val _selectedLocationFilter = MutableStateFlow<String?>(null)
    val selectedLocationFilter: StateFlow<String?> = _selectedLocationFilter.asStateFlow()
    private val _selectedSkillFilter = MutableStateFlow<SkillLevel?>(null)
    val selectedSkillFilter: StateFlow<SkillLevel?> = _selectedSkillFilter.asStateFlow()

    /**
     * Merges three sources keyed by hostUuid, so a host seen through more than one channel appears
     * once.
     */
    val allDiscoveredProviders: StateFlow<List<DiscoveredProvider>> = combine(
        nsdHelper.discoveredProviders,
        _cloudProviders,
        isHostRunning,
        providerConfig,
        hostTickets
    ) { nsdMap, cloudList, hosting, cfg, tickets ->
        val merged = mutableMapOf<String, DiscoveredProvider>()
        // Providers found on the local network are inserted first and take precedence over
        // everything else.
        nsdMap.values.forEach { merged[it.hostUuid] = it }

        // Include this device's own listing while hosting
        if (hosting && cfg != null) {
            val waitingCount = tickets.count { it.status == TicketStatus.WAITING }
            val selfProvider = DiscoveredProvider(
                hostUuid = cfg.hostUuid,
                joinCode = cfg.joinCode,
                shortTag = cfg.shortTag,
                serviceName = cfg.serviceName,
                category = cfg.category,
                locationTag = cfg.locationTag,
                skillLevel = cfg.skillLevel,
                avgServiceMinutes = cfg.avgServiceMinutes,
                waitingCount = waitingCount,
                acceptingTickets = cfg.acceptingTickets,
                hostIp = "127.0.0.1",
                port = tcpServer.serverPort.value,
                multiDeskEnabled = cfg.multiDeskEnabled,
                desks = cfg.desks,
                isOnlineCloud = false
            )
            // putIfAbsent keeps a network-discovered entry for this same host if one exists;
            // otherwise the loopback entry lets this device list, and join, its own queue.
            merged.putIfAbsent(cfg.hostUuid, selfProvider)
        }

        // Cloud entries are added only for hosts not already present, so a host on the local
        // network is never replaced by its cloud listing.
        cloudList.forEach { if (!merged.containsKey(it.hostUuid)) merged[it.hostUuid] = it }
        merged.values.toList()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * A provider passes only if it meets all three filters, and a blank query or blank or null
     * location switches that filter off.
     */
    val filteredProviders: StateFlow<List<DiscoveredProvider>> = combine(
        allDiscoveredProviders,
        _searchQuery,
        _selectedLocationFilter,
        _selectedSkillFilter
    ) { list, query, location, skill ->
        list.filter { provider ->
            val matchesQuery = query.isBlank() ||
                provider.serviceName.contains(query, ignoreCase = true) ||
                provider.category.contains(query, ignoreCase = true) ||
                provider.joinCode.contains(query, ignoreCase = true) ||
                provider.shortTag.contains(query, ignoreCase = true)
            // Location is a case-insensitive substring match, so "floor" matches a tag like "Main
            // Floor".
            val matchesLocation = location.isNullOrBlank() || provider.locationTag.contains(location, ignoreCase = true)
            val matchesSkill = skill == null || provider.skillLevel == skill
            matchesQuery && matchesLocation && matchesSkill
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Client session state ---
    val clientConnectionState = localClient.connectionState
    val clientProvider = localClient.connectedProvider
    val clientSnapshot = localClient.queueSnapshot
    val clientError = localClient.lastError

    private val _onlineCloudTicket = MutableStateFlow<QueueTicket?>(null)
    private val _onlineCloudProvider = MutableStateFlow<DiscoveredProvider?>(null)

    /**
     * A ticket joined through the cloud overrides anything in the local snapshot; otherwise the
     * first snapshot ticket owned by this device that is not completed, skipped, no-show or
     * cancelled is taken.
     */
    val myActiveTicket: StateFlow<QueueTicket?> = combine(
        clientSnapshot,
        _deviceId,
        _onlineCloudTicket
    ) { snapshot, devId, cloudTicket ->
        if (cloudTicket != null) cloudTicket
        else snapshot.find { it.clientDeviceId == devId && it.status != TicketStatus.COMPLETED && it.status != TicketStatus.SKIPPED && it.status != TicketStatus.NO_SHOW && it.status != TicketStatus.CANCELLED }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Counts only waiting tickets with a lower positionIndex; for example, waiting positions 1, 2,
     * 4 and mine at 3 give 2.
     */
    val peopleAhead: StateFlow<Int> = combine(clientSnapshot, myActiveTicket) { snapshot, mine ->
        if (mine == null) 0 else snapshot.count { it.status == TicketStatus.WAITING && it.positionIndex < mine.positionIndex }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Uses the local provider's average first, then the cloud provider's, then 5 minutes.
     */
    val estimatedWaitMinutes: StateFlow<Int> = combine(peopleAhead, clientProvider, _onlineCloudProvider) { ahead, provider, cloud ->
        val avg = provider?.avgServiceMinutes ?: cloud?.avgServiceMinutes ?: 5
        // For example, 3 people ahead at an average of 4 minutes gives 12.
        ahead * avg
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Duel games
    internal val _botDuel = MutableStateFlow<GameChallenge?>(null)
    /**
     * A peer challenge from the local client wins over a bot duel when both are set.
     */
    val activeDuel: StateFlow<GameChallenge?> = combine(
        localClient.activeChallenge,
        _botDuel
    ) { peerChallenge, botChallenge ->
        peerChallenge ?: botChallenge
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Trivia state
    internal val _triviaState = MutableStateFlow(LiveTriviaState())
    val triviaState: StateFlow<LiveTriviaState> = _triviaState.asStateFlow()
    /**
     * Holds the one running countdown; each new countdown cancels the previous one first.
     */
    private var triviaTimerJob: Job? = null

    // Banner shown when the user's turn is approaching
    internal val _turnGuardTriggered = MutableStateFlow(false)
    val turnGuardTriggered: StateFlow<Boolean> = _turnGuardTriggered.asStateFlow()

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /**
     * Recomputed whenever tickets, config or swap audits change; with no config the average
     * service time falls back to 5 minutes.
     */
    val analytics: StateFlow<QueueAnalytics> = combine(
        hostTickets,
        providerConfig,
        swapAudits
    ) { tickets, cfg, swaps ->
        computeAnalytics(tickets, cfg?.avgServiceMinutes ?: 5, swaps.size)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), QueueAnalytics())

    /**
     * Runs once per ViewModel. The launched block loads the device id, seeds the bundled articles
     * if the table is empty, and writes a default config on first run so the host screens always
     * have a config row afterwards.
     */
    init {
        viewModelScope.launch {
            _deviceId.value = prefs.ensureDeviceId()
            if (db.contentArticleDao().count() == 0) {
                db.contentArticleDao().upsertAll(SeedContent.bundledArticles)
            }
            if (db.providerConfigDao().getConfig() == null) {
                db.providerConfigDao().saveConfig(createDefaultConfigEntity())
            }
        }
        // Called outside the launch, so the guard starts collecting without waiting for the
        // seeding above to finish.
        observeTurnApproachingGuard()
    }

    // Turn-approaching guard: TurnGuardCollector alerts as the user's turn nears and auto-exits a
    // running duel or trivia round.
    private fun observeTurnApproachingGuard() {
        // Any change in the active ticket, the count ahead or the settings produces a fresh input
        // for the collector, which receives this ViewModel so it can act on its internal state.
        viewModelScope.launch {
            combine(
                myActiveTicket, peopleAhead, settings
            ) { ticket, ahead, settingsSnap ->
                TurnGuardInputs.combine(ticket, ahead, settingsSnap)
            }.collect(TurnGuardCollector(this@NobatViewModel))
        }
    }

    fun dismissTurnGuardBanner() {
        _turnGuardTriggered.value = false
    }

    fun clearStatusMessage() {
        _statusMessage.value = null
    }

    // Settings
    fun setLanguage(lang: AppLanguage) {
        viewModelScope.launch { prefs.setLanguage(lang) }
    }

    fun setDarkMode(enabled: Boolean) {
        viewModelScope.launch { prefs.setDarkMode(enabled) }
    }

    /**
     * Preferences are always saved; the stored provider config is updated only if one exists, and
     * the running server receives the new config so it takes effect without a restart.
     */
    fun saveSettings(
        turnGuardThreshold: Int,
        externalApiBaseUrl: String,
        externalWebhookUrl: String,
        externalApiToken: String
    ) {
        viewModelScope.launch {
            prefs.saveConnectorAndGuardSettings(turnGuardThreshold, externalApiBaseUrl, externalWebhookUrl, externalApiToken)
            val cfg = db.providerConfigDao().getConfig()
            // With no config row there is nothing to mirror the values into, so only the
            // confirmation message is shown.
            if (cfg == null) {
                val lang = settings.value.language
                _statusMessage.value = if (lang == AppLanguage.FA) "تنظیمات ذخیره شد" else "Settings saved"
                return@launch
            }
            // The config keeps trimmed copies of the connector values, while the preference store
            // receives them as passed in.
            val c = cfg.copy(
                externalApiBaseUrl = externalApiBaseUrl.trim(),
                externalWebhookUrl = externalWebhookUrl.trim(),
                externalApiToken = externalApiToken.trim()
            )
            db.providerConfigDao().saveConfig(c)
            tcpServer.updateConfig(c.toDomain())
            _statusMessage.value = if (settings.value.language == AppLanguage.FA) "تنظیمات ذخیره شد" else "Settings saved"
        }
    }

    // --- Host actions ---
    /** Saves the service definition and starts hosting. */
    fun saveAndStartHostServer(
        serviceName: String,
        category: String,
        locationTag: String,
        skillLevel: SkillLevel,
        avgServiceMinutes: Int,
        multiDeskEnabled: Boolean = false,
        desks: List<ServiceDesk> = emptyList(),
        regenerateJoinCode: Boolean = false
    ) {
        // The launch body runs these steps in order: persist the config, mark the service as
        // created, start the TCP server, start the host service, advertise on the network and
        // build the join QR. Advertising and the QR both need the port returned by start.
        viewModelScope.launch {
            // A missing row is replaced by a fresh default, so a new hostUuid and join code are
            // created here in that case.
            val existing = db.providerConfigDao().getConfig() ?: createDefaultConfigEntity()
            val settingsSnap = settings.value
            // Unless regeneration is asked for, the join code already given to clients stays the
            // same.
            val newCode = if (regenerateJoinCode) generateSixDigitCode() else existing.joinCode

            // Desks are stored only in multi-desk mode, and unnamed desks are dropped; otherwise
            // an empty list is encoded.
            val safeDesks = if (multiDeskEnabled) desks.filter { it.deskName.isNotBlank() } else emptyList()
            // The first kept desk's skill level overrides the passed one; with no desks the passed
            // level is used. Average minutes are clamped to 1..120 below, so 0 becomes 1 and 200
            // becomes 120.
            val finalSkill = safeDesks.firstOrNull()?.skillLevel ?: skillLevel

            val updated = existing.copy(
                joinCode = newCode,
                serviceName = serviceName.trim().ifBlank { "AramSaf Desk" },
                category = category.trim().ifBlank { "General" },
                locationTag = locationTag.trim().ifBlank { "Main Floor" },
                skillLevel = finalSkill.name,
                avgServiceMinutes = avgServiceMinutes.coerceIn(1, 120),
                multiDeskEnabled = multiDeskEnabled,
                desksJson = ServiceDeskCodec.toJson(safeDesks),
                externalApiBaseUrl = settingsSnap.externalApiBaseUrl,
                externalWebhookUrl = settingsSnap.externalWebhookUrl,
                externalApiToken = settingsSnap.externalApiToken
            )
            db.providerConfigDao().saveConfig(updated)
            prefs.setServiceCreated(true)

            // Start host immediately
            val cfg = updated.toDomain()
            val port = tcpServer.start(cfg)
            LocalQueueHostService.start(getApplication(), cfg.serviceName, cfg.joinCode)
            val tickets = db.queueTicketDao().getAllTickets()
            val waitingCount = tickets.count { TicketStatus.fromRaw(it.status) == TicketStatus.WAITING }
            // The advertisement includes the current waiting count so browsing clients can see how
            // long the queue is.
            nsdHelper.registerService(cfg, port, waitingCount)
            // Uses the IP the server reports after starting; regenerateHostQr skips the QR if the
            // port is not positive.
            regenerateHostQr(cfg, tcpServer.localIp.value, port)
        }
    }

    /**
     * Tears down in reverse of startup: the advertisement, the hotspot, the socket server and the
     * host service, then the QR so a stale code is not shown.
     */
    fun stopHostServer() {
        nsdHelper.unregisterService()
        nsdHelper.stopLocalHotspot()
        tcpServer.stop()
        LocalQueueHostService.stop(getApplication())
        _hostQrBitmap.value = null
    }

    /** Stops hosting and marks the service as not created; stored data is kept. */
    fun closeAndResetService() {
        // Stopping runs at once on the caller's thread; only the preference write is launched.
        stopHostServer()
        viewModelScope.launch {
            prefs.setServiceCreated(false)
        }
    }

    fun startLocalHotspot() {
        nsdHelper.startLocalHotspot()
    }

    private fun regenerateHostQr(cfg: ProviderConfig, ip: String, port: Int) {
        // A non-positive port means there is no listening server, so no QR is built and the
        // previous bitmap is left as it was.
        if (port <= 0) return
        val payload = QrCodeUtils.buildJoinPayload(cfg, ip, port)
        _hostQrBitmap.value = QrCodeUtils.generateQrBitmap(payload, 520)
    }

    fun addWalkInTicket(clientName: String, note: String, isPriority: Boolean = false, targetDeskLabel: String = "") {
        viewModelScope.launch {
            val allCurrent = db.queueTicketDao().getAllTickets()
            // Ticket numbers keep counting up past any ticket ever stored, not only past the
            // waiting ones.
            val nextNum = db.queueTicketDao().getMaxTicketNumber() + 1

            val waiting = allCurrent.filter { TicketStatus.fromRaw(it.status) == TicketStatus.WAITING }
            // Priority walk-ins go one slot before the front of the waiting line, clamped at 0.
            // For example, waiting positions 3, 4 and 5 give 2; with nobody waiting the default of
            // 1 gives 0.
            val targetIdx = if (isPriority) {
                val minIdx = waiting.minOfOrNull { it.positionIndex } ?: 1
                (minIdx - 1).coerceAtLeast(0)
            } else {
                // Regular walk-ins go one past the last waiting position, for example 5 gives 6,
                // or 1 when the queue is empty.
                val maxIdx = waiting.maxOfOrNull { it.positionIndex } ?: 0
                maxIdx + 1
            }

            val entity = QueueTicketEntity(
                ticketId = "w_${UUID.randomUUID().toString().take(8)}",
                ticketNumber = nextNum,
                clientDeviceId = "walkin_${UUID.randomUUID().toString().take(6)}",
                clientName = clientName.trim().ifBlank { "#$nextNum" },
                positionIndex = targetIdx,
                status = TicketStatus.WAITING.name,
                note = note.trim(),
                targetDeskLabel = targetDeskLabel.trim(),
                priorityLevel = if (isPriority) 1 else 0,
                joinedAtMs = System.currentTimeMillis()
            )
            db.queueTicketDao().upsertTicket(entity)
            // Every host-side ticket change goes through this helper so the outbox and connected
            // clients stay in step with the database.
            enqueueSyncAndBroadcast("ticket.created", entity)
        }
    }

    fun callNextTicket() {
        viewModelScope.launch {
            // Picks the waiting ticket with the lowest positionIndex; if no ticket is waiting,
            // nothing changes and nothing is broadcast.
            val all = db.queueTicketDao().getAllTickets().sortedBy { it.positionIndex }
            val waiting = all.firstOrNull { TicketStatus.fromRaw(it.status) == TicketStatus.WAITING } ?: return@launch
            val updated = waiting.copy(status = TicketStatus.CALLED.name, calledAtMs = System.currentTimeMillis())
            db.queueTicketDao().upsertTicket(updated)
            enqueueSyncAndBroadcast("ticket.called", updated)
        }
    }

    fun updateTicketStatus(ticketId: String, newStatus: TicketStatus) {
        viewModelScope.launch {
            val ticket = db.queueTicketDao().getTicketById(ticketId) ?: return@launch
            val now = System.currentTimeMillis()
            // calledAtMs is stamped only the first time a ticket reaches CALLED or SERVING, so
            // moving from CALLED to SERVING keeps the original call time; any terminal status
            // stamps completedAtMs with the current time.
            val updated = ticket.copy(
                status = newStatus.name,
                calledAtMs = if (newStatus == TicketStatus.CALLED || newStatus == TicketStatus.SERVING) ticket.calledAtMs ?: now else ticket.calledAtMs,
                completedAtMs = if (newStatus.isTerminal) now else ticket.completedAtMs
            )
            db.queueTicketDao().upsertTicket(updated)
            // The event name comes from the status, for example SERVING gives "ticket.serving".
            enqueueSyncAndBroadcast("ticket.${newStatus.name.lowercase()}", updated)
        }
    }

    fun toggleAcceptingTickets() {
        viewModelScope.launch {
            val c = db.providerConfigDao().getConfig() ?: return@launch
            val updated = c.copy(acceptingTickets = !c.acceptingTickets)
            db.providerConfigDao().saveConfig(updated)
            val domain = updated.toDomain()
            tcpServer.updateConfig(domain)
            // Re-advertising only while the server runs refreshes the accepting flag that browsing
            // clients see; when stopped, only the stored and server-side config change.
            if (tcpServer.isRunning.value) {
                val tickets = db.queueTicketDao().getAllTickets()
                val waiting = tickets.count { TicketStatus.fromRaw(it.status) == TicketStatus.WAITING }
                nsdHelper.registerService(domain, tcpServer.serverPort.value, waiting)
            }
        }
    }

    /**
     * Must run after the ticket is saved, since the broadcast snapshot is read from the database.
     * With no config row no events are queued, but the broadcast still happens.
     */
    private suspend fun enqueueSyncAndBroadcast(eventType: String, ticket: QueueTicketEntity) {
        val cfg = db.providerConfigDao().getConfig()
        if (cfg != null) {
            val payload = JSONObject().apply {
                put("eventType", eventType)
                put("hostUuid", cfg.hostUuid)
                put("joinCode", cfg.joinCode)
                put("serviceName", cfg.serviceName)
                put("ticketId", ticket.ticketId)
                put("ticketNumber", ticket.ticketNumber)
                put("clientName", ticket.clientName)
                put("positionIndex", ticket.positionIndex)
                put("status", ticket.status)
                put("timestampMs", System.currentTimeMillis())
            }.toString()

            // One event for the "FIRESTORE" target is queued for each change while a config
            // exists; flushSyncOutbox removes these rows.
            db.pendingSyncDao().enqueue(
                PendingSyncEventEntity(
                    target = "FIRESTORE",
                    eventType = eventType,
                    payloadJson = payload
                )
            )

            // A webhook copy of the same payload is queued only when the config holds a webhook
            // URL.
            if (cfg.externalWebhookUrl.isNotBlank()) {
                db.pendingSyncDao().enqueue(
                    PendingSyncEventEntity(
                        target = "EXTERNAL_WEBHOOK",
                        eventType = eventType,
                        payloadJson = payload
                    )
                )
            }
        }
        // Sent in every case, so connected clients see the change even when nothing was queued.
        tcpServer.broadcastSnapshot()
    }

    fun pullExternalBookings() {
        viewModelScope.launch {
            val s = settings.value
            val result = externalConnector.pullOnlineBookings(s.externalApiBaseUrl, s.externalApiToken)
            if (result.isSuccess) {
                val bookings = result.getOrThrow()
                // Numbering and positions both continue from the current maximums. For example, a
                // max ticket number of 12, a last waiting position of 4 and two bookings give
                // tickets 13 and 14 at positions 5 and 6.
                var nextNum = db.queueTicketDao().getMaxTicketNumber()
                val allCurrent = db.queueTicketDao().getAllTickets()
                var nextIdx = allCurrent.filter { TicketStatus.fromRaw(it.status) == TicketStatus.WAITING }.maxOfOrNull { it.positionIndex } ?: 0

                // Each booking becomes a waiting ticket at the back of the line; the booking's
                // priority is stored, but its position is not moved forward.
                bookings.forEach { book ->
                    nextNum++
                    nextIdx++
                    val mapped = QueueTicketEntity(
                        ticketId = "ext_${book.id.ifBlank { UUID.randomUUID().toString().take(6) }}",
                        ticketNumber = nextNum,
                        clientDeviceId = "ext_${book.id}",
                        clientName = book.clientName.ifBlank { "Online Guest" },
                        positionIndex = nextIdx,
                        status = TicketStatus.WAITING.name,
                        note = book.note,
                        priorityLevel = book.priority,
                        joinedAtMs = System.currentTimeMillis()
                    )
                    db.queueTicketDao().upsertTicket(mapped)
                }
                tcpServer.broadcastSnapshot()
                _statusMessage.value = if (s.language == AppLanguage.FA) "${bookings.size} نوبت آنلاین اضافه شد" else "Pulled ${bookings.size} online bookings"
            } else {
                // Shows the failure's own message when it has one, otherwise a fixed English
                // fallback.
                _statusMessage.value = result.exceptionOrNull()?.localizedMessage ?: "External API unreachable"
            }
        }
    }

    fun flushSyncOutbox(onFirestoreSync: (ProviderConfig, QueueAnalytics) -> Unit) {
        viewModelScope.launch {
            val s = settings.value
            val allPending = db.pendingSyncDao().getPending()
            var drainedCount = 0
            // Processes the pending list read once at the start. Webhook events are posted only if
            // the settings hold a webhook URL, and with no URL they stay queued untouched. Events
            // for every other target are deleted and counted here.
            allPending.forEach { event ->
                if (event.target == "EXTERNAL_WEBHOOK") {
                    if (s.externalWebhookUrl.isNotBlank()) {
                        val res = externalConnector.postWebhookEvent(s.externalWebhookUrl, s.externalApiToken, event.payloadJson)
                        if (res.isSuccess) {
                            db.pendingSyncDao().deleteById(event.id)
                            drainedCount++
                        } else {
                            // A failed post stays queued with its retry counter raised, so a later
                            // flush tries it again.
                            db.pendingSyncDao().incrementRetry(event.id)
                        }
                    }
                } else {
                    db.pendingSyncDao().deleteById(event.id)
                    drainedCount++
                }
            }

            // Hand the current config and analytics to the cloud sync callback
            val cfg = providerConfig.value
            // The callback receives the config and the analytics held at that moment, and it is
            // skipped when no config has been loaded.
            if (cfg != null) {
                onFirestoreSync(cfg, analytics.value)
            }
            _statusMessage.value = if (s.language == AppLanguage.FA) "همگام‌سازی انجام شد ($drainedCount رویداد)" else "Sync flushed ($drainedCount events)"
        }
    }

    /**
     * Reads the cached hostTickets value, which updates only while that flow has a subscriber.
     * Names are wrapped in double quotes with inner double quotes turned into apostrophes so
     * commas in names do not split columns.
     */
    fun buildCsvReport(): String {
        val header = "TicketNumber,ClientName,Status,Position,SwapCount,JoinedAt\n"
        val sb = StringBuilder(header)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        hostTickets.value.forEach { t ->
            sb.append("${t.ticketNumber},\"${t.clientName.replace("\"", "'")}\",${t.status.name},${t.positionIndex},${t.swapCount},${format.format(Date(t.joinedAtMs))}\n")
        }
        return sb.toString()
    }

    // --- Discovery APIs ---
    fun updateCloudProviders(providers: List<DiscoveredProvider>) {
        _cloudProviders.value = providers
    }

    fun startDiscovery() {
        nsdHelper.startDiscovery()
    }

    fun stopDiscovery() {
        nsdHelper.stopDiscovery()
    }

    fun setSearchQuery(query: String) { _searchQuery.value = query }

    fun setLocationFilter(location: String?) { _selectedLocationFilter.value = location }

    fun setSkillFilter(skill: SkillLevel?) { _selectedSkillFilter.value = skill }

    fun joinLocalProvider(provider: DiscoveredProvider, clientName: String, note: String, targetDeskLabel: String = "") {
        viewModelScope.launch {
            prefs.saveClientDisplayName(clientName)
            // Covers a join made before init has loaded the device id, so the ticket is still tied
            // to a stable id.
            val devId = _deviceId.value.ifBlank { prefs.ensureDeviceId() }
            _deviceId.value = devId
            localClient.connectAndJoin(provider, devId, clientName.trim().ifBlank { "Guest" }, note, targetDeskLabel)
        }
    }

    fun joinByQrPayload(raw: String, clientName: String, note: String): Boolean {
        val parsed = QrCodeUtils.parseJoinPayload(raw) ?: return false
        joinLocalProvider(parsed, clientName, note)
        return true
    }

    fun joinBySixDigitCode(code: String, clientName: String, note: String): Boolean {
        // Only local-network providers with a real port can be joined by code; cloud listings and
        // entries without a port are ignored, and the code is trimmed first.
        val match = allDiscoveredProviders.value.find { it.joinCode == code.trim() && !it.isOnlineCloud && it.port > 0 }
        return if (match != null) {
            joinLocalProvider(match, clientName, note)
            true
        } else false
    }

    fun setCloudJoinedTicket(provider: DiscoveredProvider, ticket: QueueTicket) {
        _onlineCloudProvider.value = provider
        _onlineCloudTicket.value = ticket
    }

    fun cancelMyTicket() {
        // Sends the cancel for the current ticket through the local client, then clears any cloud
        // ticket so myActiveTicket falls back to the local snapshot.
        val t = myActiveTicket.value ?: return
        val devId = _deviceId.value
        localClient.sendCancelTicket(t.ticketId, devId)
        _onlineCloudTicket.value = null
    }

    fun leaveClientSession() {
        localClient.disconnect()
        _onlineCloudTicket.value = null
        _onlineCloudProvider.value = null
    }

    fun refreshOnlineArticles() {
        viewModelScope.launch {
            val s = settings.value
            val apiRes = externalConnector.fetchOnlineArticlesIfConfigured(s.externalApiBaseUrl)
            if (apiRes.isSuccess) {
                val fetched = apiRes.getOrThrow()
                val mapped = fetched.map { dto ->
                    ContentArticleEntity(
                        articleId = dto.id.ifBlank { UUID.randomUUID().toString().take(8) },
                        titleFa = dto.titleFa,
                        titleEn = dto.titleEn,
                        summaryFa = dto.summaryFa,
                        summaryEn = dto.summaryEn,
                        bodyFa = dto.bodyFa,
                        bodyEn = dto.bodyEn,
                        category = "DAILY_NEWS",
                        readTimeMinutes = dto.readTimeMinutes.coerceIn(1, 15),
                        isBundledOffline = false,
                        publishedDateLabel = dto.publishedDateLabel.ifBlank { "Online" }
                    )
                }
                db.contentArticleDao().upsertAll(mapped)
                _statusMessage.value = if (s.language == AppLanguage.FA) "اخبار جدید بروزرسانی شد" else "Daily news refreshed"
            } else {
                if (apiRes.exceptionOrNull() != null) {
                    _statusMessage.value = if (s.language == AppLanguage.FA) "آفلاین هستید یا آدرس اخبار آنلاین تنظیم نشده است؛ مقالات ذخیره‌شده آماده مطالعه‌اند." else "Offline or no news endpoint configured; bundled offline articles remain available."
                }
            }
        }
    }

    // --- Duel & Trivia logic ---
    fun sendPeerChallenge(opponentTicketId: String, stakeSwap: Boolean) {
        // A peer challenge needs a ticket in the queue, so with no active ticket the call does
        // nothing.
        val me = myActiveTicket.value ?: return
        localClient.sendChallengeCreate(me.ticketId, opponentTicketId, stakeSwap)
    }

    fun respondToPeerChallenge(matchId: String, accepted: Boolean, stakeSwapAccepted: Boolean) {
        localClient.sendChallengeResponse(matchId, accepted, stakeSwapAccepted)
    }

    fun playDuelMove(cellIndex: Int) {
        val duel = activeDuel.value ?: return
        val me = myActiveTicket.value
        // A bot duel is handled here even when a peer challenge is also set; moves go to the host
        // only when no bot duel exists and this device holds a ticket.
        if (_botDuel.value != null) {
            playBotDuelMove(cellIndex)
            return
        }
        if (me != null) {
            localClient.sendDuelMove(duel.matchId, me.ticketId, cellIndex)
        }
    }

    fun startPracticeBotDuel(stakeSwapRequested: Boolean) {
        val me = myActiveTicket.value
        val meId = me?.ticketId ?: "local_player"
        val meName = me?.clientName ?: (if (settings.value.language == AppLanguage.FA) "شما" else "You")
        val ahead = peopleAhead.value
        // The swap stake applies only with no ticket or with at least 2 people ahead. Positions
        // are illustrative: with ahead = 0 the player shows as 1 and the bot as 3, and with ahead
        // = 5 as 6 and 4.
        val actualStake = stakeSwapRequested && (me == null || ahead >= 2)

        _botDuel.value = GameChallenge(
            matchId = "bot_${System.currentTimeMillis()}",
            gameType = GameType.BLITZ_DUEL,
            challengerTicketId = meId,
            challengerName = meName,
            challengerPosition = ahead + 1,
            opponentTicketId = "bot_peer",
            opponentName = if (settings.value.language == AppLanguage.FA) "حریف تمرینی صف" else "Queue Bot Peer",
            opponentPosition = (ahead - 1).coerceAtLeast(3),
            stakeSwapRequested = actualStake,
            stakeSwapAccepted = actualStake,
            currentTurnTicketId = meId,
            status = GameStatus.ACTIVE
        )
    }

    fun closeDuel() {
        _botDuel.value = null
        localClient.clearActiveChallenge()
    }

    private fun playBotDuelMove(cellIndex: Int) {
        val current = _botDuel.value ?: return
        // Ignores moves once the game is over and moves onto occupied cells.
        if (current.status != GameStatus.ACTIVE || current.boardCells[cellIndex].isNotEmpty()) return

        val playerBoard = current.boardCells.toMutableList()
        playerBoard[cellIndex] = "X"

        val playerWin = checkWinner(playerBoard)
        // Checked before the bot moves: a player win or a full board ends the game, and a full
        // board with no winner leaves winnerTicketId null as a draw.
        if (playerWin == "X" || playerBoard.none { it.isEmpty() }) {
            _botDuel.value = current.copy(
                boardCells = playerBoard,
                status = GameStatus.FINISHED,
                winnerTicketId = if (playerWin == "X") current.challengerTicketId else null,
                // Set only when the player won with the swap stake accepted
                swapExecuted = playerWin == "X" && current.stakeSwapAccepted
            )
            return
        }

        // Bot picks a random empty cell
        val emptyIndices = playerBoard.indices.filter { playerBoard[it].isEmpty() }
        // The board cannot be full here because the check above returned in that case, so the list
        // of empty cells is never empty.
        val botMove = emptyIndices.random()
        playerBoard[botMove] = "O"
        val botWin = checkWinner(playerBoard)
        // The bot's move ends the game on a bot line or a full board; otherwise play returns to
        // the player with status ACTIVE.
        _botDuel.value = current.copy(
            boardCells = playerBoard,
            status = if (botWin == "O" || playerBoard.none { it.isEmpty() }) GameStatus.FINISHED else GameStatus.ACTIVE,
            winnerTicketId = if (botWin == "O") current.opponentTicketId else null
        )
    }

    /**
     * Checks the three rows, three columns and two diagonals of a 3x3 board stored row by row; for
     * example, X in cells 2, 4 and 6 wins by the anti-diagonal. Empty cells never count as a line.
     */
    private fun checkWinner(b: List<String>): String? {
        val combos = listOf(
            intArrayOf(0,1,2), intArrayOf(3,4,5), intArrayOf(6,7,8),
            intArrayOf(0,3,6), intArrayOf(1,4,7), intArrayOf(2,5,8),
            intArrayOf(0,4,8), intArrayOf(2,4,6)
        )
        for (c in combos) {
            if (b[c[0]].isNotEmpty() && b[c[0]] == b[c[1]] && b[c[0]] == b[c[2]]) return b[c[0]]
        }
        return null
    }

    // Trivia logic
    fun startGroupTrivia(estimatedWaitMin: Int) {
        triviaTimerJob?.cancel()
        // More waiting time gives more rounds: 25 minutes gives 6, 12 gives 4 and 5 gives 3.
        val rounds = if (estimatedWaitMin >= 20) 6 else if (estimatedWaitMin >= 10) 4 else 3
        val firstQ = SeedContent.triviaBank.first()
        _triviaState.value = LiveTriviaState(
            sessionId = "tr_${System.currentTimeMillis()}",
            active = true,
            roundIndex = 0,
            totalRounds = rounds,
            currentQuestion = firstQ,
            selectedOptionIndex = null,
            score = 0,
            participantCount = clientSnapshot.value.count { it.status == TicketStatus.WAITING }.coerceAtLeast(1),
            secondsRemaining = 15
        )
        // Each round starts at 15 seconds; participants count the waiting tickets in the client
        // snapshot, with a minimum of 1.
        startTriviaCountdown()
    }

    fun selectTriviaOption(optionIndex: Int) {
        val current = _triviaState.value
        // Only the first pick in a round counts, and a correct pick adds 10 points.
        if (!current.active || current.selectedOptionIndex != null) return
        val isCorrect = current.currentQuestion?.correctIndex == optionIndex
        _triviaState.value = current.copy(
            selectedOptionIndex = optionIndex,
            score = if (isCorrect) current.score + 10 else current.score
        )
    }

    fun nextTriviaRound() {
        val current = _triviaState.value
        val nextIdx = current.roundIndex + 1
        // Passing the last round ends the session and stops the timer; for example, with 4 rounds,
        // calling this from round index 3 ends it.
        if (nextIdx >= current.totalRounds) {
            triviaTimerJob?.cancel()
            _triviaState.value = current.copy(active = false)
        } else {
            // Questions cycle through the bank by index, so a bank of 5 questions gives question 1
            // again in round index 6.
            val nextQ = SeedContent.triviaBank[nextIdx % SeedContent.triviaBank.size]
            _triviaState.value = current.copy(
                roundIndex = nextIdx,
                currentQuestion = nextQ,
                selectedOptionIndex = null,
                secondsRemaining = 15
            )
            startTriviaCountdown()
        }
    }

    private fun startTriviaCountdown() {
        triviaTimerJob?.cancel()
        // Counts down once per second until the round reaches zero or the session goes inactive;
        // at zero it just stops, and moving on is left to nextTriviaRound.
        triviaTimerJob = viewModelScope.launch {
            while (true) {
                val current = _triviaState.value
                if (!current.active || current.secondsRemaining <= 0) break
                delay(1000)
                // State is read again after the delay so an answer chosen during that second is
                // kept in the copy.
                val latest = _triviaState.value
                if (!latest.active) break
                _triviaState.value = latest.copy(
                    secondsRemaining = latest.secondsRemaining - 1
                )
            }
        }
    }

    /**
     * Ends the session and its timer while keeping score and round, so the final result can still
     * be shown.
     */
    internal fun stopTriviaForTurnGuard() {
        triviaTimerJob?.cancel()
        _triviaState.value = _triviaState.value.copy(active = false)
    }

    /**
     * Active counts waiting and called tickets; skipped counts both skipped and no-show tickets.
     */
    private fun computeAnalytics(tickets: List<QueueTicket>, avgMinutes: Int, swapCount: Int): QueueAnalytics {
        val active = tickets.count { it.status == TicketStatus.WAITING || it.status == TicketStatus.CALLED }
        val serving = tickets.count { it.status == TicketStatus.SERVING }
        val servedItems = tickets.filter { it.status == TicketStatus.COMPLETED }
        val served = servedItems.size
        val skipped = tickets.count { it.status == TicketStatus.SKIPPED || it.status == TicketStatus.NO_SHOW }

        // Average wait runs from join to call, or to completion if the call time is missing. For
        // example, a 3-minute and a 5-minute wait give 4, and anything under a minute is raised to
        // 1. With no completed tickets it estimates active tickets times the average service
        // minutes.
        val avgWaitMinutes = if (servedItems.isNotEmpty()) {
            val avgMs = servedItems.mapNotNull { t ->
                val called = t.calledAtMs ?: t.completedAtMs ?: return@mapNotNull null
                (called - t.joinedAtMs).coerceAtLeast(0L)
            }.average()
            if (avgMs.isNaN()) active * avgMinutes else (avgMs / 60000.0).toInt().coerceAtLeast(1)
        } else {
            active * avgMinutes
        }

        // Compute hourly trends from tickets
        val format = SimpleDateFormat("HH", Locale.US)
        // Groups tickets by the hour they joined, sorts the hour labels and keeps the last six;
        // with no tickets a single "Now" entry is used instead.
        val hourlyTrends = tickets.groupBy { format.format(Date(it.joinedAtMs)) + ":00" }
            .map { (hr, list) -> hr to list.size }
            .sortedBy { it.first }
            .takeLast(6)

        // Fields are passed by position, so their order must match QueueAnalytics's constructor.
        return QueueAnalytics(
            active,
            serving,
            served,
            skipped,
            avgWaitMinutes,
            avgMinutes,
            swapCount,
            hourlyTrends.ifEmpty { listOf("Now" to tickets.size) }
        )
    }

    // Helpers
    private fun createDefaultConfigEntity(): ProviderConfigEntity {
        // A random UUID without dashes cut to 12 hex characters becomes the host id, and its first
        // three characters, upper-cased, form the short tag.
        val uuid = UUID.randomUUID().toString().replace("-", "").take(12)
        val code = generateSixDigitCode()
        val short = "#${uuid.take(3).uppercase(Locale.US)}"
        // Fixed id 1 keeps a single config row, so each save replaces the same record.
        return ProviderConfigEntity(
            id = 1,
            hostUuid = uuid,
            joinCode = code,
            shortTag = short,
            serviceName = "مرکز خدمات آرام‌صف",
            category = "خدمات عمومی",
            locationTag = "طبقه همکف · میز ۱",
            skillLevel = SkillLevel.SENIOR.name,
            avgServiceMinutes = 5,
            acceptingTickets = true
        )
    }

    private fun generateSixDigitCode(): String {
        // The upper bound of Random.nextInt is exclusive, so results run from 100000 to 999998 and
        // always have six digits.
        return Random.nextInt(100000, 999999).toString()
    }

    /**
     * Stops the trivia timer, disconnects the client and tears down discovery, the server and the
     * host service, so nothing keeps running for a ViewModel that is gone.
     */
    override fun onCleared() {
        super.onCleared()
        triviaTimerJob?.cancel()
        localClient.disconnect()
        nsdHelper.tearDown()
        tcpServer.stop()
        LocalQueueHostService.stop(getApplication())
    }
}
