/*
 * Possible states of a match, declared from IDLE through FINISHED.
 */
package com.example.model

enum class GameStatus {
    IDLE,
    WAITING_OPPONENT,
    ACTIVE,
    AUTO_EXITED_TURN_NEAR,
    FINISHED
}
