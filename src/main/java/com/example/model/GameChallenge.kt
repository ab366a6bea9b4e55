/*
 * Immutable record of one challenger-versus-opponent match, each side tracked by ticket id, name
 * and position.
 */
package com.example.model

/**
 * Defaults: nine blank board cells, empty turn ticket, no winner, WAITING_OPPONENT status.
 */
data class GameChallenge(
    val matchId: String,
    val gameType: GameType,
    val challengerTicketId: String,
    val challengerName: String,
    val challengerPosition: Int,
    val opponentTicketId: String,
    val opponentName: String,
    val opponentPosition: Int,
    val stakeSwapRequested: Boolean,
    val stakeSwapAccepted: Boolean,
    val boardCells: List<String> = List(9) { "" },
    val currentTurnTicketId: String = "",
    val status: GameStatus = GameStatus.WAITING_OPPONENT,
    val winnerTicketId: String? = null,
    val swapExecuted: Boolean = false
)
