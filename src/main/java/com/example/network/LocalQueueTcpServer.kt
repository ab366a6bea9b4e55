/*
 * Runs a TCP server that lets nearby devices join a local queue and keeps them in sync, using one
 * JSON object per line. Each accepted socket gets its own coroutine in handleClientSocket, which
 * dispatches on the "type" field: join, reconnect and cancel change tickets in the database, and
 * each is followed by broadcastSnapshot, which pushes the queue to every bound writer. Challenge
 * messages run a tic-tac-toe duel held only in memory in activeChallenges. A win with an accepted
 * stake swap exchanges the two players' queue positions. Ticket writes are serialized by
 * stateMutex, and each write queues outbox events for later sync.
 */
package com.example.network

import android.util.Log
import com.example.data.local.NobatDatabase
import com.example.data.local.PendingSyncEventEntity
import com.example.data.local.QueueTicketEntity
import com.example.data.local.SwapAuditEntity
import com.example.model.GameChallenge
import com.example.model.GameStatus
import com.example.model.GameType
import com.example.model.ProviderConfig
import com.example.model.TicketStatus
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The database is the only persistent state here. Config, challenges and connections live in
 * memory and are gone once the object is dropped.
 */
class LocalQueueTcpServer(
    private val database: NobatDatabase
) {
    companion object {
        private const val TAG = "LocalQueueTcpServer"
    }

    /**
     * SupervisorJob keeps a failure in one client coroutine from cancelling the accept loop or the
     * other clients. The IO dispatcher is used because accept and readLine block their thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes read-modify-write of tickets in issueOrRecoverTicket, cancelTicketFromClient and
     * executeAtomicQueueSwap. Without it, two concurrent joins could read the same max number and
     * position and issue duplicates.
     */
    private val stateMutex = Mutex()
    // One broadcast at a time, so an older snapshot is never sent after a newer one.
    private val broadcastMutex = Mutex()

    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    /**
     * Keyed by clientDeviceId. Only connections that joined or reconnected appear here, and a
     * later bind with the same id replaces the earlier writer, so each device has at most one
     * writer receiving snapshots.
     */
    private val clientWriters = ConcurrentHashMap<String, BufferedWriter>()
    // Every open client socket, joined or not, so that stop() can close them all.
    private val clientSockets = ConcurrentHashMap.newKeySet<Socket>()

    /**
     * Stays null until start or updateConfig. While it is null, every join is rejected, snapshots
     * are skipped and no outbox events are queued.
     */
    private var activeConfig: ProviderConfig? = null
    /**
     * Keyed by matchId and held only in memory. Each handler replaces the whole entry with an
     * updated copy.
     */
    private val activeChallenges = ConcurrentHashMap<String, GameChallenge>()

    private val _isRunning = MutableStateFlow(false)
    val isRunning = _isRunning.asStateFlow()

    private val _serverPort = MutableStateFlow(0)
    val serverPort = _serverPort.asStateFlow()

    /**
     * Holds a fixed default address until start replaces it with the result of
     * resolveLocalIpv4Address.
     */
    private val _localIp = MutableStateFlow("192.168.43.1")
    val localIp = _localIp.asStateFlow()

    /**
     * Counts bound writers, not open sockets, so a connected client that has not joined yet is not
     * included.
     */
    private val _connectedPeerCount = MutableStateFlow(0)
    val connectedPeerCount = _connectedPeerCount.asStateFlow()

    /**
     * If the server is already running, the socket is kept: only the config is swapped in, a
     * snapshot is re-sent, and the existing port is returned. A preferredPort of 0 lets the system
     * pick the port.
     */
    fun start(config: ProviderConfig, preferredPort: Int = 0): Int {
        activeConfig = config
        if (_isRunning.value && _serverPort.value > 0) {
            scope.launch { broadcastSnapshot() }
            return _serverPort.value
        }

        // Fall back to any free port when the preferred one is unavailable
        val socket = try {
            // When the preferred port is taken, the constructor throws. The fallback then binds an
            // ephemeral port, so the published and returned port can differ from preferredPort. If
            // ServerSocket(0) also throws, start itself throws.
            ServerSocket(preferredPort)
        } catch (_: Exception) {
            ServerSocket(0)
        }
        serverSocket = socket
        _serverPort.value = socket.localPort
        _localIp.value = resolveLocalIpv4Address()
        // Set before the loop is launched, because the loop condition reads this flag and would
        // exit at once if it were still false.
        _isRunning.value = true

        acceptJob = scope.launch {
            while (_isRunning.value && !socket.isClosed) {
                try {
                    val client = socket.accept()
                    // Each client runs in a child coroutine, so a slow or silent client never
                    // blocks the next accept.
                    launch { handleClientSocket(client) }
                } catch (e: Exception) {
                    // accept throws when stop closes the socket. stop clears the flag first, so
                    // that expected close is not logged. Any error ends the loop.
                    if (_isRunning.value) {
                        Log.w(TAG, "Accept error: ${e.message}")
                    }
                    break
                }
            }
        }
        return socket.localPort
    }

    /**
     * A changed join code or acceptingTickets flag applies to the next message each client sends.
     * The snapshot goes out in the background.
     */
    fun updateConfig(config: ProviderConfig) {
        activeConfig = config
        scope.launch { broadcastSnapshot() }
    }

    /**
     * The flag is cleared before the socket is closed so the accept loop treats the resulting
     * exception as a normal shutdown.
     */
    fun stop() {
        _isRunning.value = false
        acceptJob?.cancel()
        acceptJob = null
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        _serverPort.value = 0
        // Closing a writer closes the socket's output stream and with it the socket. The blocked
        // readLine in that client's handler then throws, and its finally block runs.
        clientWriters.values.forEach { writer ->
            try {
                writer.close()
            } catch (_: Exception) {
            }
        }
        clientWriters.clear()
        // Also closes sockets that never joined, which have no writer in clientWriters.
        clientSockets.forEach { client ->
            try {
                client.close()
            } catch (_: Exception) {
            }
        }
        _connectedPeerCount.value = 0
    }

    /**
     * Reads one JSON object per line. Malformed JSON throws, is logged by the outer catch and ends
     * the connection, while an unknown type is ignored. boundClientId is set only by a successful
     * join or reconnect, and the challenge and move branches require that id to own the ticket
     * they name.
     */
    internal suspend fun handleClientSocket(socket: Socket) {
        var boundClientId: String? = null
        // If opening the streams throws before this is assigned, boundClientId is still null, so
        // the finally block never reads it.
        lateinit var ownWriter: BufferedWriter
        clientSockets.add(socket)
        try {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream())).also { ownWriter = it }

            while (true) {
                // readLine returns null when the peer closes its end, which ends the loop without
                // an error.
                val line = reader.readLine() ?: break
                val json = JSONObject(line)
                when (json.optString("type")) {
                    LocalProtocol.MSG_JOIN_QUEUE -> {
                        val joinCode = json.optString("joinCode", "")
                        val clientDeviceId = json.optString("clientDeviceId", "")
                        // A missing or blank name becomes "Guest".
                        val clientName = json.optString("clientName", "Guest").trim().ifBlank { "Guest" }
                        val note = json.optString("note", "").trim()
                        val targetDeskLabel = json.optString("targetDeskLabel", "").trim()

                        val config = activeConfig
                        // A wrong code gets an error reply, and the connection stays open so the
                        // client can retry.
                        if (config == null || joinCode != config.joinCode) {
                            sendLine(writer, LocalProtocol.buildError("Invalid 6-digit join code for this host"))
                            continue
                        }
                        // A paused queue rejects before binding, so this device is not counted and
                        // receives no snapshots.
                        if (!config.acceptingTickets) {
                            sendLine(writer, LocalProtocol.buildError("Queue intake is currently paused by provider"))
                            continue
                        }

                        boundClientId = clientDeviceId
                        clientWriters[clientDeviceId] = writer
                        _connectedPeerCount.value = clientWriters.size

                        // The ticket is written before the broadcast, so the snapshot the joiner
                        // receives already contains it.
                        issueOrRecoverTicket(clientDeviceId, clientName, note, targetDeskLabel)
                        broadcastSnapshot()
                    }

                    // Rebinds without creating a ticket and does not check acceptingTickets, so a
                    // device can reattach while intake is paused.
                    LocalProtocol.MSG_RECONNECT -> {
                        val joinCode = json.optString("joinCode", "")
                        val clientDeviceId = json.optString("clientDeviceId", "")
                        val config = activeConfig
                        if (config == null || joinCode != config.joinCode) {
                            sendLine(writer, LocalProtocol.buildError("Join code mismatch"))
                            continue
                        }
                        boundClientId = clientDeviceId
                        clientWriters[clientDeviceId] = writer
                        _connectedPeerCount.value = clientWriters.size
                        broadcastSnapshot()
                    }

                    LocalProtocol.MSG_CANCEL_TICKET -> {
                        val ticketId = json.optString("ticketId", "")
                        val clientDeviceId = json.optString("clientDeviceId", "")
                        // Ownership is checked inside against the clientDeviceId in the message.
                        // The broadcast runs even when the cancel changed nothing.
                        cancelTicketFromClient(ticketId, clientDeviceId)
                        broadcastSnapshot()
                    }

                    LocalProtocol.MSG_CHALLENGE_CREATE -> {
                        val challengerTicketId = json.optString("challengerTicketId", "")
                        val opponentTicketId = json.optString("opponentTicketId", "")
                        val stakeSwapRequested = json.optBoolean("stakeSwapRequested", false)
                        // Only the device that owns the challenger ticket may open a challenge.
                        if (!isTicketOwnedBy(challengerTicketId, boundClientId)) {
                            continue
                        }
                        handleChallengeCreate(challengerTicketId, opponentTicketId, stakeSwapRequested)
                    }

                    LocalProtocol.MSG_CHALLENGE_RESPOND -> {
                        val matchId = json.optString("matchId", "")
                        val accepted = json.optBoolean("accepted", false)
                        val stakeSwapAccepted = json.optBoolean("stakeSwapAccepted", false)
                        // An unknown matchId is ignored without a reply.
                        val pending = activeChallenges[matchId] ?: continue
                        // Only the owner of the opponent ticket may answer.
                        if (!isTicketOwnedBy(pending.opponentTicketId, boundClientId)) {
                            continue
                        }
                        handleChallengeRespond(matchId, accepted, stakeSwapAccepted)
                    }

                    LocalProtocol.MSG_DUEL_MOVE -> {
                        val matchId = json.optString("matchId", "")
                        val ticketId = json.optString("ticketId", "")
                        val cellIndex = json.optInt("cellIndex", -1)
                        // The mover must own the ticket. handleDuelMove also checks that it is
                        // this ticket's turn.
                        if (!isTicketOwnedBy(ticketId, boundClientId)) {
                            continue
                        }
                        handleDuelMove(matchId, ticketId, cellIndex)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Client socket closed: ${e.message}")
        } finally {
            // A re-join may have bound a newer connection to the same id: drop only this one's writer
            boundClientId?.let { clientWriters.remove(it, ownWriter) }
            // Recounted after the removal so the count drops even when broadcastSnapshot never
            // runs again.
            _connectedPeerCount.value = clientWriters.size
            clientSockets.remove(socket)
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns false for an unbound connection and for a ticket that does not exist, because null
     * never equals a device id.
     */
    private suspend fun isTicketOwnedBy(ticketId: String, clientDeviceId: String?): Boolean {
        if (clientDeviceId == null) return false
        return database.queueTicketDao().getTicketById(ticketId)?.clientDeviceId == clientDeviceId
    }

    private suspend fun issueOrRecoverTicket(
        clientDeviceId: String,
        clientName: String,
        note: String,
        targetDeskLabel: String = ""
    ) {
        stateMutex.withLock {
            val dao = database.queueTicketDao()
            // Loaded inside the lock so the duplicate check, number and position all see the same
            // state.
            val allEntities = dao.getAllTickets()
            // A device that already holds an active ticket keeps it
            val existing = allEntities.find {
                it.clientDeviceId == clientDeviceId && TicketStatus.fromRaw(it.status).isActiveQueue
            }
            if (existing != null) {
                return
            }

            // One past the DAO's maximum ticket number. For example, a maximum of 41 gives 42.
            val nextNumber = dao.getMaxTicketNumber() + 1
            // One past the highest positionIndex among WAITING tickets. Waiting positions 3, 5 and
            // 9 give 10, and no waiting tickets give 1. Positions may have gaps, because order
            // comes from sorting.
            val maxWaiting = allEntities
                .filter {
                    TicketStatus.fromRaw(it.status) == TicketStatus.WAITING
                }
                .maxOfOrNull { it.positionIndex } ?: 0

            // The id is "t_" followed by the first 8 characters of a random UUID. Name, note and
            // desk label are cut to 50, 100 and 60 characters.
            val ticket = QueueTicketEntity(
                ticketId = "t_" + UUID.randomUUID().toString().take(8),
                ticketNumber = nextNumber,
                clientDeviceId = clientDeviceId,
                clientName = clientName.take(50),
                positionIndex = maxWaiting + 1,
                status = TicketStatus.WAITING.name,
                note = note.take(100),
                targetDeskLabel = targetDeskLabel.take(60),
                joinedAtMs = System.currentTimeMillis()
            )
            // The upsert and its outbox events happen under the same lock, so events are queued in
            // write order.
            dao.upsertTicket(ticket)
            enqueueOutbox("ticket.created", ticket)
        }
    }

    /**
     * Does nothing if the ticket is missing, belongs to another device, or is already terminal.
     */
    private suspend fun cancelTicketFromClient(ticketId: String, clientDeviceId: String) {
        stateMutex.withLock {
            val dao = database.queueTicketDao()
            val ticket = dao.getTicketById(ticketId) ?: return
            if (ticket.clientDeviceId != clientDeviceId || TicketStatus.fromRaw(ticket.status).isTerminal) {
                return
            }
            val updated = ticket.copy(status = "CANCELLED", completedAtMs = System.currentTimeMillis())
            dao.upsertTicket(updated)
            enqueueOutbox("ticket.cancelled", updated)
        }
    }

    /**
     * Only WAITING tickets are considered, and a challenge naming any other ticket is dropped
     * without a reply. Positions are 1-based ranks in the sorted waiting list. With waiting
     * [A,B,C,D,E], D (index 3) against E (index 4) may carry a swap. B (index 1) against E still
     * creates a challenge, but with stakeSwapRequested false.
     */
    private suspend fun handleChallengeCreate(
        challengerTicketId: String,
        opponentTicketId: String,
        stakeSwapRequested: Boolean
    ) {
        val tickets = database.queueTicketDao().getAllTickets().map { it.toDomain() }
        val active = tickets.filter { it.status == TicketStatus.WAITING }.sortedBy { it.positionIndex }

        val challenger = active.find { it.ticketId == challengerTicketId } ?: return
        val opponent = active.find { it.ticketId == opponentTicketId } ?: return

        // These are indices into the sorted list, not positionIndex values, which can have gaps.
        val challengerIndex = active.indexOfFirst { it.ticketId == challenger.ticketId }
        val opponentIndex = active.indexOfFirst { it.ticketId == opponent.ticketId }

        // A stake swap is only offered when neither player is among the first two waiting
        val swapAllowed = stakeSwapRequested && challengerIndex >= 2 && opponentIndex >= 2

        val challenge = GameChallenge(
            matchId = "m_" + UUID.randomUUID().toString().take(8),
            gameType = GameType.BLITZ_DUEL,
            challengerTicketId = challenger.ticketId,
            challengerName = challenger.clientName,
            challengerPosition = challengerIndex + 1,
            opponentTicketId = opponent.ticketId,
            opponentName = opponent.clientName,
            opponentPosition = opponentIndex + 1,
            stakeSwapRequested = swapAllowed,
            stakeSwapAccepted = false,
            currentTurnTicketId = challenger.ticketId,
            status = GameStatus.WAITING_OPPONENT
        )
        // The challenger always moves first, as set in currentTurnTicketId above.
        activeChallenges[challenge.matchId] = challenge
        notifyChallengeParticipants(challenge)
    }

    private suspend fun handleChallengeRespond(matchId: String, accepted: Boolean, stakeSwapAccepted: Boolean) {
        val challenge = activeChallenges[matchId] ?: return
        // Only a challenge still waiting for its opponent takes an answer; a finished one stays
        // finished.
        if (challenge.status != GameStatus.WAITING_OPPONENT) return
        // A decline ends the challenge with no winner. An accept activates it, and the swap stays
        // on only if the host allowed it and the opponent agreed.
        val updated = if (!accepted) {
            challenge.copy(status = GameStatus.FINISHED)
        } else {
            val finalSwap = challenge.stakeSwapRequested && stakeSwapAccepted
            challenge.copy(
                status = GameStatus.ACTIVE,
                stakeSwapAccepted = finalSwap
            )
        }
        activeChallenges[matchId] = updated
        notifyChallengeParticipants(updated)
    }

    /**
     * Any failed check drops the move without a reply. A missing cellIndex defaults to -1 and is
     * dropped, and so is an occupied cell or a move by the player whose turn it is not.
     */
    private suspend fun handleDuelMove(matchId: String, ticketId: String, cellIndex: Int) {
        val challenge = activeChallenges[matchId] ?: return
        if (challenge.status != GameStatus.ACTIVE) return
        if (challenge.currentTurnTicketId != ticketId) return
        if (cellIndex !in 0..8 || challenge.boardCells[cellIndex].isNotEmpty()) return

        // The challenger plays X and the opponent plays O.
        val symbol = if (ticketId == challenge.challengerTicketId) "X" else "O"
        val newBoard = challenge.boardCells.toMutableList()
        newBoard[cellIndex] = symbol

        val winnerToken = checkWinnerMark(newBoard)
        // A draw requires no winner and a full board, so a last move that completes a line counts
        // as a win.
        val isDraw = winnerToken == null && newBoard.all { it.isNotEmpty() }

        if (winnerToken != null) {
            val winnerTicketId = if (winnerToken == "X") challenge.challengerTicketId else challenge.opponentTicketId
            val loserTicketId = if (winnerTicketId == challenge.challengerTicketId) challenge.opponentTicketId else challenge.challengerTicketId
            var swapSuccess = false
            // The swap runs only if it was accepted. It can still fail against the current queue,
            // and the outcome is stored in swapExecuted.
            if (challenge.stakeSwapAccepted) {
                swapSuccess = executeAtomicQueueSwap(winnerTicketId, loserTicketId)
            }

            val finalChallenge = challenge.copy(
                boardCells = newBoard,
                status = GameStatus.FINISHED,
                winnerTicketId = winnerTicketId,
                swapExecuted = swapSuccess
            )
            activeChallenges[matchId] = finalChallenge
            notifyChallengeParticipants(finalChallenge)
            // The snapshot is sent only when the queue order actually changed.
            if (swapSuccess) {
                broadcastSnapshot()
            }
            return
        }

        if (isDraw) {
            val finalChallenge = challenge.copy(
                boardCells = newBoard,
                status = GameStatus.FINISHED,
                winnerTicketId = null
            )
            activeChallenges[matchId] = finalChallenge
            notifyChallengeParticipants(finalChallenge)
            return
        }

        // Turns alternate between the two tickets after every move that neither wins nor draws.
        val nextTurn = if (ticketId == challenge.challengerTicketId) challenge.opponentTicketId else challenge.challengerTicketId
        val updated = challenge.copy(
            boardCells = newBoard,
            currentTurnTicketId = nextTurn
        )
        activeChallenges[matchId] = updated
        notifyChallengeParticipants(updated)
    }

    /**
     * Re-checks everything against the current database, since the queue may have moved during the
     * game. Take waiting positions [1,2,4,7,9] for A–E, with winner E (index 4) and loser C (index
     * 2). Both are at index 2 or later, and 9 is greater than 4, so E takes position 4, C takes 9,
     * and both swapCounts rise by one. The audit records the ranks as old 5 and new 3.
     */
    private suspend fun executeAtomicQueueSwap(winnerTicketId: String, loserTicketId: String): Boolean = stateMutex.withLock {
        val dao = database.queueTicketDao()
        val tickets = dao.getAllTickets().sortedBy { it.positionIndex }
        val active = tickets.filter { TicketStatus.fromRaw(it.status) == TicketStatus.WAITING }

        val winnerEntity = active.find { it.ticketId == winnerTicketId } ?: return@withLock false
        val loserEntity = active.find { it.ticketId == loserTicketId } ?: return@withLock false

        val winnerIndexOrig = active.indexOfFirst { it.ticketId == winnerEntity.ticketId }
        val loserIndexOrig = active.indexOfFirst { it.ticketId == loserEntity.ticketId }

        if (winnerIndexOrig < 2 || loserIndexOrig < 2) return@withLock false
        // Only swap when the winner is currently behind the loser
        if (winnerEntity.positionIndex <= loserEntity.positionIndex) return@withLock false

        val winnerNewPos = loserEntity.positionIndex
        val loserNewPos = winnerEntity.positionIndex

        val updatedWinner = winnerEntity.copy(positionIndex = winnerNewPos, swapCount = winnerEntity.swapCount + 1)
        val updatedLoser = loserEntity.copy(positionIndex = loserNewPos, swapCount = loserEntity.swapCount + 1)

        dao.upsertTicket(updatedWinner)
        dao.upsertTicket(updatedLoser)

        // The audit stores 1-based ranks in the waiting list, not positionIndex values.
        database.swapAuditDao().insert(
            SwapAuditEntity(
                winnerName = winnerEntity.clientName,
                loserName = loserEntity.clientName,
                oldWinnerPos = winnerIndexOrig + 1,
                newWinnerPos = loserIndexOrig + 1,
                timestampMs = System.currentTimeMillis()
            )
        )

        // Two events are queued, one per ticket, each carrying that ticket's new position.
        enqueueOutbox("ticket.swapped", updatedWinner)
        enqueueOutbox("ticket.swapped", updatedLoser)
        return@withLock true
    }

    /**
     * Device ids are looked up from the tickets on every call. Only participants with a bound
     * writer receive the update. distinct sends a single copy when one device holds both tickets,
     * and send failures are ignored here.
     */
    private suspend fun notifyChallengeParticipants(challenge: GameChallenge) {
        val tickets = database.queueTicketDao().getAllTickets()
        val challengerDeviceId = tickets.find { it.ticketId == challenge.challengerTicketId }?.clientDeviceId
        val opponentDeviceId = tickets.find { it.ticketId == challenge.opponentTicketId }?.clientDeviceId

        val payload = LocalProtocol.buildChallengeUpdate(challenge)
        listOfNotNull(challengerDeviceId, opponentDeviceId).distinct().forEach { deviceId ->
            val writer = clientWriters[deviceId]
            if (writer != null) {
                sendLine(writer, payload)
            }
        }
    }

    /**
     * Sends every ticket the DAO returns, not just the changes. Nothing is sent while activeConfig
     * is null.
     */
    suspend fun broadcastSnapshot() = broadcastMutex.withLock {
        val config = activeConfig ?: return@withLock
        val tickets = database.queueTicketDao().getAllTickets().map { it.toDomain() }
        val payload = LocalProtocol.buildSnapshot(config, tickets)
        // Writers that fail to send are dropped
        clientWriters.forEach { (deviceId, writer) ->
            if (!sendLine(writer, payload)) {
                // Removes the entry only if it still maps to this writer, so a writer installed by
                // a newer join is kept.
                clientWriters.remove(deviceId, writer)
            }
        }
        _connectedPeerCount.value = clientWriters.size
    }

    /**
     * Always queues one event for the "FIRESTORE" target, and a second with the same payload only
     * when a webhook URL is set. The timestamp is the time of queueing, not of the ticket change.
     */
    private suspend fun enqueueOutbox(eventType: String, ticket: QueueTicketEntity) {
        val config = activeConfig ?: return
        val payload = JSONObject().apply {
            put("eventType", eventType)
            put("hostUuid", config.hostUuid)
            put("joinCode", config.joinCode)
            put("serviceName", config.serviceName)
            put("ticketId", ticket.ticketId)
            put("ticketNumber", ticket.ticketNumber)
            put("clientName", ticket.clientName)
            put("positionIndex", ticket.positionIndex)
            put("status", ticket.status)
            put("timestampMs", System.currentTimeMillis())
        }.toString()

        database.pendingSyncDao().enqueue(
            PendingSyncEventEntity(
                target = "FIRESTORE",
                eventType = eventType,
                payloadJson = payload
            )
        )
        if (config.externalWebhookUrl.isNotBlank()) {
            database.pendingSyncDao().enqueue(
                PendingSyncEventEntity(
                    target = "EXTERNAL_WEBHOOK",
                    eventType = eventType,
                    payloadJson = payload
                )
            )
        }
    }

    /**
     * Broadcasts, challenge updates and error replies can write to the same writer from different
     * coroutines. The lock keeps each line whole, and an IO failure is reported as false instead
     * of being thrown.
     */
    private fun sendLine(writer: BufferedWriter, line: String): Boolean {
        return try {
            synchronized(writer) {
                writer.write(line)
                writer.newLine()
                writer.flush()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks the eight lines of a 3×3 board indexed row by row and returns the first mark that
     * fills one. For example, X at 2, 4 and 6 completes the anti-diagonal and returns "X".
     */
    private fun checkWinnerMark(b: List<String>): String? {
        val lines = arrayOf(
            intArrayOf(0, 1, 2),
            intArrayOf(3, 4, 5),
            intArrayOf(6, 7, 8),
            intArrayOf(0, 3, 6),
            intArrayOf(1, 4, 7),
            intArrayOf(2, 5, 8),
            intArrayOf(0, 4, 8),
            intArrayOf(2, 4, 6)
        )
        for (line in lines) {
            val a = b[line[0]]
            if (a.isNotEmpty() && a == b[line[1]] && a == b[line[2]]) {
                return a
            }
        }
        return null
    }

    /**
     * Returns the first IPv4 address on the first interface that is up and not loopback, in
     * enumeration order. It falls back to the default when nothing matches or the lookup throws.
     */
    private fun resolveLocalIpv4Address(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val network = interfaces.nextElement()
                if (!network.isUp || network.isLoopback) continue
                val addresses = network.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress ?: "192.168.43.1"
                    }
                }
            }
        } catch (_: Exception) {
        }
        return "192.168.43.1"
    }
}
