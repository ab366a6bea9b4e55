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
    onPullExternalBookings: () -> Unit,
    onSyncNow: () -> Unit,
    onExportCsv: () -> String,
    modifier: Modifier = Modifier
) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    var editing by remember { mutableStateOf(false) }
    var csvCopied by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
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
            Text(
                text = if (isHostRunning) strings.serverActiveStatus else strings.serverStoppedStatus,
                modifier = Modifier.testTag("server_status_text")
            )
            Text("$hostIp:$hostPort", modifier = Modifier.testTag("host_address_text"))
            Text(
                text = "${strings.localLanBadge}: $connectedPeers",
                modifier = Modifier.testTag("connected_peers_text")
            )
            Text(
                text = "${strings.joinCodeLabel}: ${cfg.joinCode}",
                modifier = Modifier.testTag("join_code_text")
            )
            Text(
                text = "${strings.antiCollisionTagLabel}: ${cfg.shortTag}",
                modifier = Modifier.testTag("short_tag_text")
            )
            hostQrBitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = strings.showQrCodeBtn,
                    modifier = Modifier.size(200.dp).testTag("host_qr_image")
                )
                Text(strings.scanOrEnterCodeHint, style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isHostRunning) {
                    Button(
                        onClick = onStopHostServer,
                        modifier = Modifier.testTag("stop_server_btn")
                    ) {
                        Text(strings.stopServerBtn)
                    }
                } else {
                    Button(
                        onClick = {
                            onSaveNewServiceAndStart(
                                cfg.serviceName,
                                cfg.category,
                                cfg.locationTag,
                                cfg.skillLevel,
                                cfg.avgServiceMinutes,
                                cfg.multiDeskEnabled,
                                cfg.desks,
                                false
                            )
                        },
                        modifier = Modifier.testTag("start_server_btn")
                    ) {
                        Text(strings.startServerBtn)
                    }
                }
                OutlinedButton(
                    onClick = { editing = true },
                    modifier = Modifier.testTag("edit_service_btn")
                ) {
                    Text(strings.editServiceBtn)
                }
                OutlinedButton(
                    onClick = onForceResetServiceState,
                    modifier = Modifier.testTag("close_service_btn")
                ) {
                    Text(strings.closeServiceBtn)
                }
                OutlinedButton(
                    onClick = onToggleAccepting,
                    modifier = Modifier.testTag("toggle_intake_btn")
                ) {
                    Text(if (cfg.acceptingTickets) strings.pauseIntakeBtn else strings.resumeIntakeBtn)
                }
                OutlinedButton(
                    onClick = onStartHotspot,
                    modifier = Modifier.testTag("start_hotspot_btn")
                ) {
                    Text(strings.startHotspotBtn)
                }
            }
            when {
                hotspotInfo != null -> Text(
                    text = "${strings.hotspotReadyTitle}: SSID ${hotspotInfo.ssid} · ${hotspotInfo.passphrase}",
                    modifier = Modifier.testTag("hotspot_info_text")
                )
                hotspotError != null -> Text(
                    text = hotspotError,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("hotspot_error_text")
                )
                else -> Text(strings.hotspotHintText, style = MaterialTheme.typography.bodySmall)
            }
        }

        Section(strings.manageQueueTitle) {
            Button(
                onClick = onCallNext,
                modifier = Modifier.fillMaxWidth().testTag("call_next_btn")
            ) {
                Text(strings.callNextBtn)
            }
            WalkInForm(cfg, onWalkIn)
            Text(strings.activeQueueLedgerTitle, fontWeight = FontWeight.Bold)
            if (allTickets.isEmpty()) {
                Text(strings.emptyQueueText, modifier = Modifier.testTag("empty_queue_text"))
            }
            // Active tickets first, in queue order; finished ones follow.
            allTickets.sortedBy { !it.status.isActiveQueue }.forEach { t ->
                Column(modifier = Modifier.fillMaxWidth().testTag("ticket_row_${t.ticketNumber}")) {
                    val extra = listOf(t.targetDeskLabel, t.note).filter { it.isNotBlank() }.joinToString(" · ")
                    Text(
                        text = "#${t.ticketNumber} ${t.clientName} · ${t.status.name}" +
                            (if (extra.isBlank()) "" else " · $extra"),
                        fontWeight = if (t.priorityLevel > 0) FontWeight.Bold else null,
                        modifier = Modifier.testTag("ticket_text_${t.ticketNumber}")
                    )
                    if (t.status.isActiveQueue) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf(
                            TicketStatus.CALLED to strings.recallBtn,
                            TicketStatus.SERVING to strings.serveBtn,
                            TicketStatus.COMPLETED to strings.completeBtn,
                            TicketStatus.SKIPPED to strings.skipBtn
                        ).forEach { (st, label) ->
                            OutlinedButton(
                                onClick = { onUpdateTicketStatus(t.ticketId, st) },
                                modifier = Modifier.testTag("ticket_${st.name.lowercase()}_${t.ticketNumber}")
                            ) {
                                Text(label)
                            }
                        }
                    }
                }
            }
        }

        Section(strings.serviceReportsTitle) {
            Text(strings.analyticsTitle, fontWeight = FontWeight.Bold)
            Text(
                text = "${strings.waitingLabel}: ${analytics.waitingCount}",
                modifier = Modifier.testTag("analytics_waiting")
            )
            Text(
                text = "${strings.servedLabel}: ${analytics.servedTodayCount}",
                modifier = Modifier.testTag("analytics_served")
            )
            Text(
                text = "${strings.avgWaitLabel}: ${analytics.avgWaitMinutes}",
                modifier = Modifier.testTag("analytics_avg_wait")
            )
            Text(
                text = "${strings.gameSwapsLabel}: ${analytics.swapMatchesCount}",
                modifier = Modifier.testTag("analytics_swaps")
            )
            Text(strings.hourlyThroughputTitle, fontWeight = FontWeight.Bold)
            analytics.hourlyBuckets.forEach { (hour, count) ->
                Text("$hour: $count", modifier = Modifier.testTag("hourly_bucket_$hour"))
            }
            swapAudits.forEach { a ->
                Text(
                    text = "${a.winnerName} ⇄ ${a.loserName}: ${a.oldWinnerPos} → ${a.newWinnerPos}",
                    modifier = Modifier.testTag("swap_audit_${a.id}")
                )
            }
            Button(
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("queue_report.csv", onExportCsv()))
                    csvCopied = true
                },
                modifier = Modifier.testTag("copy_csv_btn")
            ) {
                Text(strings.copyCsvReportBtn)
            }
            if (csvCopied) {
                Text(strings.csvCopiedText, modifier = Modifier.testTag("csv_copied_text"))
            }
        }

        Section(strings.onlineSyncTitle) {
            Button(
                onClick = onPullExternalBookings,
                modifier = Modifier.testTag("pull_bookings_btn")
            ) {
                Text(strings.pullOnlineBookingsBtn)
            }
            Text(
                text = "${strings.syncOutboxEventsLabel}: $pendingOutboxCount",
                modifier = Modifier.testTag("outbox_count_text")
            )
            Button(
                onClick = onSyncNow,
                modifier = Modifier.testTag("flush_outbox_btn")
            ) {
                Text(strings.flushSyncOutboxBtn)
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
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
            FilterChip(
                selected = k == selected,
                onClick = { onSelect(k) },
                label = { Text(k.name) },
                modifier = Modifier.testTag("${tagPrefix}_${k.name}")
            )
        }
    }
}

/**
 * The service form; [initial] prefills it when editing. Blank fields fall back to the view model's
 * defaults.
 */
@Composable
private fun ServiceForm(
    initial: ProviderConfig?,
    onSubmit: (String, String, String, SkillLevel, Int, Boolean, List<ServiceDesk>) -> Unit
) {
    val strings = LocalAppStrings.current
    var name by remember(initial) { mutableStateOf(initial?.serviceName.orEmpty()) }
    var category by remember(initial) { mutableStateOf(initial?.category.orEmpty()) }
    var location by remember(initial) { mutableStateOf(initial?.locationTag.orEmpty()) }
    var skill by remember(initial) { mutableStateOf(initial?.skillLevel ?: SkillLevel.STANDARD) }
    var avg by remember(initial) { mutableStateOf((initial?.avgServiceMinutes ?: 5).toString()) }
    var multi by remember(initial) { mutableStateOf(initial?.multiDeskEnabled ?: false) }
    val desks = remember(initial) { mutableStateListOf<ServiceDesk>().apply { addAll(initial?.desks.orEmpty()) } }

    Section(if (initial == null) strings.createServiceBtn else strings.editServiceBtn) {
        if (initial == null) {
            Text(strings.noServiceYetText, style = MaterialTheme.typography.bodySmall)
        }
        Text(strings.providerConfigTitle, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(strings.providerNameLabel) },
            modifier = Modifier.fillMaxWidth().testTag("service_name_input"),
            singleLine = true
        )
        OutlinedTextField(
            value = category,
            onValueChange = { category = it },
            label = { Text(strings.providerCategoryLabel) },
            modifier = Modifier.fillMaxWidth().testTag("service_category_input"),
            singleLine = true
        )
        OutlinedTextField(
            value = location,
            onValueChange = { location = it },
            label = { Text(strings.providerLocationLabel) },
            modifier = Modifier.fillMaxWidth().testTag("service_location_input"),
            singleLine = true
        )
        Text(strings.providerSkillLevelLabel)
        SkillChips(skill, "skill_chip") { skill = it }
        OutlinedTextField(
            value = avg,
            onValueChange = { v -> avg = v.filter { it.isDigit() } },
            label = { Text(strings.avgMinutesLabel) },
            modifier = Modifier.fillMaxWidth().testTag("avg_minutes_input"),
            singleLine = true
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings.multiDeskTitle, modifier = Modifier.weight(1f))
            Switch(
                checked = multi,
                onCheckedChange = { multi = it },
                modifier = Modifier.testTag("multi_desk_switch")
            )
        }
        if (multi) {
            Text(strings.multiDeskHint, style = MaterialTheme.typography.bodySmall)
            desks.forEachIndexed { i, d ->
                OutlinedTextField(
                    value = d.deskName,
                    onValueChange = { desks[i] = d.copy(deskName = it) },
                    label = { Text(strings.deskNameLabel) },
                    modifier = Modifier.fillMaxWidth().testTag("desk_name_input_$i"),
                    singleLine = true
                )
                SkillChips(d.skillLevel, "desk_skill_${i}") { desks[i] = d.copy(skillLevel = it) }
            }
            OutlinedButton(
                onClick = { desks.add(ServiceDesk("d_${System.currentTimeMillis()}_${desks.size}", "")) },
                modifier = Modifier.testTag("add_desk_btn")
            ) {
                Text(strings.addDeskBtn)
            }
        }
        Button(
            onClick = { onSubmit(name, category, location, skill, avg.toIntOrNull() ?: 5, multi, desks.toList()) },
            modifier = Modifier.fillMaxWidth().testTag("start_queue_server_btn")
        ) {
            Text(strings.startServerBtn)
        }
    }
}

/** Walk-in entry: name, note, priority and, with several desks, the desk the ticket is for. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WalkInForm(cfg: ProviderConfig, onWalkIn: (String, String, Boolean, String) -> Unit) {
    val strings = LocalAppStrings.current
    var name by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf(false) }
    var desk by remember { mutableStateOf("") }
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text(strings.yourNameLabel) },
        modifier = Modifier.fillMaxWidth().testTag("walkin_name_input"),
        singleLine = true
    )
    OutlinedTextField(
        value = note,
        onValueChange = { note = it },
        label = { Text(strings.shortNoteLabel) },
        modifier = Modifier.fillMaxWidth().testTag("walkin_note_input"),
        singleLine = true
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(strings.priorityTicketBtn, modifier = Modifier.weight(1f))
        Switch(
            checked = priority,
            onCheckedChange = { priority = it },
            modifier = Modifier.testTag("walkin_priority_switch")
        )
    }
    if (cfg.multiDeskEnabled && cfg.desks.isNotEmpty()) {
        Text(strings.chooseDeskLabel)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(
                selected = desk.isEmpty(),
                onClick = { desk = "" },
                label = { Text(strings.anyAvailableDeskOption) },
                modifier = Modifier.testTag("walkin_desk_any")
            )
            cfg.desks.forEachIndexed { i, d ->
                FilterChip(
                    selected = desk == d.deskName,
                    onClick = { desk = d.deskName },
                    label = { Text(d.deskName) },
                    modifier = Modifier.testTag("walkin_desk_$i")
                )
            }
        }
    }
    Button(
        onClick = {
            onWalkIn(name, note, priority, desk)
            name = ""
            note = ""
            priority = false
        },
        modifier = Modifier.fillMaxWidth().testTag("add_walkin_btn")
    ) {
        Text(strings.addWalkInBtn)
    }
}
