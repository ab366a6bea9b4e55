/*
 * Robolectric UI tests for the wait hub tab and the turn guard, driven by test tags on
 * MainActivity and checked against NobatViewModel's state flows. hostAndJoin makes this device
 * both host and client: it starts a queue, adds walk-ins, lets an optional peer join, then joins
 * by code and returns the client ticket. Peers are a LocalQueueClient or a raw socket speaking
 * LocalProtocol lines, and MockWebServer supplies news. The covered flows are articles, a bot
 * duel, a locked swap stake, a peer duel ending in a swap, a late accept after a decline, trivia
 * rounds and the turn guard. The database is cleared after each test.
 */
package com.example

import android.os.Looper
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.NobatDatabase
import com.example.data.local.SeedContent
import com.example.i18n.PersianStrings
import com.example.model.DiscoveredProvider
import com.example.model.GameStatus
import com.example.model.QueueTicket
import com.example.model.SkillLevel
import com.example.network.LocalProtocol
import com.example.network.LocalQueueClient
import com.example.ui.state.NobatViewModel
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 9–13: the wait hub tab (articles, practice and peer duels, trivia) and the turn guard, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w400dp-h1600dp")
class WaitHubTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm: NobatViewModel get() = ViewModelProvider(rule.activity)[NobatViewModel::class.java]
    private val s = PersianStrings

    // The database is a process-wide singleton, so each test empties it for the next.
    @After fun emptyDatabase() {
        val db = NobatDatabase.getInstance(rule.activity)
        // runBlocking on the IO dispatcher keeps clearAllTables off the main thread, which Room
        // requires.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    /**
     * Presence checks that return false instead of failing, for use inside until.
     */
    private fun has(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun hasText(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Idles the main looper on every poll so posted work runs; gives up after 15 s.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Waits for the tag, tries to scroll it into view, clicks it, then waits for Compose to
     * settle.
     */
    private fun tap(tag: String) {
        until { has(tag) }
        // Tabs sit outside any scrolling parent; hub content is scrolled into view first.
        rule.onNodeWithTag(tag).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
    private fun openGames() { tap("nav_waithub"); tap("hub_games") }

    /** Hosts on this device, adds [walkIns] walk-ins one at a time, lets [before] join first, then joins as a client. */
    private fun hostAndJoin(walkIns: Int, before: (DiscoveredProvider) -> Unit = {}): QueueTicket {
        // The view model's start (device id, then the default config) must finish before hosting overwrites it.
        until { vm.deviceId.value.isNotEmpty() && vm.providerConfig.value != null }
        // Starts hosting "Clinic" with SENIOR skill from the view model rather than through the
        // form.
        rule.runOnUiThread { vm.saveAndStartHostServer("Clinic", "Health", "Hall", SkillLevel.SENIOR, 5) }
        // A port above 0 shows the server is bound, and the name shows the new config replaced the
        // default one.
        until { vm.isHostRunning.value && vm.hostPort.value > 0 && vm.providerConfig.value?.serviceName == "Clinic" }
        // Adds one walk-in at a time and waits for each, so W0, W1 and so on take places in that
        // order.
        repeat(walkIns) { i ->
            rule.runOnUiThread { vm.addWalkInTicket("W$i", "") }
            until { vm.hostTickets.value.size == i + 1 }
        }
        val code = vm.providerConfig.value!!.joinCode
        // Joining needs the provider to be discovered, so this waits until one with the host's
        // join code is listed.
        until { vm.allDiscoveredProviders.value.any { it.joinCode == code } }
        // The callback runs before this device joins, so any peer it adds is ahead of "Me" in the
        // queue.
        before(vm.allDiscoveredProviders.value.first { it.joinCode == code })
        rule.runOnUiThread { assertTrue(vm.joinBySixDigitCode(code, "Me", "")) }
        // Returns the ticket the client side holds once the join completes.
        until { vm.myActiveTicket.value != null }
        return vm.myActiveTicket.value!!
    }

    @Test
    fun job10_bundledArticlesListAndOpen_refreshLoadsNewsOrSaysOffline() {
        tap("nav_waithub")
        // The first bundled article serves as the one to open.
        val first = SeedContent.bundledArticles.first()
        until { hasText(first.titleFa) }
        // Every bundled title must be listed before any refresh.
        SeedContent.bundledArticles.forEach { assertTrue(it.titleFa, hasText(it.titleFa)) }
        tap("article_${first.articleId}")
        assertTrue(hasText(first.bodyFa))

        // No endpoint: the offline message shows.
        rule.runOnUiThread { vm.saveSettings(2, "", "", "") }
        until { vm.settings.value.externalApiBaseUrl.isEmpty() }
        // The snackbar may come and go between two polls, so every posted message is kept.
        val posted = java.util.Collections.synchronizedList(mutableListOf<String>())
        // Unconfined collects on whichever thread emits, so no message is missed; filterNotNull
        // drops cleared values.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.statusMessage.filterNotNull().collect { posted += it } }
        tap("refresh_news")
        // Waits until some posted message contains the offline phrase.
        until { posted.any { "آفلاین هستید" in it } }
        watch.cancel()

        val server = MockWebServer()
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody(
            """[{"id":"n1","titleFa":"خبر تازهٔ صف","titleEn":"Fresh queue news","summaryFa":"خلاصه","summaryEn":"s","bodyFa":"متن خبر","bodyEn":"b","readTimeMinutes":4}]"""))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            val url = server.url("/api").toString()
            rule.runOnUiThread { vm.saveSettings(2, url, "", "") }
            until { vm.settings.value.externalApiBaseUrl == url }
            tap("refresh_news")
            until { hasText("خبر تازهٔ صف") }
            // The news request path is the saved base URL plus "/news".
            assertEquals("/api/news", server.takeRequest().path)
            val stored = vm.articles.value.single { it.articleId == "n1" }
            // A fetched article is stored as not bundled.
            assertFalse(stored.isBundledOffline)
            // The list holds every bundled article plus the fetched one, so nothing is duplicated
            // or replaced.
            assertEquals(SeedContent.bundledArticles.size + 1, vm.articles.value.size)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun job11_practiceDuelAgainstBotIsPlayedToItsEnd() {
        openGames()
        // The stake switch is turned on before the practice game starts.
        tap("stake_switch")
        tap("practice_bot")
        until { vm.activeDuel.value != null }
        // The practice duel records the stake as accepted.
        assertTrue(vm.activeDuel.value!!.stakeSwapAccepted)
        assertTrue(hasText(s.yourMoveText))
        // Each pass taps the lowest-index empty cell; the loop ends once the status leaves ACTIVE.
        while (vm.activeDuel.value!!.status == GameStatus.ACTIVE) {
            val cell = vm.activeDuel.value!!.boardCells.indexOfFirst { it.isEmpty() }
            tap("cell_$cell")
        }
        val duel = vm.activeDuel.value!!
        assertEquals(GameStatus.FINISHED, duel.status)
        // The expected banner follows the winner: the challenger's ticket means a win, no winner a
        // draw, and any other ticket a loss.
        val expected = when (duel.winnerTicketId) {
            duel.challengerTicketId -> s.youWonText
            null -> s.drawText
            else -> s.youLostText
        }
        until { hasText(expected) }
        tap("close_duel")
        // Closing clears the duel and brings back the practice button.
        until { vm.activeDuel.value == null && has("practice_bot") }
    }

    @Test
    fun swapStakeIsLockedWithinTheFirstTwoPlaces() {
        // One walk-in ahead puts "Me" in second place.
        hostAndJoin(1)
        until { vm.peopleAhead.value == 1 }
        openGames()
        until { hasText(s.swapStakeLockedText) }
        // Inside the first two places the stake switch is disabled, with the locked text shown.
        rule.onNodeWithTag("stake_switch").assertIsNotEnabled()
        tap("practice_bot")
        until { vm.activeDuel.value != null }
        // A duel started while locked carries no stake request.
        assertFalse(vm.activeDuel.value!!.stakeSwapRequested)
    }

    @Test
    fun job12_peerDuelThroughTheHostSwapsPlacesWhenTheStakeWasAccepted() {
        // Two walk-ins hold the first two places, so both players (3rd and 4th) may stake a swap.
        val peer = LocalQueueClient()
        try {
            // The rival joins after both walk-ins and before "Me", so it is third and "Me" is
            // fourth.
            val me = hostAndJoin(2) { provider ->
                peer.connectAndJoin(provider, "peer-device", "Rival", "")
                until { vm.hostTickets.value.size == 3 }
            }
            val rival = vm.hostTickets.value.single { it.clientDeviceId == "peer-device" }
            // A higher position index means further back: "Me" sits behind the rival.
            assertTrue(me.positionIndex > rival.positionIndex)

            openGames()
            tap("stake_switch")
            tap("challenge_${rival.ticketId}")
            // The rival's view shows the challenge waiting for its answer, with the stake
            // requested.
            until { peer.activeChallenge.value?.status == GameStatus.WAITING_OPPONENT }
            assertTrue(peer.activeChallenge.value!!.stakeSwapRequested)
            until { hasText(s.waitingForOpponentText) }
            val matchId = peer.activeChallenge.value!!.matchId
            // The rival answers the challenge, after which the duel becomes active on this device.
            peer.sendChallengeResponse(matchId, true, true)
            until { vm.activeDuel.value?.status == GameStatus.ACTIVE && hasText(s.yourMoveText) }

            // Me (X) takes the top row; the rival answers in the middle row through the host.
            listOf(0 to 3, 1 to 4).forEach { (mine, theirs) ->
                tap("cell_$mine")
                // Each move is handed over only once the turn has passed to the rival, and the
                // loop waits for the rival's O on this board.
                until { peer.activeChallenge.value?.currentTurnTicketId == rival.ticketId }
                peer.sendDuelMove(matchId, rival.ticketId, theirs)
                until { vm.activeDuel.value?.currentTurnTicketId == me.ticketId && vm.activeDuel.value?.boardCells?.get(theirs) == "O" }
            }
            // Cells 0, 1 and 2 complete the top row, so this move wins.
            tap("cell_2")
            until { vm.activeDuel.value?.status == GameStatus.FINISHED }
            assertEquals(me.ticketId, vm.activeDuel.value!!.winnerTicketId)
            // The win banner and the executed-swap marker must both show.
            until { hasText(s.youWonText) && has("swap_executed") }
            until { peer.activeChallenge.value?.status == GameStatus.FINISHED }

            until { vm.swapAudits.value.isNotEmpty() }
            val audit = vm.swapAudits.value.first()
            assertEquals("Me", audit.winnerName)
            assertEquals("Rival", audit.loserName)
            val tickets = vm.hostTickets.value
            // The two tickets trade position indexes exactly.
            assertEquals(rival.positionIndex, tickets.single { it.ticketId == me.ticketId }.positionIndex)
            assertEquals(me.positionIndex, tickets.single { it.ticketId == rival.ticketId }.positionIndex)
            // Both moved tickets are queued for the remote mirrors.
            val db = NobatDatabase.getInstance(rule.activity)
            val pending = runBlocking(Dispatchers.IO) { db.pendingSyncDao().getPending() }
            // Only swap events are kept, mapped to the ticket id in each payload.
            val swapped = pending.filter { it.eventType == "ticket.swapped" }.map { JSONObject(it.payloadJson).getString("ticketId") }
            assertEquals(setOf(me.ticketId, rival.ticketId), swapped.toSet())
        } finally {
            // Disconnects the rival client even when an assertion fails.
            peer.disconnect()
        }
    }

    @Test
    fun declinedChallengeIsNotRevivedByALateAccept() {
        // The rival is a bare socket, so every challenge update the host sends it is kept in order.
        val updates = LinkedBlockingQueue<JSONObject>()
        // Assigned in hostAndJoin's callback, before any send is made.
        lateinit var peer: Socket
        // Sends one protocol line, ending it with a newline.
        fun send(line: String) = peer.getOutputStream().run { write("$line\n".toByteArray()); flush() }
        fun nextUpdate(): JSONObject { until { updates.isNotEmpty() }; return updates.take() }
        val me = hostAndJoin(0) { provider ->
            peer = Socket(InetAddress.getLoopbackAddress(), provider.port)
            // A reader thread keeps only challenge update messages, in arrival order; runCatching
            // absorbs the error when the socket closes.
            thread {
                runCatching {
                    peer.getInputStream().bufferedReader().forEachLine { line ->
                        JSONObject(line).takeIf { it.getString("type") == LocalProtocol.MSG_CHALLENGE_UPDATE }?.let(updates::put)
                    }
                }
            }
            // The rival joins over the raw socket before "Me" joins.
            send(LocalProtocol.buildJoinQueue(provider.joinCode, "peer-device", "Rival", ""))
            until { vm.hostTickets.value.size == 1 }
        }
        // The socket is closed when the block ends.
        peer.use {
            val rival = vm.hostTickets.value.single { it.clientDeviceId == "peer-device" }
            // The challenge carries no stake.
            rule.runOnUiThread { vm.sendPeerChallenge(rival.ticketId, false) }
            // The first update the rival receives carries the new match id.
            val matchId = nextUpdate().getString("matchId")
            send(LocalProtocol.buildChallengeRespond(matchId, false, false))
            // Declining ends the match as FINISHED.
            assertEquals(GameStatus.FINISHED.name, nextUpdate().getString("status"))
            // A late accept, then a challenge of the rival's own: the next update is the new challenge.
            send(LocalProtocol.buildChallengeRespond(matchId, true, false))
            send(LocalProtocol.buildChallengeCreate(rival.ticketId, me.ticketId, false))
            val next = nextUpdate()
            // The update after the late accept belongs to a new match, so the declined one was not
            // reopened.
            assertTrue(next.getString("matchId") != matchId)
            assertEquals(GameStatus.WAITING_OPPONENT.name, next.getString("status"))
        }
    }

    @Test
    fun job13_groupTriviaStartedAnsweredAndFinished() {
        openGames()
        tap("start_trivia")
        until { vm.triviaState.value.active }
        val state = vm.triviaState.value
        // No ticket: an estimated wait of 0 gives three rounds.
        assertEquals(3, state.totalRounds)
        // Round one shows the first question in the bank.
        val q = SeedContent.triviaBank.first()
        until { hasText(q.promptFa) && has("trivia_seconds") }
        tap("trivia_opt_${q.correctIndex}")
        // A correct answer scores 10, shown as "★ 10".
        until { vm.triviaState.value.score == 10 && hasText("★ 10") }
        // Round r uses bank entry r mod size, and each of these rounds gets a wrong option; with 4
        // options and a correct index of 3, option 0 is tapped.
        repeat(state.totalRounds - 1) { i ->
            tap("trivia_next")
            until { vm.triviaState.value.roundIndex == i + 1 }
            val next = SeedContent.triviaBank[(i + 1) % SeedContent.triviaBank.size]
            tap("trivia_opt_${(next.correctIndex + 1) % next.optionsFa.size}")
            until { vm.triviaState.value.selectedOptionIndex != null }
        }
        // Only the first answer was right, so the score stays 10.
        assertEquals(10, vm.triviaState.value.score)
        tap("trivia_next")
        // Next after the last round ends the game and shows the end panel.
        until { !vm.triviaState.value.active && has("trivia_end") }
    }

    @Test
    fun job9_turnGuardNotifiesAutoExitsGamesAndReturnsToTicket() {
        // Posting notifications needs this permission on SDK 35.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Three ahead with the default threshold of 2: not near yet.
        hostAndJoin(3)
        until { vm.peopleAhead.value == 3 }
        openGames()
        tap("practice_bot")
        // A practice duel and trivia are both running when the turn comes near.
        tap("start_trivia")
        until { vm.triviaState.value.active && vm.activeDuel.value?.status == GameStatus.ACTIVE }
        assertFalse(vm.turnGuardTriggered.value)

        // Calling the next walk-in drops the people ahead from 3 to 2, which reaches the
        // threshold.
        rule.runOnUiThread { vm.callNextTicket() }
        until { vm.peopleAhead.value == 2 && vm.turnGuardTriggered.value && has("turn_guard_dialog") }
        val nm = rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The guard posts a system notification.
        assertTrue(shadowOf(nm).allNotifications.isNotEmpty())
        // The active duel ends as auto-exited and trivia stops.
        assertEquals(GameStatus.AUTO_EXITED_TURN_NEAR, vm.activeDuel.value!!.status)
        assertFalse(vm.triviaState.value.active)

        // Returning switches to the discover tab, showing the live pass card, and clears the guard
        // flag.
        tap("turn_guard_return_btn")
        until { !has("turn_guard_dialog") && has("live_pass_card") }
        rule.onNodeWithTag("nav_discover").assertIsSelected()
        assertFalse(vm.turnGuardTriggered.value)
    }
}
