package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.i18n.LocalAppStrings
import com.example.model.ProviderConfig
import com.example.model.QueueAnalytics
import com.example.model.QueueTicket
import com.example.model.ServiceDesk
import com.example.model.SkillLevel
import com.example.model.SwapAuditEntry
import com.example.model.TicketStatus
import com.example.network.NsdHelper

/**
 * The provider tab: the create / edit form while no service exists (or while editing), otherwise
 * the hosting panel, the queue, the reports and the online connectors.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProviderConsoleScreen(
    serviceCreated: Boolean,
    providerConfig: ProviderConfig?,
    allTickets: List<QueueTicket>,
    analytics: QueueAnalytics,
    swapAudits: List<SwapAuditEntry>,
    isHostRunning: Boolean,
    hostIp: String,
    hostPort: Int,
    connectedPeers: Int,
    hostQrBitmap: Bitmap?,
    hotspotInfo: NsdHelper.LocalHotspotInfo?,
    hotspotError: String?,
    pendingOutboxCount: Int,
    onSaveNewServiceAndStart: (String, String, String, SkillLevel, Int, Boolean, List<ServiceDesk>, Boolean) -> Unit,
    onStopHostServer: () -> Unit,
    onForceResetServiceState: () -> Unit,
    onStartHotspot: () -> Unit,
    onCallNext: () -> Unit,
    onUpdateTicketStatus: (String, TicketStatus) -> Unit,
    onWalkIn: (String, String, Boolean, String) -> Unit,
    onToggleAccepting: () -> Unit,
    onPullExternalWebhooks: () -> Unit,
    onSyncNow: () -> Unit,
    onExportCsv: () -> String,
    modifier: Modifier = Modifier
) {
    val s = LocalAppStrings.current
    val context = LocalContext.current
    var editing by remember { mutableStateOf(false) }
    var csvCopied by remember { mutableStateOf(false) }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (!serviceCreated || editing || providerConfig == null) {
            // A new service gets a new join code; an edit keeps the one already shared.
            ServiceForm(if (serviceCreated) providerConfig else null) { n, c, l, k, a, m, d ->
                onSaveNewServiceAndStart(n, c, l, k, a, m, d, !serviceCreated)
                editing = false
            }
            return@Column
        }
        val cfg = providerConfig

        Section(cfg.serviceName) {
            Text(if (isHostRunning) s.serverActiveStatus else s.serverStoppedStatus, Modifier.testTag("server_status_text"))
            Text("$hostIp:$hostPort", Modifier.testTag("host_address_text"))
            Text("${s.localLanBadge}: $connectedPeers", Modifier.testTag("connected_peers_text"))
            Text("${s.joinCodeLabel}: ${cfg.joinCode}", Modifier.testTag("join_code_text"))
            Text("${s.antiCollisionTagLabel}: ${cfg.shortTag}", Modifier.testTag("short_tag_text"))
            hostQrBitmap?.let {
                Image(it.asImageBitmap(), s.showQrCodeBtn, Modifier.size(200.dp).testTag("host_qr_image"))
                Text(s.scanOrEnterCodeHint, style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isHostRunning) {
                    Button(onStopHostServer, Modifier.testTag("stop_server_btn")) { Text(s.stopServerBtn) }
                } else {
                    Button({
                        onSaveNewServiceAndStart(cfg.serviceName, cfg.category, cfg.locationTag, cfg.skillLevel,
                            cfg.avgServiceMinutes, cfg.multiDeskEnabled, cfg.desks, false)
                    }, Modifier.testTag("start_server_btn")) { Text(s.startServerBtn) }
                }
                OutlinedButton({ editing = true }, Modifier.testTag("edit_service_btn")) { Text(s.editServiceBtn) }
                OutlinedButton(onForceResetServiceState, Modifier.testTag("close_service_btn")) { Text(s.closeServiceBtn) }
                OutlinedButton(onToggleAccepting, Modifier.testTag("toggle_intake_btn")) {
                    Text(if (cfg.acceptingTickets) s.pauseIntakeBtn else s.resumeIntakeBtn)
                }
                OutlinedButton(onStartHotspot, Modifier.testTag("start_hotspot_btn")) { Text(s.startHotspotBtn) }
            }
            when {
                hotspotInfo != null -> Text("${s.hotspotReadyTitle}: SSID ${hotspotInfo.ssid} · ${hotspotInfo.passphrase}", Modifier.testTag("hotspot_info_text"))
                hotspotError != null -> Text(hotspotError, Modifier.testTag("hotspot_error_text"), color = MaterialTheme.colorScheme.error)
                else -> Text(s.hotspotHintText, style = MaterialTheme.typography.bodySmall)
            }
        }

        Section(s.manageQueueTitle) {
            Button(onCallNext, Modifier.fillMaxWidth().testTag("call_next_btn")) { Text(s.callNextBtn) }
            WalkInForm(cfg, onWalkIn)
            Text(s.activeQueueLedgerTitle, fontWeight = FontWeight.Bold)
            if (allTickets.isEmpty()) Text(s.emptyQueueText, Modifier.testTag("empty_queue_text"))
            // Active tickets first, in queue order; finished ones follow.
            allTickets.sortedBy { !it.status.isActiveQueue }.forEach { t ->
                Column(Modifier.fillMaxWidth().testTag("ticket_row_${t.ticketNumber}")) {
                    val extra = listOf(t.targetDeskLabel, t.note).filter { it.isNotBlank() }.joinToString(" · ")
                    Text("#${t.ticketNumber} ${t.clientName} · ${t.status.name}" + (if (extra.isBlank()) "" else " · $extra"),
                        Modifier.testTag("ticket_text_${t.ticketNumber}"),
                        fontWeight = if (t.priorityLevel > 0) FontWeight.Bold else null)
                    if (t.status.isActiveQueue) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf(
                            TicketStatus.CALLED to s.recallBtn, TicketStatus.SERVING to s.serveBtn,
                            TicketStatus.COMPLETED to s.completeBtn, TicketStatus.SKIPPED to s.skipBtn
                        ).forEach { (st, label) ->
                            OutlinedButton({ onUpdateTicketStatus(t.ticketId, st) },
                                Modifier.testTag("ticket_${st.name.lowercase()}_${t.ticketNumber}")) { Text(label) }
                        }
                    }
                }
            }
        }

        Section(s.serviceReportsTitle) {
            Text(s.analyticsTitle, fontWeight = FontWeight.Bold)
            Text("${s.waitingLabel}: ${analytics.waitingCount}", Modifier.testTag("analytics_waiting"))
            Text("${s.servedLabel}: ${analytics.servedTodayCount}", Modifier.testTag("analytics_served"))
            Text("${s.avgWaitLabel}: ${analytics.avgWaitMinutes}", Modifier.testTag("analytics_avg_wait"))
            Text("${s.gameSwapsLabel}: ${analytics.swapMatchesCount}", Modifier.testTag("analytics_swaps"))
            Text(s.hourlyThroughputTitle, fontWeight = FontWeight.Bold)
            analytics.hourlyBuckets.forEach { (hour, count) -> Text("$hour: $count", Modifier.testTag("hourly_bucket_$hour")) }
            swapAudits.forEach { a ->
                Text("${a.winnerName} ⇄ ${a.loserName}: ${a.oldWinnerPos} → ${a.newWinnerPos}", Modifier.testTag("swap_audit_${a.id}"))
            }
            Button({
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("queue_report.csv", onExportCsv()))
                csvCopied = true
            }, Modifier.testTag("copy_csv_btn")) { Text(s.copyCsvReportBtn) }
            if (csvCopied) Text(s.csvCopiedText, Modifier.testTag("csv_copied_text"))
        }

        Section(s.onlineSyncTitle) {
            Button(onPullExternalWebhooks, Modifier.testTag("pull_bookings_btn")) { Text(s.pullOnlineBookingsBtn) }
            Text("${s.syncOutboxEventsLabel}: $pendingOutboxCount", Modifier.testTag("outbox_count_text"))
            Button(onSyncNow, Modifier.testTag("flush_outbox_btn")) { Text(s.flushSyncOutboxBtn) }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SkillChips(selected: SkillLevel, tagPrefix: String, onSelect: (SkillLevel) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        SkillLevel.entries.forEach { k ->
            FilterChip(k == selected, { onSelect(k) }, { Text(k.name) }, Modifier.testTag("${tagPrefix}_${k.name}"))
        }
    }
}

/** The service form; [initial] prefills it when editing. Blank fields fall back to the view model's defaults. */
@Composable
private fun ServiceForm(
    initial: ProviderConfig?,
    onSubmit: (String, String, String, SkillLevel, Int, Boolean, List<ServiceDesk>) -> Unit
) {
    val s = LocalAppStrings.current
    var name by remember(initial) { mutableStateOf(initial?.serviceName.orEmpty()) }
    var category by remember(initial) { mutableStateOf(initial?.category.orEmpty()) }
    var location by remember(initial) { mutableStateOf(initial?.locationTag.orEmpty()) }
    var skill by remember(initial) { mutableStateOf(initial?.skillLevel ?: SkillLevel.STANDARD) }
    var avg by remember(initial) { mutableStateOf((initial?.avgServiceMinutes ?: 5).toString()) }
    var multi by remember(initial) { mutableStateOf(initial?.multiDeskEnabled ?: false) }
    val desks = remember(initial) { mutableStateListOf<ServiceDesk>().apply { addAll(initial?.desks.orEmpty()) } }

    Section(if (initial == null) s.createServiceBtn else s.editServiceBtn) {
        if (initial == null) Text(s.noServiceYetText, style = MaterialTheme.typography.bodySmall)
        Text(s.providerConfigTitle, fontWeight = FontWeight.Bold)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("service_name_input"), label = { Text(s.providerNameLabel) }, singleLine = true)
        OutlinedTextField(category, { category = it }, Modifier.fillMaxWidth().testTag("service_category_input"), label = { Text(s.providerCategoryLabel) }, singleLine = true)
        OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth().testTag("service_location_input"), label = { Text(s.providerLocationLabel) }, singleLine = true)
        Text(s.providerSkillLevelLabel)
        SkillChips(skill, "skill_chip") { skill = it }
        OutlinedTextField(avg, { v -> avg = v.filter { it.isDigit() } }, Modifier.fillMaxWidth().testTag("avg_minutes_input"), label = { Text(s.avgMinutesLabel) }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.multiDeskTitle, Modifier.weight(1f))
            Switch(multi, { multi = it }, Modifier.testTag("multi_desk_switch"))
        }
        if (multi) {
            Text(s.multiDeskHint, style = MaterialTheme.typography.bodySmall)
            desks.forEachIndexed { i, d ->
                OutlinedTextField(d.deskName, { desks[i] = d.copy(deskName = it) }, Modifier.fillMaxWidth().testTag("desk_name_input_$i"),
                    label = { Text(s.deskNameLabel) }, singleLine = true)
                SkillChips(d.skillLevel, "desk_skill_${i}") { desks[i] = d.copy(skillLevel = it) }
            }
            OutlinedButton({ desks.add(ServiceDesk("d_${System.currentTimeMillis()}_${desks.size}", "")) }, Modifier.testTag("add_desk_btn")) {
                Text(s.addDeskBtn)
            }
        }
        Button(
            { onSubmit(name, category, location, skill, avg.toIntOrNull() ?: 5, multi, desks.toList()) },
            Modifier.fillMaxWidth().testTag("start_queue_server_btn")
        ) { Text(s.startServerBtn) }
    }
}

/** Walk-in entry: name, note, priority and, with several desks, the desk the ticket is for. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WalkInForm(cfg: ProviderConfig, onWalkIn: (String, String, Boolean, String) -> Unit) {
    val s = LocalAppStrings.current
    var name by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf(false) }
    var desk by remember { mutableStateOf("") }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("walkin_name_input"), label = { Text(s.yourNameLabel) }, singleLine = true)
    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth().testTag("walkin_note_input"), label = { Text(s.shortNoteLabel) }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(s.priorityTicketBtn, Modifier.weight(1f))
        Switch(priority, { priority = it }, Modifier.testTag("walkin_priority_switch"))
    }
    if (cfg.multiDeskEnabled && cfg.desks.isNotEmpty()) {
        Text(s.chooseDeskLabel)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(desk.isEmpty(), { desk = "" }, { Text(s.anyAvailableDeskOption) }, Modifier.testTag("walkin_desk_any"))
            cfg.desks.forEachIndexed { i, d ->
                FilterChip(desk == d.deskName, { desk = d.deskName }, { Text(d.deskName) }, Modifier.testTag("walkin_desk_$i"))
            }
        }
    }
    Button({
        onWalkIn(name, note, priority, desk)
        name = ""; note = ""; priority = false
    }, Modifier.fillMaxWidth().testTag("add_walkin_btn")) { Text(s.addWalkInBtn) }
}
