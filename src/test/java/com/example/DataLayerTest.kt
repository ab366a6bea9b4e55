/*
 * Checks the storage behind MainActivity's NobatViewModel: first-start seeding of bundled articles
 * and a default provider config, settings and walk-in tickets written to DataStore and Room, the
 * pending-sync outbox and its flush, and analytics and swap audits derived from stored rows. Tests
 * act through the view model on the UI thread. They read back both its state flows and the DAOs
 * directly, polling with until. The database is emptied after each test, and the connector
 * settings are reset in a finally block, because both stores outlive a single test.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.NobatDatabase
import com.example.data.local.PreferencesRepository
import com.example.data.local.QueueTicketEntity
import com.example.data.local.SeedContent
import com.example.data.local.SwapAuditEntity
import com.example.model.ArticleCategory
import com.example.model.TicketStatus
import com.example.ui.state.NobatViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 3 and job 1's seeding: the Room database and DataStore behind MainActivity's NobatViewModel. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class DataLayerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm: NobatViewModel get() = ViewModelProvider(rule.activity)[NobatViewModel::class.java]
    // The same process-wide instance the view model opened.
    private val db: NobatDatabase get() = NobatDatabase.getInstance(rule.activity)
    /**
     * Polls for up to 10 seconds, idling the main looper each round so flows collected on it can
     * emit.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    // The database is a process-wide singleton: leave it empty, as on a first start, for the next test.
    @After fun emptyDatabase() = db.let { runBlocking(Dispatchers.IO) { it.clearAllTables() } }

    @Test
    fun job1_firstStartSeedsBundledArticlesAndADefaultProviderConfig() {
        // The >= leaves room for articles beyond the bundled set. The config must also exist
        // before the DAO is read below.
        until { vm.articles.value.size >= SeedContent.bundledArticles.size && vm.providerConfig.value != null }
        // Keyed by articleId so each seed finds its stored row. getValue fails the test when a
        // seed is missing.
        val stored = vm.articles.value.associateBy { it.articleId }
        SeedContent.bundledArticles.forEach { seed ->
            val article = stored.getValue(seed.articleId)
            assertEquals(seed.titleFa, article.titleFa)
            assertEquals(seed.bodyEn, article.bodyEn)
            assertEquals(seed.readTimeMinutes, article.readTimeMinutes)
            // The seed stores the category as a string. valueOf maps it to the enum and throws on
            // an unknown name.
            assertEquals(ArticleCategory.valueOf(seed.category), article.category)
            assertTrue(article.isBundledOffline)
        }
        val cfg = runBlocking { db.providerConfigDao().getConfig() }!!
        // Exactly six digits, so a code such as 042917 with a leading zero also passes.
        assertTrue(cfg.joinCode.matches(Regex("\\d{6}")))
        assertTrue(cfg.acceptingTickets)
        // Matching hostUuid shows the view model exposes the stored row, not a separate config.
        assertEquals(vm.providerConfig.value!!.hostUuid, cfg.hostUuid)
    }

    @Test
    fun settingsConfigWalkInTicketAndOutboxAreStoredAndReadBack() {
        // Built on the application context, so it reads the same settings store the view model
        // writes.
        val prefs = PreferencesRepository(rule.activity.application)
        // Kept in a variable so the trimmed value can be compared with the padded one passed
        // below.
        val hook = "http://127.0.0.1:9/data-layer-hook"
        until { vm.providerConfig.value != null }
        try {
            // Saved values are trimmed and the threshold clamped to 1..5.
            rule.runOnUiThread { vm.saveSettings(9, " http://127.0.0.1:9/api ", " $hook ", " tok ") }
            // Waits on the webhook in the Room config before reading DataStore, so both writes
            // have landed.
            until { vm.providerConfig.value?.externalWebhookUrl == hook }
            val settings = runBlocking { prefs.settingsFlow.first() }
            // 9 was passed, so 5 is the upper clamp.
            assertEquals(5, settings.turnGuardThreshold)
            assertEquals("http://127.0.0.1:9/api", settings.externalApiBaseUrl)
            assertEquals(hook, settings.externalWebhookUrl)
            assertEquals("tok", settings.externalApiToken)
            // The token lands in both DataStore and the provider config row.
            assertEquals("tok", runBlocking { db.providerConfigDao().getConfig() }!!.externalApiToken)

            // The padded name and note must come back trimmed, and isPriority = true must be
            // stored as priorityLevel 1.
            rule.runOnUiThread { vm.addWalkInTicket(" Sara ", " late ", isPriority = true, targetDeskLabel = "A") }
            until { vm.hostTickets.value.any { it.clientName == "Sara" } }
            val id = vm.hostTickets.value.single { it.clientName == "Sara" }.ticketId
            val ticket = runBlocking { db.queueTicketDao().getTicketById(id) }!!
            assertEquals(TicketStatus.WAITING.name, ticket.status)
            assertEquals("late", ticket.note)
            assertEquals("A", ticket.targetDeskLabel)
            assertEquals(1, ticket.priorityLevel)
            // A walk-in has no client device, so its device id is generated with the walkin_
            // prefix.
            assertTrue(ticket.clientDeviceId.startsWith("walkin_"))
            assertNull(ticket.calledAtMs)
            // The new ticket holds the table's highest number.
            assertEquals(ticket.ticketNumber, runBlocking { db.queueTicketDao().getMaxTicketNumber() })

            // The change is queued for the cloud and, with a webhook set, for the webhook.
            until { runBlocking { db.pendingSyncDao().getPending() }.count { id in it.payloadJson } == 2 }
            val events = runBlocking { db.pendingSyncDao().getPending() }.filter { id in it.payloadJson }
            assertEquals(setOf("FIRESTORE", "EXTERNAL_WEBHOOK"), events.map { it.target }.toSet())
            assertTrue(events.all { it.eventType == "ticket.created" && it.retryCount == 0 })

            // Flushing drains the cloud event; the webhook post fails (nothing listens), so that event stays with a retry.
            rule.runOnUiThread { vm.flushSyncOutbox { _, _ -> } }
            until { runBlocking { db.pendingSyncDao().getPending() }.none { id in it.payloadJson && it.target == "FIRESTORE" } }
            // The failed webhook event stays pending with its retryCount raised to 1 instead of
            // being dropped.
            until { runBlocking { db.pendingSyncDao().getPending() }.single { id in it.payloadJson }.retryCount == 1 }
        } finally {
            // Restores threshold 2 and empty connector strings even when an assertion failed,
            // since DataStore keeps them for later tests.
            runBlocking { prefs.saveConnectorAndGuardSettings(2, "", "", "") }
        }
    }

    @Test
    fun analyticsCountTicketsAverageTheWaitAndListSwapsNewestFirst() {
        until { vm.providerConfig.value != null }
        // Every ticket joins at t0, so all seven fall into one hourly bucket.
        val t0 = 1_700_000_000_000L
        // calledAtMs is waitMinutes after t0; for example, 9 gives t0 + 540000 ms. null leaves the
        // ticket uncalled.
        fun ticket(n: Int, status: TicketStatus, waitMinutes: Int? = null) = QueueTicketEntity(
            ticketId = "dl_$n", ticketNumber = n, clientDeviceId = "dev_$n", clientName = "C$n", positionIndex = n,
            status = status.name, joinedAtMs = t0, calledAtMs = waitMinutes?.let { t0 + it * 60_000L }
        )
        runBlocking {
            // Cleared first so only these seven rows feed the analytics.
            db.queueTicketDao().clearAll()
            db.queueTicketDao().upsertAll(listOf(
                ticket(1, TicketStatus.COMPLETED, 2), ticket(2, TicketStatus.COMPLETED, 4), ticket(3, TicketStatus.COMPLETED, 9),
                ticket(4, TicketStatus.CALLED, 1), ticket(5, TicketStatus.SERVING, 1), ticket(6, TicketStatus.WAITING),
                ticket(7, TicketStatus.NO_SHOW)
            ))
            // The dl- prefix separates these audits from any the app wrote. The older audit has
            // the smaller timestamp.
            db.swapAuditDao().insert(SwapAuditEntity(winnerName = "dl-old", loserName = "x", oldWinnerPos = 4, newWinnerPos = 3, timestampMs = 1_000))
            db.swapAuditDao().insert(SwapAuditEntity(winnerName = "dl-new", loserName = "y", oldWinnerPos = 6, newWinnerPos = 5, timestampMs = 2_000))
        }
        // Also waits for both inserted audits to reach the flow before anything is asserted.
        until { vm.analytics.value.servedTodayCount == 3 && vm.swapAudits.value.count { it.winnerName.startsWith("dl-") } == 2 }
        val mine = vm.swapAudits.value.filter { it.winnerName.startsWith("dl-") }
        // Newest first: the 2000 ms audit precedes the 1000 ms one.
        assertEquals(listOf("dl-new", "dl-old"), mine.map { it.winnerName })
        assertEquals(listOf(6 to 5, 4 to 3), mine.map { it.oldWinnerPos to it.newWinnerPos })
        // Only the COMPLETED waits enter the average: (2 + 4 + 9) / 3 = 5. Adding the 1-minute
        // CALLED and SERVING waits would give 3.4.
        with(vm.analytics.value) {
            assertEquals(2, waitingCount) // WAITING and CALLED
            assertEquals(1, servingCount)
            // The single NO_SHOW ticket.
            assertEquals(1, skippedOrNoShowCount)
            assertEquals(5, avgWaitMinutes) // join to call: 2, 4 and 9 minutes
            // Counts every audit in the flow, not only the two inserted here.
            assertEquals(vm.swapAudits.value.size, swapMatchesCount)
            // The label is t0's hour in the default time zone plus :00, so the assertion holds in
            // any zone. All 7 tickets land in that bucket.
            assertEquals(listOf(SimpleDateFormat("HH", Locale.US).format(Date(t0)) + ":00" to 7), hourlyBuckets)
        }
    }
}
