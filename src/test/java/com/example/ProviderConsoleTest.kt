/*
 * Robolectric UI tests that drive the provider tab of MainActivity by test tags and check the
 * shared NobatViewModel's state flows, Room DAOs, loopback sockets to the host port and a
 * MockWebServer. Before each test the database is emptied, any service is closed and the endpoints
 * are blanked, and the persisted settings are read back until the reset shows. The tests cover
 * four flows: starting a service from the form and later stopping, restarting and closing it;
 * walk-ins with status buttons and paused intake; reports with CSV copy; and pulling bookings and
 * flushing webhooks.
 */
package com.example

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.NobatDatabase
import com.example.data.local.PreferencesRepository
import com.example.data.local.SwapAuditEntity
import com.example.i18n.PersianStrings
import com.example.model.ServiceDesk
import com.example.model.SkillLevel
import com.example.model.TicketStatus
import com.example.network.LocalProtocol
import com.example.network.LocalQueueHostService
import com.example.ui.state.NobatViewModel
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 3, 4, 5 and 6: the provider tab, driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w400dp-h1600dp")
class ProviderConsoleTest {
    /**
     * Launches MainActivity for each test, so every helper below reaches the live activity through
     * rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each use: ViewModelProvider hands back the instance already held by the
     * activity's store, which is the one its screens read.
     */
    private val vm: NobatViewModel get() = ViewModelProvider(rule.activity)[NobatViewModel::class.java]
    private val s = PersianStrings

    /**
     * Polls for up to 10 s until the presence of any node with the tag matches present, so present
     * = false waits for the tag to disappear.
     */
    private fun waitTag(tag: String, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() == present }

    // Work the app posts to the main looper (view-model coroutines resumed by Room or sockets) runs between checks.
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    // A status snackbar may cover the lowest controls for a few seconds: click through semantics.
    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Replaces the field's whole content, so typing into a prefilled field does not append to it.
     */
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performTextReplacement(text)
    /**
     * Takes the first match in queue order and throws if no ticket has that name, so call it only
     * after the ticket is known to exist.
     */
    private fun ticket(name: String) = vm.hostTickets.value.first { it.clientName == name }

    /** Robolectric keeps the app's singletons (Room database, DataStore) between tests: start from an empty queue. */
    @Before
    fun emptyQueueNoServiceNoConnectors() {
        // Room's clearAllTables may not run on the main thread, so it runs on a short-lived thread
        // and join waits for it to finish.
        val db = NobatDatabase.getInstance(rule.activity)
        thread { db.clearAllTables() }.join()
        // Runs on the UI thread because the view model's actions are called from there in the app.
        rule.runOnUiThread { vm.closeAndResetService(); vm.saveSettings(2, "", "", "") }
        // Reads the DataStore directly rather than the view model's copy, so the reset is only
        // trusted once it has been persisted.
        until {
            val p = runBlocking { PreferencesRepository(rule.activity).settingsFlow.first() }
            !p.serviceCreated && p.externalApiBaseUrl.isEmpty() && p.externalWebhookUrl.isEmpty()
        }
    }

    /** Opens the provider tab and starts a service from its form. */
    private fun createService(name: String) {
        rule.onNodeWithTag("nav_provider").performClick()
        waitTag("service_name_input")
        type("service_name_input", name)
        click("start_queue_server_btn")
        // Both checks are needed: a config left by an earlier service could match on the running
        // flag alone.
        until { vm.isHostRunning.value && vm.providerConfig.value?.serviceName == name }
        // The join code is the last part of the hosting panel to appear, so waiting for it means
        // the panel is fully shown.
        waitTag("join_code_text")
    }

    /**
     * With priority set, the switch is toggled before the ticket is added, so the flag applies to
     * this walk-in.
     */
    private fun walkIn(name: String, priority: Boolean = false) {
        type("walkin_name_input", name)
        if (priority) click("walkin_priority_switch")
        click("add_walkin_btn")
        // Returns only once the ticket is in the host list, so ticket(name) can be called safely
        // afterwards.
        until { vm.hostTickets.value.any { it.clientName == name } }
    }

    @Test
    fun job3_formStartsServerWithCodeAndQr_stopAndCloseEndHosting() {
        rule.onNodeWithTag("nav_provider").performClick()
        waitTag("service_name_input")
        type("service_name_input", "Dental Clinic")
        type("service_category_input", "Health")
        type("service_location_input", "Floor 2")
        // The service chip is set to SENIOR while the desk gets MASTER, so the later skill check
        // shows which one wins.
        click("skill_chip_SENIOR")
        type("avg_minutes_input", "12")
        // Turning on multiple desks shows the add-desk button, and each added desk gets fields
        // indexed from 0.
        click("multi_desk_switch")
        click("add_desk_btn")
        type("desk_name_input_0", "Desk 1")
        click("desk_skill_0_MASTER")
        click("start_queue_server_btn")
        until { vm.isHostRunning.value && vm.providerConfig.value?.serviceName == "Dental Clinic" }

        val cfg = vm.providerConfig.value!!
        // The minutes are compared as text, so the "12" typed into the form must come back as the
        // number 12.
        assertEquals(listOf("Health", "Floor 2", "12"), listOf(cfg.category, cfg.locationTag, "${cfg.avgServiceMinutes}"))
        // The first desk's skill stands for the service.
        assertEquals(SkillLevel.MASTER, cfg.skillLevel)
        // Exactly one desk is expected, holding the name and skill entered in its row.
        assertEquals(listOf("Desk 1" to SkillLevel.MASTER), cfg.desks.map { it.deskName to it.skillLevel })
        assertTrue(vm.settings.value.serviceCreated)
        waitTag("host_qr_image")
        rule.onNodeWithTag("server_status_text").assertTextEquals(s.serverActiveStatus)
        rule.onNodeWithTag("join_code_text").assertTextContains(cfg.joinCode, substring = true)
        rule.onNodeWithTag("short_tag_text").assertTextContains(cfg.shortTag, substring = true)
        // A plain socket connect succeeds only while something listens on that loopback port; the
        // socket is closed at once.
        val port = vm.hostPort.value
        rule.onNodeWithTag("host_address_text").assertTextEquals("${vm.hostIp.value}:$port")
        Socket(InetAddress.getLoopbackAddress(), port).close()
        // Pops the next intent from Robolectric's record of started services; hosting must have
        // started the foreground host service.
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(LocalQueueHostService::class.java.name, started.component?.className)

        click("stop_server_btn")
        until { !vm.isHostRunning.value }
        rule.onNodeWithTag("server_status_text").assertTextEquals(s.serverStoppedStatus)
        waitTag("host_qr_image", present = false)
        // Once stopped, the same port refuses connections, so the connect throws and runCatching
        // reports a failure.
        assertTrue(runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isFailure)

        click("start_server_btn")
        until { vm.isHostRunning.value }
        click("close_service_btn")
        waitTag("service_name_input")
        // Closing returns to the empty form and clears both the running state and the persisted
        // service flag.
        until { !vm.isHostRunning.value && !vm.settings.value.serviceCreated }

        // Leaving the app while hosting ends the foreground service along with the server.
        createService("Dental Clinic")
        val app = shadowOf(rule.activity.application)
        // Drains earlier stop records (from the stop and close above), so the next one read can
        // only come from closing the activity.
        while (app.nextStoppedService != null) { }
        // Closing the scenario destroys MainActivity while it is still hosting.
        rule.activityRule.scenario.close()
        assertEquals(LocalQueueHostService::class.java.name, app.nextStoppedService?.component?.className)
    }

    @Test
    fun job4_walkInsAndPriorityQueueInOrder_statusButtonsMoveLedgerAndAnalytics_intakePauses() {
        createService("Bank")
        // With no tickets the queue shows its empty text before the first walk-in.
        waitTag("empty_queue_text")
        walkIn("Ali")
        walkIn("Reza")
        walkIn("Sara", priority = true)
        // The priority ticket goes ahead of both walk-ins, in the ledger too.
        assertEquals(listOf("Sara", "Ali", "Reza"), vm.hostTickets.value.map { it.clientName })
        // Ticket numbers in expected queue order; they name the per-ticket tags used below.
        val (sara, ali, reza) = listOf("Sara", "Ali", "Reza").map { ticket(it).ticketNumber }
        fun top(n: Int) = rule.onNodeWithTag("ticket_row_$n").getUnclippedBoundsInRoot().top
        // Compares on-screen row tops: Sara's row must sit above Ali's, and Ali's above Reza's.
        assertTrue(top(sara) < top(ali) && top(ali) < top(reza))
        rule.onNodeWithTag("analytics_waiting").assertTextEquals("${s.waitingLabel}: 3")

        // Call next takes the head of the queue, which is Sara because her ticket is a priority
        // one.
        click("call_next_btn")
        until { ticket("Sara").status == TicketStatus.CALLED }
        click("ticket_serving_$sara")
        until { ticket("Sara").status == TicketStatus.SERVING }
        // Once Sara is being served, only Ali and Reza still count as waiting.
        rule.onNodeWithTag("analytics_waiting").assertTextEquals("${s.waitingLabel}: 2")
        click("ticket_completed_$sara")
        until { ticket("Sara").status == TicketStatus.COMPLETED }
        // A completed ticket no longer offers its complete button.
        waitTag("ticket_completed_$sara", present = false)
        rule.onNodeWithTag("analytics_served").assertTextEquals("${s.servedLabel}: 1")
        // Skipping Ali leaves Reza as the only waiting ticket.
        click("ticket_skipped_$ali")
        until { ticket("Ali").status == TicketStatus.SKIPPED }
        rule.onNodeWithTag("analytics_waiting").assertTextEquals("${s.waitingLabel}: 1")
        // Reza's row still shows WAITING in its text after the other tickets have changed state.
        rule.onNodeWithTag("ticket_text_$reza").assertTextContains("WAITING", substring = true)
        // Every change was queued in the outbox (three walk-ins, call, serve, complete, skip).
        until { vm.pendingOutboxCount.value == 7 }
        rule.onNodeWithTag("outbox_count_text").assertTextEquals("${s.syncOutboxEventsLabel}: 7")

        // The button label shows the action it will take: pause while intake is open, resume once
        // it is paused.
        rule.onNodeWithTag("toggle_intake_btn").assertTextEquals(s.pauseIntakeBtn)
        click("toggle_intake_btn")
        until { vm.providerConfig.value?.acceptingTickets == false }
        rule.onNodeWithTag("toggle_intake_btn").assertTextEquals(s.resumeIntakeBtn)
        // Paused intake refuses a peer's JOIN with the host's error; resumed, the peer joins and hears each change.
        Socket(InetAddress.getLoopbackAddress(), vm.hostPort.value).use { peer ->
            val out = peer.getOutputStream().bufferedWriter()
            // Replies are queued as parsed JSON lines by a reader thread; runCatching absorbs the
            // read error when the socket closes at the end of use.
            val lines = LinkedBlockingQueue<JSONObject>()
            thread { runCatching { peer.getInputStream().bufferedReader().forEachLine { lines.put(JSONObject(it)) } } }
            // The protocol is line based, so each message ends with a newline.
            val join = LocalProtocol.buildJoinQueue(vm.providerConfig.value!!.joinCode, "peer-1", "Peer", "") + "\n"
            // Waits through until, which idles the main looper and throws after 10 s if no reply
            // arrives.
            fun next(): JSONObject { until { lines.isNotEmpty() }; return lines.take() }
            out.write(join); out.flush()
            // The only reply to a JOIN while intake is paused is a refusal whose message mentions
            // the pause.
            assertTrue(next().getString("message").contains("paused"))
            click("toggle_intake_btn")
            until { vm.providerConfig.value?.acceptingTickets == true }
            out.write(join); out.flush()
            until { vm.connectedPeers.value == 1 && vm.hostTickets.value.any { it.clientName == "Peer" } }
            rule.onNodeWithTag("connected_peers_text").assertTextEquals("${s.localLanBadge}: 1")
            // Sara is completed, Ali skipped and Peer queued last, so the next call goes to Reza.
            click("call_next_btn")
            until { ticket("Reza").status == TicketStatus.CALLED }
            // Skips broadcasts without a tickets array and stops at the first one listing Reza as
            // CALLED; a missing update ends in next()'s timeout.
            while (true) {
                val msg = next()
                val t = msg.optJSONArray("tickets") ?: continue
                if ((0 until t.length()).any { t.getJSONObject(it).let { o -> o.getString("clientName") == "Reza" && o.getString("status") == "CALLED" } }) break
            }
        }
    }

    @Test
    fun job5_reportsShowFiguresBucketsSwapsAndCopyCsvToClipboard() {
        createService("Post Office")
        walkIn("Ali")
        // Ali is completed straight from WAITING, without call or serve, to produce one served
        // ticket.
        click("ticket_completed_${ticket("Ali").ticketNumber}")
        // Both conditions are awaited so that the served count and an hourly bucket row exist
        // before they are read.
        until { vm.analytics.value.servedTodayCount == 1 && vm.analytics.value.hourlyBuckets.isNotEmpty() }
        val (hour, count) = vm.analytics.value.hourlyBuckets.first()
        // Each bucket row reads "hour: count", built from the same pair the view model holds.
        rule.onNodeWithTag("hourly_bucket_$hour").assertTextEquals("$hour: $count")
        rule.onNodeWithTag("analytics_avg_wait").assertTextEquals("${s.avgWaitLabel}: ${vm.analytics.value.avgWaitMinutes}")

        // Inserts an audit straight through the DAO; the view model then picks it up from Room, as
        // the wait below shows.
        runBlocking {
            NobatDatabase.getInstance(rule.activity).swapAuditDao()
                .insert(SwapAuditEntity(winnerName = "Neda", loserName = "Omid", oldWinnerPos = 4, newWinnerPos = 2, timestampMs = 1L))
        }
        until { vm.swapAudits.value.size == 1 }
        // An audit row reads winner ⇄ loser: old position → new position, so 4 and 2 give "Neda ⇄
        // Omid: 4 → 2".
        rule.onNodeWithTag("swap_audit_${vm.swapAudits.value[0].id}").assertTextEquals("Neda ⇄ Omid: 4 → 2")
        rule.onNodeWithTag("analytics_swaps").assertTextEquals("${s.gameSwapsLabel}: 1")

        click("copy_csv_btn")
        waitTag("csv_copied_text")
        // The copied text is read back from the platform clipboard's primary clip.
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val csv = clip.getItemAt(0).text.toString()
        // The CSV text is passed as the failure message so a mismatch prints what was copied.
        assertTrue(csv, csv.startsWith("TicketNumber,ClientName,Status,Position,SwapCount,JoinedAt\n"))
        // Ali's row has the name quoted and the status COMPLETED.
        assertTrue(csv, csv.contains(",\"Ali\",COMPLETED,"))
    }

    @Test
    fun job6_pullBookingsWithBearerToken_flushPostsWebhooks_failedPostKeepsEvent() {
        val server = MockWebServer()
        // Routes by path: bookings returns one booking, /hook answers 200, and every other path,
        // /bad-hook included, gets 500.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/bookings" -> MockResponse().setBody("""[{"id":"b1","clientName":"Online Neda","note":"web","priority":0}]""")
                "/hook" -> MockResponse()
                else -> MockResponse().setResponseCode(500)
            }
        }
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            val api = server.url("/api").toString()
            // The webhook starts on a path that fails, and "tok-9" is the bearer token expected on
            // outgoing requests.
            rule.runOnUiThread { vm.saveSettings(3, api, server.url("/bad-hook").toString(), "tok-9") }
            until { vm.settings.value.externalApiBaseUrl == api }
            createService("Clinic")

            // Pulling appends "/bookings" to the saved API base.
            click("pull_bookings_btn")
            // The booking enters the host queue as a WAITING ticket under its client name.
            until { vm.hostTickets.value.any { it.clientName == "Online Neda" && it.status == TicketStatus.WAITING } }
            waitTag("ticket_text_${ticket("Online Neda").ticketNumber}")
            // The first request recorded by the server is the bookings pull.
            val pull = server.takeRequest()
            assertEquals("/api/bookings" to "Bearer tok-9", pull.path to pull.getHeader("Authorization"))

            // A walk-in queues one cloud event and one webhook event.
            walkIn("Ali")
            until { vm.pendingOutboxCount.value == 2 }
            click("flush_outbox_btn")
            // The failing webhook keeps its event (with one retry); the cloud event is drained.
            until { vm.pendingOutboxCount.value == 1 }
            rule.onNodeWithTag("outbox_count_text").assertTextEquals("${s.syncOutboxEventsLabel}: 1")
            // The outbox is read through the DAO to check the kept row's target and retry count.
            val dao = NobatDatabase.getInstance(rule.activity).pendingSyncDao()
            until { runBlocking { dao.getPending() }.singleOrNull()?.let { it.target == "EXTERNAL_WEBHOOK" && it.retryCount == 1 } == true }
            // The next recorded request is the failed POST to the bad webhook.
            assertEquals("/bad-hook", server.takeRequest().path)

            rule.runOnUiThread { vm.saveSettings(3, api, server.url("/hook").toString(), "tok-9") }
            // Waits on the saved URL so the next flush uses the working webhook.
            until { vm.settings.value.externalWebhookUrl.endsWith("/hook") && !vm.settings.value.externalWebhookUrl.contains("bad") }
            click("flush_outbox_btn")
            until { vm.pendingOutboxCount.value == 0 }
            // The recorded POST carries the token and the created-ticket event in its JSON body.
            val post = server.takeRequest()
            assertEquals("/hook" to "Bearer tok-9", post.path to post.getHeader("Authorization"))
            assertTrue(post.body.readUtf8().contains("\"eventType\":\"ticket.created\""))
        } finally {
            // Endpoints are cleared even when an assertion fails, before the server goes away.
            rule.runOnUiThread { vm.saveSettings(2, "", "", "") }
            server.shutdown()
        }
    }
}
