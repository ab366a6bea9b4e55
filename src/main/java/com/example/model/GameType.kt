/*
 * Distinguishes the two game kinds, BLITZ_DUEL and GROUP_TRIVIA.
 */
package com.example.model

enum class GameType {
    BLITZ_DUEL,
    GROUP_TRIVIA
}
