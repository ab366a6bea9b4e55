/*
 * Reacts to each (ticket, people ahead, threshold) emission by alerting the user when their turn
 * is called or near, and by pulling them out of a running duel or trivia game. It reads and writes
 * state held on the view model: the last alert key, settings, the duel and trivia flows and the
 * turn-guard flag. A ticket that is null or no longer active clears the flag.
 */
package com.example.ui.state

import com.example.model.AppLanguage
import com.example.model.GameStatus
import com.example.model.QueueTicket
import com.example.model.TicketStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TurnGuardCollector(private val viewModel: NobatViewModel) : FlowCollector<Triple<QueueTicket?, Int, Int>> {
    override suspend fun emit(value: Triple<QueueTicket?, Int, Int>) {
        val (ticket, ahead, threshold) = value
        if (ticket != null && ticket.status.isActiveQueue) {
            val isCalled = ticket.status == TicketStatus.CALLED
            // Inclusive: with threshold 3, a waiting ticket with 3 ahead already counts as near. A
            // count of 0 is not yet known (a ticket just taken, or a cloud ticket with no snapshot).
            val isNearTurn = ticket.status == TicketStatus.WAITING && ahead in 1..threshold
            if (isCalled || isNearTurn) {
                // Alert only once per ticket, status and position
                val alertKey = "${ticket.ticketId}_${ticket.status}_$ahead"
                if (viewModel.lastAlertedKey != alertKey) {
                    // The key is stored before notifying, so a later emission with identical
                    // values stays silent.
                    viewModel.lastAlertedKey = alertKey
                    val lang = viewModel.settings.value.language
                    val title = if (isCalled) {
                        if (lang == AppLanguage.FA) "نوبت شما فراخوانده شد!" else "Your Turn Is Called!"
                    } else {
                        if (lang == AppLanguage.FA) "نوبت شما نزدیک است ($ahead نفر مانده)" else "Turn Approaching ($ahead ahead)"
                    }
                    val msg = if (lang == AppLanguage.FA) "لطفاً بازی را متوقف کرده و آماده مراجعه به میز باشید." else "Please wrap up and head toward the service counter."
                    viewModel.turnNotifier.triggerTurnAlert(title, msg)
                }

                // Game exit runs on every qualifying emission, not only when an alert fires, so a
                // game started later is still stopped.
                val currentChallenge = viewModel.activeDuel.value
                val trivia = viewModel._triviaState.value
                val isInGameLoop = (currentChallenge != null &&
                        (currentChallenge.status == GameStatus.ACTIVE ||
                         currentChallenge.status == GameStatus.WAITING_OPPONENT)) || trivia.active
                if (isInGameLoop) {
                    // Stop active loops and auto-exit
                    viewModel.localClient.markAutoExitedChallenge()
                    // Only an ACTIVE bot duel is marked auto-exited; other statuses and null pass
                    // through unchanged.
                    viewModel._botDuel.value = viewModel._botDuel.value?.let {
                        if (it.status == GameStatus.ACTIVE) {
                            it.copy(status = GameStatus.AUTO_EXITED_TURN_NEAR)
                        } else it
                    }
                    viewModel.stopTriviaForTurnGuard()
                    // The flag stays true until an emission without an active ticket resets it.
                    viewModel._turnGuardTriggered.value = true
                }
            }
        } else {
            viewModel._turnGuardTriggered.value = false
        }
    }
}
