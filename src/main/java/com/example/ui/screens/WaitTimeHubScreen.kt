/*
 * Renders the wait-hub tab entirely from values the caller passes in and sends every user action
 * back through the callback parameters; it keeps only view choices of its own. The top level picks
 * between an articles view and a games view with two chips. The articles view filters by topic and
 * expands one article at a time. The games view stacks a tic-tac-toe duel card, which either
 * offers new duels or hands an existing one to the board, above a trivia card that shows a live
 * round or a start button. Tab, topic, open article and stake flag live in rememberSaveable, so
 * they survive recreation, while duel and trivia progress come only from parameters.
 */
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
    val strings = LocalAppStrings.current
    // Starts on articles; being saveable, the chosen tab survives rotation and process recreation.
    var showGames by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = strings.waitLoungeTitle,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        // The pass line appears only while the user holds a ticket; the counts beside it come
        // straight from the caller and are not checked against the ticket here.
        if (activeTicket != null) {
            Text(
                text = "${strings.ticketNumberLabel} ${activeTicket.ticketNumber} · $peopleAhead " +
                    "${strings.peopleAheadSuffix} · $estimatedWaitMinutes ${strings.minEstSuffix}",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("hub_pass")
            )
        }
        // The two chips are mutually exclusive because both read the single showGames flag, so one
        // is always selected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = !showGames,
                onClick = { showGames = false },
                label = { Text(strings.articlesNewsTitle) },
                modifier = Modifier.testTag("hub_articles"),
                leadingIcon = WaitTimeHubScreenSingletons.menuBookIcon
            )
            FilterChip(
                selected = showGames,
                onClick = { showGames = true },
                label = { Text(strings.localGamesTitle) },
                modifier = Modifier.testTag("hub_games"),
                leadingIcon = WaitTimeHubScreenSingletons.sportsEsportsIcon
            )
        }
        if (!showGames) {
            ArticlesSection(
                articles = onlineArticles,
                waitMin = estimatedWaitMinutes,
                onRefresh = onRefreshContent
            )
        } else {
            // The duel card is given the ticket and snapshot as well as the duel, so it can list
            // peers to challenge when no duel is open.
            DuelCard(
                ticket = activeTicket,
                snapshot = activeSnapshot,
                peopleAhead = peopleAhead,
                duel = activeDuel,
                onChallenge = onSendTicTacToeChallenge,
                onRespond = onRespondChallenge,
                onPlayMove = onPlayMove,
                onPractice = onStartPracticeBotDuel,
                onClose = onCloseDuel
            )
            // Trivia gets the estimated wait so a new round set can be started with it.
            TriviaCard(
                state = triviaState,
                waitMin = estimatedWaitMinutes,
                onStart = onStartTrivia,
                onSelect = onSelectTriviaOption,
                onNext = onNextTriviaRound
            )
        }
    }
}

@Composable
private fun ArticlesSection(articles: List<ContentArticle>, waitMin: Int, onRefresh: () -> Unit) {
    val strings = LocalAppStrings.current
    // Only Persian picks the Fa text fields; every other language falls back to the En fields.
    val fa = strings.language == AppLanguage.FA
    // A null topic means no filter, which is also what the all-topics chip selects.
    var topic by rememberSaveable { mutableStateOf<ArticleCategory?>(null) }
    // Holds the id of the single expanded article, so opening one card closes any other.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    Button(
        onClick = onRefresh,
        modifier = Modifier.testTag("refresh_news")
    ) {
        Text(strings.refreshOnlineNewsBtn)
    }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FilterChip(
            selected = topic == null,
            onClick = { topic = null },
            label = { Text(strings.allTopicsChip) }
        )
        // Chip labels come from the enum name with underscores turned into spaces, so they are not
        // translated.
        ArticleCategory.entries.forEach { c ->
            FilterChip(
                selected = topic == c,
                onClick = { topic = c },
                label = { Text(c.name.replace('_', ' ')) },
                modifier = Modifier.testTag("topic_${c.name}")
            )
        }
    }
    // With a topic chosen only matching articles show; an empty result draws no cards and no
    // placeholder.
    articles.filter { topic == null || it.category == topic }.forEach { a ->
        val open = openId == a.articleId
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("article_${a.articleId}")
                .clickable { openId = if (open) null else a.articleId }
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (fa) a.titleFa else a.titleEn, fontWeight = FontWeight.Bold)
                Text(
                    text = if (fa) a.summaryFa else a.summaryEn,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "${a.readTimeMinutes} ${strings.minReadSuffix} · ${a.publishedDateLabel}",
                    style = MaterialTheme.typography.labelSmall
                )
                // Marks an article that can be read within the wait; with a 10-minute wait an
                // 8-minute read gets the label and a 12-minute one does not, and a wait of 0 hides
                // it on every card.
                if (waitMin > 0 && a.readTimeMinutes <= waitMin) {
                    Text(
                        text = strings.fitsYourWaitLabel,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                if (open) {
                    Text(
                        text = if (fa) a.bodyFa else a.bodyEn,
                        modifier = Modifier.testTag("article_body")
                    )
                }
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
    val strings = LocalAppStrings.current
    // Within the first two places (fewer than two ahead) a swap stake can't be offered.
    val locked = ticket != null && peopleAhead < 2
    // The user's stake choice is kept even while locked and is masked wherever it is read.
    var stake by rememberSaveable { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(strings.ticTacToeDuelTitle, fontWeight = FontWeight.Bold)
            Text(strings.ticTacToeDuelDesc, style = MaterialTheme.typography.bodySmall)
            if (duel == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(strings.swapStakeTitle, modifier = Modifier.weight(1f))
                    Switch(
                        checked = stake && !locked,
                        onCheckedChange = { stake = it },
                        modifier = Modifier.testTag("stake_switch"),
                        enabled = !locked
                    )
                }
                Text(
                    text = if (locked) strings.swapStakeLockedText else strings.swapStakeRuleText,
                    style = MaterialTheme.typography.labelSmall
                )
                // The practice duel takes the same masked stake flag as a peer challenge.
                Button(
                    onClick = { onPractice(stake && !locked) },
                    modifier = Modifier.testTag("practice_bot")
                ) {
                    Text(strings.practiceVsBotBtn)
                }
                if (ticket != null) {
                    // Only other waiting tickets can be challenged, so the user's own ticket and
                    // any called, serving or cancelled ones are left out; without a ticket no
                    // peers are listed at all.
                    snapshot.filter { it.status == TicketStatus.WAITING && it.ticketId != ticket.ticketId }.forEach { t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "#${t.ticketNumber} ${t.clientName}",
                                modifier = Modifier.weight(1f)
                            )
                            OutlinedButton(
                                onClick = { onChallenge(t.ticketId, stake && !locked) },
                                modifier = Modifier.testTag("challenge_${t.ticketId}")
                            ) {
                                Text(strings.challengePeerBtn)
                            }
                        }
                    }
                }
            } else {
                DuelBoard(
                    duel = duel,
                    myId = ticket?.ticketId ?: duel.challengerTicketId,
                    onRespond = onRespond,
                    onPlayMove = onPlayMove
                )
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.testTag("close_duel")
                ) {
                    Text(strings.closeBtn)
                }
            }
        }
    }
}

@Composable
private fun DuelBoard(
    duel: GameChallenge,
    myId: String,
    onRespond: (String, Boolean, Boolean) -> Unit,
    onPlayMove: (Int) -> Unit
) {
    val strings = LocalAppStrings.current
    Text("${duel.challengerName} (${duel.challengerPosition}) × ${duel.opponentName} (${duel.opponentPosition})")
    // A secondaryContainer strip flags a duel played for a place swap.
    if (duel.stakeSwapRequested) {
        Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
            WaitTimeHubScreenSingletons.swapStakeLabel()
        }
    }
    // The status line is chosen per game state; a null result draws no status text at all.
    val status = when (duel.status) {
        // The invited opponent gets no status line here because the accept and decline buttons
        // below take its place.
        GameStatus.WAITING_OPPONENT -> if (duel.opponentTicketId == myId) null else strings.waitingForOpponentText
        // Whoever's ticket id matches currentTurnTicketId is told to move; the other side is shown
        // as waiting.
        GameStatus.ACTIVE -> if (duel.currentTurnTicketId == myId) strings.yourMoveText else strings.waitingForOpponentText
        // A finished game is read against myId: a matching winner is a win, any other winner id is
        // a loss, and no winner on a full board is a draw.
        GameStatus.FINISHED -> when (duel.winnerTicketId) {
            myId -> strings.youWonText
            null -> if (duel.boardCells.all { it.isNotEmpty() }) strings.drawText else strings.declineBtn
            else -> strings.youLostText
        }
        GameStatus.AUTO_EXITED_TURN_NEAR -> strings.autoExitTitle
        GameStatus.IDLE -> null
    }
    if (status != null) {
        Text(status, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("duel_status"))
    }
    if (duel.swapExecuted) {
        Text(
            text = strings.swapExecutedText,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.testTag("swap_executed")
        )
    }
    // Shown only to the invited opponent while the duel waits for an answer.
    if (duel.status == GameStatus.WAITING_OPPONENT && duel.opponentTicketId == myId) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Accepting passes on the duel's own stake flag, so the opponent agrees to exactly
            // what was offered.
            Button(
                onClick = { onRespond(duel.matchId, true, duel.stakeSwapRequested) },
                modifier = Modifier.testTag("accept_duel")
            ) {
                Text(strings.acceptDuelBtn)
            }
            // Declining always reports no stake.
            OutlinedButton(
                onClick = { onRespond(duel.matchId, false, false) },
                modifier = Modifier.testTag("decline_duel")
            ) {
                Text(strings.declineBtn)
            }
        }
    }
    // Cells accept taps only on the user's own turn in an active game.
    val canMove = duel.status == GameStatus.ACTIVE && duel.currentTurnTicketId == myId
    Column {
        (0 until 3).forEach { r ->
            Row {
                (0 until 3).forEach { c ->
                    val i = r * 3 + c
                    // Cells are read row by row, so row 1, column 2 is index 5 and row 2, column 0
                    // is index 6; boardCells needs at least nine entries, and an empty string
                    // marks a free cell.
                    val mark = duel.boardCells[i]
                    // A cell is clickable only while it is free and canMove holds, so filled cells
                    // and the other player's turn send no move.
                    Surface(
                        modifier = Modifier
                            .size(64.dp)
                            .padding(2.dp)
                            .testTag("cell_$i")
                            .clickable(enabled = canMove && mark.isEmpty()) { onPlayMove(i) },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(mark, style = MaterialTheme.typography.headlineMedium)
                        }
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
    val strings = LocalAppStrings.current
    val fa = strings.language == AppLanguage.FA
    // The current question also outlives the round set, which the finished view relies on.
    val q = state.currentQuestion
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(strings.groupTriviaTitle, fontWeight = FontWeight.Bold)
            Text(strings.triviaRoundsHint, style = MaterialTheme.typography.bodySmall)
            // The live view needs both an active round and a question; if either is missing the
            // start view shows instead.
            if (state.active && q != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // roundIndex counts from zero, so the first of five rounds reads 1/5.
                    Text(
                        text = "${state.roundIndex + 1}/${state.totalRounds}",
                        modifier = Modifier.testTag("trivia_round")
                    )
                    Text(
                        text = "⏱ ${state.secondsRemaining}",
                        modifier = Modifier.testTag("trivia_seconds")
                    )
                    Text("★ ${state.score}", modifier = Modifier.testTag("trivia_score"))
                    Text("👥 ${state.participantCount}")
                }
                Text(if (fa) q.topicFa else q.topicEn, style = MaterialTheme.typography.labelSmall)
                Text(
                    text = if (fa) q.promptFa else q.promptEn,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("trivia_question")
                )
                (if (fa) q.optionsFa else q.optionsEn).forEachIndexed { i, opt ->
                    val picked = state.selectedOptionIndex
                    // Before a pick no option is marked; after it the correct one gets a tick and
                    // a wrong pick gets a cross, so with correctIndex 2 and a pick of 0 option 0
                    // shows a cross and option 2 a tick, and a correct pick shows only its tick.
                    val mark = if (picked == null) "" else if (i == q.correctIndex) "✓ " else if (i == picked) "✗ " else ""
                    // All options turn disabled once an answer is picked, so only the first pick
                    // counts from this screen.
                    OutlinedButton(
                        onClick = { onSelect(i) },
                        modifier = Modifier.fillMaxWidth().testTag("trivia_opt_$i"),
                        enabled = picked == null
                    ) {
                        Text(mark + opt)
                    }
                }
                // Next is offered whether or not an option has been picked.
                Button(
                    onClick = onNext,
                    modifier = Modifier.testTag("trivia_next")
                ) {
                    Text(strings.nextQuestionBtn)
                }
            } else {
                // A finished round set keeps its last question, which tells it from one never
                // started.
                if (q != null) {
                    Text(
                        text = "★ ${state.score} · ${state.roundIndex + 1}/${state.totalRounds}",
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("trivia_end")
                    )
                }
                // The same button starts the first round set and any later one, passing the
                // current wait estimate.
                Button(
                    onClick = { onStart(waitMin) },
                    modifier = Modifier.testTag("start_trivia")
                ) {
                    Text(strings.startTriviaBtn)
                }
            }
        }
    }
}
