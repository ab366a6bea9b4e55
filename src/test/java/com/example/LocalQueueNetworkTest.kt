package com.example

import android.os.Looper
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.NobatDatabase
import com.example.model.ProviderConfig
import com.example.model.SkillLevel
import com.example.model.TicketStatus
import com.example.network.ClientConnectionState
import com.example.network.LocalQueueHostService
import com.example.network.QrCodeUtils
import com.example.ui.state.NobatViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 4: the LAN client, host service, join QR and turn alert, through MainActivity's view model. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class LocalQueueNetworkTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val vm: NobatViewModel get() = ViewModelProvider(rule.activity)[NobatViewModel::class.java]

    // The database is a process-wide singleton that outlives each test's activity.
    @After fun emptyDatabase() = runBlocking(Dispatchers.IO) { NobatDatabase.getInstance(app).clearAllTables() }

    /**
     * Polls for up to 10 seconds, idling the main looper each round.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** Starts this device's host and waits until its own 127.0.0.1 listing is in the discover list. */
    private fun startHost(): ProviderConfig {
        waitFor { vm.providerConfig.value != null } // the first start's default config is seeded first
        rule.runOnUiThread { vm.saveAndStartHostServer("Dental Clinic", "Health", "Floor 2", SkillLevel.SENIOR, 10) }
        // The name check ensures the saved config, not the seeded default, is returned. A listing
        // with a port above 0 must also appear before a client joins.
        waitFor { vm.providerConfig.value?.serviceName == "Dental Clinic" && vm.allDiscoveredProviders.value.any { it.port > 0 } }
        return vm.providerConfig.value!!
    }

    private fun addWalkIn(name: String) {
        // Counted before the call so the wait ends on exactly one new ticket.
        val before = vm.hostTickets.value.size
        rule.runOnUiThread { vm.addWalkInTicket(name, "") }
        waitFor { vm.hostTickets.value.size == before + 1 }
    }

    private val notifications: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    private fun turnAlerts(): List<Notification> = shadowOf(notifications).allNotifications

    @Test
    fun hostStartsForegroundServiceAndDrawsDecodableJoinQr() {
        val cfg = startHost()
        // The intent the host start sent; the service is built below from a copy of it.
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(LocalQueueHostService::class.java.name, started.component?.className)
        // The started service goes foreground with an ongoing notification naming service and code.
        val service = Robolectric.buildService(LocalQueueHostService::class.java, Intent(started)).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Dental Clinic", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(cfg.joinCode))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        waitFor { vm.hostQrBitmap.value != null }
        val bmp = vm.hostQrBitmap.value!!
        // Copies the drawn pixels for ZXing, so the QR is decoded from the image itself rather
        // than taken from the payload.
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))).text
        // The decoded text must equal the payload built from the config and the host's current ip
        // and port.
        assertEquals(QrCodeUtils.buildJoinPayload(cfg, vm.hostIp.value, vm.hostPort.value), text)
        assertEquals(cfg.joinCode, QrCodeUtils.parseJoinPayload(text)?.joinCode)
        // A string that is not a join payload parses to null.
        assertNull(QrCodeUtils.parseJoinPayload("https://example.com/not-a-join"))
    }

    @Test
    fun qrJoinedPassFollowsCallNextAndAlertsAtThreshold() {
        val cfg = startHost()
        listOf("Ali", "Reza", "Mina").forEach(::addWalkIn)
        // Granted before joining so the alert below depends only on the count ahead.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // Loopback as the address makes the client reach this device's own host.
        val payload = QrCodeUtils.buildJoinPayload(cfg, "127.0.0.1", vm.hostPort.value)
        rule.runOnUiThread { assertTrue(vm.joinByQrPayload(payload, "Sara", "")) }
        // Three walk-ins came first, so the joining client is fourth with 3 people ahead.
        waitFor { vm.myActiveTicket.value != null && vm.peopleAhead.value == 3 }
        assertEquals(ClientConnectionState.CONNECTED, vm.clientConnectionState.value)
        assertEquals("Dental Clinic", vm.clientProvider.value?.serviceName)
        assertEquals(4, vm.myActiveTicket.value!!.ticketNumber)
        assertEquals(30, vm.estimatedWaitMinutes.value)
        // 3 ahead is above the default threshold of 2: no alert yet, nor one for the count before it.
        rule.waitForIdle()
        assertTrue(turnAlerts().isEmpty())

        rule.runOnUiThread { vm.callNextTicket() }
        // Calling the next ticket leaves 2 ahead, which reaches the threshold, so exactly one
        // alert is expected.
        waitFor { vm.peopleAhead.value == 2 && turnAlerts().isNotEmpty() }
        val alert = turnAlerts().single()
        assertTrue(alert.extras.getString(Notification.EXTRA_TITLE)!!.contains("2"))
        // The alert's channel must have high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(alert.channelId).importance)

        // Without POST_NOTIFICATIONS nothing more is posted (and nothing breaks).
        shadowOf(rule.activity.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.runOnUiThread { vm.callNextTicket() }
        // The ticket is still WAITING with 1 ahead, so the pass stays live while the notification
        // count stays at 1.
        waitFor { vm.peopleAhead.value == 1 && vm.myActiveTicket.value?.status == TicketStatus.WAITING }
        rule.waitForIdle()
        assertEquals(1, turnAlerts().size)
    }

    @Test
    fun codeJoinedTicketIsCancelledOnTheHostAndAnImmediateRejoinShowsThePassAgain() {
        val cfg = startHost()
        // Each re-join replaces the connection; the old one's close must not unbind the new one.
        repeat(20) {
            // The call must accept the code at once; the ticket itself arrives later, hence the
            // wait.
            rule.runOnUiThread { assertTrue(vm.joinBySixDigitCode(cfg.joinCode, "Sara", "")) }
            waitFor { vm.myActiveTicket.value != null }
            val ticketId = vm.myActiveTicket.value!!.ticketId

            rule.runOnUiThread { vm.cancelMyTicket() }
            waitFor { vm.myActiveTicket.value == null }
            // Also waits on the host side, so each cancel reaches the host before the next join.
            waitFor { vm.hostTickets.value.single { it.ticketId == ticketId }.status == TicketStatus.CANCELLED }
        }
        // All 20 cancelled tickets carry a completion time.
        assertTrue(vm.hostTickets.value.all { it.completedAtMs != null })
    }

    @Test
    fun hostRefusalsShowTheHostsErrorAndIssueNoTicket() {
        val cfg = startHost()
        // Picks a six-digit code that always differs from the real one.
        val wrong = cfg.copy(joinCode = if (cfg.joinCode == "111111") "222222" else "111111")
        // The wrong code is aimed at the real host, so the refusal and its message come from the
        // host.
        rule.runOnUiThread { vm.joinByQrPayload(QrCodeUtils.buildJoinPayload(wrong, "127.0.0.1", vm.hostPort.value), "Sara", "") }
        waitFor { vm.clientError.value != null }
        assertEquals("Invalid 6-digit join code for this host", vm.clientError.value)
        assertEquals(ClientConnectionState.ERROR, vm.clientConnectionState.value)

        // Pausing intake makes the host refuse even the correct code.
        rule.runOnUiThread { vm.toggleAcceptingTickets() }
        waitFor { vm.providerConfig.value?.acceptingTickets == false }
        rule.runOnUiThread { vm.joinBySixDigitCode(cfg.joinCode, "Sara", "") }
        waitFor { vm.clientError.value == "Queue intake is currently paused by provider" }
        // Neither refusal left a ticket on the host.
        assertTrue(vm.hostTickets.value.isEmpty())
    }
}
