/*
 * Live trivia session snapshot; defaults give an inactive three-round session, one participant,
 * zero score, fifteen seconds remaining.
 */
package com.example.model

data class LiveTriviaState(
    val sessionId: String = "",
    val active: Boolean = false,
    val roundIndex: Int = 0,
    val totalRounds: Int = 3,
    val currentQuestion: TriviaQuestion? = null,
    val selectedOptionIndex: Int? = null,
    val score: Int = 0,
    val participantCount: Int = 1,
    val secondsRemaining: Int = 15
)
