package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.i18n.LocalAppStrings
import com.example.model.AppLanguage
import com.example.model.ArticleCategory
import com.example.model.ContentArticle
import com.example.model.GameChallenge
import com.example.model.GameStatus
import com.example.model.LiveTriviaState
import com.example.model.QueueTicket
import com.example.model.TicketStatus

/** The wait hub tab: a short pass line, articles, the tic-tac-toe duel and group trivia. */
@Composable
fun WaitTimeHubScreen(
    onlineArticles: List<ContentArticle>,
    activeTicket: QueueTicket?,
    activeSnapshot: List<QueueTicket>,
    peopleAhead: Int,
    estimatedWaitMinutes: Int,
    activeDuel: GameChallenge?,
    triviaState: LiveTriviaState,
    onRefreshContent: () -> Unit,
    onSendTicTacToeChallenge: (String, Boolean) -> Unit,
    onRespondChallenge: (String, Boolean, Boolean) -> Unit,
    onPlayMove: (Int) -> Unit,
    onStartPracticeBotDuel: (Boolean) -> Unit,
    onCloseDuel: () -> Unit,
    onStartTrivia: (Int) -> Unit,
    onSelectTriviaOption: (Int) -> Unit,
    onNextTriviaRound: () -> Unit
) {
    val s = LocalAppStrings.current
    var showGames by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(s.waitLoungeTitle, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (activeTicket != null) {
            Text(
                "${s.ticketNumberLabel} ${activeTicket.ticketNumber} · $peopleAhead ${s.peopleAheadSuffix} · $estimatedWaitMinutes ${s.minEstSuffix}",
                Modifier.testTag("hub_pass"), style = MaterialTheme.typography.bodyMedium
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!showGames, { showGames = false }, { Text(s.articlesNewsTitle) }, Modifier.testTag("hub_articles"), leadingIcon = WaitTimeHubScreenSingletons.menuBookIcon)
            FilterChip(showGames, { showGames = true }, { Text(s.localGamesTitle) }, Modifier.testTag("hub_games"), leadingIcon = WaitTimeHubScreenSingletons.sportsEsportsIcon)
        }
        if (!showGames) {
            ArticlesSection(onlineArticles, estimatedWaitMinutes, onRefreshContent)
        } else {
            DuelCard(activeTicket, activeSnapshot, peopleAhead, activeDuel, onSendTicTacToeChallenge, onRespondChallenge, onPlayMove, onStartPracticeBotDuel, onCloseDuel)
            TriviaCard(triviaState, estimatedWaitMinutes, onStartTrivia, onSelectTriviaOption, onNextTriviaRound)
        }
    }
}

@Composable
private fun ArticlesSection(articles: List<ContentArticle>, waitMin: Int, onRefresh: () -> Unit) {
    val s = LocalAppStrings.current
    val fa = s.language == AppLanguage.FA
    var topic by rememberSaveable { mutableStateOf<ArticleCategory?>(null) }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    Button(onRefresh, Modifier.testTag("refresh_news")) { Text(s.refreshOnlineNewsBtn) }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(topic == null, { topic = null }, { Text(s.allTopicsChip) })
        ArticleCategory.entries.forEach { c ->
            FilterChip(topic == c, { topic = c }, { Text(c.name.replace('_', ' ')) }, Modifier.testTag("topic_${c.name}"))
        }
    }
    articles.filter { topic == null || it.category == topic }.forEach { a ->
        val open = openId == a.articleId
        Card(Modifier.fillMaxWidth().testTag("article_${a.articleId}").clickable { openId = if (open) null else a.articleId }) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (fa) a.titleFa else a.titleEn, fontWeight = FontWeight.Bold)
                Text(if (fa) a.summaryFa else a.summaryEn, style = MaterialTheme.typography.bodySmall)
                Text("${a.readTimeMinutes} ${s.minReadSuffix} · ${a.publishedDateLabel}", style = MaterialTheme.typography.labelSmall)
                if (waitMin > 0 && a.readTimeMinutes <= waitMin) {
                    Text(s.fitsYourWaitLabel, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
                if (open) Text(if (fa) a.bodyFa else a.bodyEn, Modifier.testTag("article_body"))
            }
        }
    }
}

@Composable
private fun DuelCard(
    ticket: QueueTicket?,
    snapshot: List<QueueTicket>,
    peopleAhead: Int,
    duel: GameChallenge?,
    onChallenge: (String, Boolean) -> Unit,
    onRespond: (String, Boolean, Boolean) -> Unit,
    onPlayMove: (Int) -> Unit,
    onPractice: (Boolean) -> Unit,
    onClose: () -> Unit
) {
    val s = LocalAppStrings.current
    // Within the first two places (fewer than two ahead) a swap stake can't be offered.
    val locked = ticket != null && peopleAhead < 2
    var stake by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s.ticTacToeDuelTitle, fontWeight = FontWeight.Bold)
            Text(s.ticTacToeDuelDesc, style = MaterialTheme.typography.bodySmall)
            if (duel == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.swapStakeTitle, Modifier.weight(1f))
                    Switch(stake && !locked, { stake = it }, Modifier.testTag("stake_switch"), enabled = !locked)
                }
                Text(if (locked) s.swapStakeLockedText else s.swapStakeRuleText, style = MaterialTheme.typography.labelSmall)
                Button({ onPractice(stake && !locked) }, Modifier.testTag("practice_bot")) { Text(s.practiceVsBotBtn) }
                if (ticket != null) {
                    snapshot.filter { it.status == TicketStatus.WAITING && it.ticketId != ticket.ticketId }.forEach { t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("#${t.ticketNumber} ${t.clientName}", Modifier.weight(1f))
                            OutlinedButton({ onChallenge(t.ticketId, stake && !locked) }, Modifier.testTag("challenge_${t.ticketId}")) { Text(s.challengePeerBtn) }
                        }
                    }
                }
            } else {
                DuelBoard(duel, ticket?.ticketId ?: duel.challengerTicketId, onRespond, onPlayMove)
                OutlinedButton(onClose, Modifier.testTag("close_duel")) { Text(s.closeBtn) }
            }
        }
    }
}

@Composable
private fun DuelBoard(duel: GameChallenge, myId: String, onRespond: (String, Boolean, Boolean) -> Unit, onPlayMove: (Int) -> Unit) {
    val s = LocalAppStrings.current
    Text("${duel.challengerName} (${duel.challengerPosition}) × ${duel.opponentName} (${duel.opponentPosition})")
    if (duel.stakeSwapRequested) Surface(color = MaterialTheme.colorScheme.secondaryContainer) { WaitTimeHubScreenSingletons.swapStakeLabel() }
    val status = when (duel.status) {
        GameStatus.WAITING_OPPONENT -> if (duel.opponentTicketId == myId) null else s.waitingForOpponentText
        GameStatus.ACTIVE -> if (duel.currentTurnTicketId == myId) s.yourMoveText else s.waitingForOpponentText
        GameStatus.FINISHED -> when (duel.winnerTicketId) {
            myId -> s.youWonText
            null -> if (duel.boardCells.all { it.isNotEmpty() }) s.drawText else s.declineBtn
            else -> s.youLostText
        }
        GameStatus.AUTO_EXITED_TURN_NEAR -> s.autoExitTitle
        GameStatus.IDLE -> null
    }
    if (status != null) Text(status, Modifier.testTag("duel_status"), fontWeight = FontWeight.Bold)
    if (duel.swapExecuted) Text(s.swapExecutedText, Modifier.testTag("swap_executed"), color = MaterialTheme.colorScheme.primary)
    if (duel.status == GameStatus.WAITING_OPPONENT && duel.opponentTicketId == myId) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ onRespond(duel.matchId, true, duel.stakeSwapRequested) }, Modifier.testTag("accept_duel")) { Text(s.acceptDuelBtn) }
            OutlinedButton({ onRespond(duel.matchId, false, false) }, Modifier.testTag("decline_duel")) { Text(s.declineBtn) }
        }
    }
    val canMove = duel.status == GameStatus.ACTIVE && duel.currentTurnTicketId == myId
    Column {
        (0 until 3).forEach { r ->
            Row {
                (0 until 3).forEach { c ->
                    val i = r * 3 + c
                    val mark = duel.boardCells[i]
                    Surface(
                        Modifier.size(64.dp).padding(2.dp).testTag("cell_$i")
                            .clickable(enabled = canMove && mark.isEmpty()) { onPlayMove(i) },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        Box(contentAlignment = Alignment.Center) { Text(mark, style = MaterialTheme.typography.headlineMedium) }
                    }
                }
            }
        }
    }
}

@Composable
private fun TriviaCard(
    state: LiveTriviaState,
    waitMin: Int,
    onStart: (Int) -> Unit,
    onSelect: (Int) -> Unit,
    onNext: () -> Unit
) {
    val s = LocalAppStrings.current
    val fa = s.language == AppLanguage.FA
    val q = state.currentQuestion
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s.groupTriviaTitle, fontWeight = FontWeight.Bold)
            Text(s.triviaRoundsHint, style = MaterialTheme.typography.bodySmall)
            if (state.active && q != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("${state.roundIndex + 1}/${state.totalRounds}", Modifier.testTag("trivia_round"))
                    Text("⏱ ${state.secondsRemaining}", Modifier.testTag("trivia_seconds"))
                    Text("★ ${state.score}", Modifier.testTag("trivia_score"))
                    Text("👥 ${state.participantCount}")
                }
                Text(if (fa) q.topicFa else q.topicEn, style = MaterialTheme.typography.labelSmall)
                Text(if (fa) q.promptFa else q.promptEn, Modifier.testTag("trivia_question"), fontWeight = FontWeight.Bold)
                (if (fa) q.optionsFa else q.optionsEn).forEachIndexed { i, opt ->
                    val picked = state.selectedOptionIndex
                    val mark = if (picked == null) "" else if (i == q.correctIndex) "✓ " else if (i == picked) "✗ " else ""
                    OutlinedButton({ onSelect(i) }, Modifier.fillMaxWidth().testTag("trivia_opt_$i"), enabled = picked == null) { Text(mark + opt) }
                }
                Button(onNext, Modifier.testTag("trivia_next")) { Text(s.nextQuestionBtn) }
            } else {
                // A finished round set keeps its last question, which tells it from one never started.
                if (q != null) Text("★ ${state.score} · ${state.roundIndex + 1}/${state.totalRounds}", Modifier.testTag("trivia_end"), fontWeight = FontWeight.Bold)
                Button({ onStart(waitMin) }, Modifier.testTag("start_trivia")) { Text(s.startTriviaBtn) }
            }
        }
    }
}
