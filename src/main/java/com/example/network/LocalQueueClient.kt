/*
 * Keeps at most one TCP session to a queue host and publishes what it learns as state flows:
 * connection state, the host's provider config, the queue snapshot, the current challenge and the
 * last error. connectAndJoin cancels any earlier session, then a coroutine on the IO scope calls
 * runSession, which opens the socket, sends the first line and reads host lines until the stream
 * ends or an ERROR arrives. Outgoing actions go through send, which writes on a single-thread
 * dispatcher using the writer of the current socket and drops the line when there is none.
 * disconnect resets every flow to its empty value.
 */
package com.example.network

import android.util.Log
import com.example.model.DiscoveredProvider
import com.example.model.GameChallenge
import com.example.model.GameStatus
import com.example.model.ProviderConfig
import com.example.model.QueueTicket
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * TCP client of [LocalQueueTcpServer], one [LocalProtocol] JSON object per line. A link that drops
 * while this device still holds an active ticket is re-opened with RECONNECT, which rebinds the
 * device to its ticket without issuing a new one.
 */
class LocalQueueClient {
    companion object {
        private const val TAG = "LocalQueueClient"
        /**
         * Bounds only the connect; no read timeout is set on the socket, so readLine waits until a
         * line arrives or the socket closes.
         */
        private const val CONNECT_TIMEOUT_MS = 5000
        /**
         * Reconnects allowed in a row after a drop; the count is refilled whenever a session had
         * reached CONNECTED.
         */
        private const val RECONNECT_ATTEMPTS = 3
        /**
         * Pause before each reconnect attempt.
         */
        private const val RECONNECT_DELAY_MS = 2000L
    }

    /**
     * SupervisorJob keeps one failing child, such as a send, from cancelling the session loop or
     * other sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One sender at a time keeps outgoing lines in call order.
    private val sendDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * The loop started by the latest connectAndJoin; cancelled and cleared by disconnect.
     */
    private var sessionJob: Job? = null
    /**
     * Volatile because the session coroutine sets these on IO threads while send and disconnect
     * read them from other threads.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: BufferedWriter? = null

    private val _connectionState = MutableStateFlow(ClientConnectionState.DISCONNECTED)
    val connectionState = _connectionState.asStateFlow()

    private val _connectedProvider = MutableStateFlow<ProviderConfig?>(null)
    val connectedProvider = _connectedProvider.asStateFlow()

    private val _queueSnapshot = MutableStateFlow<List<QueueTicket>>(emptyList())
    val queueSnapshot = _queueSnapshot.asStateFlow()

    private val _activeChallenge = MutableStateFlow<GameChallenge?>(null)
    val activeChallenge = _activeChallenge.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError = _lastError.asStateFlow()

    /** Drops any previous session, then connects to the provider's host and sends JOIN_QUEUE. */
    fun connectAndJoin(
        provider: DiscoveredProvider,
        clientDeviceId: String,
        clientName: String,
        note: String,
        targetDeskLabel: String = ""
    ) {
        // Resetting first also empties the old snapshot, so the reconnect check below cannot act
        // on tickets from an earlier session.
        disconnect()
        _connectionState.value = ClientConnectionState.CONNECTING
        sessionJob = scope.launch {
            // Starts as JOIN_QUEUE; after the first drop it is replaced by RECONNECT for every
            // later attempt.
            var firstLine = LocalProtocol.buildJoinQueue(provider.joinCode, clientDeviceId, clientName, note, targetDeskLabel)
            var attemptsLeft = RECONNECT_ATTEMPTS
            while (true) {
                // A host ERROR makes runSession return true and ends the loop with no retry, since
                // runSession already set the error text and state. A closed stream or an exception
                // yields the failure text instead.
                val failure = try {
                    if (runSession(provider.hostIp, provider.port, firstLine)) return@launch
                    "Connection to host closed"
                } catch (e: Exception) {
                    // An exception with a null message is reported by its simple class name.
                    e.message ?: e.javaClass.simpleName
                }
                // When disconnect or a new connectAndJoin cancelled this job, the cancellation or
                // socket error lands here; ensureActive stops the loop before it changes state the
                // next session owns.
                ensureActive()
                // CONNECTED is still set from the last SNAPSHOT, so a session that worked refills
                // the budget. Trace: drop after CONNECTED resets to 3; the check passes 3→2;
                // failed retries leave CONNECTING, so 2→1 and 1→0 pass, and the next failure sees
                // 0 and stops, giving three reconnects.
                if (_connectionState.value == ClientConnectionState.CONNECTED) attemptsLeft = RECONNECT_ATTEMPTS
                // RECONNECT only rebinds a ticket the host already holds for this device.
                val holdsTicket = _queueSnapshot.value.any { it.clientDeviceId == clientDeviceId && it.status.isActiveQueue }
                // Post-decrement: the test uses the count before it is lowered.
                if (!holdsTicket || attemptsLeft-- <= 0) {
                    Log.w(TAG, "Session ended: $failure")
                    _lastError.value = failure
                    _connectionState.value = ClientConnectionState.ERROR
                    return@launch
                }
                // The snapshot is kept while reconnecting, so holdsTicket stays true across the
                // retries.
                _connectionState.value = ClientConnectionState.CONNECTING
                delay(RECONNECT_DELAY_MS)
                firstLine = LocalProtocol.buildReconnect(provider.joinCode, clientDeviceId)
            }
        }
    }

    /** Runs one connection; returns true when the host refused it with ERROR. */
    private suspend fun runSession(host: String, port: Int, firstLine: String): Boolean {
        // Published before connect so disconnect can close it and abort a blocking connect or
        // read.
        val s = Socket()
        socket = s
        try {
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            val out = BufferedWriter(OutputStreamWriter(s.getOutputStream()))
            // Set only after connect succeeds, so send never writes to a socket that isn't
            // connected.
            writer = out
            // The first line is written on this coroutine before any reading, so the host sees
            // JOIN_QUEUE or RECONNECT first.
            write(out, firstLine)
            val reader = BufferedReader(InputStreamReader(s.getInputStream()))
            while (true) {
                // readLine returns null when the host closes the stream; false tells the caller
                // this was a drop, not a refusal.
                val line = reader.readLine() ?: return false
                // A line that isn't valid JSON throws, which ends the session and is handled by
                // the caller like a drop.
                val json = JSONObject(line)
                // Checked after each read so a cancelled session cannot overwrite flows that
                // disconnect has already reset.
                currentCoroutineContext().ensureActive()
                // A missing type reads as an empty string; unknown types fall through the when and
                // are ignored.
                when (json.optString("type")) {
                    // Each SNAPSHOT replaces the provider and the whole ticket list, clears any
                    // error and marks the link CONNECTED.
                    LocalProtocol.MSG_SNAPSHOT -> {
                        _connectedProvider.value = LocalProtocol.parseSnapshotProvider(json)
                        _queueSnapshot.value = LocalProtocol.parseSnapshotTickets(json)
                        _lastError.value = null
                        _connectionState.value = ClientConnectionState.CONNECTED
                    }
                    LocalProtocol.MSG_CHALLENGE_UPDATE -> _activeChallenge.value = LocalProtocol.parseChallengeUpdate(json)
                    LocalProtocol.MSG_ERROR -> {
                        // The host answers ERROR only to a JOIN_QUEUE or RECONNECT it refused.
                        _lastError.value = json.optString("message")
                        _connectionState.value = ClientConnectionState.ERROR
                        return true
                    }
                }
            }
        } finally {
            // Clears the writer only if this session still owns the socket, so a newer session's
            // writer is left in place.
            if (socket === s) writer = null
            // Close errors are swallowed; the socket is being discarded anyway.
            try {
                s.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Locking on the writer stops the first line from runSession and lines from send from
     * interleaving; the newline ends each message and flush sends it at once.
     */
    private fun write(out: BufferedWriter, line: String) {
        synchronized(out) {
            out.write(line)
            out.newLine()
            out.flush()
        }
    }

    /**
     * The writer is captured at call time; with no session the line is dropped silently, and a
     * failed write is only logged, with no retry or queueing.
     */
    private fun send(line: String) {
        val out = writer ?: return
        scope.launch(sendDispatcher) {
            try {
                write(out, line)
            } catch (e: Exception) {
                Log.w(TAG, "Send failed: ${e.message}")
            }
        }
    }

    /**
     * This and the next three senders only build a message and hand it to send, so they return
     * before the line is written.
     */
    fun sendCancelTicket(ticketId: String, clientDeviceId: String) =
        send(LocalProtocol.buildCancelTicket(ticketId, clientDeviceId))

    fun sendChallengeCreate(challengerTicketId: String, opponentTicketId: String, stakeSwapRequested: Boolean) =
        send(LocalProtocol.buildChallengeCreate(challengerTicketId, opponentTicketId, stakeSwapRequested))

    fun sendChallengeResponse(matchId: String, accepted: Boolean, stakeSwapAccepted: Boolean) =
        send(LocalProtocol.buildChallengeRespond(matchId, accepted, stakeSwapAccepted))

    fun sendDuelMove(matchId: String, ticketId: String, cellIndex: Int) =
        send(LocalProtocol.buildDuelMove(matchId, ticketId, cellIndex))

    /** Ends the session and clears everything it received. */
    fun disconnect() {
        // Cancelling alone does not unblock a socket read, hence the socket is closed next.
        sessionJob?.cancel()
        sessionJob = null
        try {
            // Closing makes a blocked connect or readLine throw, letting the cancelled session
            // coroutine finish.
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        writer = null
        _connectionState.value = ClientConnectionState.DISCONNECTED
        _connectedProvider.value = null
        _queueSnapshot.value = emptyList()
        _activeChallenge.value = null
        _lastError.value = null
    }

    /**
     * Changes only the local flow; nothing is sent to the host.
     */
    fun clearActiveChallenge() {
        _activeChallenge.value = null
    }

    /** Marks a running or pending peer challenge as left because the turn is near. */
    fun markAutoExitedChallenge() {
        // update applies the change atomically. Only ACTIVE or WAITING_OPPONENT become
        // AUTO_EXITED_TURN_NEAR; null and other statuses stay as they are. The change is local,
        // and a later CHALLENGE_UPDATE from the host overwrites it.
        _activeChallenge.update {
            if (it != null && (it.status == GameStatus.ACTIVE || it.status == GameStatus.WAITING_OPPONENT)) {
                it.copy(status = GameStatus.AUTO_EXITED_TURN_NEAR)
            } else it
        }
    }
}
